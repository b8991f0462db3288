package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.MountArmor;
import com.galvomex.fantasy.compat.SavedItems;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.registry.ModItems;

import net.minecraft.class_1277;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3708;

/**
 * What a mount is carrying: saddle, armour, and either chest rows or saddlebags. Saddles,
 * armour, harnesses and saddlebag containers are found by item tag.
 */
public final class MountInventory {

    /**
     * Fixed layout: slot 0 saddle, slot 1 armour, cargo from slot 2. With chest rows the size is 2
     * + rows × 5, so 3 rows give 17 slots.
     */
    public static final int SADDLE_SLOT = 0;
    public static final int ARMOR_SLOT = 1;
    public static final int FIRST_CHEST_SLOT = 2;
    public static final int COLUMNS = 5;
    /** Saddlebag slots start right after the saddle and armour slots. */
    public static final Saddlebags.Layout SADDLEBAGS = new Saddlebags.Layout(FIRST_CHEST_SLOT);

    private static final Id SADDLES = Id.fantasy("mount_saddles");
    private static final Id ARMOR = Id.fantasy("mount_armor");
    private static final Id HARNESSES = Id.fantasy("saddlebag_harnesses");
    private static final Id HEAVY_HARNESSES = Id.fantasy("heavy_saddlebag_harnesses");
    private static final Id CONTAINERS = Id.fantasy("saddlebag_containers");

    private final FantasyBeast mount;
    /** Replaced wholesale by {@link #resize}: {@code SimpleContainer} cannot change size. */
    private class_1277 container;
    private int chestRows;
    private boolean saddlebags;
    /** Cargo that found no room. Held here, not dropped. */
    private final java.util.List<class_1799> overflow = new java.util.ArrayList<>();
    /** Stored items this build can't read. Kept so they can be saved again. */
    private final java.util.List<class_2487> unreadable = new java.util.ArrayList<>();

    MountInventory(FantasyBeast mount) {
        this.mount = mount;
        this.container = create(FIRST_CHEST_SLOT);
    }

    private class_1277 create(int size) {
        // Every call to method_5431 on this container also runs onChanged, so equipment state
        // follows slot edits.
        return new class_1277(size) {
            @Override
            public void method_5431() {
                super.method_5431();
                MountInventory.this.onChanged();
            }
        };
    }

    // --- detection -------------------------------------------------------------------

    public static boolean isSaddle(class_1799 stack) {
        return stack.method_31574(class_1802.field_8175) || Lookup.itemIn(stack, SADDLES);
    }

    public static boolean isArmor(class_1799 stack) {
        return Lookup.itemIn(stack, ARMOR);
    }

    /** Which tier of harness this is, picked by item tag. */
    public static Saddlebags.Harness harnessOf(class_1799 stack) {
        if (stack.method_7960()) return Saddlebags.Harness.NONE;
        // Heavy is tested first, so an item in both tags counts as HEAVY.
        if (Lookup.itemIn(stack, HEAVY_HARNESSES)) return Saddlebags.Harness.HEAVY;
        if (Lookup.itemIn(stack, HARNESSES)) return Saddlebags.Harness.BASIC;
        return Saddlebags.Harness.NONE;
    }

    public static boolean isHarness(class_1799 stack) {
        return harnessOf(stack) != Saddlebags.Harness.NONE;
    }

    /** Whether the item is tagged as a saddlebag container. */
    public static boolean isSaddlebagContainer(class_1799 stack) {
        return Lookup.itemIn(stack, CONTAINERS);
    }

    public class_1277 container() {
        return container;
    }

    public int size() {
        return container.method_5439();
    }

    public int chestRows() {
        return chestRows;
    }

    public boolean hasSaddlebags() {
        return saddlebags;
    }

    public Saddlebags.Harness harness() {
        return saddlebags ? harnessOf(container.method_5438(SADDLEBAGS.harnessSlot()))
                : Saddlebags.Harness.NONE;
    }

    public int fittedContainers() {
        // Bit k is set when pouch k holds an item. Pouches 0 and 2 filled give 0b101 = 5, and the
        // range is 0–15.
        if (!saddlebags) return 0;
        int mask = 0;
        for (int k = 0; k < 4; k++) {
            if (!container.method_5438(SADDLEBAGS.containerSlot(k)).method_7960()) mask |= 1 << k;
        }
        return mask;
    }

