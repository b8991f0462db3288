/*
 * Loads the built-in integration list once, when the class initializes, into a list that all()
 * returns as is and byId scans for the first matching id. load() looks the resource up by absolute
 * class path first, then through the class loader, and hands a UTF-8 reader to parse. parse uses
 * the strict object reader, so any top-level field other than about and integrations, or any entry
 * field beyond the five read, fails at finish(). Duplicate ids fail after the whole list is read.
 */
package com.galvomex.fantasy.core.integration;

import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Loads the built-in integration list shipped on the classpath at
 * {@value RESOURCE}. Unknown fields and duplicate integration ids throw.
 */
public final class IntegrationCatalog {

    public static final String RESOURCE = "fantasy/integrations.json";

    /**
     * Filled during class initialization, so a missing or malformed file surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final List<BiomeIntegration> ALL = load();

    private IntegrationCatalog() {}

    public static List<BiomeIntegration> all() {
        return ALL;
    }

    public static Optional<BiomeIntegration> byId(String id) {
        return ALL.stream().filter(i -> i.id().equals(id)).findFirst();
    }

    private static List<BiomeIntegration> load() {
        InputStream in = IntegrationCatalog.class.getResourceAsStream("/" + RESOURCE);
        if (in == null) in = IntegrationCatalog.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) throw new IllegalStateException(RESOURCE + " is missing from the classpath");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader, RESOURCE);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + RESOURCE, e);
        }
    }

    static List<BiomeIntegration> parse(Reader json, String source) {
        JsonElement element;
        try {
            element = JsonParser.parseReader(json);
        } catch (JsonParseException e) {
            throw new DefinitionException(source, "", "not valid JSON: " + e.getMessage(), e);
        }
        JsonObjectReader root = JsonObjectReader.root(element, source);
        // Read only so that finish() accepts the field; its value is discarded.
        root.optionalString("about");
        List<BiomeIntegration> all = root.objectList("integrations", entry -> {
            try {
                return new BiomeIntegration(
                        entry.string("id"),
                        entry.string("name"),
                        entry.stringList("namespaces"),
                        entry.stringList("minecraft"),
                        entry.string("url"));
            } catch (IllegalArgumentException e) {
                // Every constructor rejection is pinned to the entry's id field, e.g.
                // integrations[2].id: integration id Foo must be lowercase letters, digits and _.
                throw entry.error("id", e.getMessage());
            }
        });
        root.finish();
        Set<String> seen = new HashSet<>();
        // Indexed so the error names the second occurrence: with ids a, b, a it points at
        // integrations[2].id.
        for (int i = 0; i < all.size(); i++) {
            if (!seen.add(all.get(i).id())) {
                throw new DefinitionException(source, "integrations[" + i + "].id",
                        "duplicate integration " + all.get(i).id());
            }
        }
        return List.copyOf(all);
    }
}
