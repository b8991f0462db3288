/*
 * Handles two server-side player events for mounts. A player who interacts with a two-seater
 * entity ridden by another player is seated as a passenger, and a PlayerPassengerStartRideEvent is
 * posted for listeners. When a player riding a Mountable opens a container, the mount's own GUI is
 * opened as well.
 */
package com.galvomex.fantasy.mount.player;

import com.galvomex.fantasy.core.AllowPassengers;
import com.galvomex.fantasy.mount.core.Mountable;
import com.galvomex.fantasy.mount.player.event.PlayerPassengerStartRideEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerController {

    @SubscribeEvent
    public static void onPlayerInteractEvent(PlayerInteractEvent event) {
        PlayerEntity player = (PlayerEntity) event.getEntity();
        if (event instanceof PlayerInteractEvent.EntityInteractSpecific) {
            PlayerInteractEvent.EntityInteractSpecific interaction = (PlayerInteractEvent.EntityInteractSpecific) event;
            // Seating is decided only on the server, so the client's copy of this event does
            // nothing.
            if (!interaction.getSide().isServer()) return;
            Entity target = interaction.getTarget();
            if (target instanceof AllowPassengers && ((AllowPassengers) target).isAllowedTwoSeater()) {
                // Without a current rider the entity is skipped, so the first seat is never taken
                // here.
                Entity rider = target.func_184179_bs();
                if (rider == null) {
                    return;
                }
                // Stops the player from being seated again on something they already ride with.
                if (player.func_184223_x(target)) {
                    return;
                }
                // A two-seater that already carries two passengers has no free seat.
                if (target.func_184188_bt().size() >= 2) {
                    return;
                }
                // Only a mount ridden by a player accepts a second passenger; other riders leave
                // the interaction unhandled.
                if (rider instanceof PlayerEntity) {
                    player.func_184205_a(target, true);
                    MinecraftForge.EVENT_BUS.post(new PlayerPassengerStartRideEvent(player, target));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerContainerOpenEvent(PlayerContainerEvent.Open event) {
        // Only a player who is riding something at the moment the container opens gets the mount
        // GUI.
        final Entity riding = event.getPlayer().func_184187_bx();
        if (riding instanceof Mountable) {
            ((Mountable) riding).openGUI(event.getPlayer());
        }
    }

}
