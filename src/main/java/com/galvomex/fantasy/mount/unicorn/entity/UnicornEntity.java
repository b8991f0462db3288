/*
 * Defines the unicorn mount on top of HorseEntity and wires it into mod loading. On the MOD bus,
 * Init registers the entity type during construction. Common setup then looks that type up to
 * attach attributes, a spawn-placement rule and the spawn egg's type, so it depends on the earlier
 * registration. Client setup registers the renderer and the egg. On the FORGE bus, biome loading
 * adds the unicorn to creature spawns in six biome categories. Instances read UnicornConfig for
 * spawning, breeding, frost walking, two-seat riding and brightness, spawn coloured particles, and
 * breed only with other unicorns.
 */
package com.galvomex.fantasy.mount.unicorn.entity;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.client.ClientLoader;
import com.galvomex.fantasy.core.HasId;
import com.galvomex.fantasy.core.entity.EntityId;
import com.galvomex.fantasy.core.entity.StringEntityId;
import com.galvomex.fantasy.core.util.RandomUtil;
import com.galvomex.fantasy.item.ModItems;
import com.galvomex.fantasy.mount.entity.HorseEntity;
import com.galvomex.fantasy.mount.item.SpawnEggItem;
import com.galvomex.fantasy.mount.unicorn.UnicornConfig;
import com.galvomex.fantasy.mount.unicorn.client.UnicornRenderer;
import com.galvomex.fantasy.particle.Particles;

import java.util.List;
import java.util.Random;

