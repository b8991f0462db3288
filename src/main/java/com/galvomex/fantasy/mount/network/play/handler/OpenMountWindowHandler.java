package com.galvomex.fantasy.mount.network.play.handler;

import com.galvomex.fantasy.mount.core.Mountable;
import com.galvomex.fantasy.mount.network.play.OpenMountWindowMessage;
import com.galvomex.fantasy.network.FantasyMessageHandler;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkEvent;

public class OpenMountWindowHandler extends FantasyMessageHandler<OpenMountWindowMessage> {

    @Override
    protected OpenMountWindowMessage createMessage() {
        return new OpenMountWindowMessage();
    }

    @Override
    protected void handleMessage(OpenMountWindowMessage msg, NetworkEvent.Context ctx) {
        // The sender is null when the message did not come from a player, and then it is ignored.
        ServerPlayerEntity serverPlayer = ctx.getSender();
        if (serverPlayer != null) {
            ServerWorld serverWorld = serverPlayer.func_71121_q();
            // The id is looked up only in the sender's own world. Unknown ids and non-Mountable
            // entities are dropped without a reply.
            Entity entity = serverWorld.func_73045_a(msg.getEntityId());
            if (entity instanceof Mountable) {
                Mountable mountable = (Mountable) entity;
                mountable.handleOpenMountWindow(msg);
            }
        }
    }

}
