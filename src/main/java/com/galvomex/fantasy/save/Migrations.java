package com.galvomex.fantasy.save;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The save migration table in use: the server's datapack migrations when loaded, otherwise the ones
 * shipped in the mod jar ({@code data/fantasy/fantasy_migrations/general.json} plus one file per mount
 * type), with any migrations added by tests combined on top.
 */
public final class Migrations {

    /**
     * Folder and file name under data/fantasy for the migrations shipped in the mod jar; GENERAL
     * is also the Id path of that file.
     */
    public static final String FOLDER = "fantasy_migrations";
    public static final String GENERAL = "general";

    /**
     * current caches the combined table, and null means rebuild it. Every method that changes a
     * source sets current to null afterwards, so the next current() combines again.
     */
    private static volatile SaveMigrations fromPacks;
    private static volatile SaveMigrations shipped;
    private static volatile SaveMigrations forTests = SaveMigrations.EMPTY;
    private static volatile SaveMigrations current;

    private static final Map<Id, JsonElement> testFiles = new LinkedHashMap<>();

    private Migrations() {}

    /** The combined table, built on first use and again after any source changes. */
    public static SaveMigrations current() {
        // The volatile field is read once, so the null check and the return work on the same
        // table.
        SaveMigrations t = current;
        if (t == null) {
            t = combine();
            current = t;
        }
        return t;
    }

    /** The table from the mod jar (built once). A file that doesn't load is logged and left out
     *  rather than breaking world load. */
    public static SaveMigrations shipped() {
        SaveMigrations t = shipped;
        if (t == null) {
            Map<Id, JsonElement> files = new LinkedHashMap<>();
            // The general file goes in first, then one file per mount type in catalog order; the
            // LinkedHashMap keeps that order for load. A mount type with no file is simply absent.
            read(GENERAL).ifPresent(json -> files.put(Id.fantasy(GENERAL), json));
            for (MountType type : MountCatalog.all()) {
                read(type.name()).ifPresent(json -> files.put(Id.fantasy(type.name()), json));
            }
            SaveMigrations.Result result = SaveMigrations.load(files);
            for (DefinitionException error : result.errors()) {
                Fantasy.LOGGER.error("A shipped save migration doesn't load: {}", error.getMessage());
            }
            t = result.table();
            shipped = t;
        }
        return t;
    }

    /** Replaces the shipped table with the server's datapack migrations. */
    public static void applyServer(Map<Id, JsonElement> files) {
        SaveMigrations.Result result = SaveMigrations.load(files);
        for (DefinitionException error : result.errors()) {
            Fantasy.LOGGER.error("[server] Save migration error in {}", error.getMessage());
        }
        // The pack table replaces the shipped one outright; combine() takes one or the other,
        // never both.
        fromPacks = result.table();
        current = null;
    }

    /** Goes back to the shipped table. */
    public static void clearServer() {
        fromPacks = null;
        current = null;
    }

    /** Adds test migrations; all of them must load, or nothing changes. */
    public static synchronized void addForTests(Map<Id, JsonElement> files) {
        // The candidate is built in a copy, so a failed load leaves testFiles and forTests as they
        // were. An Id given again replaces its earlier file.
        Map<Id, JsonElement> all = new LinkedHashMap<>(testFiles);
        all.putAll(files);
        SaveMigrations.Result result = SaveMigrations.load(all);
        if (!result.errors().isEmpty()) {
            throw new IllegalArgumentException("test migrations don't load: " + result.errors());
        }
        testFiles.clear();
        testFiles.putAll(all);
        forTests = result.table();
        current = null;
    }

    public static synchronized void removeForTests(Collection<Id> files) {
        // Ids that were never added are ignored.
        files.forEach(testFiles::remove);
        forTests = SaveMigrations.load(testFiles).table();
        current = null;
    }

    private static SaveMigrations combine() {
        SaveMigrations packs = fromPacks;
        // The shipped table is only built when no pack table is set.
        SaveMigrations base = packs != null ? packs : shipped();
        SaveMigrations tests = forTests;
        // With no test migrations the base table is returned itself, uncombined.
        return tests.isEmpty() ? base : SaveMigrations.combine(base, tests);
    }

    private static Optional<JsonElement> read(String name) {
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        String path = "/data/fantasy/" + FOLDER + "/" + name + ".json";
        try (InputStream in = Migrations.class.getResourceAsStream(path)) {
            // A missing resource is not an error: empty, with nothing logged.
            if (in == null) return Optional.empty();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return Optional.of(JsonParser.parseReader(reader));
            }
        } catch (IOException | RuntimeException e) {
            Fantasy.LOGGER.error("Couldn't read {} from the mod jar", path, e);
            return Optional.empty();
        }
    }
}
