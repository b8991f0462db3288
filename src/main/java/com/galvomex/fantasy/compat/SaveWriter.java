package com.galvomex.fantasy.compat;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2520;

/**
 * A savedata write target ({@link SaveIO}): typed writes, plus {@link #putTag} for raw NBT.
 */
public interface SaveWriter {

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    /** Store a UUID as the 4-int array form produced by {@link net.minecraft.class_4844}. */
    void putUuid(String key, UUID value);

    /**
     * Writes through the returned writer nest under key in this one.
     */
    SaveWriter child(String key);

    /** Item list as {@code {Slot, Item}} entries; empty stacks are skipped. */
    void putItems(String key, List<class_1799> items);

    /** Compound list, copied; nothing is written for an empty list. */
    void putCompounds(String key, List<class_2487> compounds);

    /**
     * Any NBT element type is accepted and written as given.
     */
    void putTag(String key, class_2520 value);
}
