package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.compat.QuestMobs;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.registry.ModEffects;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4081;
import net.minecraft.class_5532;

/**
 * The feared effect.
 *
 * <p>While it lasts, the feared mob will not attack anyone — the targeting hook
 * (see {@link #refusesTarget}) blocks it from holding a target, and
 * {@link #serverTick} drops any target it holds every tick.
 *
 * <p>And it is not passive: a feared mob that can move walks away from its
 * terror. Its dread is cast on the nearest ridden beast, or for want of one
 * the nearest player.
 */
public class FearedEffect extends ServerTickingEffect {
    private static final int COLOR = 0x5B3A8C;

    /** How far around the mob it looks for something to dread. */
    private static final double DREAD_RANGE = 16.0;
    /** How far one bout of running tries to carry the mob from its terror. */
    private static final int RUN_DISTANCE = 14;
    /** The shortest span tried when the farther ones find no spot. */
    private static final int MIN_RUN_DISTANCE = 3;
    private static final int RUN_HEIGHT = 7;
    private static final double RUN_SPEED = 1.4;
    /** How often a feared mob replans its escape while still on a path. */
    private static final int REPLAN_TICKS = 20;
    /** How often it replans once its path is done. */
    private static final int STUCK_REPLAN_TICKS = 4;

    public FearedEffect() {
        super(class_4081.field_18272, COLOR);
    }

    /** Drops any target and keeps the mob running from its dread. */
    @Override
    protected void serverTick(class_1309 entity, int amplifier) {
        if (entity instanceof class_1308 mob) {
            if (mob.method_5968() != null) {
                mob.method_5980(null);
            }
            QuestMobs.dropAttackTarget(mob, target -> true);
            // Replans every 20 ticks while a path is underway but every 4 once it is done, so a
            // mob that arrived or stalled flees again within a fifth of a second.
            if (mob instanceof class_1314 runner
                    && (runner.method_5942().method_6357()
                        ? runner.field_6012 % STUCK_REPLAN_TICKS == 0
                        : runner.field_6012 % REPLAN_TICKS == 0)) {
                retreat(runner);
            }
        }
    }

    /** Runs from the dread, trying shorter distances when a far spot is not found. */
    private static void retreat(class_1314 runner) {
        class_1297 dread = dread(runner);
        // With no ridden beast or player in range, the mob keeps whatever path it already has.
        if (dread == null) {
            return;
        }
        // Halve the distance each time no spot farther from the dread is found.
        for (int distance = RUN_DISTANCE; distance >= MIN_RUN_DISTANCE; distance /= 2) {
            class_243 away = class_5532.method_31511(runner, distance, RUN_HEIGHT, dread.method_73189());
            // A spot counts only if it lies farther from the dread than the mob is now (squared
            // distances on both sides); otherwise a shorter span is tried.
            if (away != null && away.method_1025(dread.method_73189()) > runner.method_5858(dread)) {
                runner.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, RUN_SPEED);
                return;
            }
        }
    }

    /** The nearest player-ridden beast in range; failing that, the nearest player. */
    private static class_1297 dread(class_1308 mob) {
        // The search box is the mob's box grown by 16 blocks on every side.
        class_238 reach = mob.method_5829().method_1014(DREAD_RANGE);
        class_1297 steed = null;
        double nearest = Double.MAX_VALUE;
        for (FantasyBeast candidate : mob.method_73183().method_8390(FantasyBeast.class, reach,
                m -> m.method_5805() && m.method_5642() instanceof class_1657)) {
            double separation = candidate.method_5858(mob);
            if (separation < nearest) {
                nearest = separation;
                steed = candidate;
            }
        }
        if (steed != null) {
            return steed;
        }
        // Can be null when no player is within range; retreat then does nothing.
        return mob.method_73183().method_18460(mob, DREAD_RANGE);
    }

    /** Should this mob refuse to take an attack target (a feared mob will not attack anyone)? */
    public static boolean refusesTarget(class_1308 mob) {
        return ModEffects.isFeared(mob);
    }
}
