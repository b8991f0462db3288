package com.galvomex.fantasy.smoke;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.data.MountData;

import net.minecraft.class_310;

/**
 * The client smoke run ({@code -Dfantasy.smoke=true}), for development builds; the release jar leaves this
 * class out. It reports once the client is in a world and has the server's mount definitions.
 */
public final class ClientSmoke {

    private static boolean reported;

    private ClientSmoke() {}

    public static void tick(class_310 mc) {
        if (reported || mc.field_1724 == null || mc.field_1687 == null) return;
        int mounts = MountData.get(true).mounts().size();
        if (mounts == 0) return;
        reported = true;
        Fantasy.LOGGER.info("[smoke] PASS: in a world with {} mount definitions from the server", mounts);
    }
}
