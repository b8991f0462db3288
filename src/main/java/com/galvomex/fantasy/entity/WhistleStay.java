package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.MobHomes;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.whistle.StayPoint;
import com.galvomex.fantasy.core.whistle.StayTether;
import com.galvomex.fantasy.whistle.WhistleRecall;

import java.util.Optional;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Watches a tamed mount's standing order: the {@link StayTether} that judges its
 * distance from the stay point, and the {@link MobHomes} pasture kept in step with it.
 *
 * <p>An untamed mount loses its standing order on the next check.</p>
 */
final class WhistleStay {
    /** Speed used for a return to the stay point. */
    static final double RETURN_SPEED = 1.0D;

    /** Squared speed below which the mount counts as still. */
    private static final double STILL_SQR = 1.0E-4D;

    private final FantasyBeast mount;

    /** Last check's reading of the tether. */
    private StayTether.Pull pull = StayTether.Pull.NONE;

    /**
     * The order's pasture centre last drawn on {@link MobHomes}, or {@code null} when
     * none is.
     */
    private class_2338 home;

    /**
     * Set while the order waits for the mount to land; until then the order is pinned
     * to wherever the mount is.
     */
    private boolean landing;

    WhistleStay(FantasyBeast mount) {
        this.mount = mount;
    }

    /** The last step's reading of the anchored pasture, for the controller to act on. */
    StayTether.Pull pull() {
        return pull;
    }

    /** Set back by the controller once a broken order has been acted on. */
    void settled() {
        pull = StayTether.Pull.NONE;
    }

    /** Anchor the standing order at the mount's feet; start watching the tether. */
    void stayHere() {
        mount.follow().stayAt(here());
        pull = StayTether.Pull.NONE;
        // An order given mid-air keeps moving with the mount until it lands.
        landing = inTheAir();
        keepHome(FantasyConfigs.whistleStayTether());
    }

    /** Restore the drawn pasture from the saved point, only if {@link MobHomes} is still centred there. */
    void loaded(Optional<StayPoint> saved) {
        landing = inTheAir();
        // The saved centre is adopted only if MobHomes is still centred there. Otherwise home
        // stays null, so letGoOfHome never clears a pasture this order did not draw.
        home = saved.map(point -> class_2338.method_49637(point.x(), point.y(), point.z()))
                .filter(centre -> MobHomes.centre(mount).filter(centre::equals).isPresent())
                .orElse(null);
    }

    /** Re-anchor at the mount's feet, or leave it roaming if no order stands. */
    void letGo() {
        if (mount.follow().stayPoint().isEmpty()) return;
        mount.follow().stayAt(here());
        pull = StayTether.Pull.NONE;
        landing = inTheAir();
    }

