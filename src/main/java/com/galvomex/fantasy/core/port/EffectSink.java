package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.Optional;

/**
 * How an ability changes things: the outbound half of a back.
 *
 * Some methods have a default that does nothing, so a back can leave those mechanics out and the
 * mechanic is inert rather than broken.
 */
public interface EffectSink {

    /** Apply a status effect to a target. */
    void applyEffect(EntityRef target, EffectKind kind, int durationTicks, int amplifier);

    /** Deal damage attributed to nobody. Returns whether the damage was dealt. */
    default boolean damage(EntityRef target, float amount, DamageKind kind) {
        // An empty source, so the damage is credited to nobody.
        return damage(target, amount, kind, Optional.empty());
    }

    /**
     * Deal damage, credited to a source.
     *
     * Returns false if the damage was refused, so the caller can react, e.g. by refunding the
     * ability.
     */
    boolean damage(EntityRef target, float amount, DamageKind kind, Optional<EntityRef> source);

    /** Deal damage, optionally bypassing the invulnerability window between hits. */
    boolean damage(EntityRef target, float amount, DamageKind kind,
            Optional<EntityRef> source, boolean piercing);

    /**
     * Fasten a target in place.
     *
     * Returns whether the port could do it, so the caller can refund a cast that did not.
     */
    boolean ensnare(EntityRef target, int durationTicks, boolean cutsOnMovement);

    /** Carry a target along for a while. Returns whether the port could do it. */
    boolean carry(EntityRef target, int durationTicks, double velocity);

    /** Spray a sheet of web along a line from {@code origin} to {@code end}. */
    void webSpray(Vec3 origin, Vec3 end, double sheetRadius);

    /** Push a target with the given velocity. */
    void knockback(EntityRef target, Vec3 velocity);

    /**
     * A directed pull. Defaults to a knockback, so a back that cannot tell the two apart loses the
     * distinction and keeps the rest.
     */
    default void yank(EntityRef target, Vec3 velocity) {
        knockback(target, velocity);
    }

    /** Set a target alight for a number of seconds. */
    void ignite(EntityRef target, float seconds);

    /** Add a small velocity vector. */
    void nudge(EntityRef target, Vec3 delta);

    /** Put a line of text in the caster's action bar. */
    void actionBar(EntityRef caster, String text);

    /**
     * A block that lasts a while and then reverts to what was there.
     *
     * A host that cannot place the block returns false, so the ability can be refunded.
     */
    boolean placeTemporaryBlock(BlockPos3 position, TemporaryBlock block, int ttlTicks);

    /** The blocks {@link #placeTemporaryBlock} can place. */
    enum TemporaryBlock {
        /**
         * The closed set shared by placeTemporaryBlock and WorldQuery.isTemporaryBlock.
         */
        FROSTED_ICE,
        MAGMA_CRUST,
        SKY_BRIDGE,
        WISP_LIGHT,
        CRYSTAL_WALL,
        RIME_WALL
    }

    /** Set fire to a single block in place. Returns whether it was set alight. */
    boolean igniteBlock(BlockPos3 position);

    /** Grow the plants around a block. Returns whether anything grew. */
    boolean bloom(BlockPos3 position);

    /** Strike a column of lightning. */
    void lightning(Vec3 position);

    /** A burst of particles in a given colour. */
    void tintedParticles(int rgb, Vec3 position, int count, double spread);

    /** A burst of particles at a point. */
    void particles(Id particle, Vec3 position, int count, double speed, double offset);

    /** A spray of particles spread along a line between two points. */
    void particleJet(Id particle, Vec3 from, Vec3 to, int count, double speed, double spread);

    /** A sound effect. */
    void sound(Id sound, Vec3 position, float volume, float pitch);

    /** Launch a projectile. Each back reads the kind in terms of its own entity types. */
    void projectile(ProjectileKind kind, EntityRef shooter, Vec3 origin, Vec3 direction, float damage);

    /**
     * Launch a projectile that leaves a trail. By default the trail is ignored and an ordinary
     * projectile is launched.
     */
    default void projectile(ProjectileKind kind, EntityRef shooter, Vec3 origin, Vec3 direction,
            float damage, Optional<Id> trail) {
        // The trail is dropped here; it shows only where a back overrides this form.
        projectile(kind, shooter, origin, direction, damage);
    }

    /** A column of spinning air. */
    void tornado(Tornado tornado, EntityRef anchor, Vec3 origin, Vec3 direction);

    /** Teleport the caster's mount to a target position. */
    boolean teleportMount(Vec3 target);

    /** Emit light at the given level. */
    void emitLight(int level);

    /** Grow crops in a radius around a centre. Returns the count grown. */
    int growCrops(Vec3 centre, int radius, double manhattan);

    /** Extinguish an entity. */
    void extinguish(EntityRef target);

    /** Remove status effects from a target. Does nothing by default. */
    default void cleanse(EntityRef target) {
        // No such lever here.
    }

    /** Make mobs target {@code target} for a while. Does nothing by default. */
    default boolean taunt(EntityRef target, int ticks) {
        // False, the same answer a refused taunt gives, so the caller sees it as not done.
        return false;
    }

    /** Place a mark on a target. Does nothing by default. */
    default boolean mark(EntityRef target, int ticks, int amplifier,
            Id ability, double refund) {
        // False, so a caller treats the mark as not placed.
        return false;
    }

    /** Hold a zone at a point for its lifetime. Does nothing by default. */
    default void zone(Zone zone, EntityRef owner, Vec3 centre) {
        // No such construct here.
    }

    /** Raise a decoy at a point that lures mobs nearby. Does nothing by default. */
    default boolean decoy(Vec3 at, float yaw, int ticks, double lureRadius) {
        // False, so a caller treats the decoy as not raised.
        return false;
    }

    /** Pull every dropped item in a radius towards a target. */
    void attractLoot(Vec3 centre, double radius, EntityRef target);

    /**
     * The shape a projectile is spawned as. Each back maps it to its own entity type.
     *
     * Each carries the gravity and drag applied to the projectile in flight.
     */
    enum ProjectileKind {
        /**
         * SMALL_FIREBALL and FOXFIRE are the only kinds with zero gravity and a drag of exactly
         * 1.0.
         */
        ARROW(0.05, 0.99),
        SPIT(0.03, 0.99),
        SMALL_FIREBALL(0.0, 1.0),
        FOXFIRE(0.0, 1.0),
        VENOM(0.03, 0.99),
        SHARD(0.01, 0.99);

        private final double gravity;
        private final double drag;

        ProjectileKind(double gravity, double drag) {
            this.gravity = gravity;
            this.drag = drag;
        }

        public double gravity() {
            return gravity;
        }

        public double drag() {
            return drag;
        }
    }
}
