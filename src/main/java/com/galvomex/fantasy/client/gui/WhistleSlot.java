/*
 * Overlays a whistle slot with a small spawn-egg icon for the mount type and a coloured mark for
 * its gone, downed or spirit state, when the client setting allows. render takes the display view
 * from the stack, resolves the icon through a cache keyed by type string, and draws both in front
 * of the item. The cache remembers misses as empty Optionals and keeps them until clear() is
 * called.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.WhistleDisplay;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.whistle.MountSighting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Renders Fantasy-specific status marks on Mount Whistle slots without
 * changing the item stack, tooltip, or recipe behavior.
 */
public final class WhistleSlot {

    /**
     * The 16-pixel egg texture is drawn scaled into an 8-pixel square at the slot's top-left, 1
     * pixel down.
     */
    private static final int ICON_SIZE = 8, ICON_INSET_X = 0, ICON_INSET_Y = 1, EGG_TEXTURE_SIZE = 16;
    private static final int GONE = 0xFFFF5555;
    private static final String GONE_MARK = "✕";
    private static final int DOWNED = 0xFFFFB55C;
    private static final String DOWNED_MARK = "!";
    private static final int SPIRIT = 0xFF8FE6FF;
    private static final String SPIRIT_MARK = "*";
    /**
     * Per type string: the resolved texture, or empty when the type is blank, unparseable or has
     * no egg texture.
     */
    private static final Map<String, Optional<class_2960>> ICONS = new HashMap<>();

    private WhistleSlot() {}

    /**
     * Draws the mount's spawn-egg icon and a status mark over a whistle slot.
     * Only renders; always returns {@code false}.
     */
    public static boolean render(GuiCanvas graphics, class_327 font, class_1799 stack, int x, int y) {
        if (!FantasyConfigs.client().get(FantasySettings.Client.WHISTLE_SLOT_INFO)) return false;
        Optional<WhistleDisplay.View> found = WhistleDisplay.view(stack);
        if (found.isEmpty()) return false;
        WhistleDisplay.View view = found.get();
        Optional<class_2960> icon = icon(view.type());
        boolean gone = view.state() == MountSighting.State.GONE;
        boolean down = view.state() == MountSighting.State.DOWNED;
        boolean spirit = view.state() == MountSighting.State.SPIRIT;
        // States are checked in the order gone, downed, spirit; any other state gets no mark.
        String mark = gone ? GONE_MARK : down ? DOWNED_MARK : spirit ? SPIRIT_MARK : null;
        // Defaults to SPIRIT, but is only used when a mark exists.
        int markColour = gone ? GONE : down ? DOWNED : SPIRIT;
        // Nothing is drawn when there is neither an egg texture nor a mark.
        if (icon.isEmpty() && mark == null) return false;
        graphics.inFrontOfItem(() -> {
            icon.ifPresent(texture -> graphics.texture(
                    texture, x + ICON_INSET_X, y + ICON_INSET_Y,
                    ICON_SIZE, ICON_SIZE, EGG_TEXTURE_SIZE, EGG_TEXTURE_SIZE));
            if (mark != null) {
                // The mark is right-aligned 2 pixels inside x + 19 and sits at y + 10 - 4 + 3,
                // that is 9 pixels below the slot's top.
                graphics.text(font, class_2561.method_43470(mark),
                        x + 19 - 2 - font.method_1727(mark),
                        y + 10 - ICON_SIZE / 2 + 3, markColour, true);
            }
        });
        // Returns false on every path, even after drawing.
        return false;
    }

    private static Optional<class_2960> icon(String type) {
        return ICONS.computeIfAbsent(type, key -> {
            // A blank or unparseable type becomes an empty entry.
            class_2960 id = key.isEmpty() ? null : class_2960.method_12829(key);
            if (id == null) return Optional.empty();
            // Builds textures/item/<path>_spawn_egg.png in the type's namespace and keeps it only
            // if the client's resource lookup finds it.
            class_2960 texture = Lookup.identifier(id.method_12836(),
                    "textures/item/" + id.method_12832() + "_spawn_egg.png");
            return class_310.method_1551().method_1478().method_14486(texture)
                    .isPresent() ? Optional.of(texture) : Optional.empty();
        });
    }

    public static void clear() {
        // Drops every cached lookup, including remembered misses, so each type is resolved again
        // on its next render.
        ICONS.clear();
    }
}
