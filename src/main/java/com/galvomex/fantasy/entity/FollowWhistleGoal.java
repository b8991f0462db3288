package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.whistle.FollowHeel;
import com.galvomex.fantasy.whistle.WhistleRecall;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/**
 * Follows the whistling owner at heel while the mount carries no riders and
 * the follow state is active. {@link FollowHeel} decides whether to stand,
 * back off or catch up, and where the heel spot lies. Past the configured
 * teleport distance the mount (with any riders) is moved to a landing beside
 * the owner instead of walking.
 */
final class FollowWhistleGoal extends class_1352 {

    /** Speed used while backing off from the owner. */
    private static final double STEP_SPEED = 1.0;

    /** Rotations tried in order when the heel spot's own path is blocked. */
    private static final double[] TURNS = { 0.0, Math.toRadians(60.0), Math.toRadians(-60.0) };
    /**
     * One path search per entry in TURNS, so adding a rotation adds another search to every
     * repath.
     */
    private static final int MAX_TRIES = TURNS.length;

    private final FantasyBeast mount;
    /** The owner being followed; resolved when the goal starts. */
    private class_1657 target;
    /**
     * Ticks left until the next repath. Zero or below means the mount paths on this tick.
     */
    private int recalculate;
    /** The owner's last seen position — their step gives the heading. */
    private class_243 lastSeen;
    /**
     * This is a unit vector of the owner's last real step, or zero before the first measurement
     * and while the owner stands still.
     */
    private double headingX;
    private double headingZ;

