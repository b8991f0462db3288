/*
 * Each tick, keeps one client-only FantasyBeast ghost for every live GhostSource entity in the
 * client level. tick first collects the sources, then drops map entries whose decoy has died, left
 * or stopped being a source, or whose ghost sits in another level, and finally spawns missing
 * ghosts and re-places every ghost on its decoy. GHOSTS and nextId are shared state: ghost ids
 * count down from FIRST_ID, and clear() resets both.
 */
package com.galvomex.fantasy.client;

import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.GhostSource;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Client-side ghost mounts, one for each live {@link GhostSource} entity.
 */
public final class MountGhosts {

    // Ghost ids count down from here.
    private static final int FIRST_ID = -1_000_000;

    /** Keyed by the decoy entity's id. */
    private static final Map<Integer, FantasyBeast> GHOSTS = new HashMap<>();

    /**
     * Post-decremented per created ghost, so the first gets -1000000 and the next -1000001; only
     * clear() puts it back.
     */
    private static int nextId = FIRST_ID;

    private MountGhosts() {}

    // -----------------------------------------------------------------------
    // Tick loop
    // -----------------------------------------------------------------------

    /** Reconcile ghosts in the world against the client-tracked decoys. */
    public static void tick(final class_310 minecraft) {
        final class_638 level = minecraft.field_1687;
        // With no level, every ghost is dropped and the id counter restarts, so the next world
        // begins again at FIRST_ID.
        if (level == null) {
            clear();
            return;
        }

        // Sources are gathered into a list before the spawn loop, so ghosts are added to the level
        // only after its entities have been walked.
        final List<class_1297> sources = new ArrayList<>();
        for (final class_1297 entity : level.method_18112()) {
            if (entity instanceof GhostSource && entity.method_5805()) {
                sources.add(entity);
            }
        }

        // -------------------------------------------------------------------
        // Drop ghosts whose decoy is gone or which are in another level.
        // -------------------------------------------------------------------
        final Iterator<Map.Entry<Integer, FantasyBeast>> resident = GHOSTS.entrySet().iterator();
        while (resident.hasNext()) {
            final var entry = resident.next();
            // The decoy is fetched by id from the current level, so a removed decoy yields null
            // and fails the check, as does a dead one or a ghost left in an earlier level; the
            // iterator removes the entry safely mid-loop.
            final class_1297 decoy = level.method_8469(entry.getKey());
            final FantasyBeast ghost = entry.getValue();
            if (decoy instanceof GhostSource && decoy.method_5805() && ghost.method_73183() == level) continue;
            remove(level, ghost);
            resident.remove();
        }

        // -------------------------------------------------------------------
        // Spawn / update
        // -------------------------------------------------------------------
        for (final class_1297 entity : sources) {
            final GhostSource source = (GhostSource) entity;
            FantasyBeast ghost = GHOSTS.get(entity.method_5628());
            if (ghost == null) {
                // create can come back empty (no type, an unregistered type, or a failed spawn);
                // nothing is stored then, so creation is tried again next tick.
                ghost = create(level, entity, source).orElse(null);
                if (ghost == null) continue;
                GHOSTS.put(entity.method_5628(), ghost);
            }

            place(ghost, entity);

            // Alpha and tint are refreshed every tick, so changes on the decoy show without
            // rebuilding the ghost.
            ghost.ghostAlpha(source.ghostAlpha(0f));
            ghost.ghostTint(source.ghostTint(), source.ghostGlows());
        }
    }

    // -----------------------------------------------------------------------
    // Create / destroy / place
    // -----------------------------------------------------------------------

    /**
     * Spawns a ghost of the linked source mount's type, or of the type the
     * decoy names.
     */
    private static Optional<FantasyBeast> create(
            final class_638 level,
            final class_1297 entity,
            final GhostSource decoy) {
        // A negative ghostSourceId means no linked mount; then the type comes from the name the
        // decoy gives, looked up in MountCatalog.
        final class_1297 source = decoy.ghostSourceId() >= 0 ? level.method_8469(decoy.ghostSourceId()) : null;
        final Optional<MountType> type =
                source instanceof final FantasyBeast mount ? Optional.of(mount.mountType())
                        : decoy.ghostTypeName().flatMap(MountCatalog::byName);
        if (type.isEmpty() || !ModEntities.mounts().containsKey(type.get())) {
            return Optional.empty();
        }
        final FantasyBeast ghost = ModEntities.create(type.get(), level);
        if (ghost == null) return Optional.empty();

        // Looks are copied from the linked mount first, then the decoy dresses the ghost, and only
        // then is it made a ghost, tinted and started fully transparent.
        if (source instanceof final FantasyBeast mount) ghost.copyLooksFrom(mount);
        decoy.dressGhost(ghost);
        ghost.makeGhost();
        ghost.ghostTint(decoy.ghostTint(), decoy.ghostGlows());
        ghost.ghostAlpha(0f);
        ghost.method_5838(nextId--);

        place(ghost, entity);
        // Start the previous position and rotations here too, so it doesn't
        // interpolate in from elsewhere.
        ghost.field_6014 = ghost.method_23317();
        ghost.field_6036 = ghost.method_23318();
        ghost.field_5969 = ghost.method_23321();
        ghost.field_5982 = ghost.method_36454();
        ghost.field_6220 = ghost.field_6283;
        ghost.field_6259 = ghost.field_6241;

        // Added only after its id and position are set, so it enters the level already on the
        // decoy.
        level.method_53875(ghost);
        return Optional.of(ghost);
    }

    /** Moves and turns a ghost to match a decoy, with no motion of its own. */
    private static void place(final FantasyBeast ghost, final class_1297 decoy) {
        ghost.method_5814(decoy.method_23317(), decoy.method_23318(), decoy.method_23321());
        ghost.method_36456(decoy.method_36454());
        // Body yaw follows a living decoy's body yaw, otherwise its plain yaw.
        ghost.method_5636(decoy instanceof final class_1309 living ? living.field_6283 : decoy.method_36454());
        ghost.method_5847(decoy.method_5791());
        // Velocity is zeroed every placement, so the ghost has no motion of its own between
        // updates.
        ghost.method_18799(class_243.field_1353);
    }

    private static void remove(final class_638 level, final FantasyBeast ghost) {
        // Only a ghost in this very level is removed from it; one in another level is just
        // forgotten by the caller.
        if (ghost.method_73183() == level) {
            level.method_2945(ghost.method_5628(), class_1297.class_5529.field_26999);
        }
    }

    /** Drop all ghosts entirely. */
    public static void clear() {
        final class_310 minecraft = class_310.method_1551();
        for (final FantasyBeast ghost : GHOSTS.values()) {
            // Without a current level, ghosts are dropped from the map without any level removal.
            if (minecraft.field_1687 != null) remove(minecraft.field_1687, ghost);
        }
        GHOSTS.clear();
        nextId = FIRST_ID;
    }
}
