package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonMerge;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.move.ClimbStyle;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.variant.Season;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mount's compiled progression: its level range, an optional skill tree, per-level stat growth,
 * level-gated abilities that skills may grant, replace or change, and per-look ability sets.
 * Immutable once built, apart from its caches and reported failures.
 */
public final class MountProgression {

    /** One ability slot: a base ability with its source entry and numbers, and the node that grants it, if any. */
    public record Slot(AbilitySpec base, JsonObject entry, Map<String, JsonObjectReader.NumberParam> numbers,
                       Optional<String> grantNode, Optional<Id> replaces) {
        public Slot {
            Objects.requireNonNull(base, "base");
            // The slot keeps its own copy, so later changes to the caller's JSON don't reach it. A
            // null entry throws here.
            entry = entry.deepCopy();
            // Map.copyOf gives an unmodifiable map and rejects null keys or values.
            numbers = Map.copyOf(numbers);
            Objects.requireNonNull(grantNode, "grantNode");
            Objects.requireNonNull(replaces, "replaces");
        }

        /** {@code true} if a node grants this ability and the allocation must unlock it to activate. */
        public boolean granted() {
            return grantNode.isPresent();
        }
    }

    /**
     * One parsed ability, bundled so callers cannot pass an entry against the wrong numbers.
     */
    public record ParsedAbility(AbilitySpec spec, JsonObject entry,
                                Map<String, JsonObjectReader.NumberParam> numbers) {}

    private final Id mount;
    private final ProgressionSpec spec;
    /** Null when the mount has no skill tree, as for the {@code none} progression. */
    private final SkillTree tree;
    /** The base slots: the mount's own abilities followed by the abilities its skills grant. */
    private final List<Slot> slots;
    /** Per-look slot sets, keyed by look and twists. */
    private final Map<String, List<Slot>> lookSlots;
    private final JsonObject movementJson;
    private final MovementSpec baseMovement;
    private final AbilityRegistry registry;
    private final ProgressionTuning tuning;
    /** Patched specs per slot, keyed by look and contributions, so a loadout doesn't re-parse. */
    private final List<Map<String, AbilitySpec>> abilityCache;
    private final Map<String, MovementSpec> movementCache = new ConcurrentHashMap<>();
    /** Node declaration order, used to sort contributions stably. */
    private final Map<String, Integer> nodeOrder;
    /** Patch failures found while building loadouts; {@link #takeFailures} returns each once. */
    private final Set<String> failures = ConcurrentHashMap.newKeySet();
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    private MountProgression(Id mount, ProgressionSpec spec, SkillTree tree, List<Slot> slots,
                             JsonObject movementJson, MovementSpec baseMovement,
                             AbilityRegistry registry, ProgressionTuning tuning) {
        this(mount, spec, tree, slots, Map.of(), movementJson, baseMovement, registry, tuning);
    }

    private MountProgression(Id mount, ProgressionSpec spec, SkillTree tree, List<Slot> slots,
                             Map<String, List<Slot>> lookSlots,
                             JsonObject movementJson, MovementSpec baseMovement,
                             AbilityRegistry registry, ProgressionTuning tuning) {
        this.mount = mount;
        var looks = new LinkedHashMap<String, List<Slot>>();
        lookSlots.forEach((key, value) -> looks.put(key, List.copyOf(value)));
        this.lookSlots = Map.copyOf(looks);
        this.tuning = Objects.requireNonNull(tuning, "tuning");
        this.spec = spec;
        this.tree = tree;
        this.slots = List.copyOf(slots);
        this.movementJson = movementJson.deepCopy();
        this.baseMovement = baseMovement;
        this.registry = registry;
        var abilityCache = new ArrayList<Map<String, AbilitySpec>>(this.slots.size());
        // There is one cache per slot index. A key that starts with the look key keeps entries
        // from different slot lists apart at the same index.
        for (int i = 0; i < this.slots.size(); i++) abilityCache.add(new ConcurrentHashMap<>());
        this.abilityCache = List.copyOf(abilityCache);
        var order = new HashMap<String, Integer>();
        // Nodes map to their position in tree.nodes(). Tree-less mounts get an empty map.
        if (tree != null) for (int i = 0; i < tree.nodes().size(); i++) order.put(tree.nodes().get(i).id(), i);
        this.nodeOrder = Map.copyOf(order);
    }

    /**
     * The {@code none} progression: no skill tree, every ability exactly as given.
     */
    public static MountProgression none(Id mount, List<AbilitySpec> abilities,
                                        MovementSpec movement) {
        var slots = new ArrayList<Slot>();
        for (var ability : abilities) {
            slots.add(new Slot(ability, new JsonObject(), Map.of(), Optional.empty(), Optional.empty()));
        }
        return new MountProgression(mount, ProgressionSpec.DEFAULT, null, slots,
            new JsonObject(), movement, AbilityRegistry.builtins(), ProgressionTuning.DEFAULT);
    }

    public Id mount() {
        return mount;
    }

