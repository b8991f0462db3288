package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.mixin.MobGoalsAccess;
import com.galvomex.fantasy.mixin.NearestTargetGoalAccess;
import com.galvomex.fantasy.mixin.TargetingConditionsAccess;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1259;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1400;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_4051;
import net.minecraft.class_4135;
import net.minecraft.class_4140;
import net.minecraft.class_4141;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

/**
 * Quest-spawned mob helpers, taking the quest's own vocabulary ({@link Id},
 * {@link com.galvomex.fantasy.core.quest.QuestObjective.Slot}).
 */
public final class QuestMobs {

    private QuestMobs() {
    }

    /**
     * Create a quest mob of the given entity type at the block's centre with a random yaw,
     * equipped with the given items at zero drop chance. Returns null when the type is unknown
     * or is not a mob; a created non-mob entity is discarded.
     */
    public static class_1308 create(class_3218 level, Id entity, class_2338 pos,
                                    Map<QuestObjective.Slot, Id> equipment) {
        // An unknown entity id resolves to an empty result and gives null instead of throwing.
        class_1299<?> type = class_7923.field_41177
                .method_17966(Lookup.identifier(entity)).orElse(null);
        if (type == null) {
            return null;
        }
        class_1297 spawned = type.method_5883(level, class_3730.field_16467);
        if (!(spawned instanceof class_1308 mob)) {
            // A created entity that is not a mob is discarded rather than handed back, and null is
            // returned.
            if (spawned != null) {
                spawned.method_31472();
            }
            return null;
        }
        // The position is centred only horizontally. Block (10, 64, -3) gives (10.5, 64.0, -2.5).
        mob.method_5814(pos.method_10263() + 0.5, pos.method_10264(),
                pos.method_10260() + 0.5);
        // The random factor is scaled by 360 to give a full turn of yaw.
        mob.method_36456(level.method_8409().method_43057() * 360F);
        mob.method_5971();
        // Finalized as an event spawn (a mount rolls its stats and look here), before the quest's strengthen.
        mob.method_5943(level, level.method_8404(pos), class_3730.field_16467, null);
        // Item ids that do not resolve are skipped silently, leaving that slot unequipped.
        equipment.forEach((slot, item) -> Lookup.item(item).ifPresent(found -> {
            class_1304 equipmentSlot = slot(slot);
            mob.method_5673(equipmentSlot, new class_1799(found));
            mob.method_5946(equipmentSlot, 0F);
        }));
        return mob;
    }

    private static class_1304 slot(QuestObjective.Slot slot) {
        // This switch is exhaustive over Slot, so a new constant will not compile until it is
        // mapped here.
        return switch (slot) {
            case HEAD -> class_1304.field_6169;
            case CHEST -> class_1304.field_6174;
            case LEGS -> class_1304.field_6172;
            case FEET -> class_1304.field_6166;
            case MAINHAND -> class_1304.field_6173;
            case OFFHAND -> class_1304.field_6171;
        };
    }

    /** Keep the mob within the given radius of the centre. */
    public static void keepNear(class_1308 mob, class_2338 centre, int radius) {
        MobHomes.set(mob, centre, radius);
    }

