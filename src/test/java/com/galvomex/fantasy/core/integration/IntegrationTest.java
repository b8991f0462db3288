/*
 * Exercises the integration catalog parser and the spawn-chance rules. Catalog text goes through
 * IntegrationCatalog.parse with a source name, and each fault must come out as a
 * DefinitionException whose message joins source, indexed path and detail. The chance checks build
 * IntegrationRules.Settings directly and show how an off switch, a negative chance or an excluded
 * mob id turns the chance to zero.
 */
package com.galvomex.fantasy.core.integration;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IntegrationTest {

    static List<BiomeIntegration> parse(String json) {
        return IntegrationCatalog.parse(new StringReader(json), "i.json");
    }

    /**
     * Builds a complete entry in which only the id varies, so each case isolates the id rules.
     */
    static String entry(String id) {
        return "{\"id\":\"" + id + "\",\"name\":\"N\",\"namespaces\":[\"n\"],\"minecraft\":[],\"url\":\"u\"}";
    }

    @Test
    void catalogParsesAndNamesEachFault() {
        List<BiomeIntegration> all = parse("{\"about\":\"x\",\"integrations\":[" + entry("abc") + "]}");
        // The tag keeps the mob's path but nests it under integrations/<id>/ in the fantasy
        // namespace: abc and horse give fantasy:integrations/abc/horse.
        assertEquals(Id.of("fantasy", "integrations/abc/horse"), all.get(0).tag(Id.fantasy("horse")));
        // The repeat of abc is blamed on the second entry, index 1, not on the first occurrence.
        assertEquals("i.json: integrations[1].id: duplicate integration abc",
                assertThrows(DefinitionException.class,
                        () -> parse("{\"integrations\":[" + entry("abc") + "," + entry("abc") + "]}")).getMessage());
        assertEquals("i.json: integrations[0].id: integration id my-mod must be lowercase letters, digits and _",
                assertThrows(DefinitionException.class,
                        () -> parse("{\"integrations\":[" + entry("my-mod") + "]}")).getMessage());
        DefinitionException stray = assertThrows(DefinitionException.class,
                () -> parse("{\"integrations\":[],\"extra\":1}"));
        // A stray top-level field is reported with an empty path, so the message names the file
        // alone.
        assertEquals("", stray.path());
        assertTrue(stray.detail().startsWith("unknown field [extra]"), stray.detail());
        DefinitionException bad = assertThrows(DefinitionException.class, () -> parse("{\"integrations\":[}"));
        assertTrue(bad.getMessage().startsWith("i.json: not valid JSON"), bad.getMessage());
        // the shipped list loads
        assertTrue(IntegrationCatalog.byId("no_such").isEmpty());
    }

    @Test
    void chanceIsZeroWhenOffOrExcluded() {
        // Exclusions are trimmed, so " horse " excludes fantasy:horse, while "other:wolf" carries
        // its own namespace; other:horse keeps the full 0.3.
        var on = new IntegrationRules.Settings(true, true, 0.3, 0, List.of(" horse ", "other:wolf"));
        assertEquals(0.3, IntegrationRules.chance(on, Id.fantasy("unicorn")));
        assertEquals(0, IntegrationRules.chance(on, Id.fantasy("horse")));
        assertEquals(0.3, IntegrationRules.chance(on, Id.of("other", "horse")));
        assertEquals(0, IntegrationRules.chance(on, Id.of("other", "wolf")));
        // With the first flag false, or with a negative chance, the result is 0 whatever the rate.
        assertEquals(0, IntegrationRules.chance(new IntegrationRules.Settings(false, true, 0.3, 2, List.of()), Id.fantasy("a")));
        assertEquals(0, IntegrationRules.chance(new IntegrationRules.Settings(true, true, -1, 2, List.of()), Id.fantasy("a")));
        assertEquals(2.5, IntegrationRules.rate(new IntegrationRules.Settings(true, true, 0, 2.5, List.of())));
    }
}