    public ProgressionSpec spec() {
        return spec;
    }

    public Optional<SkillTree> tree() {
        return Optional.ofNullable(tree);
    }

    /** The base slots, without any look. */
    public List<Slot> slots() {
        return slots;
    }

    /**
     * The base slots, or the look's own set when it has one. The exact (look, twists) key wins when
     * present; otherwise the untwisted set is used, and without either the base slots.
     */
    public List<Slot> slots(Optional<Season> look, boolean twists) {
        var key = lookKey(look, twists);
        // LookKey returns a non-empty key only when lookSlots holds it, so this get never yields
        // null.
        return key.isEmpty() ? slots : lookSlots.get(key);
    }

    /** The look-set key to use, or "" for the base slots. */
    private String lookKey(Optional<Season> look, boolean twists) {
        if (look.isEmpty()) return "";
        var key = LookAbilities.key(look.get(), twists);
        if (lookSlots.containsKey(key)) return key;
        var untwisted = LookAbilities.key(look.get(), false);
        return lookSlots.containsKey(untwisted) ? untwisted : "";
    }

    public int maxLevel() {
        return spec.maxLevel();
    }

    public LevelCurve curve() {
        return tuning.curve();
    }

    public ProgressionTuning tuning() {
        return tuning;
    }

    public int veteranLevel() {
        return spec.veteranLevel();
    }

    /**
     * Cross-validates the parsed levels and the tree against each other and against every ability it
     * can change, refusing the definition on levels past the max level, grants unlocking above their
     * skill's level, replaces of abilities the mount lacks, and skills that change abilities it lacks.
     */
    public static MountProgression compile(Id mount, ProgressionSpec spec,
                                           Optional<SkillTree> tree, List<ParsedAbility> abilities,
                                           JsonObject movementJson, MovementSpec baseMovement,
                                           AbilityRegistry registry) {
        return compile(mount, spec, tree, abilities, movementJson, baseMovement, registry,
            ProgressionTuning.DEFAULT);
    }

    public static MountProgression compile(Id mount, ProgressionSpec spec,
                                           Optional<SkillTree> tree, List<ParsedAbility> abilities,
                                           JsonObject movementJson, MovementSpec baseMovement,
                                           AbilityRegistry registry, ProgressionTuning tuning) {
        return compile(mount, spec, tree, abilities, movementJson, baseMovement, registry,
            tuning, Map.of());
    }

    /**
     * Compiles the base slots, the skill tree's grants and each look's slot sets, then validates them
     * against the tree.
     */
    public static MountProgression compile(Id mount, ProgressionSpec spec,
                                           Optional<SkillTree> tree, List<ParsedAbility> abilities,
                                           JsonObject movementJson, MovementSpec baseMovement,
                                           AbilityRegistry registry, ProgressionTuning tuning,
                                           Map<Season, LookAbilities> looks) {
        var source = mount.toString();
        var slots = new ArrayList<Slot>();
        for (int i = 0; i < abilities.size(); i++) {
            var ability = abilities.get(i);
            if (ability.spec().unlockLevel() > spec.maxLevel()) {
                throw new DefinitionException(source, "abilities[" + i + "].unlock_level",
                    "unlocks at level " + ability.spec().unlockLevel()
                        + ", above this mount's max_level " + spec.maxLevel());
            }
            slots.add(new Slot(ability.spec(), ability.entry(), ability.numbers(),
                Optional.empty(), Optional.empty()));
        }
        // Slots before this index are the mount's own abilities; granted ones follow.
        int baseCount = slots.size();

        var skillTree = tree.orElse(null);
        if (skillTree != null) {
            var treePath = "skill tree " + skillTree.id();
            for (var node : skillTree.nodes()) {
                var nodePath = treePath + " node " + node.id();
                if (node.level() > spec.maxLevel()) {
                    throw new DefinitionException(source, "progression.skill_tree",
                        nodePath + " needs level " + node.level()
                            + ", above this mount's max_level " + spec.maxLevel());
                }
                for (var effect : node.effects()) {
                    if (effect instanceof SkillEffect.Grant grant) {
                        var numbers = new LinkedHashMap<String, JsonObjectReader.NumberParam>();
                        AbilitySpec granted;
                        try {
                            var reader = new JsonObjectReader(grant.entry(), source,
                                nodePath + " grant");
                            granted = AbilitySpec.parse(reader, registry, numbers);
                            reader.finish();
                        } catch (DefinitionException e) {
                            // The parse error is re-rooted under progression.skill_tree, keeping
                            // the grant's own source and path in the message.
                            throw wrapped(source, e);
                        }
                        // A grant unlocking above its skill's level would be learned but stay locked.
                        if (granted.unlockLevel() > node.level()) {
                            throw new DefinitionException(source, "progression.skill_tree",
                                nodePath + " grants an ability unlocking at level "
                                    + granted.unlockLevel() + ", above the skill's own level "
                                    + node.level() + ": it would be learned but do nothing");
                        }
                        // A grant can't bind jump when the mount's movement already uses it.
                        if (granted.key().filter(AbilityKey.JUMP::equals).isPresent()
                                && baseMovement.jumpUse().isPresent()) {
                            throw new DefinitionException(source, "progression.skill_tree",
                                nodePath + " binds " + granted.id()
                                    + " to jump, but this mount already uses jump for "
                                    + baseMovement.jumpUse().get());
                        }
                        // HasBase looks only below baseCount. A grant may replace one of the
                        // mount's own abilities but not another grant.
                        if (grant.replaces().isPresent()
                                && !hasBase(slots, baseCount, grant.replaces().get())) {
                            throw new DefinitionException(source, "progression.skill_tree",
                                nodePath + " replaces " + grant.replaces().get()
                                    + ", which this mount doesn't have");
                        }
                        slots.add(new Slot(granted, grant.entry(), numbers,
                            Optional.of(node.id()), grant.replaces()));
                    }
                }
            }
            checkConflicts(source, skillTree, slots);
        }
        var lookSlots = new LinkedHashMap<String, List<Slot>>();
        for (var look : looks.entrySet()) {
            var path = "looks." + look.getKey().id();
            var plain = look.getValue().apply(slots, false, registry, source, path);
            // A look set is stored only when apply returns a different list object. When it
            // returns the base list itself, no entry is made, and lookKey falls back to the base
            // slots.
            if (plain != slots) lookSlots.put(LookAbilities.key(look.getKey(), false), plain);
            if (!look.getValue().twists().isEmpty()) {
                // A twisted set is stored whenever the look declares twists, even if it ends up
                // equal to the plain set.
                lookSlots.put(LookAbilities.key(look.getKey(), true),
                    look.getValue().apply(slots, true, registry, source, path));
            }
        }
        var progression = new MountProgression(mount, spec, skillTree, slots, lookSlots,
            movementJson, baseMovement, registry, tuning);
        // Validation runs on the built instance because it goes through the instance caches. The
        // none progression and tree-less mounts skip it.
        if (skillTree != null) progression.validate(source);
        return progression;
    }

