package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.quest.QuestEncounters;
import com.galvomex.fantasy.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_7923;

/**
 * Lets a flying mount carry one living entity below it. The server pins the carried entity at
 * a hold point relative to the mount each tick and lets go when the carry is no longer valid.
 *
 * <p>Clients draw the carried entity at the same mount-relative hold point (see
 * {@link #noteCarrying} and {@link #drawCarried}).
 */
public final class MountCarry {
    /** Distance the held entity sits from the mount, along its facing. */
    private static final double FORWARD = 0.3;
    /** Extra drop below the mount's feet. */
    private static final double GAP = 0.12;
    /** Beyond this distance (plus the mount's width) the hold is considered lost. */
    private static final double LOST = 4.0;

    /** Entity types that are never carried. */
    private static final Set<Id> KEPT = Set.of(
            Id.of("minecraft", "armor_stand"),
            Id.of("minecraft", "villager"),
            Id.of("minecraft", "wandering_trader"),
            Id.of("minecraft", "iron_golem"),
            Id.of("minecraft", "snow_golem"));

    /** Radius searched for other mounts already carrying the same target. */
    private static final double RIVALS = 24.0;

    private final FantasyBeast mount;
    private class_1297 held;
    private int ticksLeft;
    private double throwSpeed;

    MountCarry(FantasyBeast mount) {
        this.mount = mount;
    }

    public class_1297 held() {
        return held;
    }

    /**
     * Begin carrying {@code target} for {@code ticks}. Fails if the target may not be carried,
     * is already carried by another mount, or has no room at the hold point.
     */
    public boolean start(class_1297 target, int ticks, double throwSpeed) {
        // Checks run before any state changes, so a refused start leaves an existing carry
        // untouched.
        if (!(mount.method_73183() instanceof class_3218 level)
                || ticks <= 0 || !(target instanceof class_1309 living)
                || target == mount || target.method_5765() || target.method_5782()
                || target.method_73183() != level) {
            return false;
        }
        // The rider, when there is one, answers for harming the target; a riderless mount answers
        // for itself.
        class_1297 answerable = mount.method_5642() != null ? mount.method_5642() : mount;
        // A target can be held by at most one mount. Only mounts within RIVALS of the target are
        // searched.
        if (!mayCarry(answerable, target) || heldByAnother(level, target)) {
            return false;
        }
        class_243 hold = holdPoint(mount.method_73189(), mount.method_36454(), target);
        if (!roomAt(level, target, hold)) {
            return false;
        }
        // Switching targets drops the old one without a fling. Starting again on the same target
        // only resets the timer and throw speed.
        if (held != null && held != target) {
            release(false);
        }
        held = target;
        ticksLeft = ticks;
        this.throwSpeed = throwSpeed;
        holdAt(hold);
        // Applied once, lasting for the whole carry duration.
        living.method_6092(ModEffects.dazzled(ticks));
        // Tell watching clients which entity is carried.
        mount.setCarriedId(target.method_5628());
        return true;
    }

    /**
     * Whether {@code answerable} may carry {@code target}: a living non-player that is alive, not
     * invulnerable, not part of a quest, not a kept type, unnamed unless it is a monster, and
     * harmable by {@code answerable}.
     */
    public static boolean mayCarry(class_1297 answerable, class_1297 target) {
        if (!(target instanceof class_1309 living)
                || target instanceof class_1657
                || !living.method_5805()
                || target.method_5655()
                || QuestEncounters.belongsToAQuest(target)
                || KEPT.contains(Lookup.id(class_7923.field_41177.method_10221(target.method_5864())))
                || (target.method_16914() && !(target instanceof class_1569))) {
            return false;
        }
        return PlayerHarm.mayHarm(answerable, target, FantasyConfigs.RULES.allowPvp());
    }

    private boolean heldByAnother(class_3218 level, class_1297 target) {
        class_238 around = target.method_5829().method_1014(RIVALS);
        for (FantasyBeast other : level.method_8390(FantasyBeast.class, around,
                m -> m != mount)) {
            // Identity comparison: the other mount must hold this very entity.
            if (other.carry().held == target) {
                return true;
            }
        }
        return false;
    }

    /** Called once per server tick: keep the hold or let go. */
    void serverTick(class_3218 level) {
        if (held == null) {
            return;
        }
        if (!held.method_5805() || held.method_31481() || held.method_73183() != level
                || held.method_5765() || held.method_5782()) {
            release(false);
            return;
        }
        // Being on the ground or in water ends the flight even if the movement mode is airborne.
        boolean flying = mount.movementMode().isAirborne()
                && !mount.method_24828() && !mount.method_5799();
        // Short-circuiting means ticksLeft only counts down while alive, driven by a player and
        // flying. With 40 ticks, the 40th such call brings it to 0 and flings, so the hold lasts
        // 39 ticks after the start.
        if (!mount.method_5805() || !(mount.method_5642() instanceof class_1657 driver)
                || !flying || --ticksLeft <= 0) {
            release(true);
            return;
        }
        // The rule is checked again every tick against the driver, not the mount. A target that
        // becomes non-carriable mid-flight is dropped without a fling.
        if (!mayCarry(driver, held)) {
            release(false);
            return;
        }
        class_243 hold = holdPoint(mount.method_73189(), mount.method_36454(), held);
        // Too far from the hold point: the mount moved away from the carried entity.
        if (held.method_73189().method_1022(hold) > LOST + mount.method_17681()) {
            release(true);
            return;
        }
        if (!roomAt(level, held, hold)) {
            // The carried entity no longer fits at the hold point.
            release(true);
            return;
        }
        if (walled(level, held, hold)) {
            // A block lies between the carried entity and the hold point: drop it instead of
            // moving it through.
            release(false);
            return;
        }
        holdAt(hold);
    }

