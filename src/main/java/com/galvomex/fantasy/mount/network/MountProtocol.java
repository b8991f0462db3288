/*
 * Registers the mount window message with its client handler in a static block, so registration
 * happens once, when the class is first initialized.
 */
package com.galvomex.fantasy.mount.network;

import com.galvomex.fantasy.mount.network.play.OpenMountWindowMessage;
import com.galvomex.fantasy.mount.network.play.handler.OpenMountWindowHandler;
import com.galvomex.fantasy.network.FantasyNetwork;

public class MountProtocol {

    static {
        //Play.
        {
            FantasyNetwork.registerMessage(OpenMountWindowMessage.class, new OpenMountWindowHandler());
        }
    }

}