    private static boolean hasBase(List<Slot> slots, int baseCount, Id id) {
        for (int i = 0; i < baseCount; i++) if (slots.get(i).base().id().equals(id)) return true;
        return false;
    }

    /** Slots sharing an id or a key must replace one another or come from mutually exclusive nodes. */
    private static void checkConflicts(String source, SkillTree tree, List<Slot> slots) {
        for (int i = 0; i < slots.size(); i++) {
            for (int j = i + 1; j < slots.size(); j++) {
                var a = slots.get(i);
                var b = slots.get(j);
                var idHit = a.base().id().equals(b.base().id());
                // Slots without a key never conflict by key, even though two empty Optionals are
                // equal.
                var keyHit = a.base().key().isPresent() && a.base().key().equals(b.base().key());
                if (idHit || keyHit) {
                    var replaces = b.replaces().filter(a.base().id()::equals).isPresent()
                        || a.replaces().filter(b.base().id()::equals).isPresent();
                    // Both slots must be granted, and by different nodes. A node that grants two
                    // clashing abilities is always refused.
                    var excludes = a.granted() && b.granted()
                        && !a.grantNode().equals(b.grantNode())
                        && tree.excludes(a.grantNode().get(), b.grantNode().get());
                    if (!replaces && !excludes) {
                        var what = idHit ? "the id " + a.base().id()
                            : "the key " + a.base().key().get().name().toLowerCase(Locale.ROOT);
                        throw new DefinitionException(source, "progression.skill_tree",
                            "skill tree " + tree.id() + ": " + describe(a) + " and " + describe(b)
                                + " share " + what + " but could be unlocked together; make the"
                                + " grant \"replaces\" the other, or make the granting skills"
                                + " exclude each other");
                    }
                }
            }
        }
    }

    private static String describe(Slot slot) {
        return slot.grantNode().map(node -> "the ability node " + node + " grants ("
            + slot.base().id() + ")").orElse("the ability " + slot.base().id());
    }