    /**
     * The sound of opening or closing one container: a block item of the {@code class_3708}
     * kind gets its own sounds, anything else sounds like a chest.
     */
    public class_3414 containerSound(int containerIndex, boolean open) {
        class_1799 item = container.method_5438(SADDLEBAGS.containerSlot(containerIndex));
        if (item.method_7909() instanceof class_1747 block && block.method_7711() instanceof class_3708) {
            return open ? class_3417.field_17604 : class_3417.field_17603;
        }
        return open ? class_3417.field_14982 : class_3417.field_14823;
    }

    /** Whether one pouch has no cargo in it. */
    public boolean containerEmpty(int containerIndex) {
        // Each pouch has 27 cargo slots.
        for (int i = 0; i < 27; i++) {
            if (!container.method_5438(SADDLEBAGS.cargoSlot(containerIndex, i)).method_7960()) return false;
        }
        return true;
    }

    // --- reading ---------------------------------------------------------------------

    /** Idempotent. */
    void resize(int rows, boolean useSaddlebags) {
        // Same rows and same layout means no new container and no onChanged call.
        if (rows == chestRows && useSaddlebags == saddlebags) return;
        class_1277 previous = container;
        boolean wasSaddlebags = saddlebags;
        // Both fields and the container are switched before moving items, because addCargo reads
        // them.
        chestRows = useSaddlebags ? 0 : rows;
        saddlebags = useSaddlebags;
        container = create(saddlebags ? SADDLEBAGS.size() : FIRST_CHEST_SLOT + chestRows * COLUMNS);

        java.util.List<class_1799> leftovers = new java.util.ArrayList<>();
        // Direct placements happen in this pass, and re-stowing waits until after it. Otherwise a
        // leftover could take a slot that a later kept item needs.
        for (int i = 0; i < previous.method_5439(); i++) {
            class_1799 stack = previous.method_5438(i);
            if (stack.method_7960()) continue;
            // The fixed slots keep their index whatever the row count; with the layout
            // unchanged, slots within the new size keep theirs too.
            if (i < FIRST_CHEST_SLOT || (wasSaddlebags == saddlebags && i < container.method_5439())) {
                container.method_5447(i, stack);
            } else if (wasSaddlebags && i < SADDLEBAGS.firstCargoSlot()) {
                // harness and pouch slots
                keep(stack);
            } else {
                leftovers.add(stack);
            }
        }
        // Moving into saddlebags gives a container with no pouches fitted, so cargo from chest
        // rows ends up in overflow here.
        for (class_1799 stack : leftovers) keep(addCargo(stack));
        onChanged();
    }

    public java.util.List<class_1799> items() {
        // One entry per slot, empty ones included, so a list index equals a slot number.
        java.util.List<class_1799> items = new java.util.ArrayList<>(container.method_5439());
        for (int i = 0; i < container.method_5439(); i++) items.add(container.method_5438(i));
        return items;
    }

    void load(java.util.List<class_1799> items) {
        // Slots past the list's end are emptied. List entries past the container size are not
        // placed.
        for (int i = 0; i < container.method_5439(); i++) {
            container.method_5447(i, i < items.size() ? items.get(i) : class_1799.field_8037);
        }
        onChanged();
    }

