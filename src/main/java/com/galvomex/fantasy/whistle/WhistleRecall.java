package com.galvomex.fantasy.whistle;

import com.galvomex.fantasy.compat.Leads;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.SafeLanding;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.revival.SpiritRecords;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

/**
 * Whistling a mount back to its owner. A loaded mount is brought at once; otherwise
 * its last-known chunk is held until the mount loads, and the recall gives up when
 * the chunk has settled without it or the time runs out.
 */
public final class WhistleRecall {
    /** Ticks before the same player may whistle again. */
    public static final int COOLDOWN_TICKS = 100;
    /** Ticks a recall may wait for its mount before giving up. */
    public static final int TIMEOUT_TICKS = 2400;
    /** Wall-clock time a recall must also have waited before it gives up. */
    public static final long TIMEOUT_NANOS = 120L * 1_000_000_000L;

    /**
     * Tells the player why a downed or spirit mount can't be called, or returns
     * {@code false} if the mount has no spirit record owned by them.
     */
    public static boolean fallen(class_3222 player, UUID mountId) {
        MinecraftServer server = player.method_51469().method_8503();
        Optional<SpiritRecords.Entry> spirit = SpiritRecords.get(server).find(mountId)
                .filter(found -> found.owner().equals(player.method_5667()));
        if (spirit.isEmpty()) {
            return false;
        }
        class_2561 name = spirit.get().name().isEmpty()
                ? CompanionMemoryItem.kindName(spirit.get().type())
                : class_2561.method_43470(spirit.get().name());
        boolean fading = spirit.get().state() == SpiritRecords.State.SPIRIT;
        Players.actionBar(player, class_2561.method_43469(
                fading ? "fantasy.whistle.recall.spirit" : "fantasy.whistle.recall.downed", name));
        return true;
    }
    /** While a recall waits, the chunk's hold is renewed this often, in ticks. */
    private static final int HOLD_EVERY = 10;
    /** How many rings beyond the first the landing search tries. */
    private static final int SEARCH_RINGS = 4;
    /** Vertical offsets tried at each column, in order. */
    private static final int[] SEARCH_HEIGHTS = {0, 1, -1, 2, -2};
    /** Footprint checks allowed per search before giving up. */
    private static final int MAX_BOX_CHECKS = 256;
    /** How long an arrived mount outside the owner's loaded chunks is watched, in ticks. */
    private static final int ARRIVAL_WATCH_TICKS = 30 * 20;

    /** The recalls waiting for their mount, by player UUID. One per player. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** The tick from which each player may whistle again, by player UUID. */
    private static final Map<UUID, Integer> READY_AT = new HashMap<>();
    /** Called-back mounts still being watched, by mount UUID. */
    private static final Map<UUID, Arrival> ARRIVALS = new HashMap<>();

    private record Pending(UUID mount, String dimension, class_1923 chunk, class_2561 name,
                           int deadline, long giveUpAt) {
        /** Expired only once both the tick deadline and the wall-clock deadline have passed. */
        boolean expired(int now) {
            // Subtracting before comparing keeps the wall-clock test right even if
            // System.nanoTime() wraps past Long.MAX_VALUE, which a plain nanoTime() >= giveUpAt
            // would not.
            return now >= deadline && System.nanoTime() - giveUpAt >= 0;
        }
    }

    private record Arrival(UUID owner, int until) {}

    private WhistleRecall() {}