    /**
     * Checks every ability change against the slots, then patches every slot set, base and per look,
     * with each touching node and each combination learnable together, and checks the movement
     * changes the same way, so a bad patch fails at load rather than in play.
     */
    private void validate(String source) {
        var treePath = "skill tree " + tree.id();
        var ids = new HashSet<Id>();
        for (var slot : slots) ids.add(slot.base().id());
        for (var node : tree.nodes()) {
            for (var effect : node.effects()) {
                if (effect instanceof SkillEffect.Ability change) {
                    if (!ids.contains(change.ability())) {
                        throw new DefinitionException(source, "progression.skill_tree",
                            treePath + " node " + node.id() + " changes " + change.ability()
                                + ", which this mount doesn't have");
                    }
                    // A cooldown change is either a percent or a set that writes cooldown_ticks.
                    // Either way it needs a hastened ability.
                    var cdChange = change.cooldownPercent() != 0
                        || change.set().map(s -> s.has("cooldown_ticks")).orElse(false);
                    if (cdChange) {
                        for (var slot : slots) {
                            if (slot.base().id().equals(change.ability())
                                    && !slot.base().ability().hastened()) {
                                throw new DefinitionException(source, "progression.skill_tree",
                                    treePath + " node " + node.id() + " changes the cooldown of "
                                        + change.ability() + ", which no skill may shorten");
                            }
                        }
                    }
                }
            }
        }
        var every = new LinkedHashMap<String, List<Slot>>();
        // The "" key matches what lookKey returns for the base slots. The patches made here are
        // stored under the same keys a loadout later looks up, so validation also fills the cache.
        every.put("", slots);
        every.putAll(lookSlots);
        for (var look : every.entrySet()) {
            var list = look.getValue();
            for (int i = 0; i < list.size(); i++) {
                var id = list.get(i).base().id();
                var touching = new ArrayList<SkillNode>();
                for (var node : tree.nodes()) if (changes(node, id)) {
                    touching.add(node);
                    // Each node is patched at its maximum rank. A loadout at a lower rank builds a
                    // different cache key and patches again on first use.
                    patchedAbility(list, look.getKey(), i,
                        List.of(new Contribution(node, node.maxRank())), source);
                }
                // Also patch every combination of touching nodes that can be learned together.
                for (var together : learnableTogether(touching)) {
                    if (together.size() > 1) {
                        patchedAbility(list, look.getKey(), i, together.stream()
                            .map(n -> new Contribution(n, n.maxRank())).toList(), source);
                    }
                }
            }
        }
        // Movement changes are checked alone and in every learnable combination.
        var movers = new ArrayList<SkillNode>();
        for (var node : tree.nodes()) {
            if (node.effects().stream().anyMatch(SkillEffect.Movement.class::isInstance)) {
                movers.add(node);
                checkMovement(source, List.of(node));
            }
        }
        for (var together : learnableTogether(movers)) {
            if (together.size() > 1) checkMovement(source, together);
        }
    }

    /**
     * The sets of {@code nodes} a build could carry at once: the whole list when none excludes
     * another, otherwise both ways of dropping one of an excluding pair, recursed. Duplicates are
     * dropped.
     */
    private List<List<SkillNode>> learnableTogether(List<SkillNode> nodes) {
        var sets = new ArrayList<List<SkillNode>>();
        split(nodes, sets);
        return sets;
    }

    private void split(List<SkillNode> nodes, List<List<SkillNode>> sets) {
        for (int a = 0; a < nodes.size(); a++) {
            for (int b = a + 1; b < nodes.size(); b++) {
                if (tree.excludes(nodes.get(a).id(), nodes.get(b).id())) {
                    var withoutA = new ArrayList<>(nodes);
                    // This removes by index: a and b are ints, so the remove(int) overload is
                    // used.
                    withoutA.remove(a);
                    var withoutB = new ArrayList<>(nodes);
                    withoutB.remove(b);
                    // Each excluding pair splits into two branches, so the number of sets can
                    // double per pair. The contains check below drops sets reached by more than
                    // one path. Copies keep the input order, so the cache keys stay in declaration
                    // order.
                    split(withoutA, sets);
                    split(withoutB, sets);
                    // The return stops after the first excluding pair. That pair's branches handle
                    // every other pair.
                    return;
                }
            }
        }
        if (!sets.contains(nodes)) sets.add(nodes);
    }

    private void checkMovement(String source, List<SkillNode> nodes) {
        var movement = patchedMovement(nodes, source);
        var which = nodes.size() == 1 ? "node " + nodes.get(0).id() : "its movement skills together";
        if (movement.climb().style() == ClimbStyle.SURFACE
                && movement.climb().enabled() && !baseMovement.climb().crawlsSurfaces()) {
            throw new DefinitionException(source, "progression.skill_tree",
                "skill tree " + tree.id() + " " + which + " makes it walk on walls and ceilings"
                    + " (climb style surface), which only a mount built for it can; use the"
                    + " upright style");
        }
        var jumpUse = movement.jumpUse();
        if (jumpUse.isPresent()) {
            for (var slot : slots) {
                var together = slot.grantNode()
                    .map(node -> nodes.stream().noneMatch(n -> tree.excludes(node, n.id())))
                    .orElse(true);
                if (together && slot.base().key().filter(AbilityKey.JUMP::equals).isPresent()) {
                    throw new DefinitionException(source, "progression.skill_tree",
                        "skill tree " + tree.id() + " " + which + " gives it " + jumpUse.get()
                            + ", but " + slot.base().id() + " is bound to jump");
                }
            }
        }
    }

    private record Contribution(SkillNode node, int rank) {}

    private static boolean changes(SkillNode node, Id ability) {
        for (var effect : node.effects()) {
            if (effect instanceof SkillEffect.Ability change && change.ability().equals(ability)) return true;
        }
        return false;
    }

