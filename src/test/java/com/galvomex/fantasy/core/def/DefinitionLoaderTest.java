/*
 * Runs DefinitionLoader over mount and template JSON and checks the MountDefinitions that load,
 * along with every DefinitionException, which is collected instead of stopping at the first. load
 * turns bare names into fantasy ids. It supplies one seat layout, fantasy:one, and one variant
 * set, fantasy:plain, which MOUNT refers to. messages reduces the errors to their text so tests
 * can match them exactly.
 */
package com.galvomex.fantasy.core.def;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DefinitionLoaderTest {

    /**
     * MOUNT carries the stats, seats, variants and visuals fields that the loaded mounts in these
     * tests all carry.
     */
    static final String MOUNT = "\"stats\":{\"max_health\":20,\"movement_speed\":0.3,\"jump_strength\":0.7},"
            + "\"seats\":\"fantasy:one\",\"variants\":\"fantasy:plain\",\"visuals\":{}";

    static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    static DefinitionLoader.Result load(Map<String, String> mounts, Map<String, String> templates) {
        Map<Id, JsonElement> m = new HashMap<>();
        mounts.forEach((k, v) -> m.put(Id.fantasy(k), json(v)));
        Map<Id, JsonElement> t = new HashMap<>();
        templates.forEach((k, v) -> t.put(Id.fantasy(k), json(v)));
        // The built-in registry lets ability ids such as glow, charge and roar resolve.
        return new DefinitionLoader(AbilityRegistry.builtins()).load(new DefinitionLoader.Sources(m, t,
                Map.of(Id.fantasy("one"), json("{\"seats\":[{\"id\":\"d\",\"pos\":[0,1,0],\"role\":\"driver\"}]}")),
                Map.of(Id.fantasy("plain"), json("{\"variants\":[{\"id\":\"a\",\"texture\":\"x\"}]}"))));
    }

    static List<String> messages(DefinitionLoader.Result r) {
        return r.errors().stream().map(DefinitionException::getMessage).toList();
    }

    @Test
    void loadsGoodMountsAndReportsEveryBadOneAtOnce() {
        // Of these five mounts only alpha and zebra are valid.
        var r = load(Map.of(
                "zebra", "{" + MOUNT + "}",
                "alpha", "{" + MOUNT + ",\"visuals\":{\"model\":\"horse\"}}",
                "typo", "{" + MOUNT + ",\"stat\":{}}",
                "future", "{" + MOUNT + ",\"schema\":2}",
                "lost", "{\"stats\":{\"max_health\":20,\"movement_speed\":0.3,\"jump_strength\":0.7},"
                        + "\"seats\":\"nowhere\",\"variants\":\"fantasy:plain\",\"visuals\":{}}"), Map.of());
        // The ids come out sorted even though Map.of has no order.
        assertEquals(List.of(Id.fantasy("alpha"), Id.fantasy("zebra")), List.copyOf(r.mounts().keySet()));
        MountDefinition alpha = r.mounts().get(Id.fantasy("alpha"));
        // animations follow the model, which defaults to the mount's own id
        assertEquals(Id.fantasy("horse"), alpha.visuals().animations());
        assertEquals(Id.fantasy("zebra"), r.mounts().get(Id.fantasy("zebra")).visuals().model());
        List<String> errors = messages(r);
        // There are exactly three errors, for future, typo and lost.
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.contains("fantasy:future: schema: this version of the mod reads schema 1 but the file is 2;"
                + " update the mod or the data pack"), errors.toString());
        // The bare name "nowhere" is read in the fantasy namespace, and the message gives the file
        // path it expected.
        assertTrue(errors.contains("fantasy:lost: seats: unknown seat layout fantasy:nowhere"
                + " (expected data/fantasy/fantasy_seat_layout/nowhere.json)"), errors.toString());
        // Only the start of this message is checked.
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("fantasy:typo: unknown field [stat]")), errors.toString());
    }

    @Test
    void templatesMergeUnderTheChildAndCyclesFail() {
        // child inherits from mid, which inherits from root. looped reaches the cycle a to b, and
        // orphan names a template that does not exist.
        var r = load(Map.of(
                        "child", "{\"base\":\"mid\",\"visuals\":{\"scale\":2}}",
                        "looped", "{\"base\":\"a\"}",
                        "orphan", "{\"base\":\"missing\"}"),
                Map.of(
                        "mid", "{\"base\":\"root\",\"visuals\":{\"shadow_radius\":1.5}}",
                        "root", "{" + MOUNT + ",\"visuals\":{\"scale\":3,\"shadow_radius\":0.5}}",
                        "a", "{\"base\":\"b\"}",
                        "b", "{\"base\":\"a\"}"));
        MountDefinition child = r.mounts().get(Id.fantasy("child"));
        // child's scale 2 beats root's 3, and mid's shadow radius 1.5 beats root's 0.5, so the
        // nearer definition wins.
        assertEquals(2.0, child.visuals().scale());
        assertEquals(1.5, child.visuals().shadowRadius());
        List<String> errors = messages(r);
        // Either the exact cycle text or any cycle message passes.
        assertTrue(errors.contains("fantasy:looped: base: template cycle: [fantasy:a, fantasy:b] -> fantasy:a")
                || errors.stream().anyMatch(e -> e.contains("template cycle")), errors.toString());
        assertTrue(errors.contains("fantasy:orphan: base: unknown template fantasy:missing"
                + " (expected data/fantasy/fantasy_mount_template/missing.json)"), errors.toString());
    }

    @Test
    void abilitiesAndEquipmentClashesAreRejected() {
        var r = load(Map.of(
                "twice", "{" + MOUNT + ",\"abilities\":[{\"id\":\"glow\"},{\"id\":\"glow\"}]}",
                "samekey", "{" + MOUNT + ",\"abilities\":[{\"id\":\"charge\",\"key\":\"ability_1\"},"
                        + "{\"id\":\"roar\",\"key\":\"ability_1\"}]}",
                "bags", "{" + MOUNT + ",\"equipment\":{\"saddlebags\":true,\"chest_rows\":3}}",
                "bagsok", "{" + MOUNT + ",\"equipment\":{\"saddlebags\":true,\"chest_rows\":0}}"), Map.of());
        List<String> errors = messages(r);
        assertTrue(errors.contains("fantasy:twice: abilities[1]: ability fantasy:glow is listed twice"), errors.toString());
        assertTrue(errors.contains("fantasy:samekey: abilities[1].key: two abilities are bound to ability_1"), errors.toString());
        assertTrue(errors.contains("fantasy:bags: equipment.saddlebags: a mount with saddlebags carries its cargo"
                + " in them: remove chest_rows and chest_item"), errors.toString());
        // A chest_rows of 0 is accepted alongside saddlebags, so only bagsok loads.
        assertEquals(List.of(Id.fantasy("bagsok")), List.copyOf(r.mounts().keySet()));
    }
}
