/*
 * Checks save upgrading. SaveVersion.Steps applies each step from a save's stamped version up to
 * the latest, and SaveMigrations tables rename or remove skills, abilities, items, mounts and
 * quest stages. Tables are parsed one file at a time, merged by load with conflicts reported as
 * errors, and applied to saved skill allocations. The tolerant text form of those allocations is
 * checked last.
 */
package com.galvomex.fantasy.core.save;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class SaveMigrationsTest {

    static final Id HORSE = Id.fantasy("horse");

    static SaveMigrations parse(String json) {
        return SaveMigrations.parse(Id.fantasy("t"), JsonParser.parseString(json));
    }

    @Test
    void versionStepsRunFromTheStampToTheLatest() {
        // Versions below 1 count as 1.
        assertEquals(1, SaveVersion.of(-3));
        assertTrue(SaveVersion.isNewer(SaveVersion.CURRENT + 1));
        assertFalse(SaveVersion.isNewer(SaveVersion.CURRENT));
        // Steps start at version 1 and each step raises the version by one, so two steps reach 3.
        var steps = new SaveVersion.Steps<List<String>>(1)
                .step(l -> append(l, "1->2"))
                .step(l -> append(l, "2->3"));
        assertEquals(3, steps.latest());
        // A stamp of 0 is read as 1, and both steps run in order.
        assertEquals(List.of("1->2", "2->3"), steps.upgrade(List.of(), 0));
        assertEquals(List.of("2->3"), steps.upgrade(List.of(), 2));
        // A stamp past the latest version runs no step.
        assertEquals(List.of(), steps.upgrade(List.of(), 7));
    }

    /**
     * Copies the list before adding, so each step returns a new list and the immutable starting
     * list is left alone.
     */
    static List<String> append(List<String> l, String s) {
        List<String> out = new ArrayList<>(l);
        out.add(s);
        return out;
    }

    @Test
    void chainsResolveRemovalsAndCyclesStop() {
        // The skills hold a chain a -> b -> c, a removal, a two-name loop and a self-map. The
        // items hold a chain into another namespace, a removal and a loop.
        SaveMigrations t = parse("{\"mount\":\"horse\",\"skills\":{\"a\":\"b\",\"b\":\"c\",\"gone\":null,\"x\":\"y\",\"y\":\"x\",\"s\":\"s\"},"
                + "\"abilities\":{\"lunge\":\"dash\"},"
                + "\"items\":{\"old\":\"mid\",\"mid\":\"minecraft:new\",\"dead\":null,\"loop1\":\"loop2\",\"loop2\":\"loop1\"},"
                + "\"quest_stages\":{\"rite\":{\"kill\":\"beat\"}}}");
        // A chain resolves to its end.
        assertEquals(Optional.of("c"), t.map(HORSE, SaveMigrations.Kind.SKILL, "a"));
        assertEquals(Optional.empty(), t.map(HORSE, SaveMigrations.Kind.SKILL, "gone"));
        // A loop leaves the name as it was.
        assertEquals(Optional.of("x"), t.map(HORSE, SaveMigrations.Kind.SKILL, "x"));
        assertEquals(Optional.of("s"), t.map(HORSE, SaveMigrations.Kind.SKILL, "s"));
        // Skill renames belong to one mount, so another mount's names pass through unchanged.
        assertEquals(Optional.of("q"), t.map(Id.fantasy("other"), SaveMigrations.Kind.SKILL, "q"));
        // ability names are namespaced ids
        assertEquals(Optional.of("fantasy:dash"), t.map(HORSE, SaveMigrations.Kind.ABILITY, "fantasy:lunge"));
        // A removed name still counts as listed by the table.
        assertTrue(t.lists(HORSE, SaveMigrations.Kind.SKILL, "gone"));
        assertEquals(Optional.of(Id.parse("minecraft:new")), t.item(Id.fantasy("old")));
        assertEquals(Optional.empty(), t.item(Id.fantasy("dead")));
        // Only items that resolve to a new id appear here, so the removed and looping ones are
        // left out.
        assertEquals(Map.of(Id.fantasy("old"), Id.parse("minecraft:new"), Id.fantasy("mid"), Id.parse("minecraft:new")),
                t.itemRenames());
        // Stage renames are keyed by quest.
        assertEquals(Optional.of("beat"), t.stage(Id.fantasy("rite"), "kill"));

        // ranks carry forward, folded names add up, removed ones drop
        Map<String, Integer> saved = new LinkedHashMap<>();
        saved.put("b", 2);
        saved.put("gone", 1);
        saved.put("a", 3);
        saved.put("keep", 1);
        SkillAllocation moved = t.skills(HORSE, SkillAllocation.of(saved));
        // b and a both end at c, so their ranks of 2 and 3 add up to 5 in b's place. gone is
        // dropped, and keep stays.
        assertEquals("c:5,keep:1", moved.encode());
        SkillAllocation untouched = SkillAllocation.of(Map.of("keep", 1));
        // When no name changes, the same allocation instance is returned.
        assertSame(untouched, t.skills(HORSE, untouched));
    }

    @Test
    void filesAreCheckedAndMergedFirstWins() {
        String msg = assertThrows(DefinitionException.class, () -> parse("{\"skills\":{\"a\":\"b\"}}")).getMessage();
        assertEquals("fantasy:t: skills: belongs to one mount: name it in \"mount\"", msg);
        assertEquals("fantasy:t: schema: this build reads schema 1, not 2",
                assertThrows(DefinitionException.class, () -> parse("{\"schema\":2}")).getMessage());
        assertEquals("fantasy:t: skills.A: 'A' is not a name (1 to 64 of a-z 0-9 _ . / -)",
                assertThrows(DefinitionException.class, () -> parse("{\"mount\":\"horse\",\"skills\":{\"A\":\"b\"}}")).getMessage());
        // An id containing capitals is refused.
        assertEquals("fantasy:t: items.ok: 'Bad' is not an id",
                assertThrows(DefinitionException.class, () -> parse("{\"items\":{\"ok\":\"Bad\"}}")).getMessage());
        assertTrue(assertThrows(DefinitionException.class, () -> parse("{\"items\":{\"a\":5}}")).getMessage()
                .endsWith("expected the new id (a string) or null (removed), got 5"));

        Map<Id, JsonElement> files = new LinkedHashMap<>();
        files.put(Id.fantasy("b"), JsonParser.parseString("{\"mounts\":{\"old\":null,\"x\":\"y\"}}"));
        files.put(Id.fantasy("a"), JsonParser.parseString("{\"mounts\":{\"old\":\"new\",\"x\":\"y\"}}"));
        files.put(Id.fantasy("c"), JsonParser.parseString("{\"schema\":5,\"mounts\":{\"z\":\"w\"}}"));
        // Although b is inserted first, the error names b and a's mapping to new holds, so a is
        // taken before b. The agreeing x -> y adds no error.
        var r = SaveMigrations.load(files);
        assertEquals(Optional.of(Id.fantasy("new")), r.table().mount(Id.fantasy("old")));
        assertEquals(Optional.of(Id.fantasy("z")), r.table().mount(Id.fantasy("z")));
        // The two errors are b's conflict and c's unsupported schema 5, which also drops c's z ->
        // w.
        assertEquals(2, r.errors().size());
        assertTrue(r.errors().get(0).getMessage().startsWith("fantasy:b: mounts.fantasy:old: another file already maps it to "),
                r.errors().get(0).getMessage());

        // combine: the loose table wins on a collision
        SaveMigrations combined = SaveMigrations.combine(parse("{\"items\":{\"a\":\"b\"}}"), parse("{\"items\":{\"a\":null}}"));
        // The second table's removal of a overrides the first table's rename.
        assertEquals(Optional.empty(), combined.item(Id.fantasy("a")));
        assertTrue(SaveMigrations.EMPTY.isEmpty());
    }

    @Test
    void allocationTextFormIsTolerant() {
        // The rank is split at the last colon, so ns:x keeps its namespace. Entries with no rank,
        // an empty name, or a non-numeric or zero rank are dropped, and a repeated name takes the
        // later rank but keeps its first position.
        SkillAllocation a = SkillAllocation.decode("ns:x:2,bad,:3,y:zz,z:0,w:1,ns:x:4");
        assertEquals(List.of("ns:x", "w"), List.copyOf(a.ranks().keySet()));
        assertEquals(4, a.rank("ns:x"));
        // encode writes a form that decode reads back as an equal allocation.
        assertEquals(a, SkillAllocation.decode(a.encode()));
        assertSame(SkillAllocation.EMPTY, SkillAllocation.decode(""));
        // Equality depends on the order in which names were added.
        assertNotEquals(SkillAllocation.of(Map.of("a", 1)).plusRank("b"), SkillAllocation.of(Map.of("b", 1)).plusRank("a"));
        SkillAllocation three = SkillAllocation.EMPTY.withRank("a", 3).withRank("b", 1);
        // Subtracting leaves a at 3 - 1 = 2 and drops b, whose 1 - 4 falls below one.
        assertEquals("a:2", three.minus(SkillAllocation.of(Map.of("a", 1, "b", 4))).encode());
        // covers holds when every rank asked for is met.
        assertTrue(three.covers(SkillAllocation.of(Map.of("a", 3))));
        assertFalse(three.covers(SkillAllocation.of(Map.of("c", 1))));
        // Removing every rank yields the shared EMPTY instance.
        assertSame(SkillAllocation.EMPTY, three.withRank("a", 0).without("b"));
    }
}
