package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.config.SkillSettings;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.data.MountData;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The skill trees shipped in the mod's jar ({@code data/<namespace>/fantasy_skill_tree/<id>.json}), read
 * before any data pack is, so the skills file can have a dial for each of their skills. Names for the
 * file's comments come from the jar's {@code en_us} lang files.
 */
public final class ShippedSkillTrees {

    private ShippedSkillTrees() {}

    public static SkillSettings settings() {
        Map<Id, JsonElement> files = new TreeMap<>();
        Map<String, String> lang = new HashMap<>();
        // The catalogue sits at a known place in the jar, so it leads to the jar's root.
        URL catalog = ShippedSkillTrees.class.getClassLoader().getResource(MountCatalog.RESOURCE);
        if (catalog == null) {
            Fantasy.LOGGER.error("{} is missing from the jar, so no shipped skill tree was read", MountCatalog.RESOURCE);
        } else {
            try {
                read(catalog.toURI(), files, lang);
            } catch (Exception e) {
                Fantasy.LOGGER.error("Couldn't read the shipped skill trees", e);
            }
        }
        List<SkillTree> trees = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                trees.add(SkillTree.parse(id, json));
            } catch (RuntimeException e) {
                // One broken tree loses its dials, not the whole file.
                Fantasy.LOGGER.error("Skipping shipped skill tree {}: {}", id, e.getMessage());
            }
        });
        return SkillSettings.of(trees, key -> Optional.ofNullable(lang.get(key)));
    }

    private static void read(URI catalog, Map<Id, JsonElement> files, Map<String, String> lang) throws IOException {
        FileSystem opened = null;
        Path path;
        try {
            path = Path.of(catalog);
        } catch (FileSystemNotFoundException e) {
            // A jar nobody has opened as a file system yet: open it for this read only.
            opened = FileSystems.newFileSystem(catalog, Map.of());
            path = opened.provider().getPath(catalog);
        }
        try {
            Path root = path;
            for (String ignored : MountCatalog.RESOURCE.split("/")) root = root.getParent();
            for (Path namespace : list(root.resolve("data"))) {
                Path folder = namespace.resolve(MountData.SKILL_TREES);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> walk = Files.walk(folder)) {
                    for (Path file : walk.filter(f -> name(f).endsWith(".json")).sorted().toList()) {
                        // Subfolders stay part of the id, as in a data pack: horse/war.json gives <ns>:horse/war.
                        List<String> parts = new ArrayList<>();
                        for (Path part : folder.relativize(file)) parts.add(name(part));
                        String id = String.join("/", parts);
                        parse(file).ifPresent(json -> {
                            try {
                                files.put(Id.of(name(namespace), id.substring(0, id.length() - ".json".length())), json);
                            } catch (IllegalArgumentException e) {
                                Fantasy.LOGGER.error("Skipping {}: {}", file, e.getMessage());
                            }
                        });
                    }
                }
            }
            for (Path namespace : list(root.resolve("assets"))) {
                Path english = namespace.resolve("lang").resolve("en_us.json");
                if (!Files.isRegularFile(english)) continue;
                parse(english).filter(JsonElement::isJsonObject).ifPresent(json -> json.getAsJsonObject().entrySet()
                        .forEach(entry -> {
                            if (entry.getValue().isJsonPrimitive()) lang.put(entry.getKey(), entry.getValue().getAsString());
                        }));
            }
        } finally {
            if (opened != null) opened.close();
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        }
    }

    /** A file's or folder's name; folder names inside a jar can end with "/". */
    private static String name(Path path) {
        return path.getFileName().toString().replace("/", "");
    }

    private static Optional<JsonElement> parse(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return Optional.of(JsonParser.parseReader(reader));
        } catch (Exception e) {
            Fantasy.LOGGER.error("Skipping {}: not valid JSON ({})", file, e.getMessage());
            return Optional.empty();
        }
    }
}
