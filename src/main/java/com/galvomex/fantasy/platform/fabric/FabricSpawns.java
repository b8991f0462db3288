/*
 * Reads the fantasy_spawn JSON files in the mod's own data folder. Each spec with a positive
 * weight whose mount is in MountCatalog adds that mount's entity type as a natural spawn to the
 * biomes of tag <namespace>:spawns/<name>. Namespaces and files are visited in sorted order. An IO
 * failure stops the whole pass with an IllegalStateException.
 */
package com.galvomex.fantasy.platform.fabric;

/**
 * Adds the natural spawns described by the mod's {@code fantasy_spawn} files to the biomes of their
 * {@code spawns/<name>} tags.
 */
final class FabricSpawns {

    private FabricSpawns() {}

    /**
     * Each file looks up its mount in MountCatalog and its type in ModEntities, so those must be
     * ready when this runs.
     */
    static void register() {
        // Throws if no loaded mod has the id fantasymounts, or if its container has no data
        // folder.
        net.fabricmc.loader.api.ModContainer mod = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer("fantasymounts").orElseThrow();
        java.nio.file.Path data = mod.findPath("data")
                .orElseThrow(() -> new IllegalStateException("The mod jar has no data folder"));
        try (java.util.stream.Stream<java.nio.file.Path> namespaces = java.nio.file.Files.list(data)) {
            // Sorting keeps the order of addSpawn calls the same from run to run.
            for (java.nio.file.Path namespace : namespaces.sorted().toList()) {
                java.nio.file.Path specs = namespace.resolve("fantasy_spawn");
                if (!java.nio.file.Files.isDirectory(specs)) continue;
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(specs)) {
                    for (java.nio.file.Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                        // For example, a folder listed as mymod/ gives the namespace mymod.
                        register(namespace.getFileName().toString().replace("/", ""), file);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Couldn't read the mod's spawn specs", e);
        }
    }

    private static void register(String namespace, java.nio.file.Path file) throws java.io.IOException {
        // For example, dragon.json becomes the name dragon within that namespace.
        String name = file.getFileName().toString().replaceFirst("\\.json$", "");
        com.galvomex.fantasy.core.Id mount = com.galvomex.fantasy.core.Id.of(namespace, name);
        com.galvomex.fantasy.core.spawn.SpawnSpec spec;
        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
            spec = com.galvomex.fantasy.core.spawn.SpawnSpec.parse(mount,
                    com.google.gson.JsonParser.parseReader(reader));
        }
        // The file is parsed before this check, so skipped specs (weight 0 or less, or a mount
        // missing from the catalog) are still read.
        if (spec.weight() <= 0 || com.galvomex.fantasy.core.catalog.MountCatalog.byId(mount).isEmpty()) return;
        net.minecraft.class_1299<?> type = com.galvomex.fantasy.registry.ModEntities.type(
                com.galvomex.fantasy.core.catalog.MountCatalog.byId(mount).get());
        // The mount spawns in the biomes of the tag spawns/<name>.
        net.minecraft.class_6862<net.minecraft.class_1959> biomes = net.minecraft.class_6862.method_40092(
                net.minecraft.class_7924.field_41236,
                com.galvomex.fantasy.compat.Lookup.identifier(namespace, "spawns/" + name));
        // The first type argument comes from the entity type itself; the weight and the group
        // sizes come from the spec.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.tag(biomes),
                type.method_5891(), type, spec.weight(), spec.minGroup(), spec.maxGroup());
    }
}
