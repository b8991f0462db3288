package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.registry.ModItems;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_4844;

/**
 * Turns a phoenix mount into an egg that carries its look, owner, stats, cooldowns, name and
 * training.
 */
public final class Rebirth {
    /**
     * This is the key the record is stored under on the egg, and readers must look for the same
     * key.
     */
    public static final String DATA_KEY = "Phoenix";

    /** Within this many blocks the egg is handed straight to the owner. */
    static final double HANDED_TO_OWNER_WITHIN = 32;

    public static final int OWNER_PICKUP_DELAY = 40;

    /** Upgrade steps for the data tag stored inside the egg. */
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS = new SaveVersion.Steps<class_2487>(1).step(tag -> tag);

    private Rebirth() {}

    /**
     * Seals the mount into an egg, gives or drops the egg, and removes the mount. Returns
     * {@code false}, doing nothing, when there is no egg item.
     */
    static boolean perform(FantasyBeast hatchling) {
        // This is checked before anything is written or removed, so with no egg item the mount is
        // left untouched.
        if (ModItems.PHOENIX_EGG.isEmpty()) {
            return false;
        }

        class_2487 record = new class_2487();
        record.method_10569("DataVersion", 2);
        record.method_10582("Variant", hatchling.variantId());
        record.method_10582("Marking", hatchling.markingId());
        record.method_10556("Shiny", hatchling.isShiny());
        hatchling.savedSeason().ifPresent(season -> record.method_10582("Season", season));
        // Season and Owner are written only when present, so a reader must treat them as optional.
        hatchling.ownerUuid().ifPresent(id -> record.method_10539("Owner", class_4844.method_26275(id)));

        // The kept stats are written over the preserved ones.
        class_2487 preserved = hatchling.preservedStats();
        // Kept stats are written on top, so a kept value wins over a preserved one with the same
        // name.
        RolledStats stats = hatchling.keptStats();
        for (StatKey key : stats.keys()) {
            stats.get(key).ifPresent(value -> preserved.method_10549(key.jsonName(), value));
        }
        record.method_10566("Stats", preserved);

        // Ability cooldowns carry over into the egg.
        class_2487 cooldowns = new class_2487();
        hatchling.abilities().saveCooldowns().forEach((id, ticks) -> cooldowns.method_10569(id.toString(), ticks));
        record.method_10566("Cooldowns", cooldowns);

        if (hatchling.method_16914()) {
            record.method_10582("Name", hatchling.method_5797().getString());
        }

        // Training progress, kept apart from the stats above.
        record.method_10566("Progression", hatchling.training().toTag());

        class_1799 egg = new class_1799(ModItems.PHOENIX_EGG.get().get());
        ItemData.putCompound(egg, DATA_KEY, record);

        // Inventory and chest contents are dropped before the mount is removed, so they do not
        // vanish with it.
        hatchling.inventory().dropAll();
        hatchling.dropChestItem();
        hatchling.method_5772();
        // Laying happens before removal, so the mount's level and position are still there to be
        // read.
        lay(hatchling, egg);
        hatchling.method_5783(class_3417.field_14580, 1f, 1.4f);

        if (hatchling.method_73183() instanceof class_3218 level) {
            hatchling.ownerUuid().flatMap(owner -> Players.connected(level.method_8503(), owner))
                    .ifPresent(owner -> Players.actionBar(owner, class_2561.method_43471("fantasy.phoenix.reborn")));
        }
        hatchling.method_31472();
        return true;
    }

    /** Protects a dropped egg entity; see {@code KeptItems.keepSafe}. */
    public static void keepSafe(class_1542 item) {
        KeptItems.keepSafe(item);
    }

    public static boolean refusedByHoppers(class_1542 item) {
        return KeptItems.refusedByHoppers(item);
    }

    /**
     * Gives the egg to the owner when they are within {@link #HANDED_TO_OWNER_WITHIN} blocks and it
     * fits, otherwise lays it where the mount stood.
     */
    private static void lay(FantasyBeast hatchling, class_1799 egg) {
        if (!(hatchling.method_73183() instanceof class_3218 level)) {
            return;
        }
        class_1657 owner = hatchling.ownerUuid().map(level::method_18470).orElse(null);
        // The distance is compared squared: 32 blocks becomes 1024. If the owner cannot take the
        // egg, it is laid on the ground instead.
        if (owner != null
                && owner.method_5858(hatchling) <= HANDED_TO_OWNER_WITHIN * HANDED_TO_OWNER_WITHIN
                && KeptItems.give(owner, egg)) {
            return;
        }
        KeptItems.lay(
                level, new class_243(hatchling.method_23317(), hatchling.method_23318() + 0.25, hatchling.method_23321()), egg);
    }
}
