/*
 * Lets a second player climb onto an AllowPassengers mount that a player already rides, when the
 * two-seater config option is on. Each interaction event is filtered in order: config flag, then
 * the specific-entity interaction subtype, then server side, then the target's rider, sharing and
 * seat checks. Only after all of them pass does it force the ride and post a
 * PlayerPassengerStartRideEvent for other listeners.
 */
package com.galvomex.fantasy.mounts.player;

import com.galvomex.fantasy.config.ConfigUnicorn;
import com.galvomex.fantasy.core.AllowPassengers;
import com.galvomex.fantasy.mounts.player.event.PlayerPassengerStartRideEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerController {

    // Controls two seaters
    @SubscribeEvent
    public static void onPlayerInteractEvent(PlayerInteractEvent event) {
        // Checked before anything else, so with the option off no interaction event is inspected
        // at all.
        if (!ConfigUnicorn.CONFIG.allowTwoSeater.get()) {
            return;
        }
        // The cast runs for every interaction event, before the subtype check below.
        PlayerEntity player = (PlayerEntity) event.getEntity();
        if (event instanceof PlayerInteractEvent.EntityInteractSpecific) {
            PlayerInteractEvent.EntityInteractSpecific interaction = (PlayerInteractEvent.EntityInteractSpecific) event;
            // Returning on the client leaves starting the ride to the server's handling of the
            // same click.
            if (!interaction.getSide().isServer()) {
                return;
            }
            Entity target = interaction.getTarget();
            if (target instanceof AllowPassengers) {
                Entity rider = target.func_184179_bs();
                // A mount with no rider has no second seat to offer, so this handler leaves the
                // interaction alone.
                if (rider == null) {
                    return;
                }
                if (player.func_184223_x(target)) {
                    return;
                }
                // A two-seater that already carries two passengers has no free seat.
                if (target.func_184188_bt().size() >= 2) {
                    return;
                }
                // The ride is forced (true) only when the existing rider is a player, and the
                // event is posted only after that call.
                if (rider instanceof PlayerEntity) {
                    player.func_184205_a(target, true);
                    MinecraftForge.EVENT_BUS.post(new PlayerPassengerStartRideEvent(player, target));
                }
            }
        }
    }


}
