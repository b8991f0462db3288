/*
 * Tests MountInventory on a beast made from a test-only entity type, using items registered once
 * for the class in items(). cargo is a plain item, while harness and pouch are bound to the
 * fantasy saddlebag_harnesses and saddlebag_containers tags that are checked when saddlebag gear
 * is fitted. The tests cover stowing whole stacks into free chest slots with the rest queued in an
 * overflow list, switching between chest rows and the saddlebag layout, and loading saved stacks
 * alongside queued and unreadable entries. Stacks are compared with assertSame, so each check
 * proves the same stack object was moved.
 */
package com.galvomex.fantasy.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.compat.SavedItems;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a mount carries: whole stacks into free cargo slots, the overflow queue, layout changes and loading a save. */
class MountInventoryTest {

    /**
     * Set once by items() before any test runs and shared by every test.
     */
    private static class_1792 cargo;
    private static class_1792 harness;
    private static class_1792 pouch;

    /**
     * Registers a new item under the mountinventory namespace and binds it to each named tag in
     * the fantasy namespace, for example pouch to fantasy:saddlebag_containers.
     */
    private static class_1792 item(String path, String... tags) {
        class_1792 item = new class_1792(new class_1792.class_1793());
        class_2960 id = class_2960.method_60655("mountinventory", path);
        class_2378.method_47984(class_7923.field_41178, class_5321.method_29179(class_7924.field_41197, id), item);
        // The cast is needed because bindTag is called on the concrete registry type rather than
        // the declared one.
        for (String tag : tags) {
            ((class_2370<class_1792>) class_7923.field_41178).bindTag(id,
                    class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("fantasy", tag)));
        }
        return item;
    }

    /**
     * Runs once before all tests, so each of the three ids is registered a single time.
     */
    @BeforeAll
    static void items() {
        cargo = item("cargo");
        harness = item("harness", "saddlebag_harnesses");
        pouch = item("pouch", "saddlebag_containers");
    }

    /** A mount with no definition loaded, so its chest rows need no chest. */
    private static MountInventory inventory(int rows) {
        // Each call builds its own server and level, so inventories from different tests share
        // nothing.
        MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
        class_3218 level = new class_3218(server, class_1937.field_25181);
        server.addLevel(level);
        class_1299<FantasyBeast> type = class_1299.class_1300.<FantasyBeast>method_5903(
                (t, l) -> new FantasyBeast(t, l, MountCatalog.all().get(0)), class_1311.field_6294).method_5905("inventory_test");
        // Only the new beast's inventory is used; the beast itself is never added to the level.
        MountInventory inventory = type.method_5883(level, null).inventory();
        // Resizes to the requested number of chest rows in chest mode, replacing the layout the
        // beast started with.
        inventory.resize(rows, false);
        return inventory;
    }

    private static class_1799 stack(int count) {
        return new class_1799(cargo, count);
    }

    @Test
    void cargoTakesWholeFreeSlotsAndTheRestQueuesInOverflow() {
        MountInventory inventory = inventory(1);
        // One row gives the FIRST_CHEST_SLOT fixed slots plus COLUMNS chest slots.
        assertEquals(MountInventory.FIRST_CHEST_SLOT + MountInventory.COLUMNS, inventory.size());
        class_1799[] stacks = new class_1799[7];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = stack(1 + i);
            inventory.stow(stacks[i]);
        }
        // No merging into part-filled stacks of the same item; the armour slot stays free.
        assertTrue(inventory.items().get(MountInventory.ARMOR_SLOT).method_7960());
        // Stacks 0 to 4 fill the five chest slots of the single row, so stacks 5 and 6 go to
        // overflow.
        for (int i = 0; i < 5; i++) assertSame(stacks[i], inventory.items().get(MountInventory.FIRST_CHEST_SLOT + i));
        assertEquals(List.of(stacks[5], stacks[6]), inventory.overflow());

        // A stack taken and handed back keeps its place at the front.
        class_1799 taken = inventory.takeOverflow();
        assertSame(stacks[5], taken);
        // returnOverflow puts the stack back at the front rather than the end, so the order is
        // unchanged.
        inventory.returnOverflow(taken);
        assertEquals(List.of(stacks[5], stacks[6]), inventory.overflow());

        // With the row full nothing can move, so settleOverflow reports false.
        assertFalse(inventory.settleOverflow());
        // A second row adds five slots; settling fills FIRST_CHEST_SLOT + 5 and + 6 in queue order
        // and returns true.
        inventory.resize(2, false);
        assertTrue(inventory.settleOverflow());
        assertTrue(inventory.overflow().isEmpty());
        assertSame(stacks[6], inventory.items().get(MountInventory.FIRST_CHEST_SLOT + 6));
    }

    @Test
    void switchingToSaddlebagsKeepsTheFixedSlotsAndHoldsCargoUntilPouchesAreFitted() {
        MountInventory inventory = inventory(1);
        class_1799 saddle = stack(1);
        // The saddle sits in its own fixed slot, which is kept across layout changes.
        inventory.setSaddle(saddle);
        class_1799 first = stack(2), second = stack(3);
        inventory.stow(first);
        inventory.stow(second);

        // Zero rows with saddlebags switches to the saddlebag layout; the chest cargo has nowhere
        // to go yet and moves to overflow in slot order.
        inventory.resize(0, true);
        Saddlebags.Layout bags = MountInventory.SADDLEBAGS;
        assertEquals(bags.size(), inventory.size());
        assertSame(saddle, inventory.items().get(MountInventory.SADDLE_SLOT));
        assertEquals(List.of(first, second), inventory.overflow());
        // fitContainer returns the container position used, or -1 when none is free; without a
        // harness there is none.
        assertEquals(-1, inventory.fitContainer(new class_1799(pouch, 1)), "no pouch without a harness");
        // A plain cargo item lacks the harness tag and is refused.
        assertFalse(inventory.fitHarness(stack(1)));

        class_1799 harnesses = new class_1799(harness, 2);
        // Fitting takes one item from the stack, leaving 1 of 2.
        assertTrue(inventory.fitHarness(harnesses));
        assertEquals(1, harnesses.method_7947());
        assertFalse(inventory.fitHarness(harnesses), "a second harness is refused");
        assertEquals(Saddlebags.Harness.BASIC, inventory.harness());
        class_1799 pouches = new class_1799(pouch, 3);
        // Pouches fill container positions 0 and then 1, each taking one from the stack of 3.
        assertEquals(0, inventory.fitContainer(pouches));
        assertEquals(1, inventory.fitContainer(pouches));
        assertEquals(-1, inventory.fitContainer(pouches), "a basic harness holds two");
        assertEquals(1, pouches.method_7947());
        // fittedContainers is a bit mask with bit i set for container i, so 0b11 means both are
        // fitted.
        assertEquals(0b11, inventory.fittedContainers());

        // With pouches fitted, overflow settles into the cargo slots of container 0 first, in
        // queue order.
        assertTrue(inventory.settleOverflow());
        assertSame(first, inventory.items().get(bags.cargoSlot(0, 0)));
        assertSame(second, inventory.items().get(bags.cargoSlot(0, 1)));
        assertFalse(inventory.containerEmpty(0));
        // Both stacks fit in container 0, so container 1 gets nothing.
        assertTrue(inventory.containerEmpty(1));

        // Back to chest rows: the harness and pouches are held, the cargo goes into the rows.
        inventory.resize(1, false);
        // The saddle survives the switch back.
        assertSame(saddle, inventory.items().get(MountInventory.SADDLE_SLOT));
        assertSame(first, inventory.items().get(MountInventory.FIRST_CHEST_SLOT));
        assertSame(second, inventory.items().get(MountInventory.FIRST_CHEST_SLOT + 1));
        // The harness and both pouches leave their slots and are queued in overflow, harness
        // first.
        assertEquals(List.of(harness, pouch, pouch), inventory.overflow().stream().map(class_1799::method_7909).toList());
        // With no pouches fitted the mask is back to 0.
        assertEquals(0, inventory.fittedContainers());
    }

    /**
     * Builds a saved entry for the slot whose item holds only an id, so reading it depends on the
     * resolver passed to load.
     */
    private static class_2487 unreadable(int slot, String id) {
        class_2487 item = new class_2487();
        item.method_10582("id", id);
        return SavedItems.entry(slot, item);
    }

    @Test
    void aLoadPutsSavedStacksFirstAndKeepsWhatStillCannotBeRead() {
        MountInventory inventory = inventory(1);
        class_1799 saved2 = stack(1), beyond = stack(2), laterDuplicate = stack(3), intoThree = stack(4), queued = stack(5);
        // The resolver below cannot map this id, so the entry stays unreadable.
        class_2487 stillUnknown = unreadable(5, "mountinventory:gone");
        class_2487 savedUnknown = unreadable(6, "mountinventory:also_gone");
        // The resolver maps only these two ids; any other id gives empty.
        Map<String, class_1799> known = Map.of("mountinventory:two", laterDuplicate, "mountinventory:three", intoThree);
        // The same load runs twice; the second must replace the first's result rather than append
        // to overflow or unreadable.
        for (int round = 0; round < 2; round++) {
            // Arguments are the saved stacks with one unreadable saved entry, the queued overflow,
            // the entries left unreadable earlier, and the resolver that retries them.
            inventory.load(new SavedItems(new TreeMap<>(Map.of(2, saved2, 40, beyond)), List.of(savedUnknown)),
                    List.of(queued),
                    List.of(unreadable(2, "mountinventory:two"), unreadable(3, "mountinventory:three"), stillUnknown),
                    item -> Optional.ofNullable(known.get(item.method_68564("id", ""))));
        }
        // Loading twice replaces rather than adds.
        assertSame(saved2, inventory.items().get(2));
        // The retried slot-3 entry now resolves and takes its slot because slot 3 was empty.
        assertSame(intoThree, inventory.items().get(3));
        // Slot 4 appears in no input and stays empty.
        assertTrue(inventory.items().get(4).method_7960());
        // Overflow order: the queued stack first, then the saved stack whose slot 40 lies past the
        // inventory, then the retried slot-2 stack that lost to the saved one.
        assertEquals(List.of(queued, beyond, laterDuplicate), inventory.overflow());
        // Entries still unresolved: the retried one first, then the one from the saved items.
        assertEquals(List.of(stillUnknown, savedUnknown), inventory.unreadable());
    }
}
