/*
 * Turns raw mount JSON into resolved mount definitions in two phases: the shared pools (seat
 * layouts, variant sets, skill trees) are parsed first into id-sorted maps, then each mount, in id
 * order, has its template chain merged, is read key by key, has its seat layout and variant set
 * checked against the pools, and has its progression compiled against the tuned skill tree. Every
 * failure goes into one shared error list instead of stopping the load, so a broken pool entry or
 * mount is left out while the rest still load. The ability and wild registries are only read,
 * never changed, during a load.
 */
package com.galvomex.fantasy.core.def;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.def.MountDefinition.Behavior;
import com.galvomex.fantasy.core.def.MountDefinition.Equipment;
import com.galvomex.fantasy.core.def.MountDefinition.Sounds;
import com.galvomex.fantasy.core.def.MountDefinition.Temperament;
import com.galvomex.fantasy.core.def.MountDefinition.Visuals;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonMerge;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.progression.LookAbilities;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.progression.ProgressionSpec;
import com.galvomex.fantasy.core.progression.ProgressionTuning;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.seat.RiderMotion;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.stats.StatsSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.core.wild.WildRegistry;
import com.galvomex.fantasy.core.wild.WildSpec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The load path: raw JSON -> template merge -> exact-key parsing -> fully-resolved
 * {@link MountDefinition}s, every error a path-qualified {@link DefinitionException}.
 *
 * <p>Collects every error across the whole dataset before reporting, so a broken pack says
 * everything that's wrong at once.
 */
public final class DefinitionLoader {

    /** The only schema this version reads. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Used both to parse each ability spec and to compile the mount's progression.
     */
    private final AbilityRegistry abilities;
    /**
     * Consulted only when a mount has a wild block, to parse it into a WildSpec.
     */
    private final WildRegistry wildKinds;

    public DefinitionLoader(AbilityRegistry abilities) {
        // Without a wild registry, the built-in wild kinds are used.
        this(abilities, WildRegistry.builtins());
    }

    public DefinitionLoader(AbilityRegistry abilities, WildRegistry wildKinds) {
        this.abilities = abilities;
        this.wildKinds = wildKinds;
    }

    /**
     * The raw inputs: mounts plus the shared pools they reference by id. Templates never appear
     * in the result. Skill trees are an optional pool (an empty map when not given); a mount's
     * {@code progression.skill_tree} id resolves here, so one tree can be shared across mounts.
     */
    public record Sources(Map<Id, JsonElement> mounts, Map<Id, JsonElement> templates,
                          Map<Id, JsonElement> seatLayouts, Map<Id, JsonElement> variantSets,
                          Map<Id, JsonElement> skillTrees) {
        public Sources(Map<Id, JsonElement> mounts, Map<Id, JsonElement> templates,
                       Map<Id, JsonElement> seatLayouts, Map<Id, JsonElement> variantSets) {
            // With no skill-tree pool, any mount that names a skill tree fails as an unknown tree.
            this(mounts, templates, seatLayouts, variantSets, Map.of());
        }
    }

    public record Result(Map<Id, MountDefinition> mounts,
                         Map<Id, SeatLayout> seatLayouts,
                         Map<Id, VariantSet> variantSets,
                         Map<Id, SkillTree> skillTrees,
                         List<DefinitionException> errors) {
    }

    public Result load(Sources sources) {
        // Same as the two-argument load, using the default tuning.
        return load(sources, ProgressionTuning.DEFAULT);
    }

