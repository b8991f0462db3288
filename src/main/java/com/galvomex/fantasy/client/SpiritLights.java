package com.galvomex.fantasy.client;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.entity.SpiritLight;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.revival.RevivalNotice;
import com.galvomex.fantasy.revival.RevivalSightings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_638;

/**
 * Client-only {@link SpiritLight} beacons over the revival notices that have
 * a position in the current dimension.
 *
 * <p>Each tick the set of lights is compared against the notices that are
 * wanted now: lights that are no longer wanted, were removed, or belong to
 * another level are dropped, and missing ones are created.
 */
public final class SpiritLights {

    /** Start of a negative id band for the locally created lights. */
    private static final int FIRST_ID = -2_000_000;
    /**
     * Keyed by mount UUID, so there is at most one light per mount.
     */
    private static final Map<UUID, SpiritLight> LIGHTS = new HashMap<>();
    private static int nextId = FIRST_ID;

    private SpiritLights() {}

    /** Called once per client tick. */
    public static void tick(class_310 minecraft) {
        class_638 level = minecraft.field_1687;
        if (level == null) {
            // Leaving the world drops all lights and restarts the id band.
            clear();
            return;
        }

        boolean show = RevivalSightings.markerAllowed()
                && FantasyConfigs.client().get(FantasySettings.Client.REVIVAL_BEAM);
        String here = Levels.dimensionId(level);
        // Rebuilt every tick. When show is false it stays empty, so the loop below drops every
        // light.
        Map<UUID, RevivalNotice> wanted = new HashMap<>();
        if (show) {
            for (RevivalNotice notice : RevivalSightings.notices()) {
                if (notice.located() && notice.dimension().equals(here)) {
                    // If two notices name the same mount, the later one in iteration replaces the
                    // earlier.
                    wanted.put(notice.mount(), notice);
                }
            }
        }

        // Drop lights that are no longer wanted or no longer live in this level.
        for (var it = LIGHTS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, SpiritLight> entry = it.next();
            SpiritLight light = entry.getValue();
            // A light is also dropped once it is removed or its level is not this one, and it is
            // recreated below if still wanted.
            if (!wanted.containsKey(entry.getKey())
                    || light.method_31481() || light.method_73183() != level) {
                remove(level, light);
                it.remove();
            }
        }
        // With nothing wanted, the entity scan and creation are skipped.
        if (wanted.isEmpty()) return;

        // Current positions of loaded spirits and downed bodies, so the lights follow them.
        Map<UUID, class_243> live = new HashMap<>();
        // If a spirit and a downed body both match one mount, whichever is met later sets the
        // position.
        for (class_1297 entity : level.method_18112()) {
            if (entity instanceof MountSpirit spirit && spirit.method_5805()) {
                spirit.mountId().filter(wanted::containsKey)
                        .ifPresent(id -> live.put(id, spirit.method_73189()));
            } else if (entity instanceof FantasyBeast mount && mount.downed()
                    && !mount.isGhost() && wanted.containsKey(mount.method_5667())) {
                live.put(mount.method_5667(), mount.method_73189());
            }
        }

        for (RevivalNotice notice : wanted.values()) {
            SpiritLight light = LIGHTS.get(notice.mount());
            if (light == null) {
                light = create(level);
                // A failed creation is simply retried on the next tick.
                if (light == null) continue;
                LIGHTS.put(notice.mount(), light);
            }
            // When neither a spirit nor a body is loaded, the notice's stored coordinates are
            // used.
            class_243 at = live.getOrDefault(notice.mount(), new class_243(notice.x(), notice.y(), notice.z()));
            light.method_5814(at.field_1352, at.field_1351, at.field_1350);
            // Previous position too, so the light does not interpolate in from elsewhere.
            light.field_6014 = at.field_1352;
            light.field_6036 = at.field_1351;
            light.field_5969 = at.field_1350;
            light.mount = notice.mount();
            light.downed = notice.state() == RevivalNotice.State.DOWNED;
            light.until = notice.until();
        }
    }

    private static SpiritLight create(class_638 level) {
        SpiritLight light = ModEntities.SPIRIT_LIGHT.get()
                .method_5883(level, class_3730.field_16461);
        if (light == null) return null;
        // Ids count down from FIRST_ID: the first light gets -2000000, the next -2000001.
        light.method_5838(nextId--);
        level.method_53875(light);
        return light;
    }

    private static void remove(class_638 level, SpiritLight light) {
        // Removes only from the level the light is in and only once, so a second call does
        // nothing.
        if (light.method_73183() == level && !light.method_31481()) {
            level.method_2945(light.method_5628(), class_1297.class_5529.field_26999);
        }
    }

    /** Removes every light and restarts the id band. */
    public static void clear() {
        class_310 minecraft = class_310.method_1551();
        for (SpiritLight light : LIGHTS.values()) {
            // Without a level the lights are only forgotten, not removed.
            if (minecraft.field_1687 != null) remove(minecraft.field_1687, light);
        }
        LIGHTS.clear();
        nextId = FIRST_ID;
    }
}
