/*
 * A client-only listener on the Forge event bus, registered through the EventBusSubscriber
 * annotation. When a PlayerPassengerStartRideEvent fires, it reads a key binding from the client's
 * game settings. It sends the riding player a localized chat message that names that key.
 */
package com.galvomex.fantasy.mounts.client.player;

import com.galvomex.fantasy.mounts.player.event.PlayerPassengerStartRideEvent;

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

    // Tells the passenger which key lets them dismount
    @SubscribeEvent
    public static void onPlayerPassengerRideEvent(PlayerPassengerStartRideEvent event) {
        PlayerEntity player = event.getPlayer();
        GameSettings settings = Minecraft.func_71410_x().field_71474_y;
        // Turns the binding's translation key into display text, so the message shows the key the
        // player actually has bound.
        String keyName = new TranslationTextComponent(settings.field_228046_af_.getKey().func_197935_d()).getString();
        // The key name fills the format argument of the "fantasy.passenger.instruction" message,
        // and the sender id is a fixed value taken from Util.
        player.func_145747_a(new TranslationTextComponent("fantasy.passenger.instruction", keyName), Util.field_240973_b_);
    }
}
