/*
 * Immutable holder for one mount's old save values as LegacyMountReader produces them; absent
 * values stay as empty optionals rather than nulls, and warnings carries the reader's notes on
 * each fallback it took.
 */
package com.galvomex.fantasy.core.legacy;

import com.galvomex.fantasy.core.stats.RolledStats;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * The old mount save data, read before migration. The item payloads stay as generic tags so
 * saddles, armour and chest items can be restored later.
 */
public record LegacyMountData(
        String entityTypeId,
        LegacyCoat coat,
        String variant,
        String marking,
        boolean tame,
        int temper,
        Optional<UUID> owner,
        boolean bred,
        OptionalInt age,
        OptionalInt inLove,
        Optional<UUID> loveCause,
        OptionalDouble health,
        RolledStats stats,
        Optional<LegacyTag> saddleItem,
        Optional<LegacyTag> armorItem,
        List<LegacyTag> chestItems,
        OptionalInt angerTime,
        Optional<UUID> angryAt,
        List<String> warnings
) {
    /**
     * Every optional and required field must be non-null; chestItems and warnings are copied with
     * List.copyOf, which also rejects a null list or a null element, so the record holds its own
     * unmodifiable lists.
     */
    public LegacyMountData {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        Objects.requireNonNull(coat, "coat");
        Objects.requireNonNull(variant, "variant");
        Objects.requireNonNull(marking, "marking");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(age, "age");
        Objects.requireNonNull(inLove, "inLove");
        Objects.requireNonNull(loveCause, "loveCause");
        Objects.requireNonNull(health, "health");
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(saddleItem, "saddleItem");
        Objects.requireNonNull(armorItem, "armorItem");
        Objects.requireNonNull(angerTime, "angerTime");
        Objects.requireNonNull(angryAt, "angryAt");
        chestItems = List.copyOf(chestItems);
        warnings = List.copyOf(warnings);
    }

    public boolean baby() {
        // Only a present, negative age counts as baby: Age -100 gives true, while 0, a positive
        // age or a missing Age gives false.
        return age.isPresent() && age.getAsInt() < 0;
    }
}
