package com.galvomex.fantasy.core.spawn;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One mount's spawn rules: required and optional biome selectors (biome ids or #tags)
 * for surface and caves, the weight, the group size, the extra chance, and extra
 * conditions.
 */
public record SpawnSpec(Id mount, List<IdRef> biomes, List<IdRef> caveBiomes,
                        List<IdRef> optionalBiomes, List<IdRef> optionalCaveBiomes, int weight,
                        int minGroup, int maxGroup,
                        double extraChance, Conditions conditions) {

    public SpawnSpec {
        Objects.requireNonNull(mount, "mount");
        // Copies the lists; a null list or element throws NullPointerException.
        biomes = List.copyOf(biomes);
        caveBiomes = List.copyOf(caveBiomes);
        optionalBiomes = List.copyOf(optionalBiomes);
        optionalCaveBiomes = List.copyOf(optionalCaveBiomes);
        Objects.requireNonNull(conditions, "conditions");
    }

    /**
     * Parses one mount's spawn file. The {@code biomes} field is required.
     */
    public static SpawnSpec parse(Id mount, JsonElement json) {
        JsonObjectReader root = JsonObjectReader.root(json, mount.toString());
        Entries surface = parseBiomes(root, "biomes");
        // An omitted cave field means no cave biomes.
        Entries cave = root.has("cave_biomes") ? parseBiomes(root, "cave_biomes") : Entries.NONE;
        // Weight 0 is accepted.
        int weight = root.integer("weight", 1, 0, 1000);
        int minGroup = root.integer("min_group", 1, 1, 16);
        // The default is the larger of min_group and 2, so min 1 gives 2 and min 5 gives 5. The
        // range is checked before the comparison below.
        int maxGroup = root.integer("max_group", Math.max(minGroup, 2), 1, 16);
        if (maxGroup < minGroup) {
            throw root.error("max_group", "must be >= min_group (" + minGroup + ")");
        }
        // Defaults to 1, the full shipped chance.
        double extraChance = root.number("extra_chance", 1D, 0D, 1D);
        Conditions conditions = root.optionalObject("conditions")
                .map(Conditions::parse)
                .orElse(Conditions.ANY);
        root.finish();
        return new SpawnSpec(mount, surface.required(), cave.required(), surface.optional(),
                cave.optional(), weight, minGroup, maxGroup, extraChance, conditions);
    }

    /** Required and optional selectors of one biome field. */
    private record Entries(List<IdRef> required, List<IdRef> optional) {
        static final Entries NONE = new Entries(List.of(), List.of());
    }

    /**
     * Parses one biome-or-tag field: a string is a required selector, an object carries
     * its own {@code required} flag (default {@code true}), an array mixes both freely.
     * At least one required selector must be present.
     */
    private static Entries parseBiomes(JsonObjectReader root, String key) {
        if (!root.has(key)) {
            throw root.error(key, "is required (a biome id, a #tag, or a list of them)");
        }
        // The field is read from the raw object, so its key is passed to ignore.
        JsonElement raw = root.raw().get(key);
        root.ignore(key);
        // One list for both shapes; errors name the field, or the index for arrays.
        List<JsonElement> elements = new ArrayList<>();
        if (raw.isJsonArray()) {
            raw.getAsJsonArray().forEach(elements::add);
        } else {
            elements.add(raw);
        }
        List<IdRef> required = new ArrayList<>();
        List<IdRef> optional = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            // Index paths such as "biomes[2]" are used only for arrays; a single value is reported
            // under the key itself.
            String path = raw.isJsonArray() ? key + "[" + i + "]" : key;
            if (element.isJsonObject()) {
                // {"id": "...", "required": ...}, with errors reported at the child path.
                JsonObjectReader entry = new JsonObjectReader(
                        element.getAsJsonObject(), root.source(), root.childPath(path));
                IdRef ref = idRef(root, path, entry.string("id"));
                (entry.bool("required", true) ? required : optional).add(ref);
                // Each entry object is finished on its own, under its child path.
                entry.finish();
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                required.add(idRef(root, path, element.getAsString()));
            } else {
                throw root.error(path, "expected a biome id, a #tag, or "
                        + "{\"id\": ..., \"required\": false} but got " + element);
            }
        }
        // This rejects an empty array as well as a list of only optional entries.
        if (required.isEmpty()) {
            throw root.error(key, "must hold at least one required biome or tag");
        }
        return new Entries(List.copyOf(required), List.copyOf(optional));
    }

    /** Parses one selector string, reporting failures with their field path. */
    private static IdRef idRef(JsonObjectReader root, String path, String raw) {
        try {
            return IdRef.parse(raw);
        } catch (IllegalArgumentException e) {
            throw new DefinitionException(root.source(), root.childPath(path), e.getMessage(), e);
        }
    }

    /** Extra conditions a spawn site must meet. */
    public record Conditions(Time time, boolean nearWater, int minY, int maxY,
                             boolean requireSky, int maxLight, boolean dark, int maxNearby) {

        /**
         * These values match the parse defaults below, so an omitted object and an empty one
         * behave alike.
         */
        public static final Conditions ANY = new Conditions(
                Time.ANY, false, -2048, 2048, false, 15, false, 0);

        /** The range, in blocks, for counting nearby kin. */
        public static final int NEARBY_RANGE = 48;

        static Conditions parse(JsonObjectReader r) {
            Conditions c = new Conditions(
                    r.enumValue("time", Time.class, Time.ANY),
                    r.bool("near_water", false),
                    r.integer("min_y", -2048, -2048, 2048),
                    r.integer("max_y", 2048, -2048, 2048),
                    r.bool("require_sky", false),
                    r.integer("max_light", 15, 0, 15),
                    r.bool("dark", false),
                    r.integer("max_nearby", 0, 0, 64));
            r.finish();
            // Checked after finish, so reader errors come before this cross-field check.
            if (c.maxY < c.minY) {
                throw r.error("max_y", "must be >= min_y");
            }
            return c;
        }
    }

    /** Day/night gating. */
    public enum Time { ANY, DAY, NIGHT }
}
