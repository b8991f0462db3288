package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.PiecePlace;
import com.galvomex.fantasy.core.ui.RidingHud;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountTraining;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.class_1041;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4061;

/**
 * The mount HUD: stamina, the level and the ability tiles, each drawn at a
 * {@link PiecePlace place} when the player has dragged it, or in its default spot when they
 * haven't.
 */
public final class MountHud {

    /** A combat tile's side. */
    private static final int TILE = 20;

    /** The pitch of the combat tiles in either axis. */
    private static final int STEP = 22;

    private MountHud() {}

    /** One combat tile as the HUD draws it: the binding it reads, its cooldown and its icon. */
    record Tile(class_304 key, float cooldown, Icon icon) {}

    /**
     * What the HUD has to show for one mount, every mount-derived fact read out once.
     *
     * @param stamina the fraction, or {@code -1} when no stamina bar is shown
     */
    record Shown(boolean hasLevel, int level, float progress, List<Tile> tiles,
                 float stamina, int ticks) {

        boolean hasStamina() {
            return stamina >= 0;
        }

        static Shown of(FantasyBeast mount, class_1657 player) {
            List<Tile> tiles = new ArrayList<>();
            // Key tiles are added only when the mount's method_5642 is this player. A seat's
            // gunner tile can still be added below.
            if (mount.method_5642() == player) {
                addKeyTile(tiles, mount, AbilityKey.ABILITY_1, FantasyKeys.ABILITY_1);
                addKeyTile(tiles, mount, AbilityKey.ABILITY_2, FantasyKeys.ABILITY_2);
                addKeyTile(tiles, mount, AbilityKey.ABILITY_3, FantasyKeys.ABILITY_3);
                addKeyTile(tiles, mount, AbilityKey.JUMP, class_310.method_1551().field_1690.field_1903);
            }
            // The gunner tile comes after the key tiles, so up to four key tiles plus the gunner
            // still fit within the five-tile limit.
            mount.seatOf(player).ifPresent(gunner -> gunner.ability().ifPresent(id -> {
                float cooldown = mount.abilities().cooldownFraction(id, gunner.id());
                Icon icon = mount.abilities().abilities().stream()
                        .filter(spec -> spec.id().equals(id))
                        .findFirst()
                        .map(MountIcons::ability)
                        .orElse(MountIcons.ABILITY);
                tiles.add(new Tile(FantasyKeys.GUNNER, cooldown, icon));
            }));

            MountTraining training = mount.training();
            boolean hasLevel = mount.isTame()
                    && training.rules().enabled()
                    && training.progression().isPresent();
            long need = hasLevel ? training.xpForNextLevel() : 0L;
            // If the next level needs no XP, the bar is shown full instead of dividing by zero.
            // Otherwise progress is capped at 1.
            float progress = !hasLevel ? 0f : need <= 0L ? 1f : Math.min(1f, training.xpIntoLevel() / (float) need);
            boolean limited = mount.definition().isPresent()
                    && !mount.movementSpec().flight().stamina().unlimited();
            float stamina = mount.staminaFraction();
            // The bar is shown only for limited stamina, either while airborne or when it is below
            // full and method_6153 is false.
            boolean bar = limited && (mount.movementMode().isAirborne() || stamina < 1f && !mount.method_6153());
            return new Shown(hasLevel, hasLevel ? training.level() : 0, progress,
                    List.copyOf(tiles.subList(0, Math.min(tiles.size(), 5))),
                    bar ? stamina : -1f, mount.field_6012);
        }

        /** A full, plausible mount, for the editor when there is no mount to read. */
        static Shown sample(int ticks) {
            return new Shown(true, 7, 0.62f,
                    List.of(new Tile(FantasyKeys.ABILITY_1, 0f, Icon.vanilla("feather")),
                            new Tile(FantasyKeys.ABILITY_2, 0.55f, Icon.vanilla("blaze_powder")),
                            new Tile(FantasyKeys.ABILITY_3, 0f, Icon.vanilla("ender_pearl")),
                            new Tile(class_310.method_1551().field_1690.field_1903, 0f, Icon.vanilla("rabbit_foot"))),
                    0.64f, ticks);
        }

        /**
         * What the editor draws: the mount the player is riding, or {@link #sample} when they're
         * not riding one.
         */
        static Shown forEditor(class_1657 player, int ticks) {
            Shown sample = sample(ticks);
            if (player == null || !(player.method_5854() instanceof FantasyBeast mount)) {
                return sample;
            }

            // Live values where the mount has them, the sample's where it doesn't.
            Shown live = of(mount, player);
            // The editor always shows a level, even for an untamed mount, so the piece can be
            // placed.
            return new Shown(true,
                    live.hasLevel ? live.level : sample.level,
                    live.hasLevel ? live.progress : sample.progress,
                    live.tiles.isEmpty() ? sample.tiles : live.tiles,
                    live.hasStamina() ? live.stamina : sample.stamina,
                    ticks);
        }
    }

