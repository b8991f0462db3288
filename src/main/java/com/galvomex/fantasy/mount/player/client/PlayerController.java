/*
 * Runs on the client when a passenger starts riding and sends the player a chat message built from
 * the "fantasy.passenger.instruction" translation, with the name of a key binding taken from the
 * game settings.
 */
package com.galvomex.fantasy.mount.player.client;

import com.galvomex.fantasy.mount.player.event.PlayerPassengerStartRideEvent;

import net.minecraft.client.GameSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Util;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerController {

    @SubscribeEvent
    public static void onPlayerPassengerRideEvent(PlayerPassengerStartRideEvent event) {
        final PlayerEntity player = event.getPlayer();
        final GameSettings settings = Minecraft.func_71410_x().field_71474_y;
        // The key's name goes through translation, so the message shows the label in the player's
        // language and not a raw key id.
        final String key = new TranslationTextComponent(settings.field_228046_af_.getKey().func_197935_d()).getString();
        player.func_145747_a(new TranslationTextComponent("fantasy.passenger.instruction", key), Util.field_240973_b_);
    }

}
