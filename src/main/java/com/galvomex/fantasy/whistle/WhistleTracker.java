package com.galvomex.fantasy.whistle;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.revival.SpiritRecords;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Where a mount is, as a {@link MountSighting} for its owner: from its spirit record,
 * its live entity, or its last recorded location.
 */
public final class WhistleTracker {
    private WhistleTracker() {}

    /** Sync interval for sightings, in ticks. */
    public static final int SYNC_TICKS = 20;

    /**
     * Where the mount is, or {@link MountSighting#UNKNOWN} if it isn't known or
     * belongs to someone else.
     */
    public static MountSighting locate(class_3222 player, UUID mountId) {
        MinecraftServer server = player.method_51469().method_8503();

        // A spirit record outranks a live entity and a recorded location.
        Optional<SpiritRecords.Entry> spirit = SpiritRecords.get(server).find(mountId);
        if (spirit.isPresent()) {
            SpiritRecords.Entry entry = spirit.get();
            // Another player's spirit reads as unknown, giving away neither state nor place.
            if (!entry.owner().equals(player.method_5667())) {
                return MountSighting.UNKNOWN;
            }
            boolean fading = entry.state() == SpiritRecords.State.SPIRIT;
            // A spirit that hasn't been placed has no position to report.
            SpiritRecords.Place where = fading && !entry.placed() ? SpiritRecords.Place.NOWHERE : entry.where();
            // A downed or spirit mount is never reported as following.
            return new MountSighting(fading ? MountSighting.State.SPIRIT : MountSighting.State.DOWNED, where.dimension(),
                    where.x(), where.y(), where.z(), entry.type(), entry.name(), false);
        }

        // A dead entity, or one that isn't a FantasyBeast, is passed over and the search falls
        // through to the recorded location.
        for (class_3218 level : server.method_3738()) {
            class_1297 found = level.method_66347(mountId);
            if (found instanceof FantasyBeast mount && mount.method_5805()) {
                if (!mount.isOwner(player)) {
                    // Another player's mount is reported as unknown.
                    return MountSighting.UNKNOWN;
                }
                // Following only if the follow target is this very player.
                boolean following = mount.follow().target().filter(player.method_5667()::equals).isPresent();
                return new MountSighting(MountSighting.State.LIVE, Levels.dimensionId(level),
                        mount.method_23317(), mount.method_23318(), mount.method_23321(),
                        MountLocations.typeId(mount), MountLocations.customName(mount), following);
            }
        }

        // A recorded location only counts for the owner; anyone else gets UNKNOWN.
        return MountLocations.get(server).find(mountId)
                .filter(entry -> entry.owner().equals(player.method_5667()))
                .map(MountLocations.Entry::sighting)
                .orElse(MountSighting.UNKNOWN);
    }

    /**
     * Locate the mount and send the sighting to the player.
     */
    public static MountSighting send(class_3222 player, UUID mountId) {
        MountSighting sighting = locate(player, mountId);
        // The payload names the mount, so the client files it under that id.
        Services.PLATFORM.sendToPlayer(player, MountNetwork.WHISTLE_SIGHTING,
                new MountNetwork.SightingPayload(mountId, sighting));
        return sighting;
    }
}
