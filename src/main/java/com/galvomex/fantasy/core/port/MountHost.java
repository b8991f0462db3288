package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * The surface a host hands to the riding logic for a mount: everything it reads or does, and
 * nothing from the loader.
 */
public interface MountHost extends EntityRef {

    /** The mount's velocity, blocks per tick. */
    Vec3 velocity();

    /**
     * Takes blocks per tick, the same unit velocity() reports.
     */
    void setVelocity(Vec3 velocity);

    /** The mount's facing. */
    @Override
    float yaw();

    /** The mount's body yaw. */
    float bodyYaw();

    @Override
    float pitch();

    boolean onGround();

    boolean inWater();

    boolean eyesInWater();

    boolean inLava();

    /** Whether the mount is pressed against something horizontally. */
    boolean horizontalCollision();

    double fallDistance();

    void resetFallDistance();

    float health();

    float maxHealth();

    void heal(float amount);

    boolean isBaby();

    /** The mount's effective scale. */
    float scale();

    /**
     * Read by movesOnThisSide(), so by default the client never moves the mount.
     */
    boolean isClientSide();

    /** The world's game-time tick. */
    long gameTime();

    /** The mount's owner. A host with no notion of ownership answers empty. */
    Optional<UUID> ownerUuid();

    /** The tint for the mount's particles. Empty where a host has none. */
    default OptionalInt particleTint() {
        // Empty means no tint; Tornado and Zone shapes also take their tint as an OptionalInt.
        return OptionalInt.empty();
    }

    /** The mount's riders, in order. */
    List<EntityRef> riders();

    /** The rider steering the mount, if any. */
    Optional<EntityRef> driver();

    /** The dimension the mount is in. */
    String dimension();

    /** Clear air down to the ground. */
    double heightAboveGround();

    /** Switch the mount's gravity off or on. */
    void setNoGravity(boolean lifted);

    /** Whether this side owns the mount's movement. By default, the server does. */
    default boolean movesOnThisSide() {
        // The server side moves the mount unless a back overrides this.
        return !isClientSide();
    }

    /** How many ticks the driver's input lags behind. Zero by default. */
    default int driverLatencyTicks() {
        // Zero means the driver's input is taken as current.
        return 0;
    }

    /** Turn the mount to face a point. Does nothing by default. */
    default void lookAt(Vec3 point) {
    }
}
