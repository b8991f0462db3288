package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonMerge;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.variant.Season;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A season's look for a mount's abilities: the same abilities, changed in how
 * they look and sound, or with their effects swapped for others of the same
 * standing.
 *
 * <p>Two kinds of change:
 * <ul>
 *   <li>{@code abilities} <b>reskins</b> an ability: only cosmetic fields such
 *       as sound, particle, color and tint, given as text or true/false.</li>
 *   <li>{@code twists} swaps an ability's <b>effects</b>: the same number of
 *       effects, each keeping its ticks and amplifier, each swapped only for
 *       one on the same side (hindrance or boon) and never for one of
 *       {@link #STRONGER}.</li>
 * </ul>
 *
 * <p>Neither may change an ability's fixed fields or its numbers.
 *
 * @param abilities per-ability reskins, keyed by the ability's id, never null
 * @param twists    per-ability effect swaps, the same shape
 */
public record LookAbilities(Map<Id, JsonObject> abilities, Map<Id, JsonObject> twists) {

    /** The fields a look may never change. */
    private static final Set<String> FIXED =
            Set.of("id", "key", "unlock_level", "cooldown_ticks", "display", "icon");

    private static final String EFFECTS = "effects";

    /**
     * The field names that count as cosmetic, besides keys ending
     * {@code _particle} or {@code _sound}.
     */
    private static final Set<String> COSMETIC = Set.of("sound", "particle", "color", "tinted");

    public LookAbilities {
        // Each patch is deep-copied and null ids throw, so later edits to the caller's JsonObjects
        // don't reach this look.
        abilities = copy(abilities);
        twists = copy(twists);
    }

    /**
     * @return per-ability reskins by id, never null
     */
    @Override
    public Map<Id, JsonObject> abilities() {
        // The maps are copied again on read, because JsonObject is mutable.
        return copy(abilities);
    }

    /**
     * @return per-ability twists by id, never null
     */
    @Override
    public Map<Id, JsonObject> twists() {
        return copy(twists);
    }

    /**
     * Whether a reskin field only changes how the ability looks or sounds.
     *
     * @param key   the field's name
     * @param value what it sets it to
     * @return whether this field is cosmetic
     */
    static boolean cosmetic(String key, JsonElement value) {
        // Arrays and JSON null are never cosmetic, whatever the key, since they are not
        // primitives.
        boolean name = COSMETIC.contains(key)
                || key.endsWith("_particle") || key.endsWith("_sound");
        // An object's own key is not checked. An empty object counts as cosmetic, because allMatch
        // on nothing is true.
        if (value.isJsonObject()) {
            // A nested object is cosmetic only when every part of it is.
            return value.getAsJsonObject().entrySet().stream()
                    .allMatch(entry -> cosmetic(entry.getKey(), entry.getValue()));
        }
        // A cosmetic name alone is not enough: numbers are refused.
        return name && value.isJsonPrimitive() && !value.getAsJsonPrimitive().isNumber();
    }

    private static Map<Id, JsonObject> copy(Map<Id, JsonObject> patches) {
        Map<Id, JsonObject> out = new LinkedHashMap<>();
        // LinkedHashMap keeps the authoring order.
        patches.forEach((id, patch) -> out.put(Objects.requireNonNull(id), patch.deepCopy()));
        return Collections.unmodifiableMap(out);
    }

    /**
     * The key a look is stored under: the season's id, with {@code +twists}
     * when twists apply.
     *
     * @param season   the season
     * @param withBane whether twists apply
     * @return season or season and suffix, never null
     */
    static String key(Season season, boolean withBane) {
        return withBane ? season.id() + "+twists" : season.id();
    }

    /**
     * Parses every season's look.
     *
     * @param root the file
     * @return looks keyed by season, never null
     * @throws DefinitionException on any authoring mistake
     */
    public static Map<Season, LookAbilities> parse(JsonObjectReader root) {
        Map<String, LookAbilities> byName = root.objectMap("looks", LookAbilities::parseOne);
        Map<Season, LookAbilities> out = new EnumMap<>(Season.class);
        for (Map.Entry<String, LookAbilities> entry : byName.entrySet()) {
            String path = "looks." + entry.getKey();
            // An unknown season is an error that lists the known ids.
            Season season = Season.byId(entry.getKey()).orElseThrow(() -> root.error(path,
                    "unknown season \"" + entry.getKey() + "\" (known: "
                            + Arrays.stream(Season.values()).map(Season::id).toList() + ")"));
            // put returns the earlier look when a season is given twice.
            if (out.put(season, entry.getValue()) != null) {
                throw root.error(path, "season \"" + season.id() + "\" has two looks");
            }
        }
        return out;
    }

    private static LookAbilities parseOne(JsonObjectReader look) {
        Map<Id, JsonObject> abilities = patches(look, "abilities", false);
        Map<Id, JsonObject> twists = patches(look, "twists", true);
        return new LookAbilities(abilities, twists);
    }

    private static Map<Id, JsonObject> patches(JsonObjectReader look, String key, boolean twists) {
        Map<Id, JsonObject> out = new LinkedHashMap<>();
        look.objectList(key, entry -> {
            Id id = entry.id("id", "fantasy");
            // The copy lets "id" be removed without touching the reader's own object.
            JsonObject set = entry.raw().deepCopy();
            set.remove("id");
            for (String field : set.keySet()) {
                entry.ignore(field);
                // The fixed fields are refused under both abilities and twists.
                if (FIXED.contains(field)) {
                    throw entry.error(field, "a look can't change an ability's " + field);
                }
                // Under twists, the only field allowed is "effects"; under abilities, "effects" is
                // the one field refused.
                if (twists != EFFECTS.equals(field)) {
                    throw entry.error(field, twists
                            ? "twists change only an ability's effects (put how it looks and sounds under abilities)"
                            : "an ability's effects change only under twists");
                }
                // Only reskins are checked here. A twist's effects are checked later, against the
                // ability itself, in checkTwist.
                if (!twists && !cosmetic(field, set.get(field))) {
                    throw entry.error(field,
                            "a look changes only how an ability looks and sounds: sound, particle, color, tinted"
                                    + " and keys ending _particle or _sound, given as text or true/false");
                }
            }
            // An entry that gives only an id is refused.
            if (set.size() == 0) {
                throw entry.error(null, "changes nothing");
            }
            // An id may appear once per list, but the same id may appear in both abilities and
            // twists.
            if (out.put(id, set) != null) {
                throw entry.error("id", id + " is listed twice");
            }
            return id;
        });
        return out;
    }

    /**
     * Re-reads a mount's slots through this look.
     *
     * @param slots      the mount's slots
     * @param withTwists whether twists apply
     * @param registry   what the changed abilities are parsed against
     * @param source     the pack, for errors
     * @param path       the look, for errors
     * @return the changed slots, the same length, in the same order
     * @throws DefinitionException on any authoring mistake
     */
    List<MountProgression.Slot> apply(List<MountProgression.Slot> slots, boolean withTwists,
                                      AbilityRegistry registry, String source, String path) {
        // Refuse a patch for an ability the mount doesn't have.
        check(slots, abilities, source, path + ".abilities");
        // Both checks run before the early return, so a bad id is refused even when twists are
        // off.
        check(slots, twists, source, path + ".twists");
        // When nothing would change, the same list instance is handed back.
        if (abilities.isEmpty() && !(withTwists && !twists.isEmpty())) {
            return slots;
        }
        List<MountProgression.Slot> out = new ArrayList<>(slots.size());
        for (MountProgression.Slot slot : slots) {
            JsonObject entry = slot.entry();
            JsonObject patch = abilities.get(slot.base().id());
            JsonObject twist = withTwists ? twists.get(slot.base().id()) : null;
            if (patch == null && twist == null) {
                out.add(slot);
                continue;
            }
            String where = path + " on " + slot.base().id();
            if (patch != null) {
                // The reskin is merged first and the twist on top of it. Reskins can't touch
                // effects, so the order doesn't change them.
                entry = JsonMerge.deepMerge(entry, patch);
            }
            if (twist != null) {
                // The twist is checked against the slot's unpatched entry.
                checkTwist(slot.entry(), twist, source, path + ".twists " + slot.base().id());
                entry = JsonMerge.deepMerge(entry, twist);
            }
            // Reparse the merged entry; its numbers must match the slot's.
            Map<String, JsonObjectReader.NumberParam> numbers = new LinkedHashMap<>();
            AbilitySpec spec;
            try {
                JsonObjectReader reader = new JsonObjectReader(entry, source, where);
                spec = AbilitySpec.parse(reader, registry, numbers);
                reader.finish();
            } catch (DefinitionException e) {
                // The error is rewrapped so it names both the look and the place inside the merged
                // entry.
                throw new DefinitionException(source, path,
                        where + ": " + e.path() + ": " + e.detail(), e);
            }
            // Map.equals ignores order and compares names and values.
            if (!values(numbers).equals(values(slot.numbers()))) {
                throw new DefinitionException(source, path, where + ": a look may not change the ability's"
                        + " numbers (" + values(slot.numbers()) + " became " + values(numbers) + ")");
            }
            // The grant node and what the slot replaces carry over from the original slot.
            out.add(new MountProgression.Slot(spec, entry, numbers, slot.grantNode(), slot.replaces()));
        }
        return out;
    }

    private static void check(List<MountProgression.Slot> slots, Map<Id, JsonObject> patches,
                              String source, String path) {
        for (Id id : patches.keySet()) {
            if (slots.stream().noneMatch(slot -> slot.base().id().equals(id))) {
                throw new DefinitionException(source, path, id + " isn't one of this mount's abilities");
            }
        }
    }

    private static void checkTwist(JsonObject entry, JsonObject twist, String source, String where) {
        JsonElement before = entry.get(EFFECTS);
        // patches lets a twist hold only "effects" and at least one field, so a parsed twist
        // always has it.
        JsonElement after = twist.get(EFFECTS);
        if (before == null || !before.isJsonArray()) {
            throw new DefinitionException(source, where,
                    "the ability's definition must list its effects for a twist to swap them");
        }
        if (!after.isJsonArray() || after.getAsJsonArray().size() != before.getAsJsonArray().size()) {
            throw new DefinitionException(source, where,
                    "a twist must list as many effects as the ability has (" + before.getAsJsonArray().size() + ")");
        }
        JsonArray a = before.getAsJsonArray();
        JsonArray b = after.getAsJsonArray();
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).isJsonObject() || !b.get(i).isJsonObject()) {
                throw new DefinitionException(source, where, "effects[" + i + "] must be an object");
            }
            // A twist swaps the effect, never its duration or potency.
            for (String weight : List.of("ticks", "amplifier")) {
                // A field missing on both sides counts as kept.
                if (!Objects.equals(a.get(i).getAsJsonObject().get(weight), b.get(i).getAsJsonObject().get(weight))) {
                    throw new DefinitionException(source, where,
                            "effects[" + i + "] must keep its " + weight
                                    + " (a twist swaps the effect, not its strength)");
                }
            }
            EffectKind was = effectKind(a.get(i).getAsJsonObject(), source, where + " effects[" + i + "]");
            EffectKind now = effectKind(b.get(i).getAsJsonObject(), source, where + " effects[" + i + "]");
            // An unchanged effect passes, even one in STRONGER.
            if (was == now) {
                continue;
            }
            // A swap must stay on the same side and may not land on a stronger effect.
            if (was.hinders() != now.hinders() || STRONGER.contains(now)) {
                throw new DefinitionException(source, where, "effects[" + i + "] can't swap "
                        + name(was) + " for " + name(now) + ": a twist swaps an effect for one of the same"
                        + " standing (a hindrance for a hindrance that does no more, a boon for a boon)");
            }
        }
    }

    private static EffectKind effectKind(JsonObject effect, String source, String where) {
        JsonElement name = effect.get("effect");
        try {
            // Names are matched case-insensitively. A missing field, a value that is not a string,
            // and an unknown name all end up in the catch and are reported.
            return EffectKind.valueOf(name.getAsString().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            throw new DefinitionException(source, where, "unknown effect " + name);
        }
    }

    /** The effects a twist may never swap to. */
    static final Set<EffectKind> STRONGER = EnumSet.of(EffectKind.STUN,
            EffectKind.WITHER, EffectKind.POISON, EffectKind.LEVITATION);

    private static String name(EffectKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    private static Map<String, Double> values(Map<String, JsonObjectReader.NumberParam> numbers) {
        // Kept in the parse's order.
        Map<String, Double> out = new LinkedHashMap<>();
        numbers.forEach((name, param) -> out.put(name, param.value()));
        return out;
    }
}