    /**
     * Take back what {@link #items} gave out, without deleting what this build can't read.
     */
    void load(SavedItems saved, java.util.List<class_1799> savedOverflow,
              java.util.List<class_2487> unreadableEntries,
              java.util.function.Function<class_2487, java.util.Optional<class_1799>> parse) {
        // Both lists are replaced, not merged, so loading twice does not duplicate entries.
        overflow.clear();
        unreadable.clear();
        java.util.List<class_1799> slots = new java.util.ArrayList<>();
        for (int i = 0; i < container.method_5439(); i++) slots.add(class_1799.field_8037);
        java.util.List<class_1799> extra = new java.util.ArrayList<>();

        // Saved stacks are placed first, so they win any slot conflict with re-parsed entries. A
        // slot beyond the current size sends the stack to overflow.
        saved.stacks().forEach((slot, stack) -> {
            if (slot < slots.size()) slots.set(slot, stack);
            else extra.add(stack);
        });
        for (class_2487 entry : unreadableEntries) {
            java.util.Optional<class_1799> stack = parse.apply(SavedItems.itemOf(entry));
            int slot = SavedItems.slotOf(entry);
            // An entry that still can't be parsed is kept as a method_10553 copy, so it is saved
            // again unchanged.
            if (stack.isEmpty()) {
                unreadable.add(entry.method_10553());
            } else if (slot >= 0 && slot < slots.size() && slots.get(slot).method_7960()) {
                slots.set(slot, stack.get());
            } else {
                extra.add(stack.get());
            }
        }
        unreadable.addAll(saved.unreadable());

        load(slots);
        // Saved overflow is queued ahead of stacks displaced during this load.
        for (class_1799 stack : savedOverflow) keep(stack);
        for (class_1799 stack : extra) keep(stack);
    }

    public java.util.List<class_1799> overflow() {
        return java.util.List.copyOf(overflow);
    }

    public java.util.List<class_2487> unreadable() {
        // Each entry is passed through method_10553, as on the way in, so callers can't change the
        // held list.
        return unreadable.stream().map(class_2487::method_10553).toList();
    }

    /** What does not fit goes to {@link #overflow}, and nowhere else. */
    private void keep(class_1799 stack) {
        // Empty stacks never enter overflow, so every held stack is non-empty.
        if (!stack.method_7960()) overflow.add(stack);
    }

    /**
     * Re-try everything held in overflow against the current cargo slots.
     *
     * @return whether anything moved
     */
    boolean settleOverflow() {
        boolean moved = false;
        for (int i = 0; i < overflow.size(); i++) {
            class_1799 stack = overflow.get(i);
            class_1799 rest = addCargo(stack);
            if (rest.method_7960()) {
                // Stepping i back keeps the next stack, which has shifted into this index, from
                // being skipped.
                overflow.remove(i--);
                moved = true;
            } else if (rest != stack) {
                overflow.set(i, rest);
                moved = true;
            }
        }
        return moved;
    }

    /** Removes and returns the first overflow stack, or an empty stack if there is none. */
    class_1799 takeOverflow() {
        return overflow.isEmpty() ? class_1799.field_8037 : overflow.remove(0);
    }

    /** Puts a stack back at the front of the overflow, ahead of anything already queued. */
    void returnOverflow(class_1799 stack) {
        // A stack taken with takeOverflow and handed back keeps its place at the front.
        if (!stack.method_7960()) overflow.add(0, stack);
    }

    void convertChestRowsToSaddlebags(boolean carriedChest) {
        // Does nothing unless the container is already in the saddlebag layout.
        if (!saddlebags) return;
        java.util.List<class_1799> cargo = new java.util.ArrayList<>();
        for (int i = FIRST_CHEST_SLOT; i < container.method_5439(); i++) {
            // Every slot from FIRST_CHEST_SLOT up is emptied into the list before anything is
            // fitted.
            class_1799 stack = container.method_5441(i);
            if (!stack.method_7960()) cargo.add(stack);
        }
        // A mount that carried a chest, or had cargo, gets a harness and two containers
        // in its place.
        if (carriedChest || !cargo.isEmpty()) {
            // Harness and pouches go in before re-stowing, because addCargo only fills fitted
            // pouches. Without them, all of this cargo would go to overflow.
            container.method_5447(SADDLEBAGS.harnessSlot(), new class_1799(ModItems.SADDLEBAG_HARNESS.get()));
            container.method_5447(SADDLEBAGS.containerSlot(0), new class_1799(class_1802.field_8106));
            container.method_5447(SADDLEBAGS.containerSlot(1), new class_1799(class_1802.field_8106));
        }
        for (class_1799 stack : cargo) keep(addCargo(stack));
        onChanged();
    }

    public void setSaddle(class_1799 saddle) {
        container.method_5447(SADDLE_SLOT, saddle);
    }

    public void setArmor(class_1799 armor) {
        container.method_5447(ARMOR_SLOT, armor);
    }