    public static boolean enabled() {
        return FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_RECALL);
    }

    /**
     * Whether the mount is missing, farther than the given range, or more chunks away
     * than the simulation distance.
     */
    public static boolean outOfReach(Optional<FantasyBeast> mount, class_1657 player, double whistleRange) {
        if (mount.isEmpty() || mount.get().method_5739(player) > whistleRange) {
            return true;
        }
        // The simulation distance is read from a server level; off one the mount counts as out of
        // reach.
        if (!(player.method_73183() instanceof class_3218 level)) {
            return true;
        }
        int simulation = level.method_8503().method_3760().method_38651();
        // Shifting by 4 turns a block coordinate into a chunk coordinate, so dx and dz count
        // chunks.
        int dx = Math.abs((mount.get().method_31477() >> 4) - (player.method_31477() >> 4));
        int dz = Math.abs((mount.get().method_31479() >> 4) - (player.method_31479() >> 4));
        // Chebyshev distance, so a diagonal chunk counts as one step, the same as a straight one.
        return Math.max(dx, dz) > simulation;
    }

    /** Try to bring a mount back to its owner. */
    public static boolean request(class_3222 player, UUID mountId) {
        MinecraftServer server = player.method_51469().method_8503();
        // Only one recall per player: any second whistle is refused while one waits, whichever
        // mount it names.
        Pending waiting = PENDING.get(player.method_5667());
        if (waiting != null) {
            Players.actionBar(player, waiting.mount().equals(mountId)
                    ? class_2561.method_43469("fantasy.whistle.recall.already", waiting.name())
                    : class_2561.method_43471("fantasy.whistle.recall.wait"));
            return false;
        }

        int now = server.method_3780();
        Integer readyAt = READY_AT.get(player.method_5667());
        if (readyAt != null && now < readyAt) {
            Players.actionBar(player, class_2561.method_43471("fantasy.whistle.recall.wait"));
            return false;
        }

        // The cooldown starts before the mount is looked up, so a whistle that then fails still
        // uses it up.
        readyAt = now + COOLDOWN_TICKS;
        READY_AT.put(player.method_5667(), readyAt);

        Optional<class_1297> loaded = find(server, mountId);
        if (loaded.isPresent()) {
            return bring(player, loaded.get());
        }

        // A recorded location only counts for the player who owns the mount.
        Optional<MountLocations.Entry> entry = MountLocations.get(server).find(mountId)
                .filter(found -> found.owner().equals(player.method_5667()));
        if (entry.isEmpty()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.whistle.recall.unknown"));
            return false;
        }

        MountSighting seen = entry.get().sighting();
        class_2561 name = name(seen);
        if (seen.state() == MountSighting.State.GONE) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.gone", name));
            return false;
        }

        Optional<class_3218> level = level(server, seen.dimension());
        if (level.isEmpty()) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.unreachable", name));
            return false;
        }

        // Floor before shifting so negative coordinates land in the right chunk: x = -0.5 floors
        // to -1, chunk -1, where an int cast would give 0 and chunk 0.
        class_1923 chunk = new class_1923(
                class_3532.method_15357(seen.x()) >> 4,
                class_3532.method_15357(seen.z()) >> 4);
        // The chunk is held before the recall is queued, so the first tick already has it loading.
        Levels.holdChunk(level.get(), chunk);
        PENDING.put(player.method_5667(), new Pending(
                mountId, seen.dimension(), chunk, name, now + TIMEOUT_TICKS, System.nanoTime() + TIMEOUT_NANOS));
        Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.coming", name));
        return true;
    }

    /** Wait on held chunks for their mounts, then complete or give up. */
    public static void tick(MinecraftServer server) {
        // Nothing waiting or watched: skip the tick's work entirely.
        if (PENDING.isEmpty() && ARRIVALS.isEmpty()) {
            return;
        }
        int now = server.method_3780();
        // Arrivals added by bring() in the loop below are first checked on the next tick.
        watchArrivals(server, now);

        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            Pending pending = e.getValue();
            class_3222 player = Players.connected(server, e.getKey()).orElse(null);
            // A recall whose player left, died or is spectating, or whose feature was switched
            // off, is dropped with no message.
            if (player == null || !player.method_5805() || player.method_7325()
                    || !enabled() || !FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_ALLOWED)) {
                it.remove();
                continue;
            }
            // A loaded mount is taken before the expiry check, so one that loads on the last tick
            // still comes.
            Optional<class_1297> loaded = find(server, pending.mount());
            if (loaded.isPresent()) {
                it.remove();
                bring(player, loaded.get());
                continue;
            }
            Optional<class_3218> level = level(server, pending.dimension());
            // A chunk that is loaded and ticking without the mount means it isn't there; waiting
            // longer would not help.
            if (level.isEmpty() || pending.expired(now) || settled(level.get(), pending.chunk())) {
                it.remove();
                Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.unreachable", pending.name()));
                continue;
            }
            // deadline - now starts at TIMEOUT_TICKS (a multiple of 10) and drops by one each
            // tick, so this renews every 10 ticks. Java's % gives 0 for -10 or -20 too, so
            // renewals go on while the recall waits past the tick deadline for the wall-clock one.
            if ((pending.deadline() - now) % HOLD_EVERY == 0) {
                Levels.holdChunk(level.get(), pending.chunk());
            }
        }
    }

    /**
     * Whether the chunk's entities are loaded and its position ticks entities, so a
     * mount still missing there isn't coming.
     */
    private static boolean settled(class_3218 level, class_1923 chunk) {
        return Levels.entitiesLoaded(level, chunk)
                && level.method_37118(new class_2338(chunk.method_33940(), 0, chunk.method_33942()));
    }

    public static void onLogout(class_3222 player) {
        PENDING.remove(player.method_5667());
        READY_AT.remove(player.method_5667());
        // Arrival watches are keyed by mount, so the owner's entries are found by value.
        ARRIVALS.values().removeIf(arrival -> arrival.owner().equals(player.method_5667()));
    }

    public static void clear() {
        PENDING.clear();
        READY_AT.clear();
        ARRIVALS.clear();
    }

    /**
     * Retracks a watched mount once its owner has its chunk loaded; stops watching
     * when the owner is gone, the mount is gone or the watch runs out.
     */
    private static void watchArrivals(MinecraftServer server, int now) {
        Iterator<Map.Entry<UUID, Arrival>> it = ARRIVALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Arrival> e = it.next();
            class_3222 owner = Players.connected(server, e.getValue().owner()).orElse(null);
            Optional<class_1297> mount = find(server, e.getKey());
            // Once the watch ends, however it ends, the mount is retracked no more.
            if (owner == null || mount.isEmpty() || now >= e.getValue().until()) {
                it.remove();
                continue;
            }
            if (Players.hasChunk(owner, mount.get().method_31477() >> 4, mount.get().method_31479() >> 4)) {
                if (!mount.get().method_5782()) {
                    WorldActions.retrack(mount.get());
                }
                // The watch ends once the owner has the chunk, whether or not the mount was
                // retracked.
                it.remove();
            }
        }
    }

    /** Whether this player has a recall in flight. */
    public static boolean waiting(class_1657 player) {
        return PENDING.containsKey(player.method_5667());
    }

    /** Forget this player's whistle cooldown. */
    public static void forgetCooldown(class_1657 player) {
        READY_AT.remove(player.method_5667());
    }

    /**
     * Bring the player's tame mount next to them and make it follow.
     *
     * A leashed mount is untied and its lead given to the player, or dropped at their
     * feet if it doesn't fit.
     */
    private static boolean bring(class_3222 player, class_1297 found) {
        if (!(found instanceof FantasyBeast mount) || !mount.method_5805()) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.unreachable", found.method_5477()));
            return false;
        }
        if (!mount.isTame() || !mount.isOwner(player)) {
            Players.actionBar(player, class_2561.method_43471("fantasy.mount.not_yours"));
            return false;
        }
        if (mount.downed()) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.downed", mount.method_5477()));
            return false;
        }
        // Already together: nothing to move, and the recall counts as a success.
        if (player.method_5668() == mount.method_5668()) {
            return true;
        }
        class_1297 driver = mount.method_5642();
        // A mount driven by a player who may manage it is left alone rather than pulled out from
        // under them.
        if (driver instanceof class_1657 holder && mount.mayManage(holder)) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.ridden", holder.method_5477(), mount.method_5477()));
            return false;
        }
        if (!(player.method_51469() instanceof class_3218 here)) {
            return false;
        }
        Optional<class_243> spot = landingSpot(here, player, mount.method_17681(), mount.method_17682());
        if (spot.isEmpty()) {
            Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.no_room", mount.method_5477()));
            return false;
        }
        // Passengers and lead are taken off before the move so neither is carried or stretched
        // along.
        boolean wasLed = free(mount);
        class_243 to = spot.get();
        // atan2 of the offset toward the player, in radians, times 180/π gives degrees; less 90
        // turns that into yaw facing the player. Player one block +z of the spot: atan2(1, 0) =
        // 90°, minus 90 = 0, which faces +z.
        float yRot = (float) (class_3532.method_15349(player.method_23321() - to.field_1350, player.method_23317() - to.field_1352)
                * 57.2957763671875) - 90.0F;

        // Within the same level the mount teleports; across levels it is moved and
        // may come back as a new entity.
        FantasyBeast arrived;
        // Identity test: the mount's level is the very level object the player stands in.
        if (mount.method_73183() == here) {
            mount.teleportWithRiders(to);
            mount.method_36456(yRot);
            WorldActions.retrack(mount);
            arrived = mount;
        } else {
            Optional<class_1297> moved = WorldActions.moveTo(mount, here, to, yRot);
            if (moved.isEmpty() || !(moved.get() instanceof FantasyBeast copy)) {
                // The move failed: drop the untied lead where the mount still is.
                if (wasLed && mount.method_73183() instanceof class_3218 there) {
                    dropLead(there, mount.method_73189());
                }
                Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.unreachable", mount.method_5477()));
                return false;
            }
            arrived = copy;
        }

        // The lead goes to the player, or drops at their feet if it doesn't fit.
        if (wasLed && !player.method_31548().method_7394(new class_1799(class_1802.field_8719))) {
            dropLead(here, player.method_73189());
        }
        // Motion and pathing left over from before the move are cleared so the follow starts from
        // rest.
        arrived.method_18799(class_243.field_1353);
        arrived.method_38785();
        arrived.method_5942().method_6340();
        arrived.follow().start(player);
        // Recording the new spot lets later recalls and sightings find the mount here.
        MountLocations.record(arrived);

        // A mount landing outside the player's loaded chunks is watched so it can be
        // retracked once they have it.
        if (!Players.hasChunk(player, arrived.method_31477() >> 4, arrived.method_31479() >> 4)) {
            // Watched for ARRIVAL_WATCH_TICKS (600 ticks) from now.
            ARRIVALS.put(arrived.method_5667(), new Arrival(player.method_5667(),
                    player.method_51469().method_8503().method_3780() + ARRIVAL_WATCH_TICKS));
        }
        Players.actionBar(player, class_2561.method_43469("fantasy.whistle.recall.arrived", arrived.method_5477()));
        // The client gets the new sighting at once instead of at the next sync.
        WhistleTracker.send(player, arrived.method_5667());
        return true;
    }

    /** Dismount every passenger and the mount itself, then untie it. Whether it was leashed. */
    private static boolean free(FantasyBeast mount) {
        // Walk a copy, since dismounting changes the passenger list being walked.
        for (class_1297 passenger : List.copyOf(mount.method_5685())) {
            passenger.method_5848();
            if (passenger instanceof class_1309 living) SafeLanding.setDown(living);
            if (passenger instanceof class_1657 rider) {
                Players.actionBar(rider, class_2561.method_43471("fantasy.whistle.called_away"));
            }
        }
        mount.method_5848();
        // The result tells bring() whether a lead has to be given back.
        if (!mount.method_60953()) return false;
        Leads.untie(mount);
        return true;
    }

    /** Drop a lead item at the given position. */
    private static void dropLead(class_3218 level, class_243 at) {
        class_1542 item = new class_1542(level, at.field_1352, at.field_1351, at.field_1350,
                new class_1799(class_1802.field_8719));
        item.method_6975();
        level.method_8649(item);
    }

    /**
     * A landing spot around the player, starting far enough out to clear the mount's
     * width.
     */
    public static Optional<class_243> landingSpot(class_3218 level, class_1657 player, double width, double height) {
        // The first ring clears half the mount's width plus half a block: width 1.4 gives
        // ceil(1.2) = 2; width 3 gives ceil(2.0) = 2.
        return landingSpot(level, player.method_73189(), class_3532.method_15384(width / 2.0 + 0.5), width, height);
    }

    /**
     * Searches square rings around {@code centre}, from {@code firstRing} out to
     * {@code firstRing + SEARCH_RINGS} blocks, for solid, harmless ground with room
     * for the box.
     */
    public static Optional<class_243> landingSpot(class_3218 level, class_243 centre, int firstRing, double width, double height) {
        int px = class_3532.method_15357(centre.field_1352);
        int py = class_3532.method_15357(centre.field_1351);
        int pz = class_3532.method_15357(centre.field_1350);
        int checks = 0;
        class_2338.class_2339 below = new class_2338.class_2339();
        // Rings firstRing to firstRing + SEARCH_RINGS inclusive, five in all.
        for (int ring = firstRing; ring <= firstRing + SEARCH_RINGS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only cells on this ring's edge; inner cells were tried by smaller rings.
                    // Ring r has 8r cells, so rings 2 to 6 give 160 columns and 800 candidates.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    for (int offset : SEARCH_HEIGHTS) {
                        // The block under the feet, which must be loaded, solid and harmless.
                        below.method_10103(px + dx, py + offset - 1, pz + dz);
                        if (!level.method_22340(below)) {
                            continue;
                        }
                        net.minecraft.class_2680 ground = level.method_8320(below);
                        if (ground.method_26220(level, below).method_1110() || harms(ground)) {
                            continue;
                        }
                        // Feet stand at the centre of the column, on top of the block below.
                        class_243 feet = new class_243(px + dx + 0.5, py + offset, pz + dz + 0.5);
                        if (fits(level, feet, width, height)) {
                            return Optional.of(feet);
                        }
                        // Only failed box checks count toward the budget; unloaded or unsuitable
                        // ground is skipped for free.
                        if (++checks >= MAX_BOX_CHECKS) {
                            return Optional.empty();
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /** Blocks that hurt or trap a mount standing in or on them. */
    private static boolean harms(net.minecraft.class_2680 ground) {
        return ground.method_26164(class_3481.field_21952)
                || ground.method_26164(class_3481.field_23799)
                || ground.method_27852(class_2246.field_10092)
                || ground.method_27852(class_2246.field_10029)
                || ground.method_27852(class_2246.field_16999)
                || ground.method_27852(class_2246.field_10606)
                || ground.method_27852(class_2246.field_27879);
    }

    /**
     * The point itself if the box fits there, with water and optionally lava allowed
     * inside it; otherwise a landing spot around it.
     */
    public static Optional<class_243> returnSpot(class_3218 level, class_243 point, double width, double height,
                                                 boolean lavaSafe) {
        if (fits(level, point, width, height, true, lavaSafe)) {
            return Optional.of(point);
        }
        // The fallback search starts right next to the point rather than a width away.
        return landingSpot(level, point, 1, width, height);
    }

    /** Whether the box fits at {@code feet} with no fluid inside it. */
    private static boolean fits(class_3218 level, class_243 feet, double width, double height) {
        return fits(level, feet, width, height, false, false);
    }

    /**
     * Whether a box of this size standing at {@code feet} is in loaded chunks, inside
     * the world border, free of collisions and of harmful blocks. {@code water} and
     * {@code lava} allow those fluids inside the box; any other fluid rules it out.
     */
    private static boolean fits(class_3218 level, class_243 feet, double width, double height, boolean water, boolean lava) {
        // The box is centred horizontally on the feet and rises height blocks from them.
        double half = width / 2.0;
        class_238 box = new class_238(feet.field_1352 - half, feet.field_1351,
                feet.field_1350 - half, feet.field_1352 + half, feet.field_1351 + height,
        feet.field_1350 + half);
        // Only the four bottom corners are checked for loading; a box under 16 blocks wide spans
        // at most 2 by 2 chunks, so these cover every chunk it touches.
        if (!level.method_22340(class_2338.method_49637(box.field_1323, feet.field_1351, box.field_1321))
                || !level.method_22340(class_2338.method_49637(box.field_1320, feet.field_1351, box.field_1324))
                || !level.method_22340(class_2338.method_49637(box.field_1323, feet.field_1351, box.field_1324))
                || !level.method_22340(class_2338.method_49637(box.field_1320, feet.field_1351, box.field_1321))
                || !level.method_8621().method_11966(box) || !level.method_18026(box)
                || (!water && !lava && level.method_22345(box))) {
            return false;
        }
        // && binds tighter than ||: a block rules the box out if it harms, or if it holds fluid
        // that is neither allowed water nor allowed lava.
        return level.method_29546(box).noneMatch(state -> harms(state)
                || !state.method_26227().method_15769()
                && (!water || !state.method_26227().method_15767(class_3486.field_15517))
                && (!lava || !state.method_26227().method_15767(class_3486.field_15518)));
    }

    /** A live entity with this id in any level. */
    private static Optional<class_1297> find(MinecraftServer server, UUID id) {
        // Levels are searched in order and the first live match wins.
        for (class_3218 level : server.method_3738()) {
            class_1297 entity = level.method_66347(id);
            // A removed entity still in the lookup is passed over.
            if (entity != null && !entity.method_31481()) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    /** The loaded level with this dimension id. */
    private static Optional<class_3218> level(MinecraftServer server, String dimension) {
        for (class_3218 level : server.method_3738()) {
            if (Levels.dimensionId(level).equals(dimension)) return Optional.of(level);
        }
        return Optional.empty();
    }

    private static class_2561 name(MountSighting seen) {
        if (!seen.name().isEmpty()) return class_2561.method_43470(seen.name());
        // A type id such as "minecraft:horse" becomes the key "entity.minecraft.horse".
        if (!seen.type().isEmpty()) return class_2561.method_43471("entity." + seen.type().replace(':', '.'));
        return class_2561.method_43471("fantasy.whistle.tooltip.a_mount");
    }
}
