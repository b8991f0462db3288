package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.PiecePlace;

import java.util.Locale;

import net.minecraft.class_2561;

/**
 * The overlay pieces the player can move and hide: the readouts, the quest tracker and the spirit
 * marker. The tracker and the marker keep their shown flag and place themselves, so those delegate.
 */
public enum HudPiece {
    ABILITIES,
    LEVEL,
    STAMINA,
    TRACKER,
    SPIRIT;

    /** The tracker's start spot, near the top-left corner. */
    private static final PiecePlace TRACKER_START =
            new PiecePlace(true, HudAnchor.TOP_LEFT, 4, 4);

    public class_2561 title() {
        // Locale.ROOT keeps the key the same under any default locale, e.g.
        // "fantasy.hud.piece.stamina".
        return class_2561.method_43471("fantasy.hud.piece." + name().toLowerCase(Locale.ROOT));
    }

    /** Whether this is one of the readouts rather than the tracker or the spirit marker. */
    public boolean mounted() {
        // True only for ABILITIES, LEVEL and STAMINA, the pieces whose place lives in config
        // settings.
        return this != TRACKER && this != SPIRIT;
    }

    /** Whether the player lets this piece be seen at all. */
    public boolean shown() {
        return switch (this) {
            case ABILITIES -> FantasyConfigs.client().get(FantasySettings.Client.HUD_ABILITIES);
            case LEVEL -> FantasyConfigs.client().get(FantasySettings.Client.HUD_LEVEL);
            case STAMINA -> FantasyConfigs.client().get(FantasySettings.Client.HUD_STAMINA);
            case TRACKER -> QuestTrackerHud.shown();
            case SPIRIT -> SpiritMarkerHud.shown();
        };
    }

    /** Writes through to the config or to the piece's own flag. */
    public void setShown(boolean shown) {
        switch (this) {
            case ABILITIES -> FantasyConfigs.client().set(FantasySettings.Client.HUD_ABILITIES, shown);
            case LEVEL -> FantasyConfigs.client().set(FantasySettings.Client.HUD_LEVEL, shown);
            case STAMINA -> FantasyConfigs.client().set(FantasySettings.Client.HUD_STAMINA, shown);
            case TRACKER -> QuestTrackerHud.setShown(shown);
            case SPIRIT -> SpiritMarkerHud.setShown(shown);
        }
    }

    /** The piece's current place. */
    public PiecePlace place() {
        if (this == SPIRIT) {
            return SpiritMarkerHud.place();
        }
        // The tracker always reports itself as moved, with its stored anchor and offsets.
        if (this == TRACKER) {
            return new PiecePlace(true, QuestTrackerHud.anchor(),
                    FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_X),
                    FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_Y));
        }
        var place = settings();
        // A readout that is not moved reports USUAL, whatever anchor and offsets are stored.
        if (!FantasyConfigs.client().get(place.moved())) {
            return PiecePlace.USUAL;
        }
        return new PiecePlace(true, FantasyConfigs.client().get(place.anchor()),
                FantasyConfigs.client().get(place.x()), FantasyConfigs.client().get(place.y()));
    }

    /** Stores a new place for the piece. */
    public void place(PiecePlace place) {
        if (this == SPIRIT) {
            SpiritMarkerHud.place(place);
            return;
        }
        if (this == TRACKER) {
            // The tracker stores no moved flag, so place.moved() is dropped here.
            QuestTrackerHud.place(place.anchor(), place.x(), place.y());
            return;
        }
        var settings = settings();
        // All four values are written even when moved is false; place() ignores the rest until
        // moved is set.
        FantasyConfigs.client().set(settings.moved(), place.moved());
        FantasyConfigs.client().set(settings.anchor(), place.anchor());
        FantasyConfigs.client().set(settings.x(), place.x());
        FantasyConfigs.client().set(settings.y(), place.y());
    }

    /** The default place a reset returns the piece to. */
    public PiecePlace usual() {
        return this == TRACKER ? TRACKER_START
                : this == SPIRIT ? SpiritMarkerHud.START
                : PiecePlace.USUAL;
    }

    /**
     * Throws for TRACKER and SPIRIT, so callers must branch on those first, as place() does.
     */
    private FantasySettings.HudPlace settings() {
        return switch (this) {
            case ABILITIES -> FantasySettings.Client.HUD_ABILITIES_PLACE;
            case LEVEL -> FantasySettings.Client.HUD_LEVEL_PLACE;
            case STAMINA -> FantasySettings.Client.HUD_STAMINA_PLACE;
            case TRACKER -> throw new IllegalStateException("the tracker's and the marker's places "
                    + "are their own");
            case SPIRIT -> throw new IllegalStateException("the tracker's and the marker's places "
                    + "are their own");
        };
    }

    /** Whether the abilities readout is stacked vertically. */
    public static boolean abilitiesVertical() {
        return FantasyConfigs.client().get(FantasySettings.Client.HUD_ABILITIES_VERTICAL);
    }

    public static void setAbilitiesVertical(boolean vertical) {
        FantasyConfigs.client().set(FantasySettings.Client.HUD_ABILITIES_VERTICAL, vertical);
    }
}
