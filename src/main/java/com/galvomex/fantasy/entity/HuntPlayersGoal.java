package com.galvomex.fantasy.entity;

import net.minecraft.class_1400;
import net.minecraft.class_1657;

/**
 * Lets a hunting beast target the nearest player, gated by the beast's
 * hunting flag and a notice range.
 */
final class HuntPlayersGoal extends class_1400<class_1657> {

    static final double NOTICE_RANGE = 12.0;

    private final FantasyBeast mount;

    HuntPlayersGoal(FantasyBeast mount) {
        super(mount, class_1657.class, true);
        this.mount = mount;
    }

    @Override
    public boolean method_6264() {
        // The parent test must run before the range test, because it fills field_6644. The range
        // is compared squared: 12 becomes 144.
        return mount.huntsPlayers() && super.method_6264()
                && mount.method_5858(field_6644) <= NOTICE_RANGE * NOTICE_RANGE;
    }

    @Override
    public boolean method_6266() {
        // Stop as soon as the beast no longer hunts players.
        return mount.huntsPlayers() && super.method_6266();
    }
}
