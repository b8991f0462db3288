package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.class_3414;

/**
 * Sound events.
 *
 * <p>{@link #MOUNT_SOUNDS} is found from the {@code sounds.json} in the mod jar rather than from a
 * list held here; see {@link #registerMountSounds}.
 */
public final class ModSounds {

    /** Classpath resource, leading slash. */
    private static final String SOUNDS = "/assets/fantasy/sounds.json";

    /** What may follow a mount's name and an underscore in one of its sound events. */
    private static final Pattern MOUNT_SOUND = Pattern.compile("[a-z0-9_]+");

    public static final RegistryEntry<class_3414, class_3414> WHISTLE_COME =
        register("whistle_come");

    public static final RegistryEntry<class_3414, class_3414> WHISTLE_STAY =
        register("whistle_stay");

    public static final RegistryEntry<class_3414, class_3414> WHISTLE_TAG =
        register("whistle_tag");

    /** Sound events named for a mount, keyed by event name. */
    public static final Map<String, RegistryEntry<class_3414, class_3414>> MOUNT_SOUNDS =
        registerMountSounds();

    public static final RegistryEntry<class_3414, class_3414> DIALOGUE_VOICE =
        register("dialogue.voice");

    public static final RegistryEntry<class_3414, class_3414> MILESTONE_LEVEL_UP =
        register("milestone.level_up");

    public static final RegistryEntry<class_3414, class_3414> MILESTONE_SKILL_LEARNED =
        register("milestone.skill_learned");

    public static final RegistryEntry<class_3414, class_3414> MILESTONE_SKILLS_CHANGED =
        register("milestone.skills_changed");

    public static final RegistryEntry<class_3414, class_3414> MILESTONE_RENEWAL =
        register("milestone.renewal");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_DOWNED =
        register("revival.downed");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_REVIVE =
        register("revival.revive");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_FADE =
        register("revival.fade");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_SPIRIT =
        register("revival.spirit");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_MEMORY =
        register("revival.memory");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_STARFALL =
        register("revival.starfall");

    public static final RegistryEntry<class_3414, class_3414> REVIVAL_BURST =
        register("revival.burst");

    private ModSounds() {
    }

    public static void bootstrap() {
        // Loading the class registers the sound events.
    }

    /**
     * Registers every event in {@code sounds.json} that is a catalog mount's name, an underscore,
     * and a suffix matching {@link #MOUNT_SOUND}.
     */
    private static Map<String, RegistryEntry<class_3414, class_3414>> registerMountSounds() {
        // Longest names come first. The result only asks whether any mount matches, so the order
        // changes how soon the search stops, not which events count.
        List<String> mounts = MountCatalog.all().stream()
            .map(MountType::name)
            .sorted(Comparator.comparingInt(String::length).reversed())
            .toList();

        Map<String, RegistryEntry<class_3414, class_3414>> sounds = new LinkedHashMap<>();

        // With a mount "griffin", "griffin_screech" and "griffin_wing_flap" are registered;
        // "griffin", "griffin_", "griffin.roar" and any uppercase suffix are not.
        for (String event : soundEvents()) {
            // This runs while the class loads, so MOUNT_SOUND must stay declared above
            // MOUNT_SOUNDS or it would still be null here.
            boolean owned = mounts.stream().anyMatch(mount ->
                event.startsWith(mount + "_")
                    && MOUNT_SOUND.matcher(event.substring(mount.length() + 1)).matches());

            if (owned) {
                sounds.put(event, register(event));
            }
        }

        // Entries keep the key order of sounds.json, and the map can't be changed afterwards.
        return Collections.unmodifiableMap(sounds);
    }

    /** The event names in the jar's {@code sounds.json}, or none if it is missing or unreadable. */
    private static List<String> soundEvents() {
        // The leading slash resolves from the classpath root; a missing file gives null rather
        // than an exception.
        try (InputStream in = ModSounds.class.getResourceAsStream(SOUNDS)) {

            if (in == null) {
                Fantasy.LOGGER.error("{} isn't in the mod jar, so no mount has its own sounds", SOUNDS);
                return List.of();
            }

            try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Malformed JSON or a top level that isn't an object throws a RuntimeException,
                // caught below, so mount sounds are skipped but the class still loads.
                return List.copyOf(JsonParser.parseReader(reader).getAsJsonObject().keySet());
            }

        } catch (IOException | RuntimeException e) {
            Fantasy.LOGGER.error("Couldn't read {} from the mod jar, so no mount has its own sounds", SOUNDS, e);
            return List.of();
        }
    }

    private static RegistryEntry<class_3414, class_3414> register(String name) {
        // The id is built once here, and the supplier makes the sound event from it whenever it is
        // called.
        var id = Fantasy.id(name);
        return Services.PLATFORM.registerSoundEvent(name, () -> class_3414.method_47908(id));
    }
}