    /** The slots + movement a character with {@code learned} skills wears, level and stat growth applied. */
    public Loadout loadout(int level, SkillAllocation learned, ProgressionRules rules) {
        return loadout(level, learned, rules, Optional.empty());
    }

    public Loadout loadout(int level, SkillAllocation learned, ProgressionRules rules,
                           Optional<Season> look) {
        var lookKey = lookKey(look, rules.lookTwists());
        var slots = lookKey.isEmpty() ? this.slots : lookSlots.get(lookKey);
        // The level is clamped to 1..maxLevel. With maxLevel 30, level 0 acts as 1 and level 99
        // acts as 30.
        int lvl = Math.max(1, Math.min(spec.maxLevel(), level));
        // Without skills there are no contributions. No patches, stat effects or movement changes
        // apply, and granted slots never unlock because learnedNodes stays empty.
        boolean skills = rules.usesSkills() && tree != null;
        var contributions = new ArrayList<Contribution>();
        if (skills) {
            // Ranks on nodes this tree lacks are ignored, and ranks above a node's maximum count
            // as the maximum.
            learned.ranks().forEach((nodeId, rank) -> tree.node(nodeId)
                .ifPresent(node -> contributions.add(
                    new Contribution(node, Math.min(rank, node.maxRank())))));
            // Declaration order fixes the merge order and the cache keys regardless of the
            // allocation's map order.
            contributions.sort(Comparator.comparingInt(
                c -> nodeOrder.getOrDefault(c.node().id(), Integer.MAX_VALUE)));
        }
        // Level growth and skill stat effects add up in one builder, then tuning scales the result.
        var stats = new StatBonuses.Builder();
        if (rules.growsStats()) {
            // Growth is multiplied by lvl - 1, so level 1 adds nothing and level 5 adds four
            // steps.
            spec.growth().forEach((stat, bonus) -> stats.add(stat, bonus.times(lvl - 1)));
        }
        var learnedNodes = new HashSet<String>();
        for (var c : contributions) {
            learnedNodes.add(c.node().id());
            for (var effect : c.node().effects()) {
                if (effect instanceof SkillEffect.Stat delta) stats.add(delta.stat(), delta.perRank().times(c.rank()));
            }
        }
        var bonuses = tuning.scale(mount, stats.build());
        double haste = bonuses.factor(MountStat.ABILITY_HASTE);
        double cdScale = tuning.cooldown(mount);

        // Granted slots first, so the abilities they replace are known before base slots unlock.
        var unlocked = new boolean[slots.size()];
        var replaced = new HashSet<Id>();
        for (int i = 0; i < slots.size(); i++) {
            var slot = slots.get(i);
            if (slot.granted()) {
                unlocked[i] = learnedNodes.contains(slot.grantNode().get())
                    && levelReached(slot.base(), lvl, rules)
                    && !rules.disabledAbilities().contains(slot.base().id());
                // Only grants that actually unlock hide the abilities they replace.
                if (unlocked[i]) slot.replaces().ifPresent(replaced::add);
            }
        }
        var specs = new ArrayList<AbilitySpec>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            var slot = slots.get(i);
            var base = slot.base();
            if (!slot.granted()) {
                unlocked[i] = levelReached(base, lvl, rules)
                    && !replaced.contains(base.id())
                    && !rules.disabledAbilities().contains(base.id());
            }
            var mine = new ArrayList<Contribution>();
            // Contributions are already in declaration order, so this subset is too.
            for (var c : contributions) if (changes(c.node(), base.id())) mine.add(c);
            var effective = base;
            if (!mine.isEmpty()) {
                try {
                    effective = patchedAbility(slots, lookKey, i, mine, mount.toString());
                } catch (DefinitionException e) {
                    // Keep the unpatched ability and report the failure.
                    fail(e);
                }
            }
            // Haste and tuning scale the cooldown of hastened abilities.
            if (effective.ability().hastened() && (haste != 1.0 || cdScale != 1.0)) {
                int cd = effective.cooldownTicks();
                // Cooldown scales as cd / haste * cdScale, then rounds. For example, 100 ticks
                // with haste 1.25 and cdScale 0.8 gives 100 / 1.25 * 0.8 = 64. A nonzero cooldown
                // never rounds down to 0 ticks, and a zero cooldown stays 0.
                int scaled = (int) Math.round(cd / haste * cdScale);
                effective = effective.withCooldown(cd > 0 ? Math.max(1, scaled) : 0);
            }
            specs.add(effective);
        }

