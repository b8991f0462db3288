// Stand-in for the game's hands and inventory as a player works them: the items given by id (the game's own item objects,
// potions with their contents), the hotbar keys selecting the main hand, the inventory and the held item's tooltip as the
// player reads them, and the mouse on the open menu's slots (and where they are on the screen).
package standin.game;

import net.minecraft.class_1661;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_315;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

final class Hands {
    private Hands() { }

    /** The item by id (a fantasy one when it has no namespace and the mod has it, else a vanilla one), or null; a potion
     *  carries the contents named. The stand-in holds only the vanilla items the mod names; any other is a plain one. */
    static class_1799 stack(String itemId, int count, String potion) {
        class_1792 potionItem = class_1802.field_8574; // the game's items hold their ids from here on
        class_2960 id = class_2960.method_12829(itemId.contains(":") ? itemId : class_7923.field_41178.method_10250(class_2960.method_60655("fantasy", itemId)) ? "fantasy:" + itemId : "minecraft:" + itemId);
        if (id == null) return null;
        class_1792 item = class_7923.field_41178.method_63535(id);
        if (item == null) return null;
        if (potion == null) return new class_1799(item, count);
        var contents = class_7923.field_41179.method_10223(class_2960.method_12829(potion));
        if (item != potionItem || contents.isEmpty()) return null;
        class_1799 stack = class_1844.method_57400(item, contents.get());
        stack.method_7939(count);
        return stack;
    }

    /** The hotbar keys pressed since the last tick select their slot, on the client's player and then (as the client tells
     *  the server) on the server's. */
    static void hotbar(class_315 options, class_1657... players) {
        for (int slot = 0; slot < 9; slot++) {
            while (options.field_1852[slot].method_1436()) for (class_1657 player : players) player.method_31548().method_61496(slot);
        }
    }

    /** The inventory's slots that hold something (0 to 8 the hotbar, the selected one held; 40 the off hand). */
    static void inventory(class_1657 player) {
        class_1661 inventory = player.method_31548();
        System.out.println("[inventory] holding slot " + inventory.method_67532());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()) System.out.println("  slot " + slot + ": " + describe(stack) + (slot == inventory.method_67532() ? " (held)" : ""));
        }
    }

    /** The stack's hover text, as the game draws it over the slot. */
    static void tooltip(class_1799 stack) {
        if (stack.method_7960()) { System.out.println("[tooltip] nothing held"); return; }
        stack.method_7909().method_67187(stack, null, null, line -> System.out.println("[tooltip] " + line.getString()), null);
        if (stack.method_58694(class_9334.field_49644) != null) System.out.println("[tooltip] " + class_2561.method_43471("item.dyed").getString());
    }

    /** The menu of the open container screen, or null. */
    private static class_1703 menu(class_437 screen) { return screen instanceof class_465<?> container ? container.method_17577() : null; }

    /** Clicks (or shift-clicks) a slot of the open screen's menu, by its number as `screen` lists them. */
    static void click(class_437 screen, class_1657 player, int slot, boolean shift) {
        class_1703 menu = menu(screen);
        if (menu == null) { System.out.println("[slot] no menu open"); return; }
        menu.method_7593(slot, 0, shift ? class_1713.field_7794 : class_1713.field_7790, player);
        System.out.println("[slot] " + slot + " now " + describe(menu.field_7761.get(slot).method_7677()) + ", carrying " + describe(menu.method_34255()));
    }

    /** The open menu's slots that hold something or show what they take (a saddle, armour), with their places on the screen; the
     *  count of the other empty ones. */
    static void slots(class_437 screen) {
        class_1703 menu = menu(screen);
        if (menu == null) return;
        int empty = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            if (!slot.method_7681() && (slot.method_7679() == null || !slot.method_7682())) { empty++; continue; }
            String kind = slot.method_7679() == null ? "" : " [" + slot.method_7679().method_12832().replace("container/slot/", "") + "]";
            int[] at = ((class_465<?>) screen).place(slot);
            System.out.println("  slot " + i + kind + ": " + describe(slot.method_7677()) + " (at " + at[0] + " " + at[1] + ")");
        }
        System.out.println("  and " + empty + " empty slots");
    }

    static String describe(class_1799 stack) {
        return stack.method_7960() ? "empty" : stack.method_7947() + " x " + stack.method_7964().getString();
    }
}
