/*
 * Handles status effects for the rest of the mod: it removes harmful effects from an entity,
 * reports whether an effect is beneficial, builds an effect's display name and duration text, and
 * maps an EffectKind declared by a relic to a concrete effect instance. Every method is static and
 * stateless. Vanilla effects are built directly here, and the mod's own effects are handed to
 * ModEffects.
 */
package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.effect.ResurrectionSicknessEffect;
import com.galvomex.fantasy.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1292;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_4081;
import net.minecraft.class_5244;
import net.minecraft.class_5250;

/** Status effects on an entity. */
public final class Effects {
    private Effects() {}

    /** Strip every harmful effect. */
    public static void removeHarmful(class_1309 entity) {
        // Matching effects are gathered first and removed in a second loop, so nothing is removed
        // from the collection while it is being walked; an entity with no harmful effects is left
        // untouched.
        List<class_1293> harmful = new ArrayList<>();
        for (class_1293 active : entity.method_6026()) {
            // An effect counts as harmful when its type's category equals class_4081.field_18272;
            // effects in any other category stay on the entity.
            boolean bad = active.method_5579().comp_349().method_18792() == class_4081.field_18272;
            if (bad) harmful.add(active);
        }
        for (class_1293 active : harmful) entity.method_6016(active.method_5579());
    }

    public static boolean beneficial(class_1293 effect) {
        return effect.method_5579().comp_349().method_5573();
    }

    public static class_2561 name(class_1293 effect) {
        class_1291 type = effect.method_5579().comp_349();
        // The type's description is made into a mutable component so that the level suffix can be
        // appended to it.
        class_5250 name = type.method_5560().method_27661();
        // Amplifier 0 (level I) gets no suffix; amplifiers 1-9 show levels II to X.
        // Resurrection Sickness never shows a level.
        boolean levelled = !(type instanceof ResurrectionSicknessEffect);
        // Example: amplifier 2 appends a separator and then the translation key
        // enchantment.level.3. Amplifier 0, negative values and anything above 9 return the bare
        // name.
        if (levelled && effect.method_5578() >= 1 && effect.method_5578() <= 9) {
            name.method_10852(class_5244.field_41874)
                    .method_10852(class_2561.method_43471("enchantment.level." + (effect.method_5578() + 1)));
        }
        return name;
    }

    public static class_2561 duration(class_1293 effect, class_1937 level) {
        // The multiplier is fixed at 1.0f, and the last argument comes from the level's tick-rate
        // source, so the text is worked out against that level's tick settings rather than a
        // constant.
        return class_1292.method_5577(effect, 1.0f, level.method_54719().method_54748());
    }

    /** Build a status effect from the kind & timing a relic declares. */
    public static class_1293 instance(EffectKind kind, int durationTicks, int amplifier) {
        // The switch expression must cover every EffectKind constant, so adding a kind without a
        // case here fails to compile.
        return switch (kind) {
            // The flags follow two patterns. WEAKNESS, POISON, BLINDNESS, LEVITATION, WITHER,
            // DARKNESS and SLOWNESS pass false, true, and every other vanilla case passes true,
            // false. GLOWING alone passes false as its last flag.
            case FIRE_RESISTANCE -> new class_1293(class_1294.field_5918, durationTicks, amplifier, true, false, true);
            case WATER_BREATHING -> new class_1293(class_1294.field_5923, durationTicks, amplifier, true, false, true);
            case NIGHT_VISION -> new class_1293(class_1294.field_5925, durationTicks, amplifier, true, false, true);
            case SLOW_FALLING -> new class_1293(class_1294.field_5906, durationTicks, amplifier, true, false, true);
            case GLOWING -> new class_1293(class_1294.field_5912, durationTicks, amplifier, true, false, false);
            case INVISIBILITY -> new class_1293(class_1294.field_5905, durationTicks, amplifier, true, false, true);
            case REGENERATION -> new class_1293(class_1294.field_5924, durationTicks, amplifier, true, false, true);
            case WEAKNESS -> new class_1293(class_1294.field_5911, durationTicks, amplifier, false, true, true);
            case POISON -> new class_1293(class_1294.field_5899, durationTicks, amplifier, false, true, true);
            case BLINDNESS -> new class_1293(class_1294.field_5919, durationTicks, amplifier, false, true, true);
            case LEVITATION -> new class_1293(class_1294.field_5902, durationTicks, amplifier, false, true, true);
            case WITHER -> new class_1293(class_1294.field_5920, durationTicks, amplifier, false, true, true);
            case DARKNESS -> new class_1293(class_1294.field_38092, durationTicks, amplifier, false, true, true);
            case ABSORPTION -> new class_1293(class_1294.field_5898, durationTicks, amplifier, true, false, true);
            case CONDUIT_POWER -> new class_1293(class_1294.field_5927, durationTicks, amplifier, true, false, true);
            case SLOWNESS -> new class_1293(class_1294.field_5909, durationTicks, amplifier, false, true, true);
            // The mod's own effects.
            case GLOWING_VISION -> ModEffects.glowingVision(durationTicks);
            case STUN -> ModEffects.stunned(durationTicks);
            case DAZZLED -> ModEffects.dazzled(durationTicks);
            case FEARED -> ModEffects.feared(durationTicks);
            // THORNS maps to ModEffects.bristling and is the one mod-built case that keeps the
            // amplifier.
            case THORNS -> ModEffects.bristling(durationTicks, amplifier);
            case SPEED -> new class_1293(class_1294.field_5904, durationTicks, amplifier, true, false, true);
            case JUMP_BOOST -> new class_1293(class_1294.field_5913, durationTicks, amplifier, true, false, true);
            case RESISTANCE -> new class_1293(class_1294.field_5907, durationTicks, amplifier, true, false, true);
            case STRENGTH -> new class_1293(class_1294.field_5910, durationTicks, amplifier, true, false, true);
            case HASTE -> new class_1293(class_1294.field_5917, durationTicks, amplifier, true, false, true);
        };
    }
}
