package com.galvomex.fantasy.core.save;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Which old names a save may still point at. The {@link SaveVersion DataVersion} mechanism upgrades
 * save formats; this table upgrades definition ids: renames and removals of skills, abilities,
 * variants, markings and seats per mount, and of mount, item and quest ids and quest stages.
 *
 * <p><strong>File shape</strong> (every key optional):
 *
 * <pre>{@code
 *   {
 *     "schema": 1,
 *     // "skills", "abilities", "variants", "markings" and "seats" are scoped to ONE mount, named here;
 *     // "mounts", "items", "quests" and "quest_stages" are global
 *     "mount": "missions:narwin_hold",
 *     "skills":   { "long_blade_grandmaster": "unsheathed_mastery", "old_skill": null },
 *     "abilities":{ "lunge": "kestrel_dash" },            // namespaced id -> id (or removed)
 *     "variants": { "kestrel_path": "warden_path" },
 *     "markings": { "old_marking": "new_marking" },
 *     "seats":    { "mauxy_hunt": "mauxy_swarm" },
 *     "mounts":   { "missions:old_mount": "missions:new_mount" },
 *     "items":    { "legacy_dagger": "unsheathed:steel_dagger" },
 *     "quests":   { "narwin_rite": "narwin_rite_v2" },
 *     "quest_stages": { "narwin_rite_v2": { "kill_mauxy": "beat_mauxy" } }
 *   }
 * }</pre>
 *
 * <p>A {@code null} target REMOVES the name. A chain resolves to its final name; a walk longer than
 * {@link #MAX_CHAIN} hops (a cycle, say) stops at the name it reached. Missing files and an absent
 * section are all identity.
 */
public final class SaveMigrations {

    /** The schema this build reads. */
    public static final int SCHEMA = 1;

    /** The table that renames nothing. */
    public static final SaveMigrations EMPTY = new SaveMigrations(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());

    /** The most hops a rename chain is followed. */
    static final int MAX_CHAIN = 16;

    /**
     * Plain names serve every kind but abilities, and quest stage names; old and new names are
     * checked alike.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_./-]{1,64}");

    /** The rename kinds kept per mount. */
    public enum Kind {
        SKILL("skills"),
        ABILITY("abilities"),
        VARIANT("variants"),
        MARKING("markings"),
        SEAT("seats");

        private final String key;

        Kind(String key) {
            this.key = key;
        }

        /** The file-section key for this kind. */
        public String key() {
            return key;
        }

        /** Ability names are namespaced ids. */
        boolean namespaced() {
            // Ability names are stored as the string form of their parsed id, so a lookup must
            // pass that form, not the raw file text.
            return this == ABILITY;
        }
    }

    /** The merged table plus the errors met loading it; a file that fails to read adds nothing. */
    public record Result(SaveMigrations table, List<DefinitionException> errors) {
    }

    /**
     * In every table, an absent key means untouched and an empty optional means removed; follow
     * relies on telling the two apart.
     */
    private final Map<Id, Map<Kind, Map<String, Optional<String>>>> perMount;
    private final Map<Id, Optional<Id>> mounts;
    private final Map<Id, Optional<Id>> items;
    private final Map<Id, Optional<Id>> quests;
    private final Map<Id, Map<String, Optional<String>>> stages;

    private SaveMigrations(Map<Id, Map<Kind, Map<String, Optional<String>>>> perMount,
            Map<Id, Optional<Id>> mounts, Map<Id, Optional<Id>> items, Map<Id, Optional<Id>> quests,
            Map<Id, Map<String, Optional<String>>> stages) {
        this.perMount = perMount;
        this.mounts = mounts;
        this.items = items;
        this.quests = quests;
        this.stages = stages;
    }

    /** True when the table holds no entries at all. */
    public boolean isEmpty() {
        return perMount.isEmpty() && mounts.isEmpty() && items.isEmpty() && quests.isEmpty() && stages.isEmpty();
    }

    /**
     * The current name for one entry of one mount kit, following chains: the new name, EMPTY for a
     * removed name, or the input unchanged when nothing renamed it.
     */
    public Optional<String> map(Id mount, Kind kind, String key) {
        // An unknown mount or kind falls through to an empty table, so the name comes back
        // unchanged.
        Map<String, Optional<String>> table = perMount.getOrDefault(mount, Map.of()).getOrDefault(kind, Map.of());
        return follow(table, key);
    }

    /** True when a rename table for this kind lists the old name at all. */
    public boolean lists(Id mount, Kind kind, String oldName) {
        // Also true for a removal; only the first hop is looked at and chains are not followed.
        return perMount.getOrDefault(mount, Map.of()).getOrDefault(kind, Map.of()).containsKey(oldName);
    }

    /** The current id of a mount, following chains; EMPTY for a removed mount. */
    public Optional<Id> mount(Id questMount) {
        return followId(mounts, questMount);
    }

    /** The current id of an item, following chains; EMPTY for a removed item. */
    public Optional<Id> item(Id itemId) {
        return followId(items, itemId);
    }

    /** The current id of a quest, following chains; EMPTY for a removed quest. */
    public Optional<Id> quest(Id questId) {
        return followId(quests, questId);
    }

    /** The current name of a quest stage, following chains; EMPTY for a removed stage. */
    public Optional<String> stage(Id questId, String stage) {
        return follow(stages.getOrDefault(questId, Map.of()), stage);
    }

    /** The resolved item renames (old -> current), removals and self-maps omitted. */
    public Map<Id, Id> itemRenames() {
        return renames(items);
    }

    /** The resolved mount renames (old -> current), removals and self-maps omitted. */
    public Map<Id, Id> mountRenames() {
        return renames(mounts);
    }

    /**
     * Rewrite a skill allocation node by node: renamed nodes carry their ranks forward, names that
     * fold into one successor add their ranks up, and removed nodes are dropped. The allocation is
     * returned unchanged when no name in it changed.
     */
    public SkillAllocation skills(Id mount, SkillAllocation saved) {
        // With no skill table for this mount no name can change, so the saved instance is returned
        // as is.
        if (saved.isEmpty() || !perMount.getOrDefault(mount, Map.of()).containsKey(Kind.SKILL)) {
            return saved;
        }
        LinkedHashMap<String, Integer> ranks = new LinkedHashMap<>();
        boolean renamed = false;
        for (Map.Entry<String, Integer> entry : saved.ranks().entrySet()) {
            Optional<String> now = map(mount, Kind.SKILL, entry.getKey());
            // A removal also counts as a change, so dropping a node yields a new allocation.
            renamed |= now.isEmpty() || !now.get().equals(entry.getKey());
            // Folded names add up: a at 2 ranks and b at 3, both mapping to c, give c 5 ranks,
            // placed where the first of them stood.
            now.ifPresent(name -> ranks.merge(name, entry.getValue(), Integer::sum));
        }
        // Keeps the saved instance when every name mapped to itself.
        return renamed ? SkillAllocation.of(ranks) : saved;
    }

    /** The per-mount tables as loaded (removals included as empty optionals). */
    public Map<Id, Map<Kind, Map<String, Optional<String>>>> mountEntries() {
        // build() wraps every level as unmodifiable, so these are handed out directly.
        return perMount;
    }

    /** Raw quest-redirect nodes (removals included as empty optionals). */
    public Map<Id, Optional<Id>> questEntries() {
        return quests;
    }

    /** Raw per-quest stage nodes (removals included). */
    public Map<Id, Map<String, Optional<String>>> stageEntries() {
        return stages;
    }

    /** Raw mount-redirect nodes (removals included). */
    public Map<Id, Optional<Id>> mountIdEntries() {
        return mounts;
    }

    /** Raw item nodes (removals included). */
    public Map<Id, Optional<Id>> itemEntries() {
        return items;
    }

    private static Optional<String> follow(Map<String, Optional<String>> table, String key) {
        String current = key;
        for (int hop = 0; hop < MAX_CHAIN; hop++) {
            Optional<String> next = table.get(current);
            // get returns null only for a name with no entry; that ends the walk at the current
            // name.
            if (next == null) {
                return Optional.of(current);
            }
            if (next.isEmpty()) {
                return Optional.empty();
            }
            // A self-map ends the walk at once instead of spending hops.
            if (next.get().equals(current)) {
                return next;
            }
            current = next.get();
        }
        // Reached only after MAX_CHAIN hops: a cycle from a to b and back resolves a to a after 16
        // hops, and a longer chain stops short of its end.
        return Optional.of(current);
    }

    /**
     * Same walk as follow, over ids; keep the two in step.
     */
    private static Optional<Id> followId(Map<Id, Optional<Id>> table, Id id) {
        Id current = id;
        for (int hop = 0; hop < MAX_CHAIN; hop++) {
            Optional<Id> next = table.get(current);
            if (next == null) {
                return Optional.of(current);
            }
            if (next.isEmpty()) {
                return Optional.empty();
            }
            if (next.get().equals(current)) {
                return next;
            }
            current = next.get();
        }
        return Optional.of(current);
    }

    private static Map<Id, Id> renames(Map<Id, Optional<Id>> table) {
        // Sorted by id for a stable listing.
        Map<Id, Id> renames = new TreeMap<>();
        table.forEach((from, node) -> {
            Optional<Id> to = followId(table, from);
            // Drops entries that are removals themselves, chains that end in a removal, and
            // self-maps or cycles that lead back to the start.
            if (node.isPresent() && to.isPresent() && !to.get().equals(from)) {
                renames.put(from, to.get());
            }
        });
        return Collections.unmodifiableMap(renames);
    }

    /** Reads every file in id order and merges them into one table, collecting the errors. */
    public static Result load(Map<Id, JsonElement> files) {
        List<DefinitionException> errors = new ArrayList<>();
        // A mapping that conflicts with another file's is rejected; the first definition (by sorted id) wins.
        Builder accumulated = new Builder();
        // Sorting by file id makes "first wins" the same whatever order the caller's map has.
        for (Map.Entry<Id, JsonElement> file : new TreeMap<>(files).entrySet()) {
            // Each file reads into its own builder, so a file that fails partway leaves no entries
            // behind.
            Builder one = new Builder();
            try {
                one.read(file.getKey(), file.getValue());
            } catch (DefinitionException failure) {
                errors.add(failure);
                continue;
            }
            // Conflicts are recorded as errors here, and the earlier file's mapping stays.
            accumulated.merge(one, file.getKey().toString(), errors);
        }
        return new Result(accumulated.build(), List.copyOf(errors));
    }

    /** Merges two tables into one; on a key collision the second table's mapping wins. */
    public static SaveMigrations combine(SaveMigrations builtIn, SaveMigrations loose) {
        Builder combined = new Builder();
        // Built-in FIRST, loose SECOND via putAll-style merge (loose overrides on key collision).
        for (SaveMigrations layer : List.of(builtIn, loose)) {
            layer.perMount.forEach((mount, tables) -> tables.forEach((kind, table) ->
                combined.perMount.computeIfAbsent(mount, m -> new EnumMap<>(Kind.class))
                    .computeIfAbsent(kind, k -> new LinkedHashMap<>()).putAll(table)));
            combined.mounts.putAll(layer.mounts);
            combined.items.putAll(layer.items);
            combined.quests.putAll(layer.quests);
            layer.stages.forEach((quest, table) ->
                combined.stages.computeIfAbsent(quest, q -> new LinkedHashMap<>()).putAll(table));
        }
        return combined.build();
    }

    /** Reads one file; a broken file throws instead of being collected. */
    public static SaveMigrations parse(Id id, JsonElement json) {
        Builder builder = new Builder();
        builder.read(id, json);
        return builder.build();
    }

    private static final class Builder {
        final Map<Id, Map<Kind, Map<String, Optional<String>>>> perMount = new TreeMap<>();
        final Map<Id, Optional<Id>> mounts = new TreeMap<>();
        final Map<Id, Optional<Id>> items = new TreeMap<>();
        final Map<Id, Optional<Id>> quests = new TreeMap<>();
        final Map<Id, Map<String, Optional<String>>> stages = new TreeMap<>();

        void read(Id id, JsonElement json) {
            JsonObjectReader root = JsonObjectReader.root(json, id.toString());
            // A file without "schema" counts as the current one; any other number rejects the
            // whole file.
            int version = root.integer("schema", SCHEMA);
            if (version != SCHEMA) {
                throw root.error("schema", "this build reads schema " + SCHEMA + ", not " + version);
            }
            // Kit renames belong to the one mount named at the root of the file.
            Optional<Id> rootMount = root.optionalId("mount", "fantasy");
            for (Kind kind : Kind.values()) {
                if (!root.has(kind.key())) {
                    root.ignore(kind.key());
                    continue;
                }
                // Only a file that has a kit section needs a mount.
                if (rootMount.isEmpty()) {
                    throw root.error(kind.key(), "belongs to one mount: name it in \"mount\"");
                }
                Map<String, Optional<String>> table = names(root.object(kind.key()), kind.namespaced());
                // An empty section stores no table, so skills() still sees no skill table for this
                // mount.
                if (!table.isEmpty()) {
                    perMount.computeIfAbsent(rootMount.get(), m -> new EnumMap<>(Kind.class))
                            .put(kind, table);
                }
            }
            ids(root, "mounts", mounts);
            ids(root, "items", items);
            ids(root, "quests", quests);
            if (root.has("quest_stages")) {
                JsonObjectReader perQuest = root.object("quest_stages");
                for (Map.Entry<String, JsonElement> entry : perQuest.raw().entrySet()) {
                    perQuest.ignore(entry.getKey());
                    // Quest keys are parsed as ids; their stage names follow the plain name rule.
                    Id questId = parseId(perQuest, entry.getKey());
                    stages.put(questId, names(perQuest.object(entry.getKey()), false));
                }
                perQuest.finish();
            } else {
                root.ignore("quest_stages");
            }
            root.finish();
        }

        private static Map<String, Optional<String>> names(JsonObjectReader section, boolean namespaced) {
            Map<String, Optional<String>> table = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : section.raw().entrySet()) {
                section.ignore(entry.getKey());
                String old = name(section, entry.getKey(), entry.getKey(), namespaced);
                JsonElement target = entry.getValue();
                // JSON null means the name was removed.
                if (target == null || target.isJsonNull()) {
                    table.put(old, Optional.empty());
                } else if (target.isJsonPrimitive() && target.getAsJsonPrimitive().isString()) {
                    table.put(old, Optional.of(name(section, entry.getKey(), target.getAsString(), namespaced)));
                } else {
                    throw section.error(entry.getKey(), "expected the new name (a string) or null (removed), got " + target);
                }
            }
            section.finish();
            return table;
        }

        private static String name(JsonObjectReader section, String key, String value, boolean namespaced) {
            if (namespaced) {
                return parseId(section, key, value).toString();
            }
            if (!NAME.matcher(value).matches()) {
                throw section.error(key, "'" + value + "' is not a name (1 to 64 of a-z 0-9 _ . / -)");
            }
            return value;
        }

        private static void ids(JsonObjectReader root, String key, Map<Id, Optional<Id>> into) {
            if (!root.has(key)) {
                root.ignore(key);
                return;
            }
            JsonObjectReader section = root.object(key);
            for (Map.Entry<String, JsonElement> entry : section.raw().entrySet()) {
                section.ignore(entry.getKey());
                Id old = parseId(section, entry.getKey());
                JsonElement target = entry.getValue();
                if (target == null || target.isJsonNull()) {
                    into.put(old, Optional.empty());
                } else if (target.isJsonPrimitive() && target.getAsJsonPrimitive().isString()) {
                    into.put(old, Optional.of(parseId(section, entry.getKey(), target.getAsString())));
                } else {
                    throw section.error(entry.getKey(), "expected the new id (a string) or null (removed), got " + target);
                }
            }
            section.finish();
        }

        private static Id parseId(JsonObjectReader section, String key) {
            return parseId(section, key, key);
        }

        private static Id parseId(JsonObjectReader section, String key, String raw) {
            try {
                return Id.parse(raw, "fantasy");
            } catch (IllegalArgumentException failure) {
                // The error points at the entry's key, even when the bad text was the target.
                throw section.error(key, "'" + raw + "' is not an id");
            }
        }

        /** Merges another file's entries in; a key already mapped differently keeps its first mapping and records an error. */
        void merge(Builder next, String fileId, List<DefinitionException> errors) {
            next.perMount.forEach((mount, tables) -> tables.forEach((kind, table) ->
                    mergeInto(perMount.computeIfAbsent(mount, m -> new EnumMap<>(Kind.class))
                            .computeIfAbsent(kind, k -> new LinkedHashMap<>()), table, fileId,
                            mount + " " + kind.key(), errors)));
            mergeInto(mounts, next.mounts, fileId, "mounts", errors);
            mergeInto(items, next.items, fileId, "items", errors);
            mergeInto(quests, next.quests, fileId, "quests", errors);
            next.stages.forEach((questId, table) -> mergeInto(
                    stages.computeIfAbsent(questId, q -> new LinkedHashMap<>()), table,
                    fileId, "quest_stages " + questId, errors));
        }

        private static <K, V> void mergeInto(Map<K, V> into, Map<K, V> next, String fileId,
                String section, List<DefinitionException> errors) {
            next.forEach((key, target) -> {
                // putIfAbsent keeps the first file's mapping; two files mapping a key to the same
                // target is no conflict.
                V existing = into.putIfAbsent(key, target);
                if (existing != null && !existing.equals(target)) {
                    errors.add(new DefinitionException(fileId, section + "." + key,
                            "another file already maps it to " + existing.toString().replace("Optional.empty", "null (removed)")
                                    + "; keeping that"));
                }
            });
        }

        SaveMigrations build() {
            Map<Id, Map<Kind, Map<String, Optional<String>>>> tables = new TreeMap<>();
            perMount.forEach((mount, kinds) -> {
                Map<Kind, Map<String, Optional<String>>> copy = new EnumMap<>(Kind.class);
                // Map.copyOf does not keep the file order.
                kinds.forEach((kind, table) -> copy.put(kind, Map.copyOf(table)));
                tables.put(mount, Collections.unmodifiableMap(copy));
            });
            Map<Id, Map<String, Optional<String>>> stageCopy = new TreeMap<>();
            stages.forEach((quest, table) -> stageCopy.put(quest, Map.copyOf(table)));
            return new SaveMigrations(Collections.unmodifiableMap(tables), Map.copyOf(mounts),
                    Map.copyOf(items), Map.copyOf(quests), Collections.unmodifiableMap(stageCopy));
        }
    }

    @Override
    public String toString() {
        return "SaveMigrations[mounts=" + perMount.keySet()
                + ", renamed mounts=" + mounts.keySet() + ", items=" + items.keySet()
                + ", quests=" + quests.keySet() + ", quest stages=" + stages.keySet() + "]";
    }
}
