package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.QuestMobs;
import com.galvomex.fantasy.registry.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * Taunt: a mob is made to target one entity and kept on it while the taunted effect lasts and the
 * taunter stays alive, in the same level and within {@link #REACH}.
 */
public final class Taunts {

    private static final double REACH = 32.0;
    /** Each taunted mob's taunter; weak keys, so mobs that are gone drop out. */
    private static final Map<class_1308, class_1309> TAUNTERS =
            new WeakHashMap<>();

    private Taunts() {}

    /**
     * Sets {@code mob}'s target to {@code taunter} and applies the taunted effect for {@code ticks}.
     * If the target does not take, the previous taunter is kept and nothing is applied.
     */
    public static boolean taunt(class_1308 mob, class_1309 taunter, int ticks) {
        // Dead mobs or taunters, self-taunts and brain-driven mobs are refused, leaving the map
        // untouched.
        if (!mob.method_5805() || !taunter.method_5805() || mob == taunter || QuestMobs.brainDriven(mob)) return false;
        // Recorded before the target is set, so any refusesTarget check made meanwhile sees the
        // new taunter. On failure the previous entry is restored.
        var before = TAUNTERS.put(mob, taunter);
        mob.method_5980(taunter);
        if (mob.method_5968() != taunter) {
            if (before != null) TAUNTERS.put(mob, before);
            else TAUNTERS.remove(mob);
            return false;
        }
        mob.method_6092(ModEffects.taunted(ticks));
        return true;
    }

    /** Whether {@code mob} must refuse {@code target} because it is held by another taunter. */
    public static boolean refusesTarget(class_1308 mob, class_1309 target) {
        // Client-side mobs never refuse; the taunter map is kept by the server.
        if (mob.method_73183().method_8608()) return false;
        var taunter = TAUNTERS.get(mob);
        // Refusal needs a recorded taunter, a target other than it, a live taunted effect and a
        // taunter that still holds.
        return taunter != null && target != taunter
                && ModEffects.isTaunted(mob) && holds(mob, taunter);
    }

    /**
     * Keeps {@code mob} targeting its taunter, or forgets the taunter once it no longer holds the
     * mob.
     */
    public static void hold(class_1308 mob) {
        var taunter = TAUNTERS.get(mob);
        if (taunter == null) return;
        if (!holds(mob, taunter)) {
            TAUNTERS.remove(mob);
            return;
        }
        // The target is reset only when it has drifted, so an unchanged target is left alone.
        if (mob.method_5968() != taunter) mob.method_5980(taunter);
    }

    private static boolean holds(class_1308 mob, class_1309 taunter) {
        return taunter.method_5805() && !taunter.method_31481() && taunter.method_73183() == mob.method_73183()
                && taunter.method_5858(mob) <= REACH * REACH;
    }

    public static void clear() {
        TAUNTERS.clear();
    }
}
