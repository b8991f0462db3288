package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;

import java.util.Optional;
import java.util.UUID;

/**
 * Mounted melee: a swing that hits whatever the rider is facing.
 *
 * <p>The rider's view is the aim: the strike goes in the direction their eyes
 * are pointing and misses a target they have no line of sight to. Riders of the
 * mount, the mount itself and its owner are never hit.
 *
 * <p>Damage lands {@link #IMPACT_TICKS} after the swing. The lunge that carries
 * the mount forward lasts {@link #LUNGE_TICKS}, and {@link #allowance} reports
 * the lunge speed for a short window after the swing.
 */
public final class MountStrike {

    /** Ticks between swings. */
    public static final int COOLDOWN_TICKS = 20;

    /** Length of the strike animation, in ticks. */
    public static final int ANIMATION_TICKS = 18;

    /**
     * Reach, in blocks, from the edge of the creature's hitbox to the target's:
     * horizontally, below and above, each checked separately. See {@link #target}.
     */
    static final double REACH = 2.5;

    /** Half-angle of the aim cone, degrees. */
    static final double AIM_HALF_ANGLE = 40.0;

    /** Knockback strength applied to a target that took damage. */
    static final double KNOCKBACK = 0.6;

    /** Ticks from swing to damage. */
    public static final int IMPACT_TICKS = 3;

    /** How long the lunge carrying the swing forward lasts, ticks. */
    public static final int LUNGE_TICKS = 4;

    /** Peak forward speed of the lunge, blocks/tick. Decays to zero on its own. */
    public static final double LUNGE_SPEED = 0.32;

    /** Peak camera pitch kick. */
    public static final float CAMERA_KICK = 0.3f;

    /** Ticks over which the camera kick eases back to rest. */
    public static final int KICK_TICKS = 6;

    /** Ticks after the swing during which the lunge allowance still applies. */
    static final int ALLOWANCE_TICKS = 4;

    // ── instance state ──

    private long readyAt = Long.MIN_VALUE;

    /** When the last swing started, for lunge-window bookkeeping. */
    private long swungAt = Long.MIN_VALUE;

    /** Damage rolled for the swing in flight, or NaN when nothing is winding up. */
    private float pendingDamage = Float.NaN;

    private long landsAt;
    private UUID swungBy;

    /** Whether the attack cooldown has elapsed. */
    public boolean ready(long gameTime) {
        // readyAt starts at Long.MIN_VALUE, so the first swing is always ready.
        return gameTime >= readyAt;
    }

    /**
     * Try to swing, server side only. Returns whether the attack started at all.
     * Consumes the cooldown on success whether or not damage lands.
     *
     * @param driver the rider whose eyes pick the target
     */
    public boolean strike(AbilityContext ctx, EntityRef driver, float damage) {
        MountHost m = ctx.mount();
        long now = m.gameTime();
        // A client-side call returns false without touching the cooldown or the pending swing.
        if (m.isClientSide() || !ready(now)) return false;

        // The cooldown (20) is longer than IMPACT_TICKS (3), so a pending swing cannot be
        // overwritten by a new one before it lands.
        readyAt = now + COOLDOWN_TICKS;
        swungAt = now;
        swungBy = driver.uuid();
        pendingDamage = damage;
        landsAt = now + IMPACT_TICKS;
        return true;
    }

    /**
     * Land a pending swing if its moment has come. The damage only lands while
     * the rider who swung is still the driver.
     */
    public void tick(AbilityContext ctx, Optional<EntityRef> driver) {
        // NaN marks "nothing pending", so a swing lands at most once.
        if (Float.isNaN(pendingDamage) || ctx.mount().gameTime() < landsAt) return;
        float dmg = pendingDamage;
        // The swing is spent here even if no driver or target remains to take the damage.
        pendingDamage = Float.NaN;

        // A missing driver or a different rider drops the damage silently.
        driver.filter(d -> d.uuid().equals(swungBy)).ifPresent(d ->
                target(ctx, d).ifPresent(victim -> {
                    // Knockback only follows when the damage call reports that damage was dealt.
                    if (ctx.effects().damage(victim, dmg,
                            DamageKind.MOB_ATTACK, Optional.of(d))) {
                        ctx.effects().knockback(victim, Geometry.pushAway(
                                ctx.mount().position(), victim, KNOCKBACK));
                    }
                }));
    }

    /** Whether a swing is winding up. */
    public boolean landing() {
        return !Float.isNaN(pendingDamage);
    }

    /**
     * The grace period after the last swing during which a lunge is still
     * applied. See {@link #ALLOWANCE_TICKS}.
     *
     * @return the speed to use this tick (0 when there is nothing to apply)
     */
    public double allowance(long gameTime) {
        long age = gameTime - swungAt;
        // The sentinel check comes first because gameTime - Long.MIN_VALUE overflows. Ages 0 to 4
        // inclusive give five ticks at the full LUNGE_SPEED, which is not decayed.
        return swungAt == Long.MIN_VALUE || age < 0 || age > ALLOWANCE_TICKS
                ? 0.0 : LUNGE_SPEED;
    }