    /** Where everything sits at this resolution, shared by drawing and hit-testing. */
    record Layout(int[] abilities, List<int[]> tiles, int[] level, int[] stamina) {

        /** @throws IllegalArgumentException for the tracker and the spirit, which this HUD doesn't draw */
        int[] box(HudPiece piece) {
            return switch (piece) {
                case ABILITIES -> abilities;
                case LEVEL -> level;
                case STAMINA -> stamina;
                // Callers must filter out these pieces first.
                case TRACKER, SPIRIT -> throw new IllegalArgumentException(
                        "the tracker and the marker aren't part of the riding HUD");
            };
        }
    }

    /** Where every piece's pixels sit, given each piece's place and the screen's size. */
    static Layout layout(Shown shown, int width, int height,
                         Function<HudPiece, PiecePlace> places,
                         boolean vertical, boolean levelTaken, boolean offhandRoom) {
        // An extra 30 pixels clears whatever already sits right of the hotbar.
        int baseX = width / 2 + RidingHud.tilesRightOfCentre() + (offhandRoom ? 30 : 0);
        int baseY = height - 21;

        PiecePlace levelPlace = places.apply(HudPiece.LEVEL);
        int[] level = levelPlace.moved()
                ? new int[]{levelPlace.left(TILE, width), levelPlace.top(TILE, height), TILE, TILE}
                : new int[]{baseX, baseY, TILE, TILE};

        PiecePlace staminaPlace = places.apply(HudPiece.STAMINA);
        int[] stamina = staminaPlace.moved()
                ? new int[]{staminaPlace.left(182, width), staminaPlace.top(5, height), 182, 5}
                : new int[]{width / 2 - 91, height - 29, 182, 5};

        PiecePlace keysPlace = places.apply(HudPiece.ABILITIES);
        int tiles = shown.tiles().size();
        List<int[]> positions = new ArrayList<>(tiles);
        int[] abilities;
        if (!keysPlace.moved()) {
            // Right of the hotbar, after the level if it sits there, wrapping upwards.
            int before = levelTaken && !levelPlace.moved() ? 1 : 0;
            // At least one tile per row keeps the modulo and division below defined even when
            // baseX is at or past the right edge.
            int perRow = Math.max(1, (width - baseX) / STEP);
            for (int i = 0; i < tiles; i++) {
                int n = before + i;
                // Tiles wrap upwards. For example, with perRow 3 and the level in slot 0, tile 2
                // lands at column 0, one row up, at baseY - 22.
                positions.add(new int[]{baseX + (n % perRow) * STEP, baseY - (n / perRow) * STEP});
            }
            abilities = bounds(positions, new int[]{baseX + before * STEP, baseY, TILE, TILE});
        } else {
            // A dragged bar is a fixed strip the tiles fill from one end.
            int w = vertical ? TILE : STEP * 4 + TILE; // five across, or five down
            int h = vertical ? STEP * 4 + TILE : TILE;
            HudAnchor anchor = keysPlace.anchor();
            int ax = anchor.horizontal().start(keysPlace.x(), w, width);
            int ay = anchor.vertical().start(keysPlace.y(), h, height);
            abilities = new int[]{keysPlace.left(w, width), keysPlace.top(h, height), w, h};

            HudAnchor.Side side = vertical ? anchor.vertical() : anchor.horizontal();
            int along = vertical ? ay : ax;
            int axis = vertical ? height : width;
            // Fill from the far end when anchored there, or when a middle-anchored bar's centre
            // lies before the screen's centre.
            boolean grow = side == HudAnchor.Side.END
                    || (side == HudAnchor.Side.MIDDLE && along + (STEP * 4 + TILE) / 2 < axis / 2);
            // A short bar is pushed to the far end of its 108-pixel strip. For example, three
            // tiles span 3 * 22 - 2 = 64 pixels, so skip is 108 - 64 = 44 and the last tile ends
            // flush at 108. With five tiles the skip is 0.
            int skip = grow ? STEP * 4 + TILE - (tiles * STEP - 2) : 0;
            for (int i = 0; i < tiles; i++) {
                int at = along + skip + i * STEP;
                positions.add(vertical ? new int[]{ax, at} : new int[]{at, ay});
            }
            // Only a dragged bar is clamped. The default layout is anchored to the hotbar.
            keepOnScreen(positions, width, height);
        }

        return new Layout(abilities, positions, level, stamina);
    }

