/*
 * Per-mount lookup from old coat colour and markings to the new variant and marking strings;
 * forEntity picks one of two fixed tables by entity id, and the constructor insists that each
 * table covers every colour and every marking, so a lookup never misses an enum constant.
 */
package com.galvomex.fantasy.core.legacy;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Maps each of the 7 colours and 5 markings to a variant and marking id for one mount. */
public record LegacyVariantTable(
        String entityTypeId,
        Map<LegacyCoat.HorseColor, String> variants,
        Map<LegacyCoat.HorseMarkings, String> markings
) {
    public static final String UNICORN_ID = "fantasy:unicorn";
    public static final String POLAR_BEAR_ID = "fantasy:polar_bear";

    /**
     * In this table only CREAMY maps to a different variant; the other six colours all become
     * white, and each marking keeps a matching id.
     */
    public static final LegacyVariantTable UNICORN = new LegacyVariantTable(UNICORN_ID,
            colorTable("white", "azure", "white", "white", "white", "white", "white"),
            markingTable("none", "white", "white_field", "white_dots", "black_dots"));

    /**
     * This table ignores markings: every marking maps to none.
     */
    public static final LegacyVariantTable POLAR_BEAR = new LegacyVariantTable(POLAR_BEAR_ID,
            colorTable("brown", "brown", "brown", "brown_scars", "blue", "blue_scars", "blind"),
            markingTable("none", "none", "none", "none", "none"));

    /**
     * Copies the maps into fresh EnumMaps wrapped unmodifiable, so later changes to the caller's
     * maps do not reach the table; a map missing any enum constant fails here with
     * IllegalArgumentException.
     */
    public LegacyVariantTable(String entityTypeId, Map<LegacyCoat.HorseColor, String> variants,
                              Map<LegacyCoat.HorseMarkings, String> markings) {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        EnumMap<LegacyCoat.HorseColor, String> colorCopy = new EnumMap<>(LegacyCoat.HorseColor.class);
        colorCopy.putAll(variants);
        EnumMap<LegacyCoat.HorseMarkings, String> markingCopy = new EnumMap<>(LegacyCoat.HorseMarkings.class);
        markingCopy.putAll(markings);
        if (colorCopy.size() != LegacyCoat.HorseColor.values().length
                || markingCopy.size() != LegacyCoat.HorseMarkings.values().length) {
            throw new IllegalArgumentException("Legacy table for " + entityTypeId
                    + " must cover every colour and marking");
        }
        variants = Collections.unmodifiableMap(colorCopy);
        markings = Collections.unmodifiableMap(markingCopy);
        this.entityTypeId = entityTypeId;
        this.variants = variants;
        this.markings = markings;
    }

    /** Empty for any entity without a legacy table. */
    public static Optional<LegacyVariantTable> forEntity(String entityTypeId) {
        // Comparing from the constant side makes a null id return empty instead of throwing.
        if (UNICORN_ID.equals(entityTypeId)) {
            return Optional.of(UNICORN);
        }
        if (POLAR_BEAR_ID.equals(entityTypeId)) {
            return Optional.of(POLAR_BEAR);
        }
        return Optional.empty();
    }

    public String variantFor(LegacyCoat.HorseColor color) {
        return variants.get(color);
    }

    public String markingFor(LegacyCoat.HorseMarkings marking) {
        return markings.get(marking);
    }

    /**
     * ids are taken by ordinal, so they must be listed in HorseColor declaration order and number
     * at least seven, or the indexing throws.
     */
    private static Map<LegacyCoat.HorseColor, String> colorTable(String... ids) {
        EnumMap<LegacyCoat.HorseColor, String> map = new EnumMap<>(LegacyCoat.HorseColor.class);
        for (LegacyCoat.HorseColor color : LegacyCoat.HorseColor.values()) {
            map.put(color, ids[color.ordinal()]);
        }
        return map;
    }

    /**
     * Same ordinal rule as colorTable, with at least five ids in HorseMarkings declaration order.
     */
    private static Map<LegacyCoat.HorseMarkings, String> markingTable(String... ids) {
        EnumMap<LegacyCoat.HorseMarkings, String> map = new EnumMap<>(LegacyCoat.HorseMarkings.class);
        for (LegacyCoat.HorseMarkings marking : LegacyCoat.HorseMarkings.values()) {
            map.put(marking, ids[marking.ordinal()]);
        }
        return map;
    }
}
