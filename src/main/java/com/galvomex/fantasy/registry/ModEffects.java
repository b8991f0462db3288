/*
 * Registers nine status effects through Services.PLATFORM and provides factories that wrap an
 * effect's holder in a new class_1293, plus queries that look that holder up on a class_1309 with
 * method_6059 or method_6112. The factories fix every setting except the duration, and the
 * amplifier for sickness, marked and bristling. A query recognizes any instance carrying that
 * entry's holder, whether or not it came from these factories. The entries are registered at class
 * initialization, which bootstrap() triggers.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.effect.DazzledEffect;
import com.galvomex.fantasy.effect.FearedEffect;
import com.galvomex.fantasy.effect.GlowingVisionEffect;
import com.galvomex.fantasy.effect.MarkedEffect;
import com.galvomex.fantasy.effect.ResurrectionSicknessEffect;
import com.galvomex.fantasy.effect.StunnedEffect;
import com.galvomex.fantasy.effect.TauntedEffect;
import com.galvomex.fantasy.effect.ThornsEffect;
import com.galvomex.fantasy.effect.WebbedEffect;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;

/** Mod status effects and helpers to create and query them. */
public final class ModEffects {
    private ModEffects() {}

    public static final RegistryEntry<class_1291, GlowingVisionEffect> GLOWING_VISION =
            Services.PLATFORM.registerMobEffect("glowing_vision", GlowingVisionEffect::new);
    public static final RegistryEntry<class_1291, WebbedEffect> WEBBED =
            Services.PLATFORM.registerMobEffect("webbed", WebbedEffect::new);
    public static final RegistryEntry<class_1291, StunnedEffect> STUNNED =
            Services.PLATFORM.registerMobEffect("stunned", StunnedEffect::new);
    public static final RegistryEntry<class_1291, DazzledEffect> DAZZLED =
            Services.PLATFORM.registerMobEffect("dazzled", DazzledEffect::new);
    public static final RegistryEntry<class_1291, FearedEffect> FEARED =
            Services.PLATFORM.registerMobEffect("feared", FearedEffect::new);
    public static final RegistryEntry<class_1291, TauntedEffect> TAUNTED =
            Services.PLATFORM.registerMobEffect("taunted", TauntedEffect::new);
    public static final RegistryEntry<class_1291, MarkedEffect> MARKED =
            Services.PLATFORM.registerMobEffect("marked", MarkedEffect::new);
    /**
     * The BRISTLING field and bristling() use a different name from ThornsEffect and thornsLevel,
     * but all of them refer to this same entry.
     */
    public static final RegistryEntry<class_1291, ThornsEffect> BRISTLING =
            Services.PLATFORM.registerMobEffect("bristling", ThornsEffect::new);
    public static final RegistryEntry<class_1291, ResurrectionSicknessEffect> RESURRECTION_SICKNESS =
            Services.PLATFORM.registerMobEffect("resurrection_sickness", ResurrectionSicknessEffect::new);

    /**
     * Uses the two-argument constructor, so everything past the duration is left to class_1293's
     * defaults, unlike the other factories, which pass amplifier 0 and three flags explicitly.
     */
    public static class_1293 glowingVision(int durationTicks) {
        return new class_1293(GLOWING_VISION.holder(), durationTicks);
    }

    /**
     * Differs from the stunned, dazzled, feared and taunted factories only in the second boolean,
     * which is false here instead of true; marked uses the same three flags.
     */
    public static class_1293 webbed(int durationTicks) {
        return new class_1293(WEBBED.holder(), durationTicks, 0,
                false, false, true);
    }

    public static boolean isWebbed(class_1309 entity) {
        return entity.method_6059(WEBBED.holder());
    }

    public static int webbedTicksLeft(class_1309 entity) {
        class_1293 instance = entity.method_6112(WEBBED.holder());
        // Returns -1 both when the effect is absent and when method_48559 reports true, so callers
        // cannot tell those two cases apart; otherwise it returns the instance's method_5584
        // value.
        return instance == null || instance.method_48559() ? -1 : instance.method_5584();
    }

