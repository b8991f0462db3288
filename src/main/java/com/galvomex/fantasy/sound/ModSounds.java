/*
 * Declares three whistle sound events through the shared Registry.SOUNDS deferred register, so
 * each RegistryObject holds its SoundEvent only once the registry event has run.
 */
package com.galvomex.fantasy.sound;

import com.galvomex.fantasy.Registry;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModSounds
{
	/**
	 * The registry name and the ResourceLocation path are the same string under the fantasy
	 * namespace; keep them equal when adding sounds.
	 */
	public static final RegistryObject<SoundEvent> WHISTLE_COME = Registry.SOUNDS.register( "whistle_come",
	() -> new SoundEvent( new ResourceLocation("fantasy", "whistle_come") ) );

	public static final RegistryObject<SoundEvent> WHISTLE_STAY = Registry.SOUNDS.register( "whistle_stay",
		() -> new SoundEvent( new ResourceLocation("fantasy", "whistle_stay") ) );

	public static final RegistryObject<SoundEvent> WHISTLE_TAG = Registry.SOUNDS.register( "whistle_tag",
		() -> new SoundEvent( new ResourceLocation("fantasy", "whistle_tag") ) );

	@SubscribeEvent
	public static void onCommonSetup( FMLCommonSetupEvent event )
	{
	}

}
