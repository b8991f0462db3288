package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.function.Predicate;

/**
 * Read-only questions the mechanics ask of the world.
 *
 * BlockKind rather than a block identifier, so the mechanics depend on a small fixed set rather
 * than on a host's block registry.
 */
public interface WorldQuery {

    BlockKind blockAt(BlockPos3 position);

    /** Whether the block at this position is a temporary block of the given kind. */
    boolean isTemporaryBlock(BlockPos3 position, EffectSink.TemporaryBlock block);

    /** Whether a box of the given size can occupy this position. */
    boolean isSpaceFree(Vec3 position, double width, double height);

    /** Whether a box of the given size can occupy this position, for a mount. */
    boolean isSpaceFreeForMount(Vec3 position, double width, double height);

    /** Entities within a radius, filtered by a predicate. */
    List<EntityRef> entitiesNear(Vec3 centre, double radius, Predicate<EntityRef> filter);

    /** Living players within a radius. */
    default List<EntityRef> playersNear(Vec3 centre, double radius) {
        // Keeps only living players; the filter is applied inside entitiesNear.
        return entitiesNear(centre, radius, e -> e.isPlayer() && e.isAlive());
    }

    /** Players within a radius that match the filter. */
    default List<EntityRef> allPlayersNear(Vec3 centre, double radius, Predicate<EntityRef> filter) {
        // Unlike playersNear, this does not check isAlive; the caller's filter decides that.
        return entitiesNear(centre, radius, e -> e.isPlayer() && filter.test(e));
    }

    /**
     * Whether another entity is an ally.
     *
     * Defaults to false, for a port that has no notion of allies.
     */
    default boolean allied(EntityRef other) {
        // With this default, no other entity is ever treated as an ally.
        return false;
    }

    /** Whether there is a clear line of sight between the two points. */
    boolean hasLineOfSight(Vec3 from, Vec3 to);

    /** Whether the given position is in a biome whose identifier matches the given text. */
    boolean biomeIn(Vec3 position, String biomeNeedle);

    /** The light level at a position. */
    int lightAt(BlockPos3 position);

    /** Whether it is night. */
    boolean isNight();

    /** Whether there is open sky above a position. */
    boolean canSeeSky(BlockPos3 position);

    /** Ore within {@code radius} blocks of {@code centre}, at most {@code limit} sightings. */
    List<OreSighting> findOres(BlockPos3 centre, int radius, int limit);

    /**
     * The same, allowed to answer from a search no older than {@code maxAgeTicks}. By default it
     * always searches again.
     */
    default List<OreSighting> recentOres(BlockPos3 centre, int radius, int limit, int maxAgeTicks) {
        // maxAgeTicks is ignored here; a back must override this to answer from an earlier search.
        return findOres(centre, radius, limit);
    }

    /** One ore block: where it is, and its colour. */
    record OreSighting(BlockPos3 pos, int rgb) {}
}
