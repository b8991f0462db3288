/*
 * Checks MountCatalog's JSON reading. parse wraps mount fragments into a {"mounts":[...]} document
 * named c.json, and fail captures the DefinitionException message. That message leads with the
 * file name and the JSON path of the faulty field, and names the mount where one is known.
 */
package com.galvomex.fantasy.core.catalog;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MountCatalogTest {

    /**
     * OK is an object body without braces, so tests can append fields or cut one out with
     * String.replace.
     */
    static final String OK = "\"id\":\"yak\",\"width\":1.4,\"height\":1.6,\"trackingRange\":10,\"navigation\":\"GROUND\","
            + "\"placement\":\"ON_GROUND\",\"fireImmune\":false,\"eggPrimary\":\"#FF8000\",\"eggSecondary\":\"#000000\",\"release\":\"2.0\"";

    static List<MountType> parse(String... mounts) {
        // Joining with "},{" makes each fragment its own element of the mounts array.
        return MountCatalog.parse(new StringReader("{\"mounts\":[{" + String.join("},{", mounts) + "}]}"), "c.json");
    }

    static String fail(String... mounts) {
        return assertThrows(DefinitionException.class, () -> parse(mounts)).getMessage();
    }

    @Test
    void readsAMountWithDefaults() {
        MountType yak = parse(OK + ",\"parts\":[{\"name\":\"head\",\"offset\":[0,1,1],\"width\":0.5,\"height\":0.5}]").get(0);
        // "#FF8000" reads as hex 0xFF8000 = 255*65536 + 128*256 = 16744448, and spawnCategory
        // falls back to CREATURE when it is absent.
        assertEquals(16744448, yak.eggPrimary());
        assertEquals(MountType.SpawnCategory.CREATURE, yak.spawnCategory());
        assertEquals("head", InteractionParts.of(yak).get(0).name());
        // the shipped catalogue holds the two mounts the class requires at load
        assertEquals("unicorn", MountCatalog.UNICORN.name());
        assertEquals(MountCatalog.POLAR_BEAR, MountCatalog.byId(Id.fantasy("polar_bear")).orElseThrow());
        // require takes a bare name, and the message shows it in the fantasy namespace.
        assertEquals("fantasy:dragon isn't in this build",
                assertThrows(MountCatalog.AbsentMountException.class, () -> MountCatalog.require("dragon")).getMessage());
    }

    @Test
    void namesEachFaultAgainstItsField() {
        assertEquals("c.json: mounts: is required",
                assertThrows(DefinitionException.class, () -> MountCatalog.parse(new StringReader("{}"), "c.json")).getMessage());
        // The replace removes the width key and its comma.
        assertEquals("c.json: mounts[0].width: is required (mount yak)", fail(OK.replace("\"width\":1.4,", "")));
        assertEquals("c.json: mounts[0].eggPrimary: expected a colour \"#RRGGBB\" for mount yak but got \"FF8000\"",
                fail(OK.replace("#FF8000", "FF8000")));
        // Navigation names are case sensitive, and the message lists every allowed value.
        assertEquals("c.json: mounts[0].navigation: unknown navigation \"ground\" for mount yak "
                + "(allowed: GROUND, CLIMBER, AMPHIBIOUS, LAVA_WADER, FLYER)", fail(OK.replace("\"GROUND\"", "\"ground\"")));
        // Releases are written as "1.0" and "2.0", so the constant-style name is rejected.
        assertEquals("c.json: mounts[0].release: unknown release \"V1_0\" for mount yak (allowed: 1.0, 2.0)",
                fail(OK.replace("\"2.0\"", "\"V1_0\"")));
        // The first copy loads, and the duplicate is reported at index 1.
        assertEquals("c.json: mounts[1].id: duplicate mount id fantasy:yak", fail(OK, OK));
        // the type's own bounds are reported against the whole mount
        assertEquals("c.json: mounts[0]: Tracking range for fantasy:yak must be 4..32 chunks",
                fail(OK.replace("\"trackingRange\":10", "\"trackingRange\":33")));
        String part = "{\"name\":\"head\",\"offset\":[0,0,0],\"width\":0.5,\"height\":0.5}";
        // Duplicate part names are reported on the parts list as a whole, not on either element.
        assertEquals("c.json: mounts[0].parts: yak has two parts named head", fail(OK + ",\"parts\":[" + part + "," + part + "]"));
        // A width of 5 is rejected, and the message puts the mount name in front of the part's own
        // error.
        assertEquals("c.json: mounts[0].parts[0]: yak: Unreasonable size for part head: 5.0 x 0.5",
                fail(OK + ",\"parts\":[" + part.replace("\"width\":0.5", "\"width\":5") + "]"));
    }
}