    FollowWhistleGoal(FantasyBeast mount) {
        this.mount = mount;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /**
     * Returns null when there is no follow target or that player is not found in the mount's
     * level.
     */
    private class_1657 findTarget() {
        return mount.follow().target()
                .map(uuid -> mount.method_73183().method_18470(uuid))
                .orElse(null);
    }

    @Override
    public boolean method_6264() {
        if (mount.method_5782() || mount.method_60953()) return false;
        target = findTarget();
        // The owner must be in the very same level object as the mount; levels are compared by
        // identity.
        return target != null && !target.method_7325() && target.method_73183() == mount.method_73183();
    }

    @Override
    public boolean method_6266() {
        // target is tested first because stopping clears it to null.
        return target != null
                && target.method_5805()
                && !target.method_31481()
                && !target.method_7325()
                && target.method_73183() == mount.method_73183()
                && mount.follow().active()
                && !mount.method_5782()
                && !mount.method_60953();
    }

    @Override
    public void method_6269() {
        // Path on the first tick, then roughly every ten ticks.
        recalculate = 0;
        // With lastSeen cleared, the first repath of a run measures no step, so the heading stays
        // zero until the second one.
        lastSeen = null;
        headingX = 0.0;
        headingZ = 0.0;
    }

    @Override
    public void method_6270() {
        target = null;
        mount.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        // Watch the owner even when not walking to them.
        mount.method_5988().method_6226(target, 10.0F, mount.method_5978());

        // This is a pre-decrement. After a start it goes from 0 to -1 and falls through, so the
        // first tick paths at once.
        if (--recalculate > 0) return;
        recalculate = method_38847(10);

        // The heel spot and heading are measured from this body's position and width. The teleport
        // test below measures to the target itself.
        class_1297 body = target.method_5668();
        class_243 at = body.method_73189();
        noteHeading(at);

        // Beyond the configured reach the mount teleports to a landing beside the
        // owner instead of walking.
        int teleport = FantasyConfigs.whistleTeleportDistance();
        FollowHeel heel = new FollowHeel(mount.method_17681(), body.method_17681());
        // Distances are compared squared: a reach of 24 compares against 576. A reach of zero or
        // below turns teleporting off.
        if (teleport > 0 && mount.method_5858(target) >= (double) teleport * teleport) {
            teleportToHeel(heel, at);
            return;
        }

        // Decide the move from the mount's offset to the owner and the owner's heading.
        double dx = mount.method_23317() - at.field_1352;
        double dz = mount.method_23321() - at.field_1350;
        FollowHeel.Move move = heel.judge(dx, dz,
                mount.method_73189().method_1022(at), headingX, headingZ);
        if (move == FollowHeel.Move.STAND) {
            mount.method_5942().method_6340();
            return;
        }

        // Backing off uses a fixed speed; catching up uses the configured follow speed.
        double speed = move == FollowHeel.Move.BACK_OFF ? STEP_SPEED
                : FantasyConfigs.whistleFollowSpeed();

        // Try the heel spot, then the same spot rotated either side, until a full path is found.
        class_243 look = target.method_5720();
        // Only the first non-null partial path is kept. Later partial paths never replace it.
        class_11 partway = null;
        for (int i = 0; i < MAX_TRIES; i++) {
            double[] spot = heel.spot(move, dx, dz, headingX, headingZ, look.field_1352, look.field_1350, TURNS[i]);
            class_11 path = mount.method_5942().method_6352(
                    at.field_1352 + spot[0], at.field_1351, at.field_1350 + spot[1], 0);
            if (path != null && path.method_21655()) {
                mount.method_5942().method_6334(path, speed);
                return;
            }
            if (partway == null) partway = path; // first partial path, kept as a fallback
        }

        // No full path: take the first partial one, otherwise walk straight at the
        // owner when catching up.
        if (partway != null && mount.method_5942().method_6334(partway, speed)) return;
        // Only catching up walks straight at the owner. Backing off with no usable path stops
        // instead.
        if (move == FollowHeel.Move.CATCH_UP) {
            mount.method_5942().method_6335(target, speed);
        } else {
            mount.method_5942().method_6340(); // close and unreachable: hold, never teleport
        }
    }

    /** The heading is the owner's recent horizontal step direction, or zero when nearly still. */
    private void noteHeading(class_243 at) {
        if (lastSeen != null) {
            double mx = at.field_1352 - lastSeen.field_1352;
            double mz = at.field_1350 - lastSeen.field_1350;
            // This is the horizontal step between two repaths, so it spans roughly ten ticks
            // rather than one.
            double moved = Math.sqrt(mx * mx + mz * mz);
            // A step of (0.3, 0.4) has length 0.5, which just counts, and gives the heading (0.6,
            // 0.8).
            if (moved >= 0.5) { // only a real step moves the heading
                headingX = mx / moved;
                headingZ = mz / moved;
            } else {
                headingX = 0.0;
                headingZ = 0.0; // nearly still: no heading
            }
        }
        // lastSeen is updated even after a short step. Slow drift therefore never adds up into a
        // heading.
        lastSeen = at;
    }

    /**
     * Teleports the mount and its riders beside the owner: the heel spot if its
     * landing lies outside the owner's personal space, otherwise a landing
     * searched within that radius around the owner.
     */
    private void teleportToHeel(FollowHeel heel, class_243 at) {
        // Teleporting happens only on a server level. Anywhere else nothing moves.
        if (!(mount.method_73183() instanceof class_3218 level)) return;
        class_243 look = target.method_5720();
        double dx = mount.method_23317() - at.field_1352;
        double dz = mount.method_23321() - at.field_1350;
        // A teleport always aims at the catch-up heel spot, without rotation.
        double[] spot = heel.spot(FollowHeel.Move.CATCH_UP, dx, dz, headingX, headingZ,
                look.field_1352, look.field_1350, 0.0);
        double width = mount.method_17681();
        double height = mount.method_17682();
        // The first search uses radius 0 at the heel spot, and its result must also pass clear().
        Optional<class_243> landing = WhistleRecall.landingSpot(level,
                new class_243(at.field_1352 + spot[0], at.field_1351, at.field_1350 + spot[1]),
                0, width, height)
                .filter(to -> clear(heel, at, to));
        if (landing.isEmpty()) {
            // The fallback searches around the owner, with the personal radius turned into a whole
            // number.
            landing = WhistleRecall.landingSpot(level, at,
                    class_3532.method_15384(heel.personal()), width, height);
        }
        // With no landing found, the mount stays put and tries again at the next repath.
        landing.ifPresent(to -> {
            // Riders move with the mount.
            mount.teleportWithRiders(to);
            mount.method_5942().method_6340();
        });
    }

    /** A heel landing only counts if it lies outside the owner's personal space. */
    private static boolean clear(FollowHeel heel, class_243 at, class_243 to) {
        double dx = to.field_1352 - at.field_1352;
        double dz = to.field_1350 - at.field_1350;
        // The check is squared, and the boundary counts as clear. With a personal radius of 2, an
        // offset of (1.5, 1.5) gives 4.5 ≥ 4 and passes.
        return dx * dx + dz * dz >= heel.personal() * heel.personal();
    }
}
