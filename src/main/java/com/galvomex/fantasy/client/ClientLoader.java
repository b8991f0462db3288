/*
 * Client-only helpers that bind renderers, particle factories and item colors to objects
 * registered through Registry. Renderers are matched by EntityId through Registry.findEntityType,
 * particle factories go to Minecraft.func_71410_x().field_71452_i, and spawn egg colors come from
 * SpawnEggItem.getColor. Each call must run after the matching registry entries have resolved.
 */
package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.core.entity.EntityId;
import com.galvomex.fantasy.mount.item.SpawnEggItem;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.entity.Entity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.client.registry.IRenderFactory;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientLoader {

	private static final Logger logger = LogManager.getLogger();

	public static <T extends Entity> void registerEntity(EntityId<?> entityId, IRenderFactory<T> factory) {
		// An id that was never registered yields null from findEntityType, and that null is passed
		// on to RenderingRegistry.
		RenderingRegistry.registerEntityRenderingHandler(Registry.findEntityType(entityId), factory);
	}

	public static <T extends IParticleData> void registerParticle(ParticleType<T> type, ParticleManager.IParticleMetaFactory<T> factory) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(type, factory);
	}

	public static <T extends IParticleData, P extends ParticleType<?>> void registerParticle(Map<?, RegistryObject<P>> particleTypes, ParticleManager.IParticleMetaFactory<T> factory) {
		// Keys are ignored; each handle is resolved with get() at call time and cast unchecked,
		// and one factory serves every type in the map.
		particleTypes.forEach((k, v) -> Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<T>) v.get(), factory));
	}

	public static void loadSpawnEgg(SpawnEggItem spawnEggItem) {
		// The stack is ignored; only the pass index reaches getColor.
		Minecraft.func_71410_x().getItemColors().func_199877_a((stack, pass) -> spawnEggItem.getColor(pass), spawnEggItem);
	}

}
