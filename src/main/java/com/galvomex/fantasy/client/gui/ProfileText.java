/*
 * Turns mount, stat, skill-effect and movement data into translatable text for the profile views.
 * Coat, parameter and other names use translation keys with readable fallbacks, so missing
 * translations still show words, and number() and signed() format every numeric argument. effect()
 * branches on the SkillEffect subtype; grants and movement sets are read from raw JSON, and a
 * missing or odd-typed entry is skipped. wrap() and fit() fit the finished text to a pixel width.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.progression.MountStat;
import com.galvomex.fantasy.core.progression.SkillEffect;
import com.galvomex.fantasy.core.progression.StatBonus;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountTraining;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;

/** Shared text building for the profile views. Everything returned is
 *  translatable. */
final class ProfileText {

    private ProfileText() {}

    /** The mount's kind line: its coat name (with the species when the mount is
     *  custom-named), the species alone when named without a coat, else empty. */
    static Optional<class_2561> kind(FantasyBeast mount) {
        class_2561 species = mount.method_5864().method_5897();
        boolean named = mount.method_16914();
        String saved = mount.variantId();
        // A saved id is resolved through the definition's variant set with variantOrDefault;
        // without a definition or set the saved id is used as it is.
        String coat = saved != null && !saved.isEmpty()
                ? mount.definition()
                        .flatMap(definition -> MountData.get(true).variantSet(definition.variants()))
                        .map(set -> set.variantOrDefault(saved).id()).orElse(saved)
                : saved;
        // Four cases: named with coat gives "species + coat", unnamed with coat gives the coat
        // alone, named without coat gives the species, and unnamed without coat gives empty.
        if (coat != null && !coat.isEmpty()) {
            class_2561 coatName = class_2561.method_48321(
                    "fantasy.coat." + mount.mountType().name() + "." + coat, MountViewer.words(coat));
            return Optional.of(named ? class_2561.method_43469("fantasy.profile.kind", species, coatName)
                    : coatName);
        }
        return named ? Optional.of(species) : Optional.empty();
    }

    /** The stat's translated display name. */
    static class_5250 statName(MountStat stat) {
        return class_2561.method_43471("fantasy.stat." + stat.jsonName());
    }