    /** The box a piece's tiles fill, or {@code empty} for a piece with none. */
    private static int[] bounds(List<int[]> positions, int[] empty) {
        if (positions.isEmpty()) {
            return empty;
        }
        // These are sentinels, so the first position always replaces them.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        for (int[] at : positions) {
            x0 = Math.min(x0, at[0]);
            y0 = Math.min(y0, at[1]);
            x1 = Math.max(x1, at[0] + TILE);
            y1 = Math.max(y1, at[1] + TILE);
        }
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /** Move a bar the last few pixels onto the screen. */
    private static void keepOnScreen(List<int[]> positions, int width, int height) {
        // An empty list gives a zero box, and then dx and dy are both 0.
        int[] box = bounds(positions, new int[]{0, 0, 0, 0});
        // Shift the whole bar, not each tile.
        int dx = Math.max(-box[0], Math.min(0, width - (box[0] + box[2])));
        int dy = Math.max(-box[1], Math.min(0, height - (box[1] + box[3])));
        for (int[] at : positions) {
            at[0] += dx;
            at[1] += dy;
        }
    }

    /** Draws every piece of the riding HUD at once. */
    public static void render(GuiCanvas canvas) {
        class_310 minecraft = class_310.method_1551();
        class_1657 player = minecraft.field_1724;
        if (player == null || ClientState.hudHidden(minecraft)) {
            return;
        }
        if (!(player.method_5854() instanceof FantasyBeast mount)) {
            return;
        }
        // The editor screen draws its own preview, so the live HUD steps aside while it is open.
        if (!FantasyConfigs.client().get(FantasySettings.Client.HUD_ENABLED) || ClientState.screen(minecraft) instanceof HudEditorScreen) {
            return;
        }

        Shown shown = Shown.of(mount, player);
        // The level flag is computed once and passed to layout, so a slot is reserved only when
        // the level is actually drawn.
        boolean level = HudPiece.LEVEL.shown() && shown.hasLevel();

        Layout layout = layout(shown, canvas.width(), canvas.height(),
                HudPiece::place, HudPiece.abilitiesVertical(),
                level, rightOfHotbarTaken(player));
        ThemePainter painter = new ThemePainter(canvas, minecraft.field_1772);

        // Stamina first so the level sits on top of it.
        if (HudPiece.STAMINA.shown() && shown.hasStamina()) {
            drawStamina(painter, shown, layout.stamina());
        }
        if (level) {
            drawLevel(painter, shown, layout.level());
        }
        if (HudPiece.ABILITIES.shown()) {
            drawAbilities(painter, shown, layout);
        }
    }

    /** Where one piece is drawn on the scaled screen, or empty when the riding HUD doesn't draw it. */
    public static Optional<int[]> drawnAt(HudPiece piece) {
        class_310 minecraft = class_310.method_1551();
        class_1657 player = minecraft.field_1724;
        if (player == null
                || !(player.method_5854() instanceof FantasyBeast mount)
                || !piece.mounted() || !piece.shown()
                || !FantasyConfigs.client().get(FantasySettings.Client.HUD_ENABLED)) {
            return Optional.empty();
        }
        Shown shown = Shown.of(mount, player);

        boolean hudLevel = shown.hasLevel();
        boolean drawn = switch (piece) {
            case LEVEL -> HudPiece.LEVEL.shown() && hudLevel;
            case STAMINA -> HudPiece.STAMINA.shown() && shown.hasStamina();
            case ABILITIES -> !shown.tiles().isEmpty();
            // Returning false here means box() is never reached for these pieces, so its exception
            // cannot be triggered from here.
            case TRACKER, SPIRIT -> false;
        };
        if (!drawn) {
            return Optional.empty();
        }
        class_1041 window = minecraft.method_22683();
        // The window's scaled size and the same flags as render are used, so the returned box
        // matches the drawn pixels.
        return Optional.of(layout(shown, window.method_4486(), window.method_4502(),
                HudPiece::place, HudPiece.abilitiesVertical(),
                HudPiece.LEVEL.shown() && hudLevel, rightOfHotbarTaken(player)).box(piece));
    }

