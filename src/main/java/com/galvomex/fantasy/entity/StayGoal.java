/*
 * Walks the mount back to its stay point when the stay tether pulls it home, re-aiming navigation
 * at intervals until the point counts as settled. If progress stalls, the tether's bringBack
 * decides whether the walk is done. Whenever the goal stops, navigation halts and the stay is
 * marked settled.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.whistle.StayPoint;
import com.galvomex.fantasy.core.whistle.StayTether;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.class_1352;

/** Walking her back to the stay point, then settling. */
final class StayGoal extends class_1352 {

    private final FantasyBeast mount;
    private final StayTether.Return walk = new StayTether.Return();
    private int repath;
    private boolean arrived;

    StayGoal(FantasyBeast mount) {
        this.mount = mount;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        StayTether.Pull pull = mount.stay().pull();
        // BREAK_OFF starts the walk even while method_5968 is set, but RETURN waits until it is
        // null.
        if (pull != StayTether.Pull.RETURN && pull != StayTether.Pull.BREAK_OFF) return false;
        if (held()) return false;
        return pull == StayTether.Pull.BREAK_OFF || mount.method_5968() == null;
    }

    @Override
    public boolean method_6266() {
        return !arrived && !held()
                && (mount.stay().pull() == StayTether.Pull.BREAK_OFF || mount.method_5968() == null);
    }

    private boolean held() {
        // Any one of these stops the walk, and so does having no stay point.
        return mount.method_5782() || mount.method_5765() || mount.method_60953()
                || mount.follow().stayPoint().isEmpty();
    }

    @Override
    public void method_6269() {
        walk.reset();
        repath = 0;
        arrived = false;
    }

    @Override
    public void method_6270() {
        // This runs however the goal ends, so a held or interrupted walk still halts and marks the
        // stay settled.
        mount.method_5942().method_6340();
        mount.stay().settled();
    }

    @Override
    public void method_6268() {
        // repath starts at 0, so the first tick plans at once. If method_38847(20) returns 20, the
        // next 19 ticks return early.
        if (--repath > 0) return;
        repath = method_38847(20);
        Optional<StayPoint> point = mount.follow().stayPoint();
        if (point.isEmpty()) {
            arrived = true;
            return;
        }
        StayPoint at = point.get();
        double distanceSqr = at.distanceSqr(mount.method_23317(), mount.method_23318(), mount.method_23321());
        if (FantasyConfigs.whistleStayTether().settled(distanceSqr)) {
            arrived = true;
        } else if (walk.stuck(Math.sqrt(distanceSqr))) {
            // If bringBack fails, reset clears the stall record so the walk is judged afresh.
            if (mount.stay().bringBack()) arrived = true;
            else walk.reset();
        } else {
            mount.method_5942().method_6337(at.x(), at.y(), at.z(), 1.0);
        }
    }
}