    /** A number rounded to tenths, without a decimal when whole. */
    static String number(double value) {
        // Rounds to tenths first: 2.96 becomes 30 tenths and prints "3", 2.94 prints "2.9".
        // Locale.ROOT keeps the dot as the decimal mark.
        double rounded = Math.round(value * 10) / 10d;
        return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded)
                : String.format(Locale.ROOT, "%.1f", rounded);
    }

    /** Signed form of {@link #number}: "+15" / "-0.3". */
    static String signed(double value) {
        // Zero prints "+0", and negatives take their minus from number(). A value such as -0.04
        // rounds to 0 and prints "0" with no sign.
        return (value >= 0 ? "+" : "") + number(value);
    }

    /** A stat bonus as one line: percent and/or flat, optionally per rank. */
    static class_5250 statBonus(MountStat stat, StatBonus bonus, boolean perRank) {
        class_5250 whole;
        // Both parts are shown when both are non-zero; when both are zero the flat branch prints
        // "+0".
        if (bonus.percent() != 0 && bonus.flat() != 0) {
            whole = class_2561.method_43469("fantasy.effect.stat_both",
                    signed(bonus.percent()), signed(bonus.flat()), statName(stat));
        } else if (bonus.percent() != 0) {
            whole = class_2561.method_43469("fantasy.effect.stat_percent",
                    signed(bonus.percent()), statName(stat));
        } else {
            whole = class_2561.method_43469("fantasy.effect.stat_flat",
                    signed(bonus.flat()), statName(stat));
        }
        return perRank ? class_2561.method_43469("fantasy.effect.per_rank", whole) : whole;
    }

    /** An ability parameter's name, falling back to the key with spaces. */
    static class_5250 paramName(String key) {
        // The fallback swaps underscores for spaces, so "max_range" reads "max range".
        return class_2561.method_48321("fantasy.param." + key, key.replace('_', ' '));
    }

    /** The lines describing one skill effect; unknown effect kinds give none. */
    static List<class_5250> effect(SkillEffect effect, boolean perRank) {
        List<class_5250> lines = new ArrayList<>();
        // An effect of any other subtype gives an empty list.
        if (effect instanceof SkillEffect.Stat stat) {
            lines.add(statBonus(stat.stat(), stat.perRank(), perRank));
        } else if (effect instanceof SkillEffect.Ability ability) {
            var name = MountTraining.abilityName(ability.ability());
            // One line per scaled parameter, in the map's iteration order.
            ability.scale().forEach((param, percent) -> {
                var fact = class_2561.method_43469(
                        "fantasy.effect.ability_scale", name, signed(percent), paramName(param));
                lines.add(perRank ? class_2561.method_43469("fantasy.effect.per_rank", fact) : fact);
            });
            if (ability.cooldownPercent() != 0) {
                var fact = class_2561.method_43469(
                        "fantasy.effect.ability_cooldown", name, signed(ability.cooldownPercent()));
                lines.add(perRank ? class_2561.method_43469("fantasy.effect.per_rank", fact) : fact);
            }
            // A replaced behaviour gets one line, never wrapped as per rank.
            if (ability.set().isPresent()) {
                lines.add(class_2561.method_43469("fantasy.effect.ability_changed", name));
            }
        } else if (effect instanceof SkillEffect.Grant grant) {
            var display = MountTraining.abilityName(displayOf(grant));
            // The key is used only when "key" is a JSON primitive; otherwise the plain grant line
            // is shown.
            var key = grant.entry().has("key") && grant.entry().get("key").isJsonPrimitive()
                    ? grant.entry().get("key").getAsString() : null;
            lines.add(key != null
                    ? class_2561.method_43469("fantasy.effect.grant_key", display, keyLabel(key))
                    : class_2561.method_43469("fantasy.effect.grant", display));
            grant.replaces().ifPresent(replaced -> lines.add(class_2561.method_43469(
                    "fantasy.effect.replaces", MountTraining.abilityName(replaced))));
        } else if (effect instanceof SkillEffect.Movement movement) {
            lines.addAll(movement(movement.set()));
        }
        return lines;
    }

    /** The ability a grant shows: its "display" entry when it parses, else the
     *  granted ability. */
    static Id displayOf(SkillEffect.Grant grant) {
        JsonElement display = grant.entry().get("display");
        if (display != null && display.isJsonPrimitive()) {
            // The id is parsed with "fantasy" as the default namespace; an invalid id, or a
            // non-primitive or missing "display" entry, falls back to the granted ability.
            try {
                return Id.parse(display.getAsString(), "fantasy");
            } catch (IllegalArgumentException ignored) {
                // not a valid id: use the granted ability
            }
        }
        return grant.abilityId();
    }

    /** The bound key's short name for an ability key name, or the raw name when
     *  it is not a known ability key. */
    static String keyLabel(String rawKey) {
        try {
            // Case-insensitive, so "ability_1" matches ABILITY_1; unknown names come back
            // unchanged.
            return keyLabel(AbilityKey.valueOf(rawKey.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return rawKey;
        }
    }

    /** The short name of the key currently bound for an ability key. */
    static String keyLabel(AbilityKey key) {
        class_304 bound = switch (key) {
            case ABILITY_1 -> FantasyKeys.ABILITY_1;
            case ABILITY_2 -> FantasyKeys.ABILITY_2;
            case ABILITY_3 -> FantasyKeys.ABILITY_3;
            // JUMP takes its binding from the client options instead of FantasyKeys.
            case JUMP -> class_310.method_1551().field_1690.field_1903;
        };
        return MountHud.shortKeyName(bound);
    }

    /** The lines describing a movement set, or a generic line when none match. */
    private static List<class_5250> movement(JsonObject set) {
        List<class_5250> lines = new ArrayList<>();
        var climb = obj(set, "climb");
        // Climb counts when the object exists and "enabled" is missing or true.
        if (climb != null && (!climb.has("enabled") || climb.get("enabled").getAsBoolean())) {
            lines.add(class_2561.method_43471("fantasy.effect.movement.climb"));
        }
        var flight = obj(set, "flight");
        if (flight != null) {
            // Only the mode "glide" gives the glide line; any other or missing mode gives the fly
            // line.
            boolean soaring = flight.has("mode") && "glide".equals(flight.get("mode").getAsString());
            lines.add(class_2561.method_43471(soaring
                    ? "fantasy.effect.movement.glide" : "fantasy.effect.movement.fly"));
        }
        var ground = obj(set, "ground");
        if (ground != null) {
            // Each ground entry adds its own line; the step height is formatted with number().
            if (ground.has("air_jumps")) {
                lines.add(class_2561.method_43469(
                        "fantasy.effect.movement.air_jumps", ground.get("air_jumps").getAsInt()));
            }
            if (ground.has("walk_on_water") && ground.get("walk_on_water").getAsBoolean()) {
                lines.add(class_2561.method_43471("fantasy.effect.movement.walk_on_water"));
            }
            if (ground.has("step_height")) {
                lines.add(class_2561.method_43469(
                        "fantasy.effect.movement.step", number(ground.get("step_height").getAsDouble())));
            }
            if (ground.has("leap_boost")) {
                lines.add(class_2561.method_43471("fantasy.effect.movement.leap"));
            }
        }
        var lava = obj(set, "lava");
        // Any lava object counts, whatever it holds.
        if (lava != null) {
            lines.add(class_2561.method_43471("fantasy.effect.movement.lava"));
        }
        var swim = obj(set, "swim");
        // Swimming is listed only for the "underwater" mode.
        if (swim != null && swim.has("mode") && "underwater".equals(swim.get("mode").getAsString())) {
            lines.add(class_2561.method_43471("fantasy.effect.movement.swim"));
        }
        // A set with nothing listed above still gets one generic line.
        if (lines.isEmpty()) {
            lines.add(class_2561.method_43471("fantasy.effect.movement.other"));
        }
        return lines;
    }

    private static JsonObject obj(JsonObject set, String key) {
        var element = set.get(key);
        // Null for a missing key or a value that is not an object.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** Wrap text to the width, returning each line as plain text with the
     *  given formatting. */
    static List<class_2561> wrap(class_327 font, class_2561 component,
                                 int width, class_124... style) {
        List<class_2561> lines = new ArrayList<>();
        for (class_5348 visual : font.method_27527().method_27495(component, width, class_2583.field_24360)) {
            // Each wrapped line is flattened to a plain string, so any styling inside the
            // component is dropped and only the given formatting applies.
            lines.add(class_2561.method_43470(visual.getString()).method_27695(style));
        }
        return lines;
    }

    /** Truncate with "..." to fit the width. */
    static String fit(class_327 font, String text, int widthBudget) {
        if (font.method_1727(text) <= widthBudget) return text;
        // The ellipsis width is taken from the budget first, with a floor of zero; a budget
        // narrower than "..." still returns "...", which is wider than the budget.
        return font.method_27523(text, Math.max(0, widthBudget - font.method_1727("..."))) + "...";
    }

}
