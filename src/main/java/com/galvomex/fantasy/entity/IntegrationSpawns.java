package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.integration.IntegrationCatalog;
import com.galvomex.fantasy.core.integration.IntegrationRules;
import com.galvomex.fantasy.core.spawn.SpawnSpec;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.class_1959;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * The integration layer as spawning reads it: the chance scale for a
 * species, the spawn-rate scale, whether a spec names a biome explicitly,
 * and whether a species is wanted in a biome at all — all answered per
 * biome through the integration config.
 */
public final class IntegrationSpawns {

    /** Every integration's namespaces, first claimer wins. */
    private static final Map<String, BiomeIntegration> BY_NAMESPACE = index();

    /**
     * Tag keys are cached by their full tag id string, so each key is built once even with
     * concurrent callers.
     */
    private static final Map<String, class_6862<class_1959>> TAGS = new ConcurrentHashMap<>();

    private IntegrationSpawns() {
    }

    private static Map<String, BiomeIntegration> index() {
        Map<String, BiomeIntegration> map = new HashMap<>();
        for (BiomeIntegration integration : IntegrationCatalog.all()) {
            // When two integrations claim a namespace, the one earlier in IntegrationCatalog.all()
            // keeps it.
            integration.namespaces().forEach(namespace -> map.putIfAbsent(namespace, integration));
        }
        // The index is immutable once built.
        return Map.copyOf(map);
    }

    /** The integration owning a biome id's namespace. */
    public static Optional<BiomeIntegration> of(Id biome) {
        return Optional.ofNullable(BY_NAMESPACE.get(biome.namespace()));
    }

    public static Optional<BiomeIntegration> of(class_6880<class_1959> biome) {
        // A biome holder without a registry key belongs to no integration.
        return biome.method_40230().flatMap(key -> of(Lookup.id(Levels.keyId(key))));
    }

    /** The effective spawn chance for this species at this biome. */
    public static double chance(MountType type, class_6880<class_1959> biome, SpawnSpec spec) {
        // The chance is 1, meaning unscaled, when the biome is unkeyed, unclaimed or named by the
        // spec.
        return governing(biome, spec).map(settings -> IntegrationRules.chance(settings, type.id())).orElse(1d);
    }

    /** The spawn-rate scale for this biome. */
    public static double rate(class_6880<class_1959> biome, SpawnSpec spec) {
        return governing(biome, spec).map(IntegrationRules::rate).orElse(1d);
    }

    /** The integration settings governing this biome, unless the spec names the biome explicitly. */
    private static Optional<IntegrationRules.Settings> governing(class_6880<class_1959> biome, SpawnSpec spec) {
        Optional<Id> id = biome.method_40230().map(key -> Lookup.id(Levels.keyId(key)));
        if (id.isEmpty()) return Optional.empty();
        Optional<BiomeIntegration> integration = of(id.get());
        // A biome named directly by the spec ignores the integration settings entirely.
        if (integration.isEmpty() || namedBySpec(spec, id.get())) return Optional.empty();
        return Optional.of(FantasyConfigs.integration(integration.get()));
    }

    /** Should this species exist at this biome at all? */
    public static boolean listed(MountType type, Id biome, Optional<SpawnSpec> spec) {
        Optional<BiomeIntegration> integration = of(biome);
        // Biomes outside every integration are always listed.
        if (integration.isEmpty()) return true;
        // An explicit spawn spec is authoritative over the integration's settings.
        if (spec.filter(s -> namedBySpec(s, biome)).isPresent()) return true;
        IntegrationRules.Settings settings = FantasyConfigs.integration(integration.get());
        // The chance must be strictly positive. A chance of 0 removes the species outright instead
        // of scaling its spawns to nothing.
        return settings.allEnabled()
                && settings.enabled()
                && !settings.excludes(type.id())
                && settings.chance() > 0d;
    }

    /** Whether the biome carries the integration's tag for this species. */
    public static boolean inLands(class_6880<class_1959> biome, MountType type) {
        return in(biome, type, false);
    }

    /**
     * Whether the biome carries this species' cave tag
     * ({@code <namespace>:integrations/<integration>/caves/<species>}).
     */
    public static boolean inCaves(class_6880<class_1959> biome, MountType type) {
        return in(biome, type, true);
    }

    private static boolean in(class_6880<class_1959> biome, MountType type, boolean caves) {
        Optional<BiomeIntegration> integration = of(biome);
        if (integration.isEmpty()) return false;
        // The cave tag takes the species' namespace, while the lands tag is built by the
        // integration itself.
        Id tag = caves
                ? Id.of(type.id().namespace(), "integrations/" + integration.get().id() + "/caves/" + type.id().path())
                : integration.get().tag(type.id());
        return biome.method_40220(TAGS.computeIfAbsent(tag.toString(),
                key -> class_6862.method_40092(class_7924.field_41236, Lookup.identifier(tag))));
    }

    private static boolean namedBySpec(SpawnSpec spec, Id biome) {
        return Stream.of(spec.biomes(), spec.caveBiomes(), spec.optionalBiomes(), spec.optionalCaveBiomes())
                .flatMap(Collection::stream)
                .anyMatch(entry -> !entry.tag() && entry.id().equals(biome));
    }
}
