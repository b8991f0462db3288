package com.galvomex.fantasy.compat;

import java.util.List;
import java.util.SortedMap;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2519;

/**
 * What {@link SaveReader#readItems} returns.
 *
 * @param stacks     slot -> decoded stack
 * @param unreadable entries that named an item but decoded to no stack, kept verbatim so the
 *                   caller can write them back
 */
public record SavedItems(SortedMap<Integer, class_1799> stacks,
                         List<class_2487> unreadable) {

    /** The entry's numeric Slot, or -1 when it has none. */
    public static int slotOf(class_2487 entry) {
        // Any numeric tag counts as a slot. A string Slot gives -1, the same as a missing one.
        return entry.method_10580("Slot") instanceof class_2514 slot
                ? Nbt.intValue(slot) : -1;
    }

    /** The entry's Item compound, or an empty compound when it has none. */
    public static class_2487 itemOf(class_2487 entry) {
        // An empty compound decodes to nothing and names no item, so readItems drops such entries
        // quietly.
        return entry.method_10580("Item") instanceof class_2487 item ? item : new class_2487();
    }

    /** A list entry in the {@code {Slot, Item}} convention, with a copy of the item. */
    public static class_2487 entry(int slot, class_2487 item) {
        class_2487 entry = new class_2487();
        entry.method_10569("Slot", slot);
        // The item is copied, so later edits to it leave the entry unchanged.
        entry.method_10566("Item", item.method_10553());
        return entry;
    }

    /** Does this item NAME something -- a non-empty string {@code id} that is not air? */
    static boolean namesAnItem(class_2487 item) {
        String id = item.method_10580("id") instanceof class_2519 text
                ? Nbt.stringValue(text) : "";
        // Both the namespaced and the bare air id count as naming nothing, as does an empty id.
        return !id.isEmpty() && !id.equals("minecraft:air") && !id.equals("air");
    }
}