    public static boolean hasGlowingVision(class_1309 entity) {
        return entity.method_6059(GLOWING_VISION.holder());
    }

    public static class_1293 stunned(int durationTicks) {
        return new class_1293(STUNNED.holder(), durationTicks, 0,
                false, true, true);
    }

    /** The amplifier is the slow percentage, clamped to 0..90. */
    public static class_1293 resurrectionSickness(int durationTicks, int slowPercent) {
        // Clamps the percentage into 0..90: slowPercent 120 gives amplifier 90, -5 gives 0, and 40
        // stays 40.
        int amplifier = Math.max(0, Math.min(90, slowPercent));
        return new class_1293(RESURRECTION_SICKNESS.holder(), durationTicks, amplifier,
                false, true, true);
    }

    public static boolean hasResurrectionSickness(class_1309 entity) {
        return entity.method_6059(RESURRECTION_SICKNESS.holder());
    }

    public static int sicknessTicksLeft(class_1309 entity) {
        class_1293 instance = entity.method_6112(RESURRECTION_SICKNESS.holder());
        // Same -1 rule as webbedTicksLeft, applied to the sickness instance.
        return instance == null || instance.method_48559() ? -1 : instance.method_5584();
    }

    /** Slow percentage of the current sickness, or 0 when there is none. */
    public static int sicknessSlowPercent(class_1309 entity) {
        class_1293 instance = entity.method_6112(RESURRECTION_SICKNESS.holder());
        // Clamps again on read, so an instance that other code applied with an amplifier outside
        // 0..90 still yields a value in range. A missing effect gives 0 here, not the -1 that the
        // other lookups return.
        return instance == null ? 0 : Math.max(0, Math.min(90, instance.method_5578()));
    }

    public static boolean isStunned(class_1309 entity) {
        return entity.method_6059(STUNNED.holder());
    }

    public static class_1293 dazzled(int durationTicks) {
        return new class_1293(DAZZLED.holder(), durationTicks, 0,
                false, true, true);
    }

    public static boolean isDazzled(class_1309 entity) {
        return entity.method_6059(DAZZLED.holder());
    }

    public static class_1293 feared(int durationTicks) {
        return new class_1293(FEARED.holder(), durationTicks, 0,
                false, true, true);
    }

    public static boolean isFeared(class_1309 entity) {
        return entity.method_6059(FEARED.holder());
    }

    public static class_1293 taunted(int durationTicks) {
        return new class_1293(TAUNTED.holder(), durationTicks, 0,
                false, true, true);
    }

    public static boolean isTaunted(class_1309 entity) {
        return entity.method_6059(TAUNTED.holder());
    }

    /**
     * The amplifier is passed through unclamped, unlike in resurrectionSickness.
     */
    public static class_1293 marked(int durationTicks, int amplifier) {
        return new class_1293(MARKED.holder(), durationTicks, amplifier,
                false, false, true);
    }

    /** True while marked. */
    public static boolean isMarked(class_1309 entity) {
        // Relies on markedLevel's -1 sentinel, so it is true for any present instance whose
        // method_5578 value is zero or more.
        return markedLevel(entity) >= 0;
    }

    /** Mark amplifier, or -1 when unmarked. */
    public static int markedLevel(class_1309 entity) {
        class_1293 instance = entity.method_6112(MARKED.holder());
        return instance == null ? -1 : instance.method_5578();
    }

    public static class_1293 bristling(int durationTicks, int amplifier) {
        // The only factory here that passes true as the first boolean.
        return new class_1293(BRISTLING.holder(), durationTicks, amplifier,
                true, false, true);
    }

    /** Bristling amplifier, or -1 when absent. */
    public static int thornsLevel(class_1309 entity) {
        class_1293 instance = entity.method_6112(BRISTLING.holder());
        // Same lookup as markedLevel: -1 means absent, and otherwise it returns the instance's own
        // method_5578 value.
        return instance == null ? -1 : instance.method_5578();
    }

    /**
     * Has no body; calling it forces class initialization, which registers the effects above.
     */
    public static void bootstrap() {}
}