    /**
     * Loads with the given {@link ProgressionTuning}. Skill trees are tuned before anything
     * compiles against them, and all pools are parsed first so mounts can resolve them.
     */
    public Result load(Sources sources, ProgressionTuning tuning) {
        // Collects pool errors, mount errors, and the fallback notices that parse adds for mounts
        // that still load.
        List<DefinitionException> errors = new ArrayList<>();

        // A layout that fails to parse is missing from this map, so a mount that names it also
        // gets an unknown seat layout error.
        Map<Id, SeatLayout> layouts = new TreeMap<>();
        sources.seatLayouts().forEach((id, json) -> {
            try {
                layouts.put(id, SeatLayout.parse(id, json));
            } catch (DefinitionException e) {
                errors.add(e);
            }
        });

        Map<Id, VariantSet> variantSets = new TreeMap<>();
        sources.variantSets().forEach((id, json) -> {
            try {
                variantSets.put(id, VariantSet.parse(id, json));
            } catch (DefinitionException e) {
                errors.add(e);
            }
        });

        // Each tree is kept twice: tuned, to compile against, and as the pack wrote it, for the
        // fallback when the tuned one can't compile.
        Map<Id, SkillTree> skillTrees = new TreeMap<>();
        Map<Id, SkillTree> packTrees = new TreeMap<>();
        Set<Id> brokenTrees = new LinkedHashSet<>();
        // A tree is put in packTrees before tuning is applied, so if tuning.apply throws, the
        // untuned tree stays in packTrees, the tuned map has no entry, and the id is marked
        // broken.
        sources.skillTrees().forEach((id, json) -> {
            try {
                SkillTree tree = SkillTree.parse(id, json);
                packTrees.put(id, tree);
                skillTrees.put(id, tuning.apply(tree));
            } catch (DefinitionException e) {
                errors.add(e);
                brokenTrees.add(id);
            }
        });

        Map<Id, MountDefinition> mounts = new LinkedHashMap<>();
        // Copying into a TreeMap walks the mounts in id order, so the result map and the error
        // order don't depend on how the source map is ordered.
        for (Map.Entry<Id, JsonElement> entry : new TreeMap<>(sources.mounts()).entrySet()) {
            Id id = entry.getKey();
            try {
                // Each mount gets a fresh visiting set, so templates shared by different mounts
                // are never mistaken for a cycle.
                JsonObject resolved = resolve(id, entry.getValue(), sources.templates(), new LinkedHashSet<>());
                MountDefinition def = parse(id, resolved, skillTrees, packTrees, brokenTrees, tuning, errors);
                // Both reference checks throw, so a mount whose layout or variant set is missing
                // is dropped from the result rather than kept half-linked.
                if (!layouts.containsKey(def.seatLayout())) {
                    throw new DefinitionException(id.toString(), "seats",
                            "unknown seat layout " + def.seatLayout() + " (expected data/"
                            + def.seatLayout().namespace() + "/fantasy_seat_layout/"
                            + def.seatLayout().path() + ".json)");
                }
                if (!variantSets.containsKey(def.variants())) {
                    throw new DefinitionException(id.toString(), "variants",
                            "unknown variant set " + def.variants() + " (expected data/"
                            + def.variants().namespace() + "/fantasy_variant_set/"
                            + def.variants().path() + ".json)");
                }
                mounts.put(id, def);
            } catch (DefinitionException e) {
                errors.add(e);
            }
        }
        // The templates are used only during resolve and are not part of the result.
        return new Result(mounts, layouts, variantSets, skillTrees, errors);
    }

    /** Resolves the single-inheritance {@code "base"} chain, child overriding base. */
    private static JsonObject resolve(Id id, JsonElement element, Map<Id, JsonElement> templates, Set<Id> visiting) {
        String source = id.toString();
        // A mount or template that is null or not an object fails before any key is read.
        if (element == null || !element.isJsonObject()) {
            throw new DefinitionException(source, "", "expected a JSON object at the top level");
        }
        JsonObject object = element.getAsJsonObject();
        // With no base key the object is returned as it is, without a copy.
        if (!object.has("base")) {
            return object;
        }
        JsonElement baseEl = object.get("base");
        if (!baseEl.isJsonPrimitive() || !baseEl.getAsJsonPrimitive().isString()) {
            throw new DefinitionException(source, "base", "expected a template id string");
        }
        final Id baseId;
        try {
            // A bare template id with no namespace falls in the "fantasy" namespace.
            baseId = Id.parse(baseEl.getAsString(), "fantasy");
        } catch (IllegalArgumentException e) {
            throw new DefinitionException(source, "base", e.getMessage());
        }
        // Only template ids are tracked, not the mount's own id. For example, if T1 has base T2
        // and T2 has base T1, the set holds [T1, T2] when T1 is added again, so the error reads
        // "template cycle: [T1, T2] -> T1".
        if (!visiting.add(baseId)) {
            throw new DefinitionException(source, "base", "template cycle: " + visiting + " -> " + baseId);
        }
        JsonElement baseElement = templates.get(baseId);
        if (baseElement == null) {
            throw new DefinitionException(source, "base", "unknown template " + baseId
                    + " (expected data/" + baseId.namespace() + "/fantasy_mount_template/" + baseId.path() + ".json)");
        }
        // The base chain is resolved first, so each level's own keys are merged over everything it
        // inherits.
        JsonObject base = resolve(baseId, baseElement, templates, visiting);
        // Working on a deep copy means removing base never changes the JsonElement held in the
        // caller's sources.
        JsonObject derived = object.deepCopy();
        derived.remove("base");
        JsonObject merged = JsonMerge.deepMerge(base, derived);
        // Makes sure no base key reaches the exact-key reader, whatever the merge brings in.
        merged.remove("base");
        return merged;
    }