    /**
     * Lunge speed for an age in ticks, falling linearly from {@link #LUNGE_SPEED}
     * to zero across {@link #LUNGE_TICKS}. Pure.
     */
    public static double lungeSpeed(int age) {
        if (age < 0 || age >= LUNGE_TICKS) return 0.0;
        // Ages 0, 1, 2 and 3 give 0.32, 0.24, 0.16 and 0.08.
        return LUNGE_SPEED * (1.0 - age / (double) LUNGE_TICKS);
    }

    /**
     * Push the mount forward along its heading at the lunge speed for this age,
     * unless it is blocked horizontally or already moving at least that fast.
     */
    public static void lunge(MountHost m, int age) {
        double target = lungeSpeed(age);
        if (target <= 0.0 || m.horizontalCollision()) return;
        Vec3 v = m.velocity();
        // Pitch 0 keeps the heading horizontal.
        Vec3 look = Vec3.fromYawPitch(m.yaw(), 0.0);
        double along = v.x() * look.x() + v.z() * look.z();
        // The lunge never slows a mount already moving forward faster than this.
        if (along >= target) return;
        // Any sideways horizontal velocity is replaced; vertical speed is kept.
        m.setVelocity(new Vec3(look.x() * target, v.y(), look.z() * target));
    }

    /**
     * Camera pitch kick for a kick that is {@code age} ticks old, starting at
     * {@link #CAMERA_KICK} and easing to zero over {@link #KICK_TICKS}. Pure.
     */
    public static float cameraKick(int age) {
        if (age < 0 || age >= KICK_TICKS) return 0.0f;
        // Fast out, slow back: quadratic ease toward rest.
        double t = 1.0 - age / (double) KICK_TICKS;
        // Age 0 gives 0.3; age 3 gives t = 0.5 and so 0.075.
        return (float) (CAMERA_KICK * t * t);
    }

    /**
     * The entity in reach, in line of sight and inside the aim cone that lies
     * closest to the centre of the driver's view.
     */
    static Optional<EntityRef> target(AbilityContext ctx, EntityRef driver) {
        MountHost m = ctx.mount();
        Vec3 eye = driver.eyePosition();
        Vec3 look = Vec3.fromYawPitch(driver.yaw(), driver.pitch());
        // cos 40° is about 0.766, the lowest dot product that is still inside the cone.
        double cone = Math.cos(Math.toRadians(AIM_HALF_ANGLE));

        Vec3 centre = m.position().add(0, m.height() / 2.0, 0);
        double search = m.width() / 2.0 + m.height() + REACH
                + 2.0; // extra margin for large hitboxes

        EntityRef best = null;
        // Starting at the cone limit rejects anything outside it. On an equal dot, the later
        // candidate wins.
        double bestDot = cone;
        // Without an owner, nobody is excluded as owner.
        Optional<UUID> owner = m.ownerUuid();

        for (EntityRef candidate : ctx.world().entitiesNear(centre, search, e ->
                e.isAlive()
                && !isAboard(m, e)
                && !owner.map(e.uuid()::equals).orElse(false))) {

            if (!inReach(m, candidate)) continue;

            Vec3 chest = candidate.position().add(0, candidate.height() / 2.0, 0);
            Vec3 toward = chest.subtract(eye);
            double dist = toward.length();
            // A target centred on the eye counts as dead ahead.
            double dot = dist < 1e-6 ? 1.0 : toward.scale(1.0 / dist).dot(look);

            // The line-of-sight ray is only cast for candidates that would become the new best.
            if (dot >= bestDot && ctx.world().hasLineOfSight(eye, chest)) {
                bestDot = dot;
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean inReach(MountHost m, EntityRef e) {
        Vec3 a = m.position();
        Vec3 b = e.position();
        // Half-widths serve as radii. The gap is edge to edge and is 0 when hitboxes overlap.
        double dx = Math.max(0, Math.hypot(b.x() - a.x(), b.z() - a.z())
                - m.width() / 2.0 - e.width() / 2.0);
        // The gap from the target's top down to the mount's feet, and from the mount's top up to
        // the target's feet.
        double dy = Math.max(0, a.y() - (b.y() + e.height()));
        double up = Math.max(0, b.y() - (a.y() + m.height()));
        return dx <= REACH && dy <= REACH && up <= REACH;
    }

    private static boolean isAboard(MountHost m, EntityRef e) {
        // The mount itself counts as aboard, so it is never hit.
        if (e.uuid().equals(m.uuid())) return true;
        for (EntityRef r : m.riders()) if (r.uuid().equals(e.uuid())) return true;
        return false;
    }
}