import net.minecraft.enchantment.FrostWalkerEnchantment;
import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySpawnPlacementRegistry;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.ai.attributes.GlobalEntityTypeAttributes;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.CoatTypes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.Util;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.MobSpawnInfo;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.BiomeLoadingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UnicornEntity extends HorseEntity implements HasId<EntityId<String>> {
    public static final EntityId<String> ID = new StringEntityId("unicorn");

    /**
     * The egg is built with a null entity type because the type does not exist yet; setup fills it
     * in with setTypeIn.
     */
    public static final RegistryObject<SpawnEggItem> SPAWN_EGG = Registry.ITEMS.register(ID + "_spawn_egg",
            () -> new SpawnEggItem(null,
                    0xc09e7d,
                    0x995f40,
                    new Item.Properties().func_200916_a(ItemGroup.field_78026_f)));

    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Init {
        @SubscribeEvent
        public static void init(FMLConstructModEvent event) {
            // Runs at mod construction so that setup and biome loading can later find the type
            // through Registry.findEntityType(ID).
            Registry.registerEntity(ID, EntityType.Builder.func_220322_a(UnicornEntity::new, EntityClassification.CREATURE)
                    .func_220321_a(1.3964844F, 1.6F)
                    .func_233606_a_(10));
        }

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) {
            // Assumes init has already registered the type; every step below uses this value.
            EntityType<UnicornEntity> entityType = Registry.findEntityType(ID);

            GlobalEntityTypeAttributes.put(entityType, UnicornEntity.func_234237_fg_().func_233813_a_());

            // Wild spawns go through canSpawn, so the config switches and the chance roll apply to
            // natural placement.
            EntitySpawnPlacementRegistry.func_209343_a(
                    entityType,
                    EntitySpawnPlacementRegistry.PlacementType.ON_GROUND,
                    Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                    UnicornEntity::canSpawn
            );

            SPAWN_EGG.get().setTypeIn(entityType);
        }

        @SubscribeEvent
        public static void clientSetup(final FMLClientSetupEvent event) {
            ClientLoader.registerEntity(ID, new UnicornRenderer.RenderFactory());
            ClientLoader.loadSpawnEgg(SPAWN_EGG.get());
        }
    }

    @SubscribeEvent
    public static void onBiomeLoadingEvent(BiomeLoadingEvent event) {
        // Biomes outside forest, jungle, mushroom, taiga, icy and plains are left untouched.
        if (!(event.getCategory().equals(Biome.Category.FOREST)
                || event.getCategory().equals(Biome.Category.JUNGLE)
                || event.getCategory().equals(Biome.Category.MUSHROOM)
                || event.getCategory().equals(Biome.Category.TAIGA)
                || event.getCategory().equals(Biome.Category.ICY)
                || event.getCategory().equals(Biome.Category.PLAINS))
        ) {
            return;
        }

        List<MobSpawnInfo.Spawners> spawns = event.getSpawns().getSpawner(EntityClassification.CREATURE);
        EntityType<?> unicornType = Registry.findEntityType(ID);
        // If the type has not been registered yet, the biome gets no unicorn spawner rather than a
        // null entry.
        if (unicornType != null) {
            spawns.add(new MobSpawnInfo.Spawners(unicornType,
                    UnicornConfig.CONFIG.spawnWeight.get(),
                    UnicornConfig.CONFIG.spawnMinCount.get(),
                    UnicornConfig.CONFIG.spawnMaxCount.get())
            );
        }
    }

    private IParticleData rainParticle;
    private IParticleData glimmerParticle;

    public UnicornEntity(EntityType<? extends UnicornEntity> type, World worldIn) {
        super(type, worldIn);

        // The entry is added only when absent, so constructing more unicorns never replaces an
        // existing diamond carrot entry.
        if (!food.containsKey(ModItems.DIAMOND_CARROT.get())) {
            food.put(ModItems.DIAMOND_CARROT.get(),
                    new FoodStats(15.0F, 300, 5, true)
            );
        }
    }

    @Override
    public EntityId<String> getId() {
        return ID;
    }

    @Override
    protected float func_110267_cL() {
        // Adds 10, a draw from nextInt(8) (0 to 7) and a RandomUtil draw between 2 and 8; for
        // example, draws of 3 and 5 add 18 to the parent's value.
        return super.func_110267_cL() + 10F + (float) field_70146_Z.nextInt(8) + (float) RandomUtil.randomInt(field_70146_Z, 2, 8);
    }

    @Override
    protected double func_110245_cM() {
        // Two independent draws add between 0 and 0.35; draws of 0.5 and 0.4 add 0.1 + 0.06 =
        // 0.16.
        return super.func_110245_cM() + field_70146_Z.nextDouble() * 0.2D + field_70146_Z.nextDouble() * 0.15D;
    }

    @Override
    protected double func_110203_cN() {
        //Can be slightly faster than normal
        return super.func_110203_cN() + .1D + field_70146_Z.nextDouble() * .15D;
    }

    @Override
    public void func_70636_d() {
        // Particles are only emitted when field_72995_K on field_70170_p is true;
        // super.func_70636_d runs in every case.
        if (field_70170_p.field_72995_K) {
            // Emits five rain particles per call while isMovingX reports movement or the first
            // velocity component lies outside ±0.0001. They start 0.6 below func_226279_cv_ and
            // take three random offsets in [0, 0.1), with the middle one negated.
            if (isMovingX() || func_213322_ci().field_72450_a > 0.0001 || func_213322_ci().field_72450_a < -0.0001) {
                for (int i = 0; i < 5; i++) {
                    field_70170_p.func_195594_a(
                            getRainParticle(),
                            func_226282_d_(.5D),
                            func_226279_cv_() - .6D,
                            func_226287_g_(.6D),
                            field_70146_Z.nextDouble() / 10D,
                            -field_70146_Z.nextDouble() / 10D,
                            field_70146_Z.nextDouble() / 10D
                    );
                }
            }
            // Emits one glimmer particle on every call, moving or not. It starts 0.2 below
            // func_226279_cv_, and its negated middle offset is capped at 0.05.
            for (int i = 0; i < 1; i++) {
                field_70170_p.func_195594_a(
                        getGlimmerParticle(),
                        func_226282_d_(.5D),
                        func_226279_cv_() - .2D,
                        func_226287_g_(.6D),
                        field_70146_Z.nextDouble() / 10D,
                        -field_70146_Z.nextDouble() / 20D,
                        field_70146_Z.nextDouble() / 10D
                );
            }
        }

        super.func_70636_d();
    }

    /**
     * Looks up the rain particle for the coat colour on first use and caches it, so later calls
     * keep that first lookup even if getCoatColor returns another value.
     */
    public IParticleData getRainParticle() {
        if (rainParticle == null) {
            rainParticle = Particles.UNICORN_RAIN.get(this.getCoatColor()).get();
        }
        return rainParticle;
    }

    /**
     * Uses the same cache-on-first-use scheme as getRainParticle, keyed by coat colour.
     */
    public IParticleData getGlimmerParticle() {
        if (glimmerParticle == null) {
            glimmerParticle = Particles.UNICORN_GLIMMER.get(this.getCoatColor()).get();
        }
        return glimmerParticle;
    }

    @Override
    public float func_70013_c() {
        // Returns the configured brightness and reads nothing from the world.
        return UnicornConfig.CONFIG.brightness.get().floatValue();
    }

    @Override
    public boolean func_70877_b(ItemStack stack) {
        // Only diamond carrots count, and only while breeding is enabled in the config.
        return stack.func_77973_b() == ModItems.DIAMOND_CARROT.get() && UnicornConfig.CONFIG.allowBreeding.get();
    }

    @Override
    public void func_234177_a_(ServerWorld serverWorld, AnimalEntity mate) {
        // A mate that is not a unicorn is ignored, so unicorns never breed with other horse types.
        if (mate instanceof UnicornEntity) {
            super.func_234177_a_(serverWorld, mate);
        }
    }

    @Override
    public AgeableEntity func_241840_a(ServerWorld serverWorld, AgeableEntity mate) {
        // Stays null when the mate is not a unicorn, so no offspring is produced.
        UnicornEntity offspring = null;

        if (mate instanceof UnicornEntity) {
            UnicornEntity unicornMate = (UnicornEntity) mate;

            // Relies on the type registered in Init; the inspection warning for a possible null is
            // suppressed.
            EntityType<UnicornEntity> entityType = Registry.findEntityType(ID);
            //noinspection ConstantConditions
            offspring = entityType.func_200721_a(serverWorld);

            // nextInt(9) picks this parent's colour for 0 to 3 (4 in 9), the mate's colour for 4
            // to 7 (4 in 9), and a random colour for 8 (1 in 9); a draw of 6 copies the mate's
            // colour.
            int i = this.field_70146_Z.nextInt(9);
            CoatColors coatColors;
            if (i < 4) {
                coatColors = this.func_234239_eK_();
            } else if (i < 8) {
                coatColors = unicornMate.func_234239_eK_();
            } else {
                coatColors = Util.func_240989_a_(CoatColors.values(), this.field_70146_Z);
            }

            // nextInt(5) gives this parent's coat type for 0 to 1 (2 in 5), the mate's for 2 to 3
            // (2 in 5), and a random type for 4 (1 in 5).
            int j = this.field_70146_Z.nextInt(5);
            CoatTypes coatTypes;
            if (j < 2) {
                coatTypes = this.func_234240_eM_();
            } else if (j < 4) {
                coatTypes = unicornMate.func_234240_eM_();
            } else {
                coatTypes = Util.func_240989_a_(CoatTypes.values(), this.field_70146_Z);
            }

            offspring.func_234238_a_(coatColors, coatTypes);
            // Only runs after the colour and type are set, and passes the original mate together
            // with the new offspring.
            this.func_190681_a(mate, offspring);
        }

        return offspring;
    }

    protected void func_184594_b(BlockPos pos) {
        // With frost walking disabled in the config, this method does nothing.
        if (UnicornConfig.CONFIG.allowFrostWalk.get()) {
            FrostWalkerEnchantment.func_185266_a(this, this.field_70170_p, pos, 1);
            if (this.func_230295_b_(this.func_233568_aJ_())) {
                this.func_233641_cN_();
            }
            this.func_233642_cO_();
        }
    }

    @Override
    public boolean isAllowedTwoSeater() {
        return UnicornConfig.CONFIG.allowTwoSeater.get();
    }

    /**
     * Config checks run before the standard ground check func_223316_b, which only decides spawns
     * that pass both.
     */
    private static <T extends MobEntity> boolean canSpawn(EntityType<T> entityType, IServerWorld world, SpawnReason spawnReason, BlockPos blockPos, Random random) {
        if (!UnicornConfig.CONFIG.allowWildSpawns.get()) {
            return false;
        }
        float customSpawnChance = UnicornConfig.CONFIG.customSpawnChance.get().floatValue();
        // A chance of 1 or more skips the roll. With a chance of 0.25, a roll of 0.6 rejects the
        // spawn and a roll of 0.1 lets it continue.
        if (customSpawnChance < 1F && random.nextFloat() >= customSpawnChance) {
            return false;
        }
        return func_223316_b(entityType, world, spawnReason, blockPos, random);
    }
}