        var movement = baseMovement;
        if (skills) {
            var movers = new ArrayList<SkillNode>();
            for (var c : contributions) {
                if (c.node().effects().stream().anyMatch(SkillEffect.Movement.class::isInstance)) {
                    movers.add(c.node());
                }
            }
            if (!movers.isEmpty()) {
                try {
                    movement = patchedMovement(movers, mount.toString());
                } catch (DefinitionException e) {
                    fail(e); // Keep the base movement and report the failure.
                }
            }
        }
        // Stat factors scale the movement after skill changes, so patched speeds are scaled too.
        movement = movement.scaled(bonuses.factor(MountStat.FLIGHT_SPEED),
            bonuses.factor(MountStat.SWIM_SPEED), bonuses.factor(MountStat.STAMINA))
            .withStaminaRates(tuning.staminaDrain(), tuning.staminaRegen());
        return new Loadout(lvl, specs, unlocked, movement, bonuses);
    }

    private static boolean levelReached(AbilitySpec ability, int level, ProgressionRules rules) {
        return !rules.locksByLevel() || level >= ability.unlockLevel();
    }

    private void fail(DefinitionException e) {
        failures.add(e.getMessage());
    }

    /** Failures not yet returned by an earlier call. */
    public List<String> takeFailures() {
        var fresh = new ArrayList<String>();
        // Reported.add succeeds only the first time a message is seen. A failure is therefore
        // returned once, even if later loadouts hit it again. The failures set already merges
        // identical messages.
        for (var failure : failures) if (reported.add(failure)) fresh.add(failure);
        return fresh;
    }

    private static DefinitionException wrapped(String source, DefinitionException e) {
        return new DefinitionException(source, "progression.skill_tree",
            e.source() + " " + e.path() + ": " + e.detail(), e);
    }

    private AbilitySpec patchedAbility(List<Slot> slots, String lookKey, int index,
                                       List<Contribution> contributions, String source) {
        // The key is the look key, '|', then "node:rank," for each contribution in list order, for
        // example "|a:2,b:1,". Callers must pass contributions in tree declaration order, or the
        // same build misses the entries that validate stored.
        var key = new StringBuilder(lookKey).append('|');
        for (var c : contributions) key.append(c.node().id()).append(':').append(c.rank()).append(',');
        var cache = abilityCache.get(index);
        var cached = cache.get(key.toString());
        // Two threads can miss at once. Both then patch and store, and the later put replaces the
        // earlier one. A failed patch throws before the put, so it is retried on every later
        // loadout.
        if (cached != null) return cached;
        var patched = patch(slots.get(index), contributions, source);
        cache.put(key.toString(), patched);
        return patched;
    }

    /** Applies the contributions' set, scale and cooldown changes to the slot's entry and re-parses it. */
    private AbilitySpec patch(Slot slot, List<Contribution> contributions, String source) {
        var id = slot.base().id();
        var where = "skill tree " + (tree == null ? "-" : tree.id()) + " on " + id;
        // The entry is copied so that merges and puts never alter the slot's own entry.
        var entry = slot.entry().deepCopy();
        boolean set = false;
        var percent = new LinkedHashMap<String, Double>();
        double cooldown = 0;
        for (var c : contributions) {
            for (var effect : c.node().effects()) {
                if (effect instanceof SkillEffect.Ability change && change.ability().equals(id)) {
                    if (change.set().isPresent()) {
                        // Sets merge in contribution order, so a later node's value for the same
                        // field wins.
                        entry = JsonMerge.deepMerge(entry, change.set().get());
                        set = true;
                    }
                    // Scale percentages add up across ranks and nodes.
                    change.scale().forEach((param, p) -> percent.merge(param, p * c.rank(), Double::sum));
                    cooldown += change.cooldownPercent() * c.rank();
                }
            }
        }
        try {
            var numbers = slot.numbers();
            // After a set, the numbers are re-read from the merged entry, so scales apply to the
            // values the set wrote.
            if (set) {
                numbers = new LinkedHashMap<>();
                AbilitySpec.parse(new JsonObjectReader(entry, source, where), registry, numbers);
            }
            for (var scale : percent.entrySet()) {
                var param = numbers.get(scale.getKey());
                if (param == null) {
                    throw new DefinitionException(source, "progression.skill_tree",
                        where + ": \"" + scale.getKey() + "\" isn't a number this ability reads"
                            + " (it reads " + numbers.keySet() + ")");
                }
                // The summed percentage applies once, floored at 5%.
                put(entry, scale.getKey(), param, Math.max(0.05, 1 + scale.getValue() / 100));
            }
            if (cooldown != 0) {
                // The cooldown factor is floored at 0.1, so -95% (factor 0.05) still leaves a
                // tenth of the cooldown.
                put(entry, "cooldown_ticks", numbers.get("cooldown_ticks"), Math.max(0.1, 1 + cooldown / 100));
            }
            var reader = new JsonObjectReader(entry, source, where);
            var patched = AbilitySpec.parse(reader, registry);
            reader.finish();
            return patched;
        } catch (DefinitionException e) {
            // An error already located under progression.skill_tree is rethrown as is, so it is
            // not wrapped twice.
            if ("progression.skill_tree".equals(e.path())) throw e; // ours, already located
            throw new DefinitionException(source, "progression.skill_tree",
                where + ": " + e.path() + ": " + e.detail(), e);
        }
    }

    private static void put(JsonObject entry, String key, JsonObjectReader.NumberParam param, double factor) {
        double value = param.scaled(factor);
        // Integer params are truncated toward zero, so 7.9 is written as 7.
        if (param.integer()) entry.addProperty(key, (long) value);
        else entry.addProperty(key, value);
    }

    /** Merges the nodes' movement changes over the movement JSON in order, cached by node list. */
    private MovementSpec patchedMovement(List<SkillNode> nodes, String source) {
        var key = new StringBuilder();
        // The key is the node ids alone, because movement changes are merged once per node and
        // never scaled by rank. Order matters for both the key and the merge. Loadout and validate
        // both pass nodes in tree declaration order, so their keys match.
        for (var node : nodes) key.append(node.id()).append(',');
        var cached = movementCache.get(key.toString());
        if (cached != null) return cached;
        var json = movementJson.deepCopy();
        for (var node : nodes) {
            for (var effect : node.effects()) {
                if (effect instanceof SkillEffect.Movement change) {
                    // Movement sets merge in node order, and a later node's field wins.
                    json = JsonMerge.deepMerge(json, change.set());
                }
            }
        }
        MovementSpec movement;
        try {
            movement = MovementSpec.parse(new JsonObjectReader(json, source, "movement"));
        } catch (DefinitionException e) {
            throw new DefinitionException(source, "progression.skill_tree",
                "skill tree " + (tree == null ? "-" : tree.id()) + " " + e.path() + ": " + e.detail(), e);
        }
        movementCache.put(key.toString(), movement);
        return movement;
    }

    public int pointsEarned(int level) {
        return spec.pointsAt(level);
    }

    public int pointsAvailable(int level, SkillAllocation learned) {
        // This is never negative, even when the allocation spends more than is earned.
        return tree == null ? 0 : Math.max(0, pointsEarned(level) - learned.spent(tree));
    }

    public UnlockCheck check(String nodeId, int level, SkillAllocation learned) {
        if (tree == null) return UnlockCheck.NO_TREE;
        var found = tree.node(nodeId);
        if (found.isEmpty()) return UnlockCheck.UNKNOWN_NODE;
        var node = found.get();
        int rank = learned.rank(nodeId);
        // Checks run in a fixed order, and the first failing one is reported. Requirements and
        // exclusions gate only the first rank. Further ranks need only the level and the points.
        if (rank >= node.maxRank()) return UnlockCheck.MAX_RANK;
        if (level < node.level()) return UnlockCheck.LEVEL_TOO_LOW;
        if (rank == 0) {
            if (!requirementsMet(node, learned)) return UnlockCheck.REQUIRES;
            for (var other : node.excludes()) {
                if (learned.has(other)) return UnlockCheck.EXCLUDED;
            }
        }
        // Cost is charged per rank.
        if (pointsAvailable(level, learned) < node.cost()) return UnlockCheck.NOT_ENOUGH_POINTS;
        return UnlockCheck.OK;
    }

    /** A batch learn applied one rank at a time: the final set, plus the first refusal or OK. */
    public record Learning(SkillAllocation skills, UnlockCheck check) {}

    /**
     * Learns {@code additions} on top of {@code learned} one rank at a time, pass after pass, so a
     * node becomes learnable once its requirements land earlier in the batch. Stops when everything
     * is learned, or when a pass learns nothing, returning what was learned with that pass's first
     * refusal.
     */
    public Learning learnAll(SkillAllocation learned, SkillAllocation additions, int level) {
        var skills = learned;
        var remaining = new LinkedHashMap<>(additions.ranks());
        while (!remaining.isEmpty()) {
            UnlockCheck refused = null;
            boolean progressed = false;
            var it = remaining.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var check = check(entry.getKey(), level, skills);
                if (check != UnlockCheck.OK) {
                    // Only the first refusal of the last pass is kept.
                    refused = refused == null ? check : refused;
                    continue;
                }
                skills = skills.plusRank(entry.getKey());
                progressed = true;
                // Each pass learns at most one rank per node, so a node with requirements can land
                // in a later pass. Every pass either removes a rank or returns, so the loop ends.
                if (entry.getValue() <= 1) it.remove();
                else entry.setValue(entry.getValue() - 1);
            }
            if (!progressed) return new Learning(skills, refused);
        }
        return new Learning(skills, UnlockCheck.OK);
    }

    /**
     * Takes one rank of {@code nodeId} back from {@code plan}, never below its rank in {@code kept},
     * and sanitizes the result at {@code level}. Returns {@code plan} unchanged when there is nothing
     * to take back or when the sanitized plan would no longer cover {@code kept}.
     */
    public SkillAllocation takeBack(SkillAllocation plan, String nodeId, SkillAllocation kept,
                                    int level) {
        var staged = plan.rank(nodeId);
        // Ranks present in kept are never taken back.
        if (staged <= kept.rank(nodeId)) return plan;
        var next = sanitize(plan.withRank(nodeId, staged - 1), level);
        // Sanitizing can drop nodes that depended on the removed rank. If that would cut into
        // kept, the plan stays as it was.
        return next.covers(kept) ? next : plan;
    }

    /**
     * Learns {@code target} from scratch, nodes already in {@code learned} first in their order.
     * On a refusal, {@code learned} is kept and the refusal returned with it.
     */
    public Learning relearn(SkillAllocation learned, SkillAllocation target, int level) {
        var ordered = new LinkedHashMap<String, Integer>();
        for (var nodeId : learned.ranks().keySet()) {
            // Order comes from learned, and ranks from target.
            if (target.has(nodeId)) ordered.put(nodeId, target.rank(nodeId));
        }
        target.ranks().forEach(ordered::putIfAbsent);
        var learning = learnAll(SkillAllocation.EMPTY, SkillAllocation.of(ordered), level);
        // On a refusal the partial result is discarded and the original allocation returned.
        return learning.check() == UnlockCheck.OK ? learning
            : new Learning(learned, learning.check());
    }

    private static boolean requirementsMet(SkillNode node, SkillAllocation learned) {
        for (var parent : node.requires()) {
            if (!learned.has(parent)) return false;
        }
        // Every node in requires must be learned. When requiresAny is non-empty, at least one of
        // its nodes must be learned too.
        if (node.requiresAny().isEmpty()) return true;
        for (var parent : node.requiresAny()) {
            if (learned.has(parent)) return true;
        }
        return false;
    }

    /**
     * Fits an allocation onto this mount's tree: ranks on nodes this tree lacks drop, ranks over a
     * node's maximum are capped, and nodes whose requirements are no longer met fall away. Returns
     * the input unchanged when nothing changed.
     */
    public SkillAllocation fitTree(SkillAllocation learned) {
        if (learned.isEmpty()) return learned;
        if (tree == null) return SkillAllocation.EMPTY;
        var kept = new LinkedHashMap<String, Integer>();
        learned.ranks().forEach((nodeId, rank) ->
            tree.node(nodeId).ifPresent(node -> kept.put(nodeId, Math.min(rank, node.maxRank()))));
        dropUnsupported(kept, 100);
        var result = SkillAllocation.of(kept);
        return result.equals(learned) ? learned : result;
    }

    /**
     * Makes an allocation a legal build at {@code level}: unknown nodes drop, ranks over a node's
     * maximum are capped, unsupported nodes fall away, and ranks are removed from the last node until
     * the earned points cover the rest. Returns the input unchanged when it is already legal.
     */
    public SkillAllocation sanitize(SkillAllocation learned, int level) {
        if (learned.isEmpty()) return learned;
        if (tree == null) return SkillAllocation.EMPTY;
        var kept = new LinkedHashMap<String, Integer>();
        learned.ranks().forEach((nodeId, rank) ->
            tree.node(nodeId).ifPresent(node -> kept.put(nodeId, Math.min(rank, node.maxRank()))));
        dropUnsupported(kept, level);
        int budget = pointsEarned(level);
        // Ranks come off the most recently inserted node first. Each removal can unsupport
        // dependants, so dropUnsupported runs again. The loop ends because kept shrinks or a rank
        // falls on every turn.
        while (spent(kept) > budget && !kept.isEmpty()) {
            String last = null;
            for (var nodeId : kept.keySet()) last = nodeId;
            int rank = kept.get(last) - 1;
            if (rank <= 0) kept.remove(last);
            else kept.put(last, rank);
            dropUnsupported(kept, level);
        }
        var result = SkillAllocation.of(kept);
        return result.equals(learned) ? learned : result;
    }

    /** Drops nodes above {@code level}, missing their requirements, or excluded by an earlier node, until none change. */
    private void dropUnsupported(LinkedHashMap<String, Integer> kept, int level) {
        boolean changed = true;
        while (changed) {
            changed = false;
            var current = SkillAllocation.of(kept);
            for (var nodeId : List.copyOf(kept.keySet())) {
                // Kept holds only ids this tree has, so the node is always found.
                var node = tree.node(nodeId).orElseThrow();
                // Of two excluding nodes, the one kept first wins.
                boolean excluded = node.excludes().stream()
                    .anyMatch(other -> kept.containsKey(other)
                        && indexOf(kept, other) < indexOf(kept, nodeId));
                if (level < node.level() || !requirementsMet(node, current) || excluded) {
                    kept.remove(nodeId);
                    changed = true;
                    // After a removal the snapshot and the indices are stale, so the scan
                    // restarts.
                    break;
                }
            }
        }
    }

    private static int indexOf(LinkedHashMap<String, Integer> map, String key) {
        int i = 0;
        for (var k : map.keySet()) {
            if (k.equals(key)) return i;
            i++;
        }
        return -1;
    }

    private int spent(Map<String, Integer> ranks) {
        int spent = 0;
        for (var entry : ranks.entrySet()) {
            // Unknown node ids cost nothing.
            spent += tree.node(entry.getKey()).map(SkillNode::cost).orElse(0) * entry.getValue();
        }
        return spent;
    }
}
