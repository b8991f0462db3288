package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.variant.Color;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * A mount's skill tree: definition-side truth, which says nothing about any one
 * player's progress. Everything here is validated and frozen at load time; a
 * parsed tree can't reference a node that isn't there, can't require a node it
 * also excludes, can't loop, and can't contain a node that nobody could ever
 * legally learn.
 *
 * <p>Positions are a 16-wide, 12-tall grid of numbered cells. That puts 192
 * cells on screen, comfortably more than the 64-node cap.
 *
 * <p>Trees are reachable in one direction only: a node lists what it requires.
 * Children are not stored.
 */
public final class SkillTree {
    /**
     * parse() rejects any schema other than this one, after first range-checking the value to
     * 1..1000. An absent "schema" reads as this value.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_COLUMNS = 16;
    public static final int MAX_ROWS = 12;
    public static final int MAX_NODES = 64;
    public static final int MAX_ID_LENGTH = 64;

    /** Allowed characters for node and branch ids. */
    private static final String ID_PATTERN = "[a-z0-9_]+";

    /** A named group of nodes with its display color. */
    public record Branch(String id, int color) {
        public Branch {
            Objects.requireNonNull(id, "id");
        }
    }

    private final Id id;
    private final List<Branch> branches;
    private final List<SkillNode> nodes;
    private final Map<String, SkillNode> byId;
    private final Map<String, Branch> branchById;

    /**
     * Assumes node and branch ids are unique, which parse and check enforce. The linked maps keep
     * definition order for lookups.
     */
    private SkillTree(Id id, List<Branch> branches, List<SkillNode> nodes) {
        this.id = id;
        this.branches = List.copyOf(branches);
        this.nodes = List.copyOf(nodes);
        Map<String, SkillNode> map = new LinkedHashMap<>();
        for (SkillNode node : nodes) map.put(node.id(), node);
        this.byId = Collections.unmodifiableMap(map);
        Map<String, Branch> byBranch = new LinkedHashMap<>();
        for (Branch branch : branches) byBranch.put(branch.id(), branch);
        this.branchById = Collections.unmodifiableMap(byBranch);
    }

    public Id id() { return id; }
    public List<Branch> branches() { return branches; }
    public Optional<Branch> branch(String branchId) { return Optional.ofNullable(branchById.get(branchId)); }
    public List<SkillNode> nodes() { return nodes; }
    public Optional<SkillNode> node(String nodeId) { return Optional.ofNullable(byId.get(nodeId)); }

    /**
     * A copy with every node rescaled by {@code strength}. Returns this tree
     * itself when no node changed.
     */
    public SkillTree scaled(ToDoubleFunction<SkillNode> strength) {
        List<SkillNode> rescaled = new ArrayList<>(nodes.size());
        boolean changed = false;
        for (SkillNode node : nodes) {
            SkillNode next = node.scaled(strength.applyAsDouble(node));
            // A reference comparison, not equals: a tree counts as changed only when some node's
            // scaled() handed back a different instance.
            changed |= next != node;
            rescaled.add(next);
        }
        return changed ? new SkillTree(id, branches, rescaled) : this;
    }

    /** True when {@code a} and {@code b} may not both be learned. */
    public boolean excludes(String a, String b) {
        SkillNode node = byId.get(a);
        return node != null && node.excludes().contains(b);
    }

    /** Width of the grid, one past the last occupied column. */
    public int columns() {
        int columns = 0;
        // Example: nodes in columns 0 and 5 give 6. An empty tree would give 0, but parse never
        // builds one.
        for (SkillNode node : nodes) columns = Math.max(columns, node.x() + 1);
        return columns;
    }

    /** Height of the grid, one past the last occupied row. */
    public int rows() {
        int rows = 0;
        for (SkillNode node : nodes) rows = Math.max(rows, node.y() + 1);
        return rows;
    }

    public int totalCost() {
        int total = 0;
        for (SkillNode node : nodes) total += node.totalCost();
        return total;
    }

    /**
     * Translation key for a node's display name:
     * {@code skill.<ns>.<path>.<node>}. The tree's namespace and path are
     * included so identically-named nodes of different trees can't collide.
     */
    public String nodeKey(String nodeId) {
        return keyPrefix() + "." + nodeId;
    }