    /**
     * Set max health (and heal to it), attack damage when non-negative, armor when positive,
     * scale movement speed, and raise knockback resistance to at least 0.5.
     */
    public static void strengthen(class_1308 mob, double health, double damage,
                                  double armor, double speed) {
        class_1324 maxHealth = mob.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            maxHealth.method_6192(health);
            // Health is set to the new maximum, so the mob starts full.
            mob.method_6033((float) health);
        }
        class_1324 attack = mob.method_5996(class_5134.field_23721);
        // A damage of zero is applied (>= 0), but an armor of zero is not (> 0). A negative damage
        // leaves the default.
        if (attack != null && damage >= 0) {
            attack.method_6192(damage);
        }
        class_1324 armour = mob.method_5996(class_5134.field_23724);
        if (armour != null && armor > 0) {
            armour.method_6192(armor);
        }
        class_1324 movement = mob.method_5996(class_5134.field_23719);
        // Speed multiplies the current base: 0.25 with speed 1.2 gives 0.3. A speed of 1.0 skips
        // the write.
        if (movement != null && speed != 1.0) {
            movement.method_6192(movement.method_6201() * speed);
        }
        class_1324 knockback = mob.method_5996(class_5134.field_23718);
        if (knockback != null) {
            // This only ever raises the value: 0.8 stays 0.8, and 0.0 becomes 0.5.
            knockback.method_6192(Math.max(knockback.method_6201(), 0.5));
        }
    }

    /**
     * Narrow every nearest-player targeting goal of the mob so it only picks targets the
     * predicate allows. Returns the number of goals narrowed.
     */
    public static int keepToTheirPlayers(class_1308 mob,
                                         Predicate<class_1309> allowed) {
        int narrowed = 0;
        for (class_4135 wrapped : ((MobGoalsAccess) mob)
                .fantasy$targetSelector().method_35115()) {
            if (!(wrapped.method_19058() instanceof class_1400<?> goal)) {
                continue;
            }
            // Only goals whose target type is class_1657 or a subtype are narrowed. Goals with
            // broader target types are skipped.
            if (!class_1657.class.isAssignableFrom(
                    ((NearestTargetGoalAccess) goal).fantasy$targetType())) {
                continue;
            }
            class_4051 conditions = ((NearestTargetGoalAccess) goal)
                    .fantasy$targetConditions();
            class_4051.class_10254 own = ((TargetingConditionsAccess)
                    conditions).fantasy$selector();
            // A repeated call does not stack wrappers, and the returned count covers only goals
            // narrowed by this call.
            if (own instanceof OwnPlayers) {
                continue; // already narrowed
            }
            // The wrapper keeps the previous selector, so the goal's earlier filtering still
            // applies.
            conditions.method_18420(new OwnPlayers(allowed, own));
            narrowed++;
        }
        return narrowed;
    }

    /**
     * Filter AND compose: a target must pass the allowed predicate and, when the goal already
     * had its own selector, that selector too.
     */
    private record OwnPlayers(Predicate<class_1309> allowed,
                              class_4051.class_10254 own)
            implements class_4051.class_10254 {
        @Override
        public boolean method_18303(class_1309 target, class_3218 level) {
            // The allowed predicate runs first. A null own selector adds no further filter.
            return allowed.test(target)
                    && (own == null || own.method_18303(target, level));
        }
    }

    /** Whether the mob's brain has its attack-target memory in the checked state. */
    public static boolean brainDriven(class_1308 mob) {
        return mob.method_18868().method_18876(
                class_4140.field_22355, class_4141.field_18458);
    }

    /**
     * Clear the brain's attack target when the predicate refuses it. Returns whether a target
     * was dropped.
     */
    public static boolean dropAttackTarget(class_1308 mob,
                                           Predicate<class_1309> refused) {
        // When the memory is absent, this returns false without reading it.
        if (!mob.method_18868().method_18896(class_4140.field_22355)) {
            return false;
        }
        class_1309 target = mob.method_18868()
                .method_18904(class_4140.field_22355).orElse(null);
        // Only a refused target is cleared; any other target stays.
        if (target != null && refused.test(target)) {
            mob.method_18868().method_18875(class_4140.field_22355);
            return true;
        }
        return false;
    }

    /** The entity's command tags. */
    public static Set<String> tags(class_1297 entity) {
        return entity.method_5752();
    }

    /** A progress-style server boss bar with the given name and colour; the id is unused. */
    public static class_3213 bossBar(UUID id, class_2561 name,
                                     class_1259.class_1260 color) {
        // The id parameter is ignored; only the name and colour reach the bar.
        return new class_3213(name, color, class_1259.class_1261.field_5795);
    }
}
