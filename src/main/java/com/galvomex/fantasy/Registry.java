/*
 * Creates the mod's deferred registers for entity types, particle types, items, effects and sounds
 * under the "fantasy" namespace, and attaches each one to the mod event bus when the class loads.
 * registerEntity and addParticleEntry queue an entry with the matching register. They also keep
 * the returned RegistryObject in a map, so client code such as ClientLoader can find it later by
 * EntityId or by string id.
 */
package com.galvomex.fantasy;

import com.galvomex.fantasy.core.entity.EntityId;
import com.galvomex.fantasy.core.reflection.ReflectionEngine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.particles.ParticleType;
import net.minecraft.potion.Effect;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class Registry {

	private static final Logger logger = LogManager.getLogger();
	/**
	 * Built once when the class loads, from the mod's root package name; getReflections hands this
	 * same instance to every caller.
	 */
	private static final ReflectionEngine REFLECTION_ENGINE = new ReflectionEngine("com.galvomex.fantasy");

	public static ReflectionEngine getReflections() {
		return REFLECTION_ENGINE;
	}

	// handles the entity registration system
	public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
		ForgeRegistries.ENTITIES, "fantasy"
	);

	/**
	 * Concurrent map keyed by EntityId; if registerEntity is called again with an equal id, the
	 * new handle replaces the earlier one here.
	 */
	private static Map<EntityId<?>, RegistryObject<EntityType<?>>> entityTypes = new ConcurrentHashMap<>();

	public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(
		ForgeRegistries.PARTICLE_TYPES, "fantasy"
	);

	/**
	 * Insertion-ordered, so iterating it visits particle types in the order addParticleEntry added
	 * them.
	 */
	private static Map<String, RegistryObject<? extends ParticleType<?>>> particleEntries = new LinkedHashMap<>();

	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
		ForgeRegistries.ITEMS, "fantasy"
	);

	public static final DeferredRegister<Effect> POTIONS = DeferredRegister.create(
		ForgeRegistries.POTIONS, "fantasy"
	);

	static {
		// Deferred registers must be on the mod bus before the registry events fire, so this class
		// has to load during mod construction, while FMLJavaModLoadingContext.get() is usable.
		ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
		PARTICLES.register(FMLJavaModLoadingContext.get().getModEventBus());
		ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
		POTIONS.register(FMLJavaModLoadingContext.get().getModEventBus());
	}

	public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasy");

	static {
		SOUNDS.register(FMLJavaModLoadingContext.get().getModEventBus());
	}

	public static <T extends Entity> void registerEntity(EntityId<String> id, EntityType.Builder<T> builder) {
		// The supplier is deferred, so the builder runs only when the entity registry event fires;
		// id.get() serves both as the registry name and as the argument to func_206830_a.
		entityTypes.put(id, ENTITIES.register(id.get(), () -> builder.func_206830_a(id.get())));
	}

	public static <T extends Entity> EntityType<T> findEntityType(EntityId<?> id) {
		RegistryObject<EntityType<?>> entry = entityTypes.get(id);
		// Returns null for an id never passed to registerEntity; the cast is unchecked, so a wrong
		// T only shows up where the caller uses the result.
		return entry != null ? (EntityType<T>) entry.get() : null;
	}

	public static Map<EntityId<?>, RegistryObject<EntityType<?>>> getEntityTypes() {
		return entityTypes;
	}

	public static Map<String, RegistryObject<? extends ParticleType<?>>> getParticleEntries() {
		return particleEntries;
	}

	public static <T extends ParticleType<?>> RegistryObject<T> addParticleEntry(String id, Supplier<? extends T> sup) {
		RegistryObject<T> entry = PARTICLES.register(id, sup);
		particleEntries.put(id, entry);
		return entry;
	}

}