    public String branchKey(String branchId) {
        return keyPrefix() + ".branch." + branchId;
    }

    private String keyPrefix() {
        // Slashes in the path become dots. Example: path "horse/war" and node "charge" give
        // "skill.<ns>.horse.war.charge".
        return "skill." + id.namespace() + "." + id.path().replace('/', '.');
    }

    // --- parsing ------------------------------------------------------------------

    public static SkillTree parse(Id id, JsonElement json) {
        String source = id.toString();
        JsonObjectReader root = JsonObjectReader.root(json, source);
        int schema = root.integer("schema", SCHEMA_VERSION, 1, 1000);
        if (schema != SCHEMA_VERSION) {
            throw root.error("schema", "this version of the mod reads skill tree schema "
                    + SCHEMA_VERSION + " but the file is " + schema
                    + "; update the mod or the data pack");
        }

        List<Branch> branches = root.objectList("branches", b -> {
            String branchId = b.string("id");
            if (!branchId.matches(ID_PATTERN)) {
                throw b.error("id", "branch ids use a-z, 0-9 and _ only");
            }
            // The default is 0xC6C6C6 when "color" is absent. A Color.parse failure is reported
            // against the "color" key, not thrown raw.
            int color = b.optionalString("color")
                    .map(text -> {
                        try {
                            return Color.parse(text).rgb();
                        } catch (IllegalArgumentException e) {
                            throw b.error("color", e.getMessage());
                        }
                    })
                    .orElse(0xC6C6C6);
            return new Branch(branchId, color);
        });
        // Duplicates are rejected here, and the same set lets check() validate each node's
        // "branch".
        Set<String> branchIds = new HashSet<>();
        for (int i = 0; i < branches.size(); i++) {
            if (!branchIds.add(branches.get(i).id())) {
                throw new DefinitionException(source, "branches[" + i + "].id",
                        "branch " + branches.get(i).id() + " is listed twice");
            }
        }

        List<SkillNode> nodes = root.objectList("nodes", SkillTree::node);
        root.finish();

        // These count checks run only after every node has parsed, so a malformed node is reported
        // before a bad count.
        if (nodes.isEmpty()) throw root.error("nodes", "a skill tree needs at least one node");
        if (nodes.size() > MAX_NODES) throw root.error("nodes", "at most " + MAX_NODES + " nodes");

        return check(id, branches, nodes, branchIds);
    }

