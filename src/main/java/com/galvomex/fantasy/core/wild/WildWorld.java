package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The wild side of the world a mount reads and acts through: blocks, time, the living,
 * and the sounds a player would recognise.
 */
public interface WildWorld {

    /** Whether the block at {@code pos} is of {@code terrain}. */
    boolean is(BlockPos3 pos, Terrain terrain);

    /** Whether the block at {@code pos} is any of {@code terrains}: {@link #is} tried for each in turn. */
    default boolean isAny(BlockPos3 pos, Set<Terrain> terrains) {
        // Stops at the first match. An empty set is always false.
        for (Terrain terrain : terrains) {
            if (is(pos, terrain)) return true;
        }
        return false;
    }

    /** A block near {@code centre} of one of {@code terrains} that {@code accept} passes; empty if none in reach. */
    Optional<BlockPos3> find(BlockPos3 centre, int radius, int vertical, Set<Terrain> terrains, Predicate<BlockPos3> accept);

    /** The surface height of this column. */
    int surfaceY(int x, int z);

    /** The floor height under a mount at {@code eyeY} over column {@code (x, z)}. */
    int floorY(int x, int z, int eyeY);

    /** True when {@code pos} is in {@code biome}. */
    boolean biome(Vec3 pos, IdRef biome);

    /** The world's time of day. */
    long dayTime();

    /** True while rain reaches {@code pos}. */
    boolean rainingAt(BlockPos3 pos);

    boolean thundering();

    int moonPhase();

    /** Living entities within {@code radius} blocks of {@code centre} matching any of {@code mobTags}. */
    List<EntityRef> prey(Vec3 centre, double radius, List<IdRef> mobTags);

    /** Like {@link #find(BlockPos3, int, int, Set, Predicate)}, running {@code cheap} before {@code accept}. */
    default Optional<BlockPos3> find(BlockPos3 centre, int radius, int height, Set<Terrain> kinds,
            Predicate<BlockPos3> cheap, Predicate<BlockPos3> accept) {
        // && short-circuits, so accept only runs on positions cheap has already passed.
        return find(centre, radius, height, kinds, pos -> cheap.test(pos) && accept.test(pos));
    }

    /** Friendly wilds within {@code radius} blocks of the mount. */
    List<Kin> kin(double radius);

    /** The friendly wild with this id inside {@code radius}, or empty once it is no longer found. */
    default Optional<Kin> kin(UUID id, double radius) {
        // Each call rescans kin(radius) anew. A partner that moved out of range or left the world
        // comes back empty, as does a null id.
        for (Kin other : kin(radius)) {
            if (other.ref().uuid().equals(id)) return Optional.of(other);
        }
        return Optional.empty();
    }

    /** Dropped items within {@code radius} of {@code centre} carrying any of {@code items}. */
    List<ItemSighting> items(Vec3 centre, double radius, List<IdRef> items);

    /** May a mount change blocks here? */
    boolean mayChangeBlocks(BlockPos3 pos);

    /** Consume this block when it's something to eat; {@code true} when consumed. */
    boolean eat(BlockPos3 pos);

    /** Bone-meal this block; {@code true} when it took. */
    boolean boneMeal(BlockPos3 pos);

    /** Plant {@code crop} at {@code pos}; {@code true} on a real placement. */
    boolean plant(BlockPos3 pos, Id crop);

    /** Spin cobwebs around {@code pos} within {@code radius} blocks; {@code true} if it spun anything. */
    boolean spinWeb(BlockPos3 pos, int radius);

    /** Drop {@code count} of {@code item} at {@code at}. */
    void drop(Id item, int count, Vec3 at);

    /** Spray the block's own particles from {@code pos} at {@code at}. */
    void blockParticles(BlockPos3 pos, Vec3 at, int count, double spread);

    /** Play the break or place sound of the block at {@code pos}. */
    void blockSound(BlockPos3 pos, Vec3 at, boolean placed, float volume);

    /** Play {@code sound} at {@code at}. */
    void localSound(Id sound, Vec3 at, float volume, float pitch);

    /** A friendly wild seen by a behaviour. */
    interface Kin {
        EntityRef ref();

        /**
         * Presumably not running a behaviour, but only the implementation decides.
         */
        boolean idle();

        boolean tame();

        boolean baby();

        /** The name of the behaviour it is running, if any. */
        Optional<String> running();

        /** Ask this wild to join {@code role} with {@code peer}; {@code false} if it can't. */
        boolean join(String role, UUID peer, int order);
    }

    /** A dropped item a behaviour could walk over. */
    record ItemSighting(UUID entity, Vec3 position, Id item) {}
}
