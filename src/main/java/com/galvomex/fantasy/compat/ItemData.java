/*
 * Reads and writes the custom-data compound on an item stack, with typed accessors for UUID,
 * string and compound entries. Getters go through read, which falls back to an empty default when
 * the stack has no custom data. Setters go through update, which hands the compound to a callback
 * to change.
 */
package com.galvomex.fantasy.compat;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2519;
import net.minecraft.class_4844;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Custom data riding on item stacks. */
public final class ItemData {
    private ItemData() {}

    public static class_2487 read(class_1799 stack) {
        return stack.method_58695(class_9334.field_49628, class_9279.field_49302).method_57461();
    }

    public static void update(class_1799 stack, Consumer<class_2487> change) {
        class_9279.method_57452(class_9334.field_49628, stack, change);
    }

    public static Optional<UUID> getUuid(class_1799 stack, String key) {
        return uuid(read(stack), key);
    }

    public static Optional<UUID> uuid(class_2487 data, String key) {
        // Only an int array of exactly four entries counts as a UUID; a missing key, a string or a
        // three-int array all give empty.
        if (!(data.method_10580(key) instanceof class_2495 ints) || ints.method_10588().length != 4) return Optional.empty();
        return Optional.of(class_4844.method_26276(ints.method_10588()));
    }

    public static void putUuid(class_1799 stack, String key, UUID uuid) {
        // The UUID is written as an int array, the same shape uuid() accepts, so a value stored
        // here reads back through getUuid.
        update(stack, tag -> tag.method_10539(key, class_4844.method_26275(uuid)));
    }

    public static Optional<String> getString(class_1799 stack, String key) {
        return string(read(stack), key);
    }

    public static Optional<String> string(class_2487 data, String key) {
        // An empty string counts as absent, so a missing key and a value of "" both give empty.
        // That includes a string tag with no value, which Nbt.stringValue turns into "".
        return data.method_10580(key) instanceof class_2519 string ? Optional.of(Nbt.stringValue(string)).filter(value -> !value.isEmpty()) : Optional.empty();
    }

    public static void putString(class_1799 stack, String key, String value) {
        update(stack, tag -> tag.method_10582(key, value));
    }

    public static Optional<class_2487> getCompound(class_1799 stack, String key) {
        return read(stack).method_10580(key) instanceof class_2487 compound ? Optional.of(compound) : Optional.empty();
    }

    public static void putCompound(class_1799 stack, String key, class_2487 value) {
        update(stack, tag -> tag.method_10566(key, value));
    }
}
