package com.galvomex.fantasy.compat;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

/**
 * A savedata read ({@link SaveIO}). The typed getters take the fallback when a key is missing;
 * {@link #keys()} and {@link #whole()} expose the raw compound.
 */
public interface SaveReader {

    Optional<String> getString(String key);

    int getInt(String key, int fallback);

    long getLong(String key, long fallback);

    float getFloat(String key, float fallback);

    double getDouble(String key, double fallback);

    boolean getBoolean(String key, boolean fallback);

    /** A UUID saved via {@link SaveWriter#putUuid} ({@code Optional.empty()} ⇒ missing/malformed). */
    Optional<UUID> getUuid(String key);

    Optional<SaveReader> child(String key);

    /**
     * Returns exactly size stacks indexed by slot. Slots outside 0..size-1 are dropped, and a
     * repeated slot keeps the later stack.
     */
    List<class_1799> getItems(String key, int size);

    /** The slot-keyed stacks of a stored item list, plus every entry that named an item but
     * would not decode, returned verbatim so the caller can write them back. */
    SavedItems readItems(String key);

    /**
     * A missing key gives an empty list.
     */
    List<class_2487> getCompounds(String key);

    /** Decode one stored item to a stack. Empty when it does not decode or is air. */
    Optional<class_1799> parseItem(class_2487 item);

    /**
     * These are the keys of this level's whole compound, recomputed on every call.
     */
    Set<String> keys();

    class_2487 whole();
}
