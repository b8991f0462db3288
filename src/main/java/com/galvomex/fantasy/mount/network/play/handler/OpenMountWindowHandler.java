package com.galvomex.fantasy.mount.network.play.handler;

import com.galvomex.fantasy.mount.core.Mountable;
import com.galvomex.fantasy.mount.network.play.OpenMountWindowMessage;
import com.galvomex.fantasy.network.FantasyMessageHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.entity.Entity;
import net.minecraftforge.fml.network.NetworkEvent;

public class OpenMountWindowHandler extends FantasyMessageHandler<OpenMountWindowMessage> {

    @Override
    protected OpenMountWindowMessage createMessage() {
        return new OpenMountWindowMessage();
    }

    @Override
    protected void handleMessage(OpenMountWindowMessage msg, NetworkEvent.Context ctx) {
        // The server sends this to the player's client, so the id is looked up in the client
        // player's world. Unknown ids and non-Mountable entities are dropped without a reply.
        ClientPlayerEntity clientPlayer = Minecraft.func_71410_x().field_71439_g;
        if (clientPlayer != null) {
            Entity entity = clientPlayer.field_70170_p.func_73045_a(msg.getEntityId());
            if (entity instanceof Mountable) {
                Mountable mountable = (Mountable) entity;
                mountable.handleOpenMountWindow(msg);
            }
        }
    }

}