    private static SkillNode node(JsonObjectReader r) {
        String nodeId = r.string("id");
        // The + in the pattern also rejects an empty id. Length is checked only after the
        // characters pass.
        if (!nodeId.matches(ID_PATTERN)) throw r.error("id", "node ids use a-z, 0-9 and _ only");
        if (nodeId.length() > MAX_ID_LENGTH) {
            throw r.error("id", "node ids are at most " + MAX_ID_LENGTH + " characters");
        }

        Optional<String> branch = r.optionalString("branch");

        JsonArray pos = r.array("pos");
        if (pos.size() != 2) throw r.error("pos", "expected [column, row]");
        int x = cell(r, pos, 0, MAX_COLUMNS);
        int y = cell(r, pos, 1, MAX_ROWS);

        Optional<Id> icon = r.optionalId("icon", "minecraft");
        // Each of these defaults to 1 when absent. The ranges are cost 1-10, max_rank 1-5 and
        // level 1-100.
        int cost = r.integer("cost", 1, 1, 10);
        int maxRank = r.integer("max_rank", 1, 1, 5);
        int level = r.integer("level", 1, 1, 100);

        List<String> requires = r.stringList("requires");
        List<String> requiresAny = r.stringList("requires_any");
        List<String> excludes = r.stringList("excludes");
        boolean capstone = r.bool("capstone", false);

        List<SkillEffect> effects = r.objectList("effects", SkillEffect::parse);
        if (effects.isEmpty()) throw r.error("effects", "a skill needs at least one effect");
        if (maxRank > 1) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).singleRank()) {
                    throw r.error("effects[" + i + "]", "\"set\", \"grant\" and \"movement\" effects need \"max_rank\": 1");
                }
            }
        }

        // Copying excludes into a LinkedHashSet drops duplicates and keeps the listed order.
        return new SkillNode(nodeId, branch, x, y, icon, cost, maxRank, level, requires, requiresAny,
                new LinkedHashSet<>(excludes), capstone, effects);
    }

    /**
     * Semantic checks that a single node can't see: references resolve, the graph
     * is acyclic, exclusions are symmetric and satisfiable, and no node is quietly
     * unreachable.
     */
    private static SkillTree check(Id id, List<Branch> branches, List<SkillNode> nodes, Set<String> branchIds) {
        String source = id.toString();
        Map<String, Integer> index = new HashMap<>();
        Map<String, String> cells = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            SkillNode node = nodes.get(i);
            if (index.put(node.id(), i) != null) {
                throw new DefinitionException(source, "nodes[" + i + "].id", "node " + node.id() + " is listed twice");
            }
            // The cell key looks like "3,7", so two nodes on one grid cell collide here.
            String cell = node.x() + "," + node.y();
            String taken = cells.put(cell, node.id());
            if (taken != null) {
                throw new DefinitionException(source, "nodes[" + i + "].pos",
                        "nodes " + taken + " and " + node.id() + " are both at [" + cell + "]");
            }
            if (node.branch().isPresent() && !branchIds.contains(node.branch().get())) {
                throw new DefinitionException(source, "nodes[" + i + "].branch",
                        "unknown branch " + node.branch().get());
            }
        }

        // Exclusions are symmetric: if either side names the other, the two can't
        // both be learned. The reverse direction is collected here.
        Map<String, Set<String>> excludes = new LinkedHashMap<>();
        // Each set starts with the node's own exclusions, and the loop below adds the reverse
        // direction. Line 263 can call get(other) without a null check only because checkRefs on
        // excludes has already rejected unknown ids.
        for (SkillNode node : nodes) excludes.put(node.id(), new LinkedHashSet<>(node.excludes()));
        for (int i = 0; i < nodes.size(); i++) {
            SkillNode node = nodes.get(i);
            String path = "nodes[" + i + "]";
            checkRefs(source, path + ".requires", node, node.requires(), index);
            checkRefs(source, path + ".requires_any", node, node.requiresAny(), index);
            checkRefs(source, path + ".excludes", node, node.excludes(), index);
            for (String other : node.excludes()) {
                // This catches only a node excluding its own direct requirement. A requirement
                // that excludes the node is caught after closure, below.
                if (node.requires().contains(other) || node.requiresAny().contains(other)) {
                    throw new DefinitionException(source, path + ".excludes",
                            "excludes " + other + ", which it requires");
                }
                excludes.get(other).add(node.id());
            }
        }

        // This must follow the checkRefs calls, since visit() looks up every parent in index. It
        // must also come before the reachability search, which walks requirements.
        checkAcyclic(source, nodes, index);

        // Symmetric exclusion: copy each node with its exclusion set closed over the
        // other direction, and reject a node that would exclude something it needs.
        List<SkillNode> closed = new ArrayList<>(nodes.size());
        for (SkillNode node : nodes) {
            Set<String> both = excludes.get(node.id());
            // Only hard requires are checked here. A requires_any option that excludes the node is
            // left to the reachability search, which can still pick another option.
            for (String required : node.requires()) {
                if (both.contains(required)) {
                    throw new DefinitionException(source, "nodes[" + index.get(node.id()) + "]",
                            node.id() + " requires " + required + ", which excludes it");
                }
            }
            // The copy is identical except that excludes is replaced by the symmetric set. Only
            // these copies are stored in the tree.
            closed.add(new SkillNode(node.id(), node.branch(), node.x(), node.y(), node.icon(), node.cost(),
                    node.maxRank(), node.level(), node.requires(), node.requiresAny(), both,
                    node.capstone(), node.effects()));
        }
        Map<String, SkillNode> byId = new HashMap<>();
        for (SkillNode node : closed) byId.put(node.id(), node);

        // Reachability, including exclusions: every node must be learnable in
        // *some* legal set of choices.
        for (SkillNode node : closed) {
            Deque<String> stack = new ArrayDeque<>();
            stack.push(node.id());
            boolean reachable = learnable(stack, new HashSet<>(), byId);
            if (!reachable) {
                throw new DefinitionException(source, "nodes[" + index.get(node.id()) + "]",
                        node.id() + " can never be learned: every way to meet its requirements "
                                + "learns a skill that excludes another");
            }
        }

        return new SkillTree(id, branches, closed);
    }

    /** Whether everything in {@code pending} can be learned on top of {@code taken}
     * without two mutually excluding nodes, trying each {@code requires_any}
     * option in turn. */
    private static boolean learnable(Deque<String> pending, Set<String> taken, Map<String, SkillNode> byId) {
        // A depth-first walk over a stack of ids still to learn. It mutates taken, and callers
        // that branch pass copies.
        while (!pending.isEmpty()) {
            String next = pending.pop();
            if (taken.contains(next)) continue;
            SkillNode node = byId.get(next);
            // Checking only this node's set against taken is enough because every exclusion set
            // here is already symmetric.
            for (String other : taken) {
                if (node.excludes().contains(other)) return false;
            }
            taken.add(next);
            node.requires().forEach(pending::push);
            // An OR with one option already taken is satisfied without branching.
            if (!node.requiresAny().isEmpty()
                    && node.requiresAny().stream().noneMatch(taken::contains)) {
                // An OR node is learnable if any one alternative is.
                for (String option : node.requiresAny()) {
                    // Each alternative starts from the same pending and taken state, so a failed
                    // option leaves nothing behind.
                    Deque<String> branch = new ArrayDeque<>(pending);
                    branch.push(option);
                    if (learnable(branch, new HashSet<>(taken), byId)) return true;
                }
                // The recursive call has already processed the rest of pending, so its answer is
                // final for this whole search.
                return false;
            }
        }
        return true;
    }

    private static int cell(JsonObjectReader r, JsonArray pos, int index, int limit) {
        var element = pos.get(index);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw r.error("pos", "expected [column, row] as whole numbers but got " + pos);
        }
        // Values are read as a double so 2.5 is rejected rather than truncated. Example: for a
        // column, 3.0 gives 3, and both 3.5 and 16 are rejected.
        double value = element.getAsDouble();
        if (value != Math.rint(value) || value < 0 || value >= limit) {
            throw r.error("pos", "must be whole numbers within [0-" + (MAX_COLUMNS - 1) + ", 0-" + (MAX_ROWS - 1) + "] but was " + pos);
        }
        return (int) value;
    }

    private static void checkRefs(String source, String path, SkillNode node, Collection<String> refs,
            Map<String, Integer> index) {
        for (String ref : refs) {
            if (!index.containsKey(ref)) {
                throw new DefinitionException(source, path, "unknown node " + ref);
            }
            if (ref.equals(node.id())) {
                throw new DefinitionException(source, path, "a node can't refer to itself");
            }
        }
    }

    /** Recursive depth-first search for a requirement cycle. */
    private static void checkAcyclic(String source, List<SkillNode> nodes, Map<String, Integer> index) {
        // State 2 nodes are skipped on later starts, so each node's parents are walked once
        // overall.
        int[] state = new int[nodes.size()]; // 0 unseen, 1 on stack, 2 done
        for (int start = 0; start < nodes.size(); start++) {
            visit(source, start, nodes, index, state, new ArrayList<>());
        }
    }

    private static void visit(String source, int i, List<SkillNode> nodes, Map<String, Integer> index,
            int[] state, List<String> path) {
        if (state[i] == 2) return;
        SkillNode node = nodes.get(i);
        // Meeting a node still on the stack is a cycle. The path then ends by repeating that id,
        // as in "a -> b -> a".
        if (state[i] == 1) {
            path.add(node.id());
            throw new DefinitionException(source, "nodes[" + i + "]",
                    "requirement cycle: " + String.join(" -> ", path));
        }
        state[i] = 1;
        path.add(node.id());
        // requires_any edges count too, so a loop through an OR option is also rejected.
        List<String> parents = new ArrayList<>(node.requires());
        parents.addAll(node.requiresAny());
        for (String parent : parents) {
            visit(source, index.get(parent), nodes, index, state, path);
        }
        path.remove(path.size() - 1);
        state[i] = 2;
    }
}