    /** Is the right of {@code player}'s hotbar taken by the offhand slot or the attack indicator? */
    static boolean rightOfHotbarTaken(class_1657 player) {
        if (player == null) {
            return false;
        }
        boolean offhandRight = player.method_6068().method_5928() == class_1306.field_6183;
        boolean offhand = offhandRight && !player.method_6079().method_7960();
        // Beside it, too: the hotbar attack indicator sits there when the offhand doesn't.
        boolean indicator = !offhandRight && class_310.method_1551().field_1690.method_42565().method_41753()
                == class_4061.field_18153;
        return offhand || indicator;
    }

    private static void addKeyTile(List<Tile> tiles, FantasyBeast mount, AbilityKey key, class_304 mapping) {
        for (AbilitySpec spec : mount.abilities().abilities()) {
            if (spec.key().filter(key::equals).isPresent()) {
                tiles.add(new Tile(mapping, mount.abilities().cooldownFraction(key), MountIcons.ability(spec)));
                return;
            }
        }
    }

    /** A keybind name short enough to print on a tile: its last word, cut to three letters. */
    static String shortKeyName(class_304 key) {
        // When method_1415 holds, the tile shows "-" instead of a name.
        if (key.method_1415()) {
            return "-";
        }
        String name = key.method_16007().getString().trim();
        int space = name.lastIndexOf(' ');
        // This keeps only the last word, so "Left Shift" becomes "Shift" and then "Shi". Because
        // the name is trimmed, a found space is never the last character.
        if (space >= 0 && space < name.length() - 1) {
            name = name.substring(space + 1);
        }
        return name.length() > 3 ? name.substring(0, 3) : name;
    }

    /** The stamina bar, blinking when it runs low. */
    static void drawStamina(ThemePainter p, Shown shown, int[] box) {
        int x = box[0];
        int y = box[1];

        // This turns the -1 "no bar" marker into an empty fill.
        float fraction = Math.max(0f, shown.stamina());
        boolean low = fraction < 0.25f;
        // Low stamina blinks every five ticks.
        boolean dim = low && shown.ticks() / 5 % 2 == 0;

        p.skin("stamina_track", x, y, 182, 5);
        // For example, 0.64 of 182 rounds to 116 pixels.
        int filled = Math.round(182 * fraction);
        if (filled > 0) {
            p.skin(low ? "stamina_fill.low" : "stamina_fill", x, y, filled, 5);
            if (dim) {
                p.canvas().fill(x, y, x + filled, y + 5, 0x60000000);
            }
        }
    }

    /** The level medal with its XP progress underneath. */
    static void drawLevel(ThemePainter p, Shown shown, int[] box) {
        int x = box[0];
        int y = box[1];

        p.medal(x + 1, y - 1, 18, String.valueOf(shown.level()));
        p.skin("xp_track", x + 2, y + TILE - 3, 16, 2);
        // For example, 0.62 of the 16-pixel track rounds to 10 pixels.
        int progress = Math.round(16 * shown.progress());
        if (progress > 0) {
            p.skin("xp_fill", x + 2, y + TILE - 3, progress, 2);
        }
    }

    static void drawAbilities(ThemePainter p, Shown shown, Layout at) {
        for (int i = 0; i < shown.tiles().size(); i++) {
            int[] spot = at.tiles().get(i);
            drawTile(p, shown.tiles().get(i), spot[0], spot[1]);
        }
    }

    private static void drawTile(ThemePainter p, Tile tile, int x, int y) {
        // A cooldown of zero or below counts as ready.
        boolean ready = tile.cooldown() <= 0f;
        p.skin(ready ? "hud_tile.ready" : "hud_tile", x, y, TILE, TILE);
        tile.icon().draw(p, x + 2, y + 2);

        class_2561 keyLabel = class_2561.method_43470(shortKeyName(tile.key()));
        // The cooldown shade and the key label go in front of the item icon.
        p.canvas().inFrontOfItem(() -> {
            if (!ready) {
                // The shade rises from the tile's bottom, up to 18 pixels inside the 1-pixel
                // border. For example, a cooldown of 0.55 gives 10 pixels.
                int charge = Math.round(18 * Math.min(1f, tile.cooldown()));
                p.canvas().fill(x + 1, y + TILE - 1 - charge, x + TILE - 1, y + TILE - 1,
                        p.color("cooldown_overlay"));
            }
            p.textRight(ready ? "hud" : "hud_dim", keyLabel, x + TILE - 1, y + TILE - 9);
        });
    }
}
