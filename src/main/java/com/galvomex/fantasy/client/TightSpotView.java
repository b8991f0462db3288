package com.galvomex.fantasy.client;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.seat.TightSpotSwitch;
import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;

/** The client half of the tight-spot first-person mode (see {@link TightSpotSwitch}). */
final class TightSpotView {

    private static final TightSpotSwitch SWITCH = new TightSpotSwitch();
    /** The camera to put back while the mode holds the camera; null when it does not. */
    private static class_5498 restore;

    private TightSpotView() {}

    /** Called once per client tick. */
    static void tick(class_310 minecraft, class_746 player) {
        class_5498 current = minecraft.field_1690.method_31044();
        FantasyBeast mount = player != null && minecraft.method_1560() == player
                && player.method_5854() instanceof FantasyBeast riding ? riding : null;
        // While first person was forced, room is checked for the camera that would be restored.
        class_5498 wanted = restore != null && current.method_31034() ? restore : current;
        TightSpotSwitch.Action action = SWITCH.tick(
                mount != null,
                current.method_31034(),
                FantasyConfigs.client().get(FantasySettings.Client.TIGHT_SPOT_FIRST_PERSON),
                () -> mount.isRiderUnderLowCeiling(player),
                () -> RiderCamera.room(player, wanted, 1.5));
        switch (action) {
            case TO_FIRST_PERSON -> {
                // The camera in use before forcing is saved so RESTORE can return to exactly it.
                restore = current;
                minecraft.field_1690.method_31043(class_5498.field_26664);
            }
            case RESTORE -> {
                // RESTORE can arrive with nothing saved, so it is null-checked; the saved camera
                // is cleared in either case.
                if (restore != null) minecraft.field_1690.method_31043(restore);
                restore = null;
            }
            // FORGET clears the saved camera and leaves the current camera unchanged.
            case FORGET -> restore = null;
            default -> {}
        }
    }

    /** Puts back any camera the mode switched away from and clears its state. */
    static void reset(class_310 minecraft) {
        if (restore != null) minecraft.field_1690.method_31043(restore);
        restore = null;
        // The switch is reset too, so the next tick starts with no remembered state.
        SWITCH.reset();
    }
}
