/*
 * Checks how saved item lists and ids are decoded and encoded. readItems places each entry at its
 * Slot if that slot is free. Stacks with a repeated or non-numeric slot, or with no slot, are
 * appended after the highest placed slot. Entries that decode to nothing or to air are dropped,
 * and entries naming an unknown item are kept as raw compounds. getItems instead fills a list of
 * fixed size, where a later entry overwrites an earlier one and out-of-range slots are skipped. A
 * writer round trip shows that empty stacks and empty compound lists are left out, and that an id
 * is read only from a four-int array.
 */
package com.galvomex.fantasy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.class_11362;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8942;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Saved item lists and ids: which stack keeps a slot, where the rest go, what a damaged entry leaves. */
class SaveIOTest {

    /**
     * An empty anonymous implementation, so every call on it uses the interface's own default
     * methods. The reader and the writer need this lookup.
     */
    private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {};
    private static class_1792 feather;
    private static class_1792 scale;

    @BeforeAll
    static void items() {
        feather = item("feather");
        scale = item("scale");
    }

    /**
     * Registers a fresh item under saveio:<path>, so "saveio:feather" and "saveio:scale" decode
     * while "saveio:gone" does not.
     */
    private static class_1792 item(String path) {
        class_1792 item = new class_1792(new class_1792.class_1793());
        class_2378.method_47984(class_7923.field_41178,
                class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("saveio", path)), item);
        return item;
    }

    /**
     * Builds the compound an item stack is decoded from, with an "id" string and an int "count".
     */
    private static class_2487 stack(String id, int count) {
        class_2487 item = new class_2487();
        item.method_10582("id", id);
        item.method_10569("count", count);
        return item;
    }

    /**
     * Wraps the entries in a list under "Items" on a fresh root. Called with no entries, it gives
     * an empty list under "Items", which the tests use to read a missing key.
     */
    private static SaveReader reader(class_2487... entries) {
        class_2499 list = new class_2499();
        list.addAll(List.of(entries));
        class_2487 root = new class_2487();
        root.method_10566("Items", list);
        return SaveIO.readerOf(root, REGISTRIES);
    }

    /** Slot -> "path xN" for the decoded stacks. */
    private static Map<Integer, String> shown(SavedItems items) {
        // Turns each placed stack into its registry path and count, for example slot 4 holding two
        // feathers becomes 4 -> "feather x2".
        return items.stacks().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> class_7923.field_41178.method_10221(e.getValue().method_7909()).method_12832() + " x" + e.getValue().method_7947()));
    }

    @Test
    void readItemsKeepsTheFirstStackPerSlotAndAppendsTheRestPastTheHighest() {
        class_2487 stringSlot = new class_2487();
        stringSlot.method_10582("Slot", "2");
        stringSlot.method_10566("Item", stack("saveio:scale", 7));
        class_2487 noItem = new class_2487();
        noItem.method_10569("Slot", 9);
        class_2487 gone = SavedItems.entry(1, stack("saveio:gone", 1));
        SavedItems items = reader(
                SavedItems.entry(3, stack("saveio:feather", 1)),
                SavedItems.entry(0, stack("saveio:scale", 1)),
                SavedItems.entry(3, stack("saveio:feather", 2)),   // slot taken: appended
                stringSlot,                                         // a string slot is no slot: appended
                gone,                                               // names an item that no longer decodes: kept
                SavedItems.entry(2, stack("minecraft:air", 1)),     // air: dropped
                SavedItems.entry(5, stack("air", 1)),
                SavedItems.entry(6, new class_2487()),              // names nothing: dropped
                noItem).readItems("Items");
        assertEquals(Map.of(0, "scale x1", 3, "feather x1", 4, "feather x2", 5, "scale x7"), shown(items));
        // The entry naming an unknown item is handed back whole, Slot included, so it can be
        // written out again.
        assertEquals(List.of(gone), items.unreadable());

        // With nothing placed, the appended stacks start at slot 0.
        class_2487 slotless = new class_2487();
        slotless.method_10566("Item", stack("saveio:feather", 4));
        // With no slot placed at all, the first appended stack starts at 0.
        assertEquals(Map.of(0, "feather x4"), shown(reader(slotless).readItems("Items")));
        // A key that is absent gives an empty result, not an error.
        assertTrue(reader().readItems("Missing").stacks().isEmpty());
    }

    @Test
    void getItemsIsAlwaysItsSizeAndALaterRepeatedSlotWins() {
        // Unlike readItems, where the first stack in a slot stays, here the second stack at slot 1
        // replaces the first. Slots 3 and -1 fall outside size 3, and the unknown item at 0 leaves
        // that slot empty.
        List<class_1799> items = reader(
                SavedItems.entry(1, stack("saveio:feather", 1)),
                SavedItems.entry(1, stack("saveio:scale", 2)),
                SavedItems.entry(3, stack("saveio:feather", 3)),   // out of range
                SavedItems.entry(-1, stack("saveio:feather", 4)),
                SavedItems.entry(0, stack("saveio:gone", 5))).getItems("Items", 3);
        assertEquals(3, items.size());
        // Unfilled slots hold the shared field_8037 instance itself, which assertSame checks.
        assertSame(class_1799.field_8037, items.get(0));
        assertSame(scale, items.get(1).method_7909());
        assertEquals(2, items.get(1).method_7947());
        assertSame(class_1799.field_8037, items.get(2));
        // Even with no data under the key, the list still has the requested size.
        assertEquals(2, reader().getItems("Missing", 2).size());
    }

    @Test
    void writtenItemsKeepTheirListPositionsAndAnEmptyCompoundListWritesNoKey() {
        // Builds the output view that the writer fills and that method_71475 later turns into a
        // compound.
        class_11362 out = class_11362.method_71459(class_8942.field_60348, REGISTRIES);
        SaveWriter writer = SaveIO.writer(out);
        // List index becomes slot number. The empty stack at index 1 is not written, as the slot
        // keys 0 and 2 read back show.
        writer.putItems("Items", List.of(new class_1799(feather, 1), class_1799.field_8037, new class_1799(scale, 6)));
        writer.putCompounds("Nothing", List.of());
        writer.putUuid("Owner", new UUID(1, 2));
        class_2487 saved = out.method_71475();
        // An empty list of compounds writes no key at all.
        assertFalse(saved.method_10545("Nothing"));

        SaveReader in = SaveIO.readerOf(saved, REGISTRIES);
        List<class_1799> back = in.getItems("Items", 3);
        assertSame(feather, back.get(0).method_7909());
        assertSame(class_1799.field_8037, back.get(1));
        assertEquals(6, back.get(2).method_7947());
        assertEquals(List.of(0, 2), List.copyOf(in.readItems("Items").stacks().keySet()));
        assertEquals(new UUID(1, 2), in.getUuid("Owner").orElseThrow());
    }

    @Test
    void anIdThatIsNotFourIntsReadsAsMissing() {
        class_2487 root = new class_2487();
        root.method_10539("Short", new int[] {1, 2, 3});
        root.method_10539("Whole", class_4844.method_26275(new UUID(5, 6)));
        root.method_10582("Text", "00000000-0000-0005-0000-000000000006");
        SaveReader in = SaveIO.readerOf(root, REGISTRIES);
        assertTrue(in.getUuid("Short").isEmpty());
        assertTrue(in.getUuid("Text").isEmpty());
        assertEquals(new UUID(5, 6), in.getUuid("Whole").orElseThrow());
    }
}