    private MountDefinition parse(Id id, JsonObject json, Map<Id, SkillTree> skillTrees,
                                  Map<Id, SkillTree> packTrees, Set<Id> brokenTrees,
                                  ProgressionTuning tuning, List<DefinitionException> errors) {
        JsonObjectReader r = new JsonObjectReader(json, id.toString(), "");

        // A file without a schema key reads as the current version. Any other value the reader
        // accepts is refused here with a message to update the mod or the pack.
        int schema = r.integer("schema", SCHEMA_VERSION, SCHEMA_VERSION, 1000);
        if (schema != SCHEMA_VERSION) {
            throw r.error("schema", "this version of the mod reads schema " + SCHEMA_VERSION
                    + " but the file is " + schema + "; update the mod or the data pack");
        }

        StatsSpec stats = StatsSpec.read(r.object("stats"));
        // A missing taming block is read from an empty object, so its defaults come from
        // TamingSpec.read itself and not from a constant.
        TamingSpec taming = r.optionalObject("taming").map(TamingSpec::read)
                .orElseGet(() -> TamingSpec.read(new JsonObjectReader(new JsonObject(), id.toString(), "taming")));
        Id seats = r.id("seats", "fantasy");
        MovementSpec movement = r.optionalObject("movement").map(MovementSpec::parse).orElse(MovementSpec.WALKER);

        // Each ability keeps its raw JSON and its declared number parameters alongside its spec.
        List<MountProgression.ParsedAbility> parsedAbilities = r.objectList("abilities", a -> {
            Map<String, JsonObjectReader.NumberParam> declared = new LinkedHashMap<>();
            // AbilitySpec.parse fills the declared map with the ability's number parameters as it
            // reads them.
            AbilitySpec spec = AbilitySpec.parse(a, abilities, declared);
            return new MountProgression.ParsedAbility(spec, a.raw().deepCopy(), declared);
        });
        List<AbilitySpec> abilityList = parsedAbilities.stream()
                .map(MountProgression.ParsedAbility::spec).toList();
        // Duplicates and jump conflicts are checked as soon as the abilities are known, before the
        // remaining blocks are read.
        checkUniqueAbilities(r, abilityList);
        checkJumpKey(r, abilityList, movement);

        Equipment equipment = r.optionalObject("equipment").map(DefinitionLoader::equipment)
                .orElse(Equipment.DEFAULT);
        Id variants = r.id("variants", "fantasy");
        Behavior behavior = r.optionalObject("behavior").map(DefinitionLoader::behavior)
                .orElse(Behavior.DEFAULT);
        Visuals visuals = visuals(id, r.object("visuals"));
        Sounds sounds = r.optionalObject("sounds").map(DefinitionLoader::sounds).orElse(Sounds.NONE);

        ProgressionSpec progressionSpec = r.optionalObject("progression").map(ProgressionSpec::parse)
                .orElse(ProgressionSpec.DEFAULT);
        WildSpec wild = r.optionalObject("wild").map(w -> WildSpec.parse(w, wildKinds)).orElse(WildSpec.NONE);
        Map<Season, LookAbilities> looks = LookAbilities.parse(r);
        // Called only after every top-level key has been read, including the look abilities that
        // LookAbilities.parse pulls from the same reader.
        r.finish();

        // The optional skill tree resolves by id from the pool parsed before the mounts.
        Optional<SkillTree> tree = Optional.empty();
        if (progressionSpec.skillTree().isPresent()) {
            Id treeId = progressionSpec.skillTree().get();
            tree = Optional.ofNullable(skillTrees.get(treeId));
            // A tree that failed to load gets its own message pointing to the separate error, so
            // it isn't also reported as missing.
            if (tree.isEmpty() && brokenTrees.contains(treeId)) {
                throw new DefinitionException(id.toString(), "progression.skill_tree",
                        "skill tree " + treeId + " failed to load (its own error is reported separately)");
            }
            if (tree.isEmpty()) {
                throw new DefinitionException(id.toString(), "progression.skill_tree",
                        "unknown skill tree " + treeId + " (expected data/" + treeId.namespace()
                                + "/fantasy_skill_tree/" + treeId.path() + ".json)");
            }
        }
        // The movement block's raw JSON, handed to the progression compiler.
        JsonObject movementJson = json.has("movement") && json.get("movement").isJsonObject()
                ? json.getAsJsonObject("movement") : new JsonObject();
        // The highest level the source needs: an ability's unlock level or a skill node's level;
        // the tuned progression must reach it.
        int neededLevel = 1;
        for (AbilitySpec spec : abilityList) {
            neededLevel = Math.max(neededLevel, spec.unlockLevel());
        }
        for (SkillNode node : tree.map(SkillTree::nodes).orElse(List.of())) {
            neededLevel = Math.max(neededLevel, node.level());
        }
        // The tuned spec is kept for the fallback compile too; only the tree is swapped in that
        // case.
        progressionSpec = tuning.apply(progressionSpec, neededLevel);
        MountProgression progression;
        try {
            progression = MountProgression.compile(id, progressionSpec, tree, parsedAbilities,
                    movementJson, movement, abilities, tuning, looks);
        } catch (DefinitionException e) {
            // If the tuned tree can't compile, retry with the pack's own tree and report it;
            // with no different tree to fall back to, the error stands.
            Optional<SkillTree> authorTree = tree.map(t -> packTrees.getOrDefault(t.id(), t));
            // The trees are equal when the mount has no tree (both empty) or when the pack's tree
            // matches the tuned one. Retrying would then fail the same way, so the original error
            // is thrown and the mount is dropped.
            if (authorTree.equals(tree)) {
                throw e;
            }
            // If this second compile also throws, the exception reaches load's catch and the mount
            // is dropped. If it succeeds, the mount loads and the notice below is recorded as an
            // error.
            progression = MountProgression.compile(id, progressionSpec, authorTree, parsedAbilities,
                    movementJson, movement, abilities, tuning, looks);
            errors.add(new DefinitionException(id.toString(), "progression.skill_tree",
                    "the skill strengths in fantasy-skills.toml can't apply to this mount ("
                            + e.detail() + "), so its skills keep the data pack's numbers; lower its dials"
                            + " (or the global strength) to tune it", e));
        }

        return new MountDefinition(id, stats, taming, seats, movement, abilityList, equipment,
                variants, behavior, visuals, sounds, progression, wild);
    }