    /**
     * Re-judge the tether for this step.
     *
     * <p>The order is forgotten on an untamed mount and re-anchored while the mount is
     * carrying, riding or airborne. A MOVED reading moves the order to the mount, and a
     * target out of reach is dropped.</p>
     */
    void check() {
        Optional<StayPoint> point = mount.follow().stayPoint();
        // An untamed mount's order is erased, not just ignored.
        if (point.isPresent() && !mount.isTame()) {
            mount.follow().forgetStay();
            point = Optional.empty();
        }
        if (point.isEmpty()) {
            this.pull = StayTether.Pull.NONE;
            letGoOfHome();
            return;
        }
        StayTether tether = FantasyConfigs.whistleStayTether();
        // While method_60953 holds, the point follows the mount and home is dropped without
        // clearing MobHomes; keepHome and letGoOfHome also stand aside then.
        if (mount.method_60953()) {
            mount.follow().stayAt(here());
            pull = StayTether.Pull.NONE;
            landing = true;
            home = null;
            return;
        }
        if (mount.method_5782() || mount.method_5765() || !point.get().dimension().equals(Levels.dimensionId(mount.method_73183()))) {
            // Carrying, riding or in another dimension: re-anchor once the mount is free and landed.
            landing = true;
        }
        // Until the mount is free and still, the point rides along and no pull is judged.
        if (landing && (mount.method_5782() || mount.method_5765() || inTheAir())) {
            mount.follow().stayAt(here());
            pull = StayTether.Pull.NONE;
            keepHome(tether);
            return;
        }
        if (landing) {
            // Landed: the order begins here.
            landing = false;
            mount.follow().stayAt(here());
            // Re-read, because stayAt replaced the point the tether must judge.
            point = mount.follow().stayPoint();
        }
        StayPoint at = point.get();
        this.pull = tether.judge(at.distanceSqr(mount.method_23317(), mount.method_23318(), mount.method_23321()));
        // A MOVED reading shifts the order to the mount and is never passed on as a pull.
        if (this.pull == StayTether.Pull.MOVED) {
            at = here();
            mount.follow().stayAt(at);
            this.pull = StayTether.Pull.NONE;
        }
        keepHome(tether);
        class_1309 target = mount.method_5968();
        // Chase range is measured from the stay point, not from the mount.
        if (target != null && (this.pull == StayTether.Pull.BREAK_OFF
                || !tether.mayChase(at.distanceSqr(target.method_23317(), target.method_23318(), target.method_23321())))) {
            // A broken tether or a target beyond chase range ends the chase.
            mount.method_5980(null);
        }
        if (this.pull == StayTether.Pull.BREAK_OFF && mount.method_6479()) {
            mount.method_6477();
        }
    }

    /**
     * Carry the mount back to where the order was given.
     *
     * @return {@code true} when a return spot was found and the mount carried there.
     */
    boolean bringBack() {
        Optional<StayPoint> point = mount.follow().stayPoint();
        if (point.isEmpty() || !(mount.method_73183() instanceof class_3218 level)) return false;
        // A carrying or ridden mount is never carried back.
        if (mount.method_5782() || mount.method_5765()) return false;

        class_243 anchor = new class_243(point.get().x(), point.get().y(), point.get().z());
        Optional<class_243> spot = WhistleRecall.returnSpot(
                level, anchor, mount.method_17681(), mount.method_17682(), mount.method_5753());
        // When no spot is found, the pull is left as it was so the controller can still act on it.
        spot.ifPresent(to -> {
            mount.teleportWithRiders(to);
            // Drop any path from before the carry.
            mount.method_5942().method_6340();
            this.pull = StayTether.Pull.NONE;
        });
        return spot.isPresent();
    }

    /**
     * {@code true} while off the ground, out of water and lava, and still moving.
     */
    private boolean inTheAir() {
        // STILL_SQR of 1.0E-4 is a speed of 0.01 per tick, and anything slower counts as still.
        return !mount.method_24828() && !mount.method_5799() && !mount.method_5771()
                && mount.method_18798().method_1027() > STILL_SQR;
    }

    private StayPoint here() {
        return new StayPoint(mount.method_23317(), mount.method_23318(), mount.method_23321(), Levels.dimensionId(mount.method_73183()));
    }

    /**
     * Draw the order's pasture and the tether radius onto {@link MobHomes}, rewriting
     * them only when either differs.
     */
    private void keepHome(StayTether tether) {
        StayPoint at = mount.follow().stayPoint().orElse(null);
        if (at == null || mount.method_60953()) return;

        class_2338 centre = class_2338.method_49637(at.x(), at.y(), at.z());
        if (MobHomes.radius(mount) != tether.radius()
                || MobHomes.centre(mount).filter(centre::equals).isEmpty()) {
            MobHomes.set(mount, centre, tether.radius());
        }
        // Home is recorded even when nothing was rewritten, so letGoOfHome can recognise this
        // pasture later.
        this.home = centre;
    }

    /** Let go of a pasture only while it is still the order's own. */
    private void letGoOfHome() {
        // A pasture recentred elsewhere is left alone; only home is forgotten.
        if (this.home != null && !mount.method_60953()
                && MobHomes.centre(mount).filter(this.home::equals).isPresent()) {
            MobHomes.clear(mount);
        }
        this.home = null;
    }
}
