package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.Optional;
import java.util.UUID;

/**
 * What the wild behaviours can do to the mount they belong to. Each
 * platform implements it.
 */
public interface WildActor {

    // ── Locomotion ────────────────────────────────────────────────────

    /** Walk toward a point at the given speed. */
    boolean walkTo(Vec3 target, double speed);

    /** True while a walk is unfinished. */
    boolean walking();

    /** Stop moving. */
    void stop();

    /** Face a point. */
    void face(Vec3 target);

    // ── Flight and water ──────────────────────────────────────────────

    /** True when the body may fly. */
    boolean canFly();

    /** True while off the ground. */
    boolean airborne();

    /** Launch the body with a velocity. */
    void leap(Vec3 velocity);

    /** Drive the body for one tick from rider-style input. */
    void steer(RiderInput input, boolean dismount);

    /** Push the body through water; by default the same as {@link #leap}. */
    default void swim(Vec3 velocity) {
        // A platform with nothing special for water gets a plain leap; one that treats water
        // differently overrides this.
        leap(velocity);
    }

    // ── Reach ─────────────────────────────────────────────────────────

    /** Move straight to a point. */
    boolean blinkTo(Vec3 target);

    /** True when the mount could stand there. */
    boolean canStandAt(Vec3 pos);

    // ── Entities ──────────────────────────────────────────────────────

    /** Resolve an id to an entity, if it is still in this world. */
    Optional<EntityRef> entity(UUID id);

    /** Strike it for the given damage. */
    boolean strike(EntityRef target, float damage);

    // ── Carrying ──────────────────────────────────────────────────────

    /** Take up the item a sighting reported. */
    boolean pickUp(WildWorld.ItemSighting sighting);

    /** True while it holds something. */
    boolean carrying();

    /** Set down what it carries here. */
    void dropCarried(Vec3 where);

    // ── Home ──────────────────────────────────────────────────────────

    /** The mount's home spot. */
    Vec3 home();

    /** Set the glow it carries. */
    void glow(int light);
}