    /** Only with saddlebags, and only when no harness is fitted yet. */
    public boolean fitHarness(class_1799 stack) {
        // Refused when a harness of either tier is already fitted.
        if (!saddlebags || !isHarness(stack) || harness() != Saddlebags.Harness.NONE) return false;
        container.method_5447(SADDLEBAGS.harnessSlot(), stack.method_7971(1));
        return true;
    }

    /** @return the pouch slot it went in, or {@code -1} if it didn't fit */
    public int fitContainer(class_1799 stack) {
        if (!isSaddlebagContainer(stack)) return -1;
        // A negative place means no free pouch for this harness, and the stack is left untouched.
        int place = Saddlebags.firstFree(harness(), fittedContainers());
        if (place >= 0) container.method_5447(SADDLEBAGS.containerSlot(place), stack.method_7971(1));
        return place;
    }

    /** Puts a stack into the cargo slots; whatever doesn't fit goes to the overflow. */
    void stow(class_1799 stack) {
        keep(addCargo(stack));
    }

    /**
     * Chest rows take cargo when the mount carries a chest, or when its definition needs no
     * chest item.
     */
    private boolean chestRowsOpen() {
        // A mount with no definition counts as needing no chest item.
        return mount.hasChest() || mount.definition().map(d -> d.equipment().chestItem().isEmpty()).orElse(true);
    }

    /**
     * Into the first empty cargo slot, and nothing else. Anything that does not fit is
     * returned to the caller.
     */
    class_1799 addCargo(class_1799 stack) {
        // Whole stacks only: nothing merges into a partly filled stack of the same item. Pouches
        // are tried in order 0–3, unfitted ones skipped.
        if (saddlebags) {
            int fitted = fittedContainers();
            for (int k = 0; k < 4 && !stack.method_7960(); k++) {
                if (!Saddlebags.fitted(fitted, k)) continue;
                for (int i = 0; i < 27; i++) {
                    int slot = SADDLEBAGS.cargoSlot(k, i);
                    if (container.method_5438(slot).method_7960()) {
                        container.method_5447(slot, stack);
                        return class_1799.field_8037;
                    }
                }
            }
            // Returns the same stack object when nothing fit, or the empty stack when it was
            // placed.
            return stack;
        }
        if (!chestRowsOpen()) return stack;
        for (int i = FIRST_CHEST_SLOT; i < container.method_5439() && !stack.method_7960(); i++) {
            if (container.method_5438(i).method_7960()) {
                container.method_5447(i, stack);
                return class_1799.field_8037;
            }
        }
        return stack;
    }

    /**
     * Everything comes out: the whole container and the overflow are dropped.
     */
    void dropAll() {
        for (int i = 0; i < container.method_5439(); i++) {
            // Saddle, armour, harness and pouches are dropped along with the cargo.
            class_1799 stack = container.method_5441(i);
            com.galvomex.fantasy.compat.Drops.drop(mount, stack);
        }
        for (class_1799 stack : overflow) {
            com.galvomex.fantasy.compat.Drops.drop(mount, stack);
        }
        overflow.clear();
        // Entries this build can't read can't become items, so they are only logged.
        for (class_2487 entry : unreadable) com.galvomex.fantasy.Fantasy.LOGGER.warn(
                "{} {} died carrying an item this build doesn't have; it can't drop: {}",
                mount.mountType().id(), mount.method_5667(), SavedItems.itemOf(entry));
        // Unreadable entries are discarded after logging, so they are not saved again.
        unreadable.clear();
        onChanged();
    }

    private void onChanged() {
        // Runs only with a level present and method_8608 false.
        if (mount.method_73183() == null || mount.method_73183().method_8608()) return;

        class_1799 armor = container.method_5438(ARMOR_SLOT);
        // Armour outside the armor tag gives 0 defence, but still counts as worn below.
        MountArmor.apply(mount, isArmor(armor) ? MountArmor.defense(armor) : 0.0D);

        // With no armour, a tint of -1 and IRON are passed as placeholders.
        mount.onEquipmentChanged(
                !container.method_5438(SADDLE_SLOT).method_7960(),
                !armor.method_7960(),
                armor.method_7960() ? -1 : MountArmor.tint(armor),
                armor.method_7960() ? ArmorMaterial.IRON : MountArmor.material(armor),
                Saddlebags.encode(harness(), fittedContainers()));
    }
}
