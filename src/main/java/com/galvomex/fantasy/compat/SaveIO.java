/*
 * Adapts the game's value output and value input to the SaveWriter and SaveReader interfaces,
 * forwarding each typed put or get to the matching call and recursing through child objects. Item
 * lists on both sides use one Slot/Item record codec, so what putItems writes is what getItems
 * reads back. readItems adds slot-keeping rules over the raw entries, and the static helpers build
 * a reader from a bare compound or return the whole compound behind an input.
 */
package com.galvomex.fantasy.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_4844;
import net.minecraft.class_7225;
import net.minecraft.class_8942;

/**
 * Adapters from the game's value input/output to {@link SaveReader} and {@link SaveWriter}.
 */
public final class SaveIO {

    private SaveIO() {
    }

    /** A stored item list entry: {@code {Slot, Item}}. */
    private record SlotItem(int slot, class_1799 stack) {

        /**
         * putItems and getItems both depend on the field names "Slot" and "Item" here, and
         * SavedItems.slotOf, itemOf and entry use the same names, so renaming either stops lists
         * that were already saved from being read.
         */
        static final Codec<SlotItem> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.INT.fieldOf("Slot").forGetter(SlotItem::slot),
                        class_1799.field_24671.fieldOf("Item").forGetter(SlotItem::stack)
                ).apply(i, SlotItem::new));
    }

    public static SaveWriter writer(class_11372 out) {
        return new SaveWriter() {
            @Override public void putString(String key, String value) { out.method_71469(key, value); }
            @Override public void putInt(String key, int value) { out.method_71465(key, value); }
            @Override public void putLong(String key, long value) { out.method_71466(key, value); }
            @Override public void putFloat(String key, float value) { out.method_71464(key, value); }
            @Override public void putDouble(String key, double value) { out.method_71463(key, value); }
            @Override public void putBoolean(String key, boolean value) { out.method_71472(key, value); }
            @Override public void putUuid(String key, UUID value) {
                out.method_71473(key, class_4844.method_26275(value));
            }
            @Override public SaveWriter child(String key) { return writer(out.method_71461(key)); }
            @Override public void putItems(String key, List<class_1799> items) {
                class_11372.class_11373<SlotItem> list = out.method_71467(key, SlotItem.CODEC);
                // Each stack keeps its list index as its slot, so [sword, empty, apple] stores
                // entries for slots 0 and 2 only, and getItems restores slot 1 as an empty stack.
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).method_7960()) {
                        list.method_71484(new SlotItem(i, items.get(i)));
                    }
                }
            }
            @Override public void putCompounds(String key, List<class_2487> compounds) {
                // Returning before the list is opened leaves the key absent for an empty list;
                // getCompounds gives an empty list whether the key is absent or empty.
                if (compounds.isEmpty()) {
                    return;
                }
                class_11372.class_11373<class_2487> list = out.method_71467(key, class_2487.field_25128);
                compounds.forEach(c -> list.method_71484(c.method_10553()));
            }
            @Override public void putTag(String key, class_2520 value) {
                // ANY_TAG lets an element of any NBT kind go under the key without a codec for
                // each type.
                out.method_71468(key, ANY_TAG, value.method_10707());
            }
        };
    }

    // Passes any NBT element through unchanged via NBT ops.
    private static final Codec<class_2520> ANY_TAG = Codec.PASSTHROUGH.xmap(
            dynamic -> dynamic.convert(class_2509.field_11560).getValue(),
            tag -> new Dynamic<>(class_2509.field_11560, tag));

    public static SaveReader reader(class_11368 in) {
        return new SaveReader() {
            @Override public Optional<String> getString(String key) { return in.method_71441(key); }
            @Override public int getInt(String key, int fallback) { return in.method_71424(key, fallback); }
            @Override public long getLong(String key, long fallback) { return in.method_71425(key, fallback); }
            @Override public float getFloat(String key, float fallback) { return in.method_71423(key, fallback); }
            @Override public double getDouble(String key, double fallback) { return in.method_71422(key, fallback); }
            @Override public boolean getBoolean(String key, boolean fallback) {
                return in.method_71433(key, fallback);
            }
            @Override public Optional<UUID> getUuid(String key) {
                // Only a 4-int array, the form putUuid writes, is converted; an array of any other
                // length gives empty.
                return in.method_71442(key).filter(ints -> ints.length == 4).map(class_4844::method_26276);
            }
            @Override public Optional<SaveReader> child(String key) {
                return in.method_71420(key).map(SaveIO::reader);
            }
            @Override public List<class_1799> getItems(String key, int size) {
                // The list starts as size empty stacks and entries then fill their slots. Slots
                // outside 0 to size-1 are dropped, so with size 3 an entry at slot 5 is ignored. A
                // later entry for a slot overwrites an earlier one here, whereas readItems keeps
                // the first.
                List<class_1799> items = emptyList(size);
                in.method_71435(key, SlotItem.CODEC).ifPresent(list -> {
                    for (SlotItem entry : list) {
                        if (entry.slot() >= 0 && entry.slot() < size) {
                            items.set(entry.slot(), entry.stack());
                        }
                    }
                });
                return items;
            }
            @Override public SavedItems readItems(String key) {
                // The list is read as raw compounds rather than through the SlotItem codec. Each
                // entry is then decoded on its own, which lets an entry that fails be kept as
                // unreadable.
                return SaveIO.readItems(getCompounds(key), this::parseItem);
            }
            @Override public List<class_2487> getCompounds(String key) {
                List<class_2487> compounds = new ArrayList<>();
                in.method_71435(key, class_2487.field_25128)
                        .ifPresent(list -> list.forEach(compounds::add));
                return compounds;
            }
            @Override public Optional<class_1799> parseItem(class_2487 item) {
                // decode with the reader's registry-aware NBT ops; failures and air become empty
                return class_1799.field_24671
                        .parse(in.method_71414().method_57093(class_2509.field_11560), item)
                        .result()
                        .filter(stack -> !stack.method_7960());
            }
            @Override public Set<String> keys() {
                // keys and whole both rebuild the compound from the input on every call.
                return Nbt.keys(wholeCompound(in));
            }
            @Override public class_2487 whole() {
                return wholeCompound(in);
            }
        };
    }

    /** A reader over a raw compound, for callers with no value input in hand. */
    public static SaveReader readerOf(class_2487 tag, class_7225.class_7874 registries) {
        return reader(class_11352.method_71417(class_8942.field_60348, registries, tag));
    }

    /** The whole compound, for consumers that chain raw-compound APIs. */
    public static class_2487 wholeCompound(class_11368 in) {
        // assumeMapUnsafe lets the compound codec decode the input's whole content as one
        // compound. A failed decode gives a new empty compound, so callers never receive null.
        return in.method_71418(MapCodec.assumeMapUnsafe(class_2487.field_25128))
                .orElseGet(class_2487::new);
    }

    /**
     * Slot-keeping rules over stored entries ({@link SavedItems}): the first stack per slot
     * keeps it, stacks without a usable slot are appended past the highest slot, and entries
     * that named an item but did not decode are kept as unreadable.
     */
    private static SavedItems readItems(List<class_2487> entries,
                                        Function<class_2487, Optional<class_1799>> parse) {
        // A sorted map is needed here because lastKey must return the highest slot when the
        // misplaced stacks are appended.
        SortedMap<Integer, class_1799> stacks = new TreeMap<>();
        List<class_2487> unreadable = new ArrayList<>();
        List<class_1799> misplaced = new ArrayList<>();
        for (class_2487 entry : entries) {
            class_2487 item = SavedItems.itemOf(entry);
            Optional<class_1799> stack = parse.apply(item);
            // An entry that decodes to nothing is skipped. It is copied into unreadable only when
            // it names a real item, so empty or air entries are lost on write-back.
            if (stack.isEmpty()) {
                if (SavedItems.namesAnItem(item)) {
                    unreadable.add(entry.method_10553());
                }
                continue;
            }
            int slot = SavedItems.slotOf(entry);
            // slotOf returns -1 when there is no numeric Slot. Such an entry, or a second stack
            // for a slot that is already taken, goes to misplaced.
            if (slot >= 0 && !stacks.containsKey(slot)) {
                stacks.put(slot, stack.get());
            } else {
                // no slot or a taken one: appended after the highest slot below
                misplaced.add(stack.get());
            }
        }
        // For example, stacks at slots 0 and 4 plus two misplaced stacks put those two at slots 5
        // and 6. With no slotted stacks, the misplaced ones start at slot 0.
        int next = stacks.isEmpty() ? 0 : stacks.lastKey() + 1;
        for (class_1799 stack : misplaced) {
            stacks.put(next++, stack);
        }
        return new SavedItems(stacks, unreadable);
    }

    private static List<class_1799> emptyList(int size) {
        List<class_1799> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Every position starts as the shared empty stack, which is what getItems returns for
            // any slot that has no entry.
            items.add(class_1799.field_8037);
        }
        return items;
    }
}
