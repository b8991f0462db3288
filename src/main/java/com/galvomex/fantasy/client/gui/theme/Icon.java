package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * A renderable 16x16 icon: a sprite-sheet glyph or an item's vanilla inventory icon. The icon
 * vocabulary behind the mount shell.
 *
 * <p>An unknown item id degrades to a fallback item rather than throwing.
 */
public sealed interface Icon {

    void draw(ThemePainter painter, int x, int y);

    /** A sprite from the shared GUI sheet, centered in the 16x16 slot. */
    record Sheet(UiIcon icon) implements Icon {
        @Override
        public void draw(ThemePainter painter, int x, int y) {
            // Integer division centers the sprite and rounds down on an odd gap: a 10-wide sprite
            // and a 9-wide sprite are both offset by 3.
            painter.icon(icon, x + (16 - icon.width()) / 2, y + (16 - icon.height()) / 2);
        }
    }

    /** An item's vanilla inventory icon; the stack is created lazily once the item can make one. */
    final class Item implements Icon {
        private final class_1792 item;
        private class_1799 stack;

        public Item(class_1799 stack) {
            this.item = stack.method_7909();
            this.stack = stack;
        }

        /**
         * Leaves stack null so that the first draw builds it.
         */
        private Item(class_1792 item) {
            this.item = item;
        }

        @Override
        public void draw(ThemePainter painter, int x, int y) {
            // While the item cannot make a stack, nothing is drawn, and the check repeats every
            // frame until it can.
            if (stack == null && Lookup.canMakeStack(item)) stack = new class_1799(item);
            if (stack != null) painter.item(stack, x, y);
        }
    }

    static Icon of(UiIcon icon) {
        return new Sheet(icon);
    }

    /**
     * A stack icon for an item id, interned per id.
     *
     * <p>Interning keeps paint loops that re-render the same item from creating new icon
     * instances each frame.
     */
    static Icon item(Id id) {
        // An unknown id is cached with the fallback item, so it stays the fallback for this id
        // once seen.
        return Cache.ITEMS.computeIfAbsent(id, key -> new Item(Lookup.item(key).orElse(class_1802.field_8529)));
    }

    /** A vanilla {@code minecraft:} item by path - for the handful of base glyphs the shell names. */
    static Icon vanilla(String path) {
        return item(Id.of("minecraft", path));
    }

    /** The item behind an optional id, or the given fallback when the id is absent. */
    static Icon item(Optional<Id> id, Icon fallback) {
        return id.map(Icon::item).orElse(fallback);
    }

    /** Interned per-id icons. */
    final class Cache {
        static final Map<Id, Icon> ITEMS = new HashMap<>();

        private Cache() {
        }
    }
}