    /**
     * Whether a block lies on the line at half the target's height between its current
     * position and the point it would be moved to.
     */
    private static boolean walled(class_3218 level, class_1297 target, class_243 hold) {
        class_243 lift = new class_243(0.0, target.method_17682() * 0.5, 0.0);
        class_243 from = target.method_73189().method_1019(lift);
        class_243 to = hold.method_1019(lift);
        // 1.0e-6 is a squared distance, so 0.001 blocks. A ray of nearly zero length is not cast.
        if (from.method_1025(to) <= 1.0e-6) {
            return false;
        }
        // Any block hit counts as walled; only a miss lets the move go ahead.
        return level.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                target)).method_17783() != class_239.class_240.field_1333;
    }

    /** Let go. A fling sends it downward at the throw speed; otherwise it drops from rest. */
    void release(boolean fling) {
        class_1297 let = held;
        // Clearing the hold first makes a second release harmless: it only resets state and the
        // synced id.
        held = null;
        ticksLeft = 0;
        mount.setCarriedId(-1);
        // A removed entity gets no new velocity.
        if (let == null || let.method_31481()) {
            return;
        }
        let.method_38785();
        // Sync the new velocity to the client.
        let.method_18800(0.0, fling ? -throwSpeed : 0.0, 0.0);
        Players.syncVelocity(let);
    }

    /** Pin the carried entity at the hold point with no velocity. */
    private void holdAt(class_243 hold) {
        held.method_5814(hold.field_1352, hold.field_1351, hold.field_1350);
        held.method_18799(class_243.field_1353);
        held.method_38785();
        if (held instanceof class_1308 mob) {
            // Stop the mob's pathing so it does not walk against the hold.
            mob.method_5942().method_6340();
        }
    }

    /** Whether the target's box fits at {@code hold}. */
    private static boolean roomAt(class_3218 level, class_1297 target, class_243 hold) {
        return level.method_8587(target,
                target.method_5829().method_997(hold.method_1020(target.method_73189())));
    }

    /**
     * Where a carried entity of {@code target}'s height belongs: slightly ahead of and below the
     * mount's feet. Shared by the server hold and the client's drawing.
     */
    static class_243 holdPoint(class_243 feet, float yaw, class_1297 target) {
        // With yaw 0, x stays the same and z gains 0.3. With yaw 90, x loses 0.3. A 1.8-tall
        // target gets y = feet - 1.92, so its top sits 0.12 below the mount's feet.
        double radians = Math.toRadians(yaw);
        return new class_243(
                feet.field_1352 - Math.sin(radians) * FORWARD,
                feet.field_1351 - target.method_17682() - GAP,
                feet.field_1350 + Math.cos(radians) * FORWARD);
    }

    // -- client-side drawing ----------------------------------------------------------------

    /** Mounts seen carrying something since the last {@link #drawCarried} call. */
    private static final List<FantasyBeast> CARRYING = new ArrayList<>();

    static void noteCarrying(FantasyBeast mount) {
        CARRYING.add(mount);
    }

    /**
     * Move each noted mount's carried non-player entity, other than {@code self}, to the hold
     * point, then clear the noted mounts.
     */
    public static void drawCarried(class_1657 self) {
        if (CARRYING.isEmpty()) {
            return;
        }
        for (FantasyBeast mount : CARRYING) {
            int id = mount.carriedId();
            // An id of -1, set on release, means nothing is carried.
            class_1297 target = id >= 0 && !mount.method_31481()
                    ? mount.method_73183().method_8469(id) : null;
            // Players are never moved here, self included.
            if (target == null || target == self || target instanceof class_1657) {
                continue;
            }
            // Use the mount's current and previous positions so the carried entity
            // interpolates along with the mount.
            class_243 now = holdPoint(mount.method_73189(), mount.method_36454(), target);
            class_243 before = holdPoint(new class_243(mount.field_6014, mount.field_6036,
                    mount.field_5969), mount.field_5982, target);
            target.method_5814(now.field_1352, now.field_1351, now.field_1350);
            // The previous-position fields get the hold point from the mount's previous position
            // and yaw. Interpolation then runs from there to the current hold point.
            target.field_6014 = before.field_1352;
            target.field_6036 = before.field_1351;
            target.field_5969 = before.field_1350;
            target.method_18799(class_243.field_1353);
        }
        CARRYING.clear();
    }

    public static void clearClient() {
        CARRYING.clear();
    }
}