    /**
     * Rejects two abilities of one mount with the same id, and two abilities bound to the same key.
     */
    private static void checkUniqueAbilities(JsonObjectReader r, List<AbilitySpec> abilityList) {
        Set<Id> ids = new LinkedHashSet<>();
        Set<AbilityKey> keys = new LinkedHashSet<>();
        // The index in the error path is the ability's position in the abilities list, so
        // "abilities[2]" is the third entry.
        for (int i = 0; i < abilityList.size(); i++) {
            AbilitySpec spec = abilityList.get(i);
            if (!ids.add(spec.id())) {
                throw new DefinitionException(r.source(), "abilities[" + i + "]",
                        "ability " + spec.id() + " is listed twice");
            }
            // An ability without a key is never checked for key clashes, so any number of unbound
            // abilities are allowed.
            if (spec.key().isPresent() && !keys.add(spec.key().get())) {
                throw new DefinitionException(r.source(), "abilities[" + i + "].key",
                        "two abilities are bound to " + spec.key().get().name().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Rejects an ability bound to jump when the movement block already uses jump, since such an
     * ability could never fire.
     */
    private static void checkJumpKey(JsonObjectReader r, List<AbilitySpec> abilityList, MovementSpec movement) {
        for (int i = 0; i < abilityList.size(); i++) {
            // For example, a mount whose movement uses jump for flight cannot also bind an ability
            // to jump. If movement has no jump use, one ability may take jump.
            if (abilityList.get(i).key().filter(AbilityKey.JUMP::equals).isPresent()
                    && movement.jumpUse().isPresent()) {
                throw new DefinitionException(r.source(), "abilities[" + i + "].key",
                        "jump can't start an ability on this mount: it already uses jump for "
                                + movement.jumpUse().get());
            }
        }
    }

    private static Equipment equipment(JsonObjectReader r) {
        boolean saddle = r.bool("saddle", true);
        boolean bodyArmor = r.bool("body_armor", false);
        // A chest of 0 to 6 rows, with 0 meaning no chest rows.
        int chestRows = r.integer("chest_rows", 0, 0, 6);
        Optional<Id> chestItem = r.optionalId("chest_item", "minecraft");
        // Saddlebags hold the cargo, so they can't be combined with a chest.
        boolean saddlebags = r.bool("saddlebags", false);
        // Turning on saddlebags alongside a chest_item, even with zero chest rows, is refused.
        if (saddlebags && (chestRows > 0 || chestItem.isPresent())) {
            throw r.error("saddlebags", "a mount with saddlebags carries its cargo in them:"
                    + " remove chest_rows and chest_item");
        }
        r.finish();
        return new Equipment(saddle, bodyArmor, chestRows, chestItem, saddlebags);
    }

    private static Behavior behavior(JsonObjectReader r) {
        Behavior behavior = new Behavior(
                r.enumValue("temperament", Temperament.class, Temperament.PASSIVE),
                r.number("wander_speed", 0.7, 0.0, 3.0),
                r.bool("follow_owner", false));
        r.finish();
        return behavior;
    }

    private static Visuals visuals(Id id, JsonObjectReader r) {
        // When not given, the model falls back to the mount's own id, and animations fall back to
        // the model. So a mount named fantasy:drake with neither key uses fantasy:drake for both.
        Id model = r.optionalId("model", "fantasy").orElse(id);
        Id animations = r.optionalId("animations", "fantasy").orElse(model);
        double shadowRadius = r.number("shadow_radius", 0.75, 0.0, 4.0);
        double scale = r.number("scale", 1.0, 0.1, 4.0);
        double babyScale = r.number("baby_scale", 0.5, 0.1, 1.0);
        // Without a rider_pose, the upright pose in the fantasy namespace is used.
        Id riderPose = r.optionalId("rider_pose", "fantasy").orElse(Id.fantasy("upright"));
        // Optional rider motion; the default when absent.
        RiderMotion riderMotion = r.has("rider_motion")
                ? riderMotion(r.object("rider_motion")) : RiderMotion.DEFAULT;
        // Kept as raw JSON, and marked ignored so the exact-key reader doesn't reject it.
        JsonObject animationController = r.has("animation_controller")
                ? r.object("animation_controller").raw() : new JsonObject();
        // Declared ignored after it is read, so that finish accepts the key whether or not it was
        // present.
        r.ignore("animation_controller");
        r.finish();
        return new Visuals(model, animations, shadowRadius, scale, babyScale, riderPose,
                riderMotion, animationController);
    }

    private static RiderMotion riderMotion(JsonObjectReader r) {
        // Each value falls back to the matching RiderMotion.DEFAULT value and must be between 0
        // and 2.
        RiderMotion motion = new RiderMotion(
                r.number("follow", RiderMotion.DEFAULT.follow(), 0.0, 2.0),
                r.number("sway", RiderMotion.DEFAULT.sway(), 0.0, 2.0));
        r.finish();
        return motion;
    }

    private static Sounds sounds(JsonObjectReader r) {
        // The nine sound slots are each optional. The order of the arguments must match the Sounds
        // constructor.
        Sounds sounds = new Sounds(
                sound(r, "ambient"), sound(r, "hurt"), sound(r, "death"), sound(r, "step"),
                sound(r, "gallop"), sound(r, "jump"), sound(r, "flap"), sound(r, "angry"),
                sound(r, "eat"));
        r.finish();
        return sounds;
    }

    private static Optional<Id> sound(JsonObjectReader r, String key) {
        // A bare sound id falls in the "minecraft" namespace, unlike model and animation ids,
        // which default to "fantasy".
        return r.optionalId(key, "minecraft");
    }
}
