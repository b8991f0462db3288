package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.progression.MountStat;
import com.galvomex.fantasy.core.progression.StatBonus;
import com.galvomex.fantasy.core.progression.StatBonuses;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * Where the core's {@link StatKey} meets Minecraft's attributes: reads, writes
 * and the modifiers for progression bonuses and resurrection sickness.
 */
public final class Attr {

    /** Modifier ids for the progression bonuses and the resurrection sickness. */
    private static final class_2960 BONUS_PERCENT = Fantasy.id("progression_percent");
    /**
     * Fixed ids let replace() find and swap the earlier modifier instead of stacking a new one on
     * each call.
     */
    private static final class_2960 BONUS_FLAT = Fantasy.id("progression_flat");
    private static final class_2960 SICKNESS = Fantasy.id("resurrection_sickness");

    private Attr() {}

    /**
     * Weakens movement and flying speed by {@code percent}, clamped to 0..90,
     * replacing any earlier sickness modifier.
     */
    public static void applySickness(class_1309 mob, int percent) {
        // Clamped, then negated: 35 gives -0.35, 120 gives -0.9, and -5 gives 0, which removes the
        // modifier.
        double fraction = -Math.max(0, Math.min(90, percent)) / 100.0;
        class_1324[] attributes = {
                mob.method_5996(class_5134.field_23719),
                mob.method_5996(class_5134.field_23720)
        };
        for (class_1324 attribute : attributes) {
            // Either lookup may come back null; that attribute is then skipped.
            if (attribute != null) {
                replace(attribute, SICKNESS, fraction, class_1322.class_1323.field_6331);
            }
        }
    }

    /** The attribute set a beast entity type is built with. */
    public static class_5132.class_5133 mountAttributes() {
        class_5132.class_5133 builder = class_1308.method_26828()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23719, 0.225)
                .method_26868(class_5134.field_23728, 0.7)
                .method_26868(class_5134.field_23724, 0.0)
                .method_26868(class_5134.field_23725, 0.0)
                .method_26868(class_5134.field_23721, 2.0)
                .method_26868(class_5134.field_23718, 0.0)
                .method_26868(class_5134.field_23717, 24.0);
        builder.method_26868(class_5134.field_47761, 1.0);
        return builder;
    }

    /** Write every rolled stat to the entity it describes. Missing values are ignored. */
    public static void apply(class_1308 mob, RolledStats stats) {
        for (StatKey key : stats.keys()) {
            stats.get(key).ifPresent(value -> set(mob, key, value));
        }
        // Lowering the maximum can leave current health above it, so health is clamped once all
        // stats are written.
        mob.method_6033(Math.min(mob.method_6032(), mob.method_6063()));
    }

    public static void set(class_1308 mob, StatKey key, double value) {
        if (key == StatKey.STEP_HEIGHT) {
            // Step height is written directly; instance() rejects it.
            setBase(mob.method_5996(class_5134.field_47761), value);
            return;
        }
        setBase(instance(mob, key), value);
    }

    private static class_1324 instance(class_1309 mob, StatKey key) {
        return switch (key) {
            case MAX_HEALTH -> mob.method_5996(class_5134.field_23716);
            case MOVEMENT_SPEED -> mob.method_5996(class_5134.field_23719);
            case JUMP_STRENGTH -> mob.method_5996(class_5134.field_23728);
            case ARMOR -> mob.method_5996(class_5134.field_23724);
            case ARMOR_TOUGHNESS -> mob.method_5996(class_5134.field_23725);
            case ATTACK_DAMAGE -> mob.method_5996(class_5134.field_23721);
            case KNOCKBACK_RESISTANCE -> mob.method_5996(class_5134.field_23718);
            // set() handles STEP_HEIGHT before calling here; base(), value() and max() with
            // STEP_HEIGHT throw.
            case STEP_HEIGHT -> throw new IllegalArgumentException(
                    "step height has no attribute on every version");
        };
    }

    // --------------------------------------------------------------------
    //  Progression bonuses as attribute modifiers
    // --------------------------------------------------------------------

    /**
     * Applies the current {@link StatBonuses} as percent and flat modifiers on
     * every stat's attribute. Unchanged modifiers are left alone and zero ones
     * removed, so this may run as often as needed. Health is then clamped to the
     * new maximum.
     */
    public static void applyBonuses(class_1308 mob, StatBonuses bonuses) {
        for (MountStat stat : MountStat.values()) {
            // Stats without an attribute key get no modifiers.
            if (stat.attribute().isEmpty()) continue;
            class_1324 instance = instance(mob, stat.attribute().get());
            if (instance == null) continue;

            StatBonus tier = bonuses.get(stat);
            // The bonus percent becomes a fraction: 25 gives 0.25.
            replace(instance, BONUS_PERCENT, tier.percent() / 100.0, class_1322.class_1323.field_6330);
            replace(instance, BONUS_FLAT, tier.flat(), class_1322.class_1323.field_6328);
        }
        mob.method_6033(Math.min(mob.method_6032(), mob.method_6063()));
    }

    /** Replace one modifier, leaving it untouched when it is unchanged. */
    private static void replace(class_1324 instance, class_2960 id, double amount,
            net.minecraft.class_1322.class_1323 op) {
        net.minecraft.class_1322 existing = instance.method_6199(id);
        // Exact comparison: any change of amount or operation leads to a remove and re-add.
        if (existing != null && existing.comp_2449() == amount
                && existing.comp_2450() == op) {
            return;
        }
        // Removed first so the add never meets an id already present; a zero amount leaves no
        // modifier behind.
        instance.method_6200(id);
        if (amount != 0.0) {
            instance.method_26835(
                    new net.minecraft.class_1322(id, amount, op));
        }
    }

    public static double base(class_1309 mob, StatKey key) {
        class_1324 a = instance(mob, key);
        // An attribute the mob lacks reads as 0.0.
        return a == null ? 0.0 : a.method_6201();
    }

    public static double value(class_1309 mob, StatKey key) {
        class_1324 a = instance(mob, key);
        return a == null ? 0.0 : a.method_6194();
    }

    /** The attribute's upper bound, or {@link Double#MAX_VALUE} without an attribute. */
    public static double max(class_1309 mob, StatKey key) {
        class_1324 a = instance(mob, key);
        return a == null ? Double.MAX_VALUE
                : a.method_6198().comp_349().method_6165(Double.MAX_VALUE);
    }

    private static void setBase(class_1324 instance, double value) {
        if (instance != null) instance.method_6192(value);
    }

    public static double movementSpeed(class_1309 entity) {
        return entity.method_45325(class_5134.field_23719);
    }

    /** The current jump strength. */
    public static double jumpStrength(class_1309 entity) {
        return entity.method_45325(class_5134.field_23728);
    }

    /** The full jump's velocity: the jump strength, charged or not. */
    public static double fullJumpVelocity(class_1309 entity, boolean charged) {
        return jumpStrength(entity);
    }

    /** The entity's gravity attribute. */
    public static double gravity(class_1309 entity) {
        return entity.method_45325(class_5134.field_49078);
    }

    /** The entity's step height, in blocks. */
    public static double stepHeight(class_1309 entity) {
        return entity.method_49476();
    }

    /** The entity's attack damage. */
    public static double attackDamage(class_1309 entity) {
        return entity.method_45325(class_5134.field_23721);
    }
}
