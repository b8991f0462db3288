/*
 * Reads a compound tag through the LegacyTag interface, typing each value by checking the element
 * stored under the key with instanceof. A missing key and a value of the wrong type both give an
 * empty result rather than an exception. Numbers and strings are decoded by the Nbt helpers,
 * nested compounds are wrapped in a new CompoundLegacyTag, and UUIDs are decoded by
 * LegacyTag.uuidFromInts.
 */
package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.legacy.LegacyTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

/** {@link LegacyTag} over a vanilla compound tag. */
public record CompoundLegacyTag(class_2487 tag) implements LegacyTag {

    @Override
    public Set<String> keys() {
        // Set.copyOf returns an unmodifiable snapshot, so keys added to the tag afterwards do not
        // appear in it.
        return Set.copyOf(tag.method_10541());
    }

    @Override
    public boolean contains(String key) {
        return tag.method_10545(key);
    }

    @Override
    public OptionalInt getInt(String key) {
        // Any numeric tag is accepted here, not only an int one; the conversion is left to
        // Nbt.intValue.
        if (!(tag.method_10580(key) instanceof class_2514 n)) return OptionalInt.empty();
        return OptionalInt.of(Nbt.intValue(n));
    }

    @Override
    public OptionalDouble getDouble(String key) {
        if (!(tag.method_10580(key) instanceof class_2514 n)) return OptionalDouble.empty();
        return OptionalDouble.of(Nbt.doubleValue(n));
    }

    @Override
    public Optional<Boolean> getBoolean(String key) {
        // Booleans are stored as numeric 0/1.
        if (!(tag.method_10580(key) instanceof class_2514 n)) return Optional.empty();
        // Any nonzero stored number reads as true, so both 1 and 2 give true.
        return Optional.of(Nbt.intValue(n) != 0);
    }

    @Override
    public Optional<String> getString(String key) {
        if (!(tag.method_10580(key) instanceof class_2519 s)) return Optional.empty();
        return Optional.of(Nbt.stringValue(s));
    }

    @Override
    public Optional<LegacyTag> getCompound(String key) {
        if (!(tag.method_10580(key) instanceof class_2487 c)) return Optional.empty();
        return Optional.of(new CompoundLegacyTag(c));
    }

    @Override
    public List<LegacyTag> getCompoundList(String key) {
        if (!(tag.method_10580(key) instanceof class_2499 list)) return List.of();
        List<LegacyTag> out = new ArrayList<>(list.size());
        for (class_2520 element : list) {
            // A single non-compound element makes the whole result empty rather than partial, and
            // an empty list tag also gives an empty list.
            if (!(element instanceof class_2487 c)) return List.of();
            out.add(new CompoundLegacyTag(c));
        }
        return out;
    }

    @Override
    public Optional<UUID> getUUID(String key) {
        if (!(tag.method_10580(key) instanceof class_2495 ints)) return Optional.empty();
        // A UUID is stored as an int array here, and LegacyTag.uuidFromInts decides what an array
        // of the wrong length yields.
        return LegacyTag.uuidFromInts(ints.method_10588());
    }
}
