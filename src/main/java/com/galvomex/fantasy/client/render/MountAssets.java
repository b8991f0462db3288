package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.WhistleSlot;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.anim.Problem;
import com.galvomex.fantasy.core.anim.rig.MountRig;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.data.JsonResources;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;

/**
 * Every mount's model, animations and controller, loaded from resources and
 * built into rigs on demand.
 *
 * <p>A controller comes from the definition when it carries one inline, and
 * otherwise from the controller file named like the model.
 */
public final class MountAssets extends class_4080<MountAssets.Files> {

    /** Reload listener id. */
    public static final class_2960 ID = Fantasy.id("mount_assets");

    public static final MountAssets INSTANCE = new MountAssets();

    public record Files(Map<Id, class_3298> geometry,
                        Map<Id, class_3298> animations,
                        Map<Id, class_3298> controllers) {
        /**
         * Before the first reload every lookup finds nothing, so build reports each file as
         * missing.
         */
        static final Files EMPTY = new Files(Map.of(), Map.of(), Map.of());
    }

    /**
     * Everything the rig is built from. Definitions that name the same model,
     * the same animations and the same inline controller share a rig.
     */
    private record Key(Id model, Id animations, JsonObject controller) { }

    /** A built rig and its model, shared by every beast that uses the art. */
    public record Loaded(MountRig rig, MountModel model) { }

    private static Files files = Files.EMPTY;
    /**
     * Failures are cached as empty too, so broken art is built and logged once per reload, not
     * every frame.
     */
    private static final Map<Key, Optional<Loaded>> RIGS = new HashMap<>();

    /** Each distinct visuals record resolves once. */
    private static final Map<MountDefinition.Visuals, Optional<Loaded>> BY_VISUALS = new IdentityHashMap<>();

    /** Bumped on every reload, so a finished warm-up runs again afterwards. */
    private static int generation;

    private MountAssets() {
    }

    @Override
    protected Files method_18789(class_3300 resources, class_3695 profiler) {
        // Only gathers resources here. Parsing waits until build first asks for a rig.
        return new Files(
                JsonResources.list(resources, "geo", ".geo.json"),
                JsonResources.list(resources, "animations", ".animation.json"),
                JsonResources.list(resources, "animation_controllers", ".json"));
    }

    @Override
    protected void method_18788(Files loaded, class_3300 resources, class_3695 profiler) {
        // Dropping both caches makes each rig rebuild lazily from the new files. The generation
        // bump makes warmUp run again.
        files = loaded;
        RIGS.clear();
        BY_VISUALS.clear();
        generation++;
        WhistleSlot.clear();
        MountTextures.clear();
    }

    /**
     * The reload generation and data revision the last complete warm-up ran
     * over, or -1 before any.
     */
    private static int warmedGeneration = -1;
    private static int warmedData = -1;

    /**
     * Builds rigs the definitions name ahead of the frames that need them,
     * at most one per call. Once every definition is resolved, the pass is
     * recorded as complete for this generation and data revision.
     */
    public static void warmUp(int dataRevision, java.util.Collection<MountDefinition> definitions) {
        // Skipped only when both the reload generation and the caller's data revision match the
        // last complete pass. A change in either starts a new pass.
        if (warmedGeneration == generation && warmedData == dataRevision) {
            return;
        }

        // at most one build per call
        boolean cached = true;
        // Stops after the first unresolved definition, so one call builds at most one rig. Callers
        // repeat it until a call finds everything cached.
        for (MountDefinition definition : definitions) {
            if (!BY_VISUALS.containsKey(definition.visuals())) {
                cached = false;
                get(definition.visuals());
                break;
            }
        }
        // every definition was already resolved
        if (cached) {
            warmedGeneration = generation;
            warmedData = dataRevision;
        }
    }

    /**
     * Resolves art by its files: visuals naming the same model, animations and
     * controller share a rig.
     */
    public static Optional<Loaded> get(MountDefinition.Visuals visuals) {
        Optional<Loaded> cached = BY_VISUALS.get(visuals);
        if (cached == null) {

            // bounded, since the identity map keeps every visuals record it
            // has ever seen
            if (BY_VISUALS.size() > 512) {
                BY_VISUALS.clear();
            }
            // JsonObject compares by content, so equal inline controllers from different
            // definitions share one entry.
            cached = RIGS.computeIfAbsent(new Key(visuals.model(),
                            visuals.animations(), visuals.animationController()), MountAssets::build);
            BY_VISUALS.put(visuals, cached);
        }
        return cached;
    }

    private static Optional<Loaded> build(Key key) {
        JsonElement model = parse(key.model(), files.geometry().get(key.model()));
        JsonElement animations = parse(key.animations(), files.animations().get(key.animations()));
        // The inline controller must be non-null. An empty object stands for none, and then the
        // controller file named after the model is used.
        JsonObject controller = key.controller().size() > 0
                ? key.controller() : controllerFile(key.model());
        // A file that exists but does not parse is also reported as missing. All three are named
        // in one line.
        if (model == null || animations == null || controller == null) {
            Fantasy.LOGGER.error("Mount art {} is incomplete: geo/{}.geo.json {}, "
                            + "animations/{}.animation.json {}, animation_controllers/{}.json {}",
                    key.model(), key.model().path(), found(model), key.animations().path(), found(animations),
                    key.model().path(), found(controller));
            return Optional.empty();
        }
        try {
            MountRig rig = MountRig.load(key.model().toString(), model, animations,
                    controller, key.controller().size() > 0
                            ? "definition of " + key.model() : key.model() + " controller");
            for (Problem warning : rig.warnings()) {
                Fantasy.LOGGER.warn("{}", warning);
            }
            return Optional.of(new Loaded(rig, MountModel.of(rig.model())));
        } catch (DefinitionException e) {
            // the art is unavailable; the mount is not.
            Fantasy.LOGGER.error("Mount art {} failed to load: {}", key.model(), e.getMessage());
            return Optional.empty();

            // a model nested deeply enough to overrun the stack costs only its
            // own art
        } catch (RuntimeException | StackOverflowError e) {
            Fantasy.LOGGER.error("Mount art {} failed to load", key.model(), e);
            return Optional.empty();
        }
    }

    private static JsonObject controllerFile(Id model) {
        JsonElement controller = parse(model, files.controllers().get(model));
        // A controller file whose top level is not an object counts as missing.
        return controller != null && controller.isJsonObject() ? controller.getAsJsonObject() : null;
    }

    private static JsonElement parse(Id id, class_3298 resource) {
        return resource == null ? null : JsonResources.parse(id, resource).orElse(null);
    }

    private static String found(Object file) {
        return file == null ? "missing" : "found";
    }
}
