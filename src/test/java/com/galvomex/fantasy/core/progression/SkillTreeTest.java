/*
 * Builds skill trees from JSON and checks that SkillTree.parse rejects graphs no allocation could
 * satisfy. It then drives the MountProgression loaded from TREE through unlock checks, batch
 * learning, respecs, sanitizing and take-back. node() and FX generate the node JSON, fail()
 * returns the parse error, and progression() runs the full DefinitionLoader so the tree is checked
 * the way a mount uses it. ProgressionStateTest reuses progression().
 */
package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.def.DefinitionLoader;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SkillTreeTest {

    /**
     * Each generated node gets this one stat effect, so every node has a valid effects list.
     */
    static final String FX = ",\"effects\":[{\"type\":\"stat\",\"stat\":\"max_health\",\"percent\":5}]";

    /**
     * Nodes differ only in id, grid position and the extra fragment, which has to start with a
     * comma because it is spliced in after pos.
     */
    static String node(String id, int x, int y, String extra) {
        return "{\"id\":\"" + id + "\",\"pos\":[" + x + "," + y + "]" + extra + FX + "}";
    }

    /**
     * a goes up to rank 2, b requires a and costs 2, c needs a or b, d excludes c and e needs
     * level 5. They sit on one row with x running from 0 to 4.
     */
    static final String TREE = "{\"nodes\":["
            + node("a", 0, 0, ",\"max_rank\":2") + ","
            + node("b", 1, 0, ",\"requires\":[\"a\"],\"cost\":2") + ","
            + node("c", 2, 0, ",\"requires_any\":[\"a\",\"b\"]") + ","
            + node("d", 3, 0, ",\"excludes\":[\"c\"]") + ","
            + node("e", 4, 0, ",\"level\":5") + "]}";

    static SkillTree parse(String json) {
        return SkillTree.parse(Id.fantasy("tree"), JsonParser.parseString(json));
    }

    /**
     * Returns the parse error's message so that each case can match its exact path, such as
     * nodes[1].pos.
     */
    static String fail(String nodes) {
        return assertThrows(DefinitionException.class, () -> parse("{\"nodes\":[" + nodes + "]}")).getMessage();
    }

    /** A mount whose progression uses TREE: cap 10, one point a level. */
    static MountProgression progression() {
        // Loads one mount with the stats, single driver seat and single variant the loader needs,
        // and points its progression at TREE with a cap of level 10.
        var r = new DefinitionLoader(AbilityRegistry.builtins()).load(new DefinitionLoader.Sources(
                Map.of(Id.fantasy("m"), JsonParser.parseString("{\"stats\":{\"max_health\":20,\"movement_speed\":0.3,"
                        + "\"jump_strength\":0.7},\"seats\":\"s\",\"variants\":\"v\",\"visuals\":{},"
                        + "\"progression\":{\"skill_tree\":\"tree\",\"max_level\":10}}")),
                Map.of(),
                Map.of(Id.fantasy("s"), JsonParser.parseString("{\"seats\":[{\"id\":\"d\",\"pos\":[0,1,0],\"role\":\"driver\"}]}")),
                Map.of(Id.fantasy("v"), JsonParser.parseString("{\"variants\":[{\"id\":\"a\",\"texture\":\"x\"}]}")),
                Map.of(Id.fantasy("tree"), JsonParser.parseString(TREE))));
        // The error list is checked here so that a loader failure shows up at this line rather
        // than as a missing mount.
        assertEquals(java.util.List.of(), r.errors());
        return r.mounts().get(Id.fantasy("m")).progression();
    }

    @Test
    void treeRejectsGraphsNobodyCouldLearn() {
        // The cycle is reported at the first node, together with the path walked, a -> b -> a.
        assertEquals("fantasy:tree: nodes[0]: requirement cycle: a -> b -> a",
                fail(node("a", 0, 0, ",\"requires\":[\"b\"]") + "," + node("b", 1, 0, ",\"requires\":[\"a\"]")));
        // When two nodes share a cell, the error is reported at the later node's index.
        assertEquals("fantasy:tree: nodes[1].pos: nodes a and b are both at [0,0]",
                fail(node("a", 0, 0, "") + "," + node("b", 0, 0, "")));
        assertEquals("fantasy:tree: nodes[0].requires: unknown node zz", fail(node("a", 0, 0, ",\"requires\":[\"zz\"]")));
        assertEquals("fantasy:tree: nodes[1].excludes: excludes a, which it requires",
                fail(node("a", 0, 0, "") + "," + node("b", 1, 0, ",\"requires\":[\"a\"],\"excludes\":[\"a\"]")));
        // an exclusion written on the other side still counts
        assertEquals("fantasy:tree: nodes[1]: b requires a, which excludes it",
                fail(node("a", 0, 0, ",\"excludes\":[\"b\"]") + "," + node("b", 1, 0, ",\"requires\":[\"a\"]")));
        // c needs a and b, which exclude each other through no direct link to c
        assertTrue(fail(node("a", 0, 0, ",\"excludes\":[\"b\"]") + "," + node("b", 1, 0, "") + ","
                + node("c", 2, 0, ",\"requires\":[\"x\"]") + "," + node("x", 3, 0, ",\"requires\":[\"a\",\"b\"]"))
                .contains("can never be learned"));
        assertTrue(fail(node("a", 16, 0, "")).startsWith("fantasy:tree: nodes[0].pos: must be whole numbers"));
        // An ability effect with "set" is refused when the node can take more than one rank.
        assertEquals("fantasy:tree: nodes[0].effects[0]: \"set\", \"grant\" and \"movement\" effects need \"max_rank\": 1",
                fail("{\"id\":\"a\",\"pos\":[0,0],\"max_rank\":2,\"effects\":[{\"type\":\"ability\",\"ability\":\"charge\",\"set\":{\"x\":1}}]}"));
        // An empty nodes list is an error, not an empty tree.
        assertEquals("fantasy:tree: nodes: a skill tree needs at least one node", fail(""));
        // exclusions are closed both ways, and keys name the tree
        SkillTree tree = parse(TREE);
        // Only d declares the exclusion, yet the tree answers for c against d and lists d among
        // c's own excludes.
        assertTrue(tree.excludes("c", "d"));
        assertEquals(Set.of("d"), tree.node("c").orElseThrow().excludes());
        // Translation keys join skill, the tree's namespace and path, and the node id with dots.
        assertEquals("skill.fantasy.tree.a", tree.nodeKey("a"));
        // Positions 0 to 4 span 5 columns.
        assertEquals(5, tree.columns());
    }

    @Test
    void checksRunInOrderAndFirstRankAloneNeedsRequirements() {
        MountProgression p = progression();
        SkillAllocation none = SkillAllocation.EMPTY;
        // An unknown id is refused before points are looked at, even at level 10.
        assertEquals(UnlockCheck.UNKNOWN_NODE, p.check("zz", 10, none));
        // Level 1 gives no points, so a cannot be learned there, while level 2 gives the one point
        // a costs.
        assertEquals(UnlockCheck.NOT_ENOUGH_POINTS, p.check("a", 1, none));
        assertEquals(UnlockCheck.OK, p.check("a", 2, none));
        // b needs a first, so it is refused even with points to spare.
        assertEquals(UnlockCheck.REQUIRES, p.check("b", 10, none));
        // e has no requirement but asks for level 5.
        assertEquals(UnlockCheck.LEVEL_TOO_LOW, p.check("e", 4, none));
        SkillAllocation a2 = SkillAllocation.of(Map.of("a", 2));
        // a is already at its max rank of 2.
        assertEquals(UnlockCheck.MAX_RANK, p.check("a", 10, a2));
        // One learned node out of c's requires_any list is enough.
        assertEquals(UnlockCheck.OK, p.check("c", 10, a2));
        // With c learned, d is blocked through the exclusion, which the tree closes back from d to
        // c.
        assertEquals(UnlockCheck.EXCLUDED, p.check("d", 10, a2.plusRank("c")));
        // b costs 2: at level 4 (3 points) with a at 2 only 1 is left
        assertEquals(UnlockCheck.NOT_ENOUGH_POINTS, p.check("b", 4, a2));
        // Available points stop at 0: level 2 gives 1 point, while a at rank 2 has spent 2.
        assertEquals(0, p.pointsAvailable(2, a2));
        assertEquals("fantasy.skill.check.not_enough_points", UnlockCheck.NOT_ENOUGH_POINTS.translationKey());
    }

    @Test
    void batchesRespecsAndSanitizing() {
        MountProgression p = progression();
        // b listed before a still lands: a later pass learns it
        var batch = p.learnAll(SkillAllocation.EMPTY, SkillAllocation.decode("b:1,a:1"), 10);
        assertEquals(UnlockCheck.OK, batch.check());
        assertEquals("a:1,b:1", batch.skills().encode());
        // a refusal keeps what learned and names the first refusal
        var stuck = p.learnAll(SkillAllocation.EMPTY, SkillAllocation.decode("a:1,c:1,d:1"), 10);
        // d is refused because c landed first, and the ranks learned before the refusal are kept.
        assertEquals(UnlockCheck.EXCLUDED, stuck.check());
        assertEquals("a:1,c:1", stuck.skills().encode());

        ProgressionState state = new ProgressionState();
        // Level 3 gives 2 points.
        state.setLevel(3, p);
        assertEquals(UnlockCheck.OK, state.learnAll(SkillAllocation.decode("a:2"), p));
        // a:1 plus b at cost 2 needs 3 points, so the respec is refused and neither the skills nor
        // the respec time change.
        assertEquals(UnlockCheck.NOT_ENOUGH_POINTS, state.respec(SkillAllocation.decode("a:1,b:1"), p, 500));
        assertEquals("a:2", state.skills().encode());
        assertEquals(ProgressionState.NEVER, state.lastRespec());
        assertEquals(UnlockCheck.OK, state.respec(SkillAllocation.decode("a:1,c:1"), p, 500));
        // The wait counts from the respec at 500: 500 + 100 - 530 leaves 70.
        assertEquals(70, state.respecWait(530, 100));
        // A time earlier than the recorded respec gives no wait.
        assertEquals(0, state.respecWait(400, 100));

        // sanitize: unknown nodes drop, ranks capped, dependants of removed nodes fall, budget enforced
        SkillAllocation wild = SkillAllocation.decode("zz:1,a:5,b:1,c:1,e:1");
        // At level 6 there are 5 points: zz drops, a is capped at 2, and a:2, b and c spend all 5,
        // so e no longer fits.
        assertEquals("a:2,b:1,c:1", p.sanitize(wild, 6).encode());
        // At level 2 the single point keeps a:1, and b, which costs 2, is cut.
        assertEquals("a:1", p.sanitize(SkillAllocation.decode("a:1,b:1"), 2).encode());
        SkillAllocation legal = SkillAllocation.decode("a:1");
        // An allocation that already fits comes back as the same instance.
        assertSame(legal, p.sanitize(legal, 5));
        // of two excluding nodes the earlier wins
        assertEquals("a:1,d:1", p.fitTree(SkillAllocation.decode("a:1,d:1,c:1")).encode());
        // take back never cuts below what is kept
        SkillAllocation plan = SkillAllocation.decode("a:2,b:1");
        // The kept ranks of a equal the plan's, so nothing is taken back and the plan instance is
        // returned.
        assertSame(plan, p.takeBack(plan, "a", SkillAllocation.decode("a:2"), 10));
        // With only b kept, one rank of a can go, because b still has its requirement.
        assertEquals("a:1,b:1", p.takeBack(plan, "a", SkillAllocation.decode("b:1"), 10).encode());
        // taking a's last rank would drop b, which is kept: the plan stays
        SkillAllocation thin = SkillAllocation.decode("a:1,b:1");
        assertSame(thin, p.takeBack(thin, "a", SkillAllocation.decode("b:1"), 10));
    }
}
