/*
 * Defines a horse-based mount whose feeding, breeding, stats, particles and spawning differ from
 * its parent. The entity type is registered at mod construction. At common setup it is looked up
 * by ID to attach attributes, a spawn placement rule and the spawn egg's type, and at client setup
 * its renderer and egg are registered. Biome loading adds wild spawns to six biome categories. At
 * run time the shared FOOD table drives feeding, each instance caches two coat-coloured particles,
 * and offspring come only from pairs of this type with a coat drawn from either parent or at
 * random.
 */
package com.galvomex.fantasy.mounts.unicorn.entity;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.client.ClientLoader;
import com.galvomex.fantasy.config.ConfigUnicorn;
import com.galvomex.fantasy.core.HasId;
import com.galvomex.fantasy.core.entity.EntityId;
import com.galvomex.fantasy.core.entity.StringEntityId;
import com.galvomex.fantasy.core.util.RandomUtil;
import com.galvomex.fantasy.item.ModItems;
import com.galvomex.fantasy.mounts.client.unicorn.renderer.UnicornRenderer;
import com.galvomex.fantasy.mounts.entity.HorseEntity;
import com.galvomex.fantasy.mounts.item.SpawnEggItem;
import com.galvomex.fantasy.particle.Particles;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.enchantment.FrostWalkerEnchantment;
import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySpawnPlacementRegistry;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.GlobalEntityTypeAttributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.CoatTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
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
     * The egg is built with a null type, which setup fills in through setTypeIn, so the egg is
     * incomplete until common setup has run.
     */
    public static final RegistryObject<SpawnEggItem> SPAWN_EGG = Registry.ITEMS.register("unicorn_spawn_egg", () -> new SpawnEggItem(null, 0xC09E7D, 0x995F40, new Item.Properties().func_200916_a(ItemGroup.field_78026_f)));
    /**
     * Shared by all instances and keyed by item, with the arguments in order health, growth,
     * temper and love. Being a ConcurrentHashMap, it tolerates the constructor's write while other
     * threads read.
     */
    private static final Map<Item, FoodStats> FOOD = new ConcurrentHashMap<>();

    static {
        FOOD.put(Items.field_151015_O, new FoodStats(2, 20, 3));
        FOOD.put(Items.field_151102_aT, new FoodStats(1, 30, 3));
        FOOD.put(Items.field_221807_eN, new FoodStats(20, 180, 0));
        FOOD.put(Items.field_151034_e, new FoodStats(3, 60, 3));
        FOOD.put(Items.field_151153_ao, new FoodStats(10, 240, 10, true));
        FOOD.put(Items.field_196100_at, new FoodStats(10, 240, 10, true));
    }

    public UnicornEntity(EntityType<? extends UnicornEntity> type, World worldIn) {
        super(type, worldIn);
        // The diamond carrot entry is added on construction rather than in the static block, and
        // containsKey stops later constructions from replacing it.
        if (!FOOD.containsKey(ModItems.DIAMOND_CARROT.get())) {
            FOOD.put(ModItems.DIAMOND_CARROT.get(), new FoodStats(15, 300, 5, true));
        }
    }

    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Init {

        @SubscribeEvent
        public static void init(final FMLConstructModEvent event) {
            // Registering here at construction is what lets setup and biome loading later find the
            // type by ID.
            Registry.registerEntity(ID, EntityType.Builder.func_220322_a(UnicornEntity::new, EntityClassification.CREATURE).func_220321_a(1.3964844F, 1.6F).func_233606_a_(10));
        }

        @SubscribeEvent
        public static void setup(final FMLCommonSetupEvent event) {
            EntityType<UnicornEntity> entityType = Registry.findEntityType(ID);
            GlobalEntityTypeAttributes.put(entityType, UnicornEntity.func_234237_fg_().func_233813_a_());
            // The placement predicate only forwards its five arguments to canUnicornSpawn.
            EntitySpawnPlacementRegistry.func_209343_a(entityType, EntitySpawnPlacementRegistry.PlacementType.ON_GROUND, Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, (spawnType, spawnWorld, spawnReason, spawnPos, spawnRandom) -> UnicornEntity.canUnicornSpawn(spawnType, spawnWorld, spawnReason, spawnPos, spawnRandom));
            SPAWN_EGG.get().setTypeIn(entityType);
        }

        @SubscribeEvent
        public static void clientSetup(final FMLClientSetupEvent event) {
            ClientLoader.registerEntity(UnicornEntity.ID, new UnicornRenderer.RenderFactory());
            ClientLoader.loadSpawnEgg(UnicornEntity.SPAWN_EGG.get());
        }

    }

    private static <T extends MobEntity> boolean canUnicornSpawn(EntityType<T> entityType, IServerWorld world, SpawnReason spawnReason, BlockPos pos, Random random) {
        // Both the inherited placement check and the config flag must pass, so turning off wild
        // spawns blocks natural placement even where the ground is valid.
        return func_223316_b(entityType, world, spawnReason, pos, random) && ConfigUnicorn.CONFIG.allowWildSpawns.get();
    }

    @SubscribeEvent
    public static void onBiomeLoadingEvent(final BiomeLoadingEvent event) {
        // Any category outside these six returns here, so for example a desert biome gets no
        // spawner.
        if (!event.getCategory().equals(Biome.Category.FOREST) && !event.getCategory().equals(Biome.Category.JUNGLE) && !event.getCategory().equals(Biome.Category.MUSHROOM) && !event.getCategory().equals(Biome.Category.TAIGA)
                && !event.getCategory().equals(Biome.Category.ICY) && !event.getCategory().equals(Biome.Category.PLAINS)) {
            return;
        }
        List<MobSpawnInfo.Spawners> spawns = event.getSpawns().getSpawner(EntityClassification.CREATURE);
        EntityType<?> unicornType = Registry.findEntityType(UnicornEntity.ID);
        // If the type is not found, the biome gets no spawner rather than a null entry.
        if (unicornType != null) {
            // Weight, minimum and maximum group size come straight from config.
            spawns.add(new MobSpawnInfo.Spawners(unicornType, ConfigUnicorn.CONFIG.spawnWeight.get(), ConfigUnicorn.CONFIG.spawnMinCount.get(), ConfigUnicorn.CONFIG.spawnMaxCount.get()));
        }
    }

    /**
     * The three-argument constructor leaves love false, so only entries built with four arguments
     * can trigger love when fed.
     */
    public static class FoodStats {
        float health;
        int growth;
        int temper;
        boolean love;

        public FoodStats(float health, int growth, int temper) {
            this.health = health;
            this.growth = growth;
            this.temper = temper;
        }

        public FoodStats(float health, int growth, int temper, boolean love) {
            this.health = health;
            this.growth = growth;
            this.temper = temper;
            this.love = love;
        }

    }

    @Override
    protected void func_184594_b(BlockPos pos) {
        // With frost walking off this override does nothing, and it does not call the superclass.
        // With it on, it applies frost walker level 1 around pos and then the two follow-up calls.
        if (ConfigUnicorn.CONFIG.allowFrostWalk.get()) {
            FrostWalkerEnchantment.func_185266_a(this, this.field_70170_p, pos, 1);
            if (this.func_230295_b_(this.func_233568_aJ_())) {
                this.func_233641_cN_();
            }
            this.func_233642_cO_();
        }
    }

    @Override
    public EntityId<String> getId() {
        return ID;
    }

    @Override
    public void setupInitialAttributes() {
        super.setupInitialAttributes();
        ModifiableAttributeInstance maxHealthAttr = func_110148_a(Attributes.field_233818_a_);
        if (maxHealthAttr != null) {
            // New max health = base + 10 + nextInt(8) (0 to 7) + RandomUtil.randomInt(rand, 2, 8).
            // For example, rolls of 3 and 5 give base + 18.
            maxHealthAttr.func_111128_a(maxHealthAttr.func_111125_b() + 10 + ((float) this.field_70146_Z.nextInt(8)) + RandomUtil.randomInt(this.field_70146_Z, 2, 8));
        }
        ModifiableAttributeInstance moveSpeedAttr = func_110148_a(Attributes.field_233821_d_);
        if (moveSpeedAttr != null) {
            // Adds 0.1 plus a uniform value in [0, 0.15), so speed rises by 0.1 up to just under
            // 0.25.
            moveSpeedAttr.func_111128_a(moveSpeedAttr.func_111125_b() + 0.1 + this.field_70146_Z.nextDouble() * 0.15D);
        }
        ModifiableAttributeInstance jumpStrAttr = func_110148_a(Attributes.field_233830_m_);
        if (jumpStrAttr != null) {
            // Two independent draws add up to just under 0.35 in total, averaging about 0.175.
            jumpStrAttr.func_111128_a(jumpStrAttr.func_111125_b() + this.field_70146_Z.nextDouble() * 0.2d + this.field_70146_Z.nextDouble() * 0.15D);
        }
    }

    /**
     * Both particles are resolved lazily from the coat colour on first use and then reused for
     * this entity's lifetime, so a later coat change keeps the old particles.
     */
    private IParticleData rainParticle;
    private IParticleData glimmerParticle;

    @Override
    public void func_70636_d() {
        // Particle spawning is gated on the world's field_72995_K flag; the superclass update
        // below runs either way.
        if (field_70170_p.field_72995_K) {
            // Horizontal motion counts as moving once its x component exceeds 0.0001 in either
            // direction, or when isMovingX reports true.
            if (this.isMovingX() || (func_213322_ci().field_72450_a > .0001d || func_213322_ci().field_72450_a < -.0001d)) {
                // Five rain particles per update while moving, plus one glimmer particle every
                // update.
                for (int i = 0; i < 5; i++) {
                    field_70170_p.func_195594_a(getRainParticle(), func_226282_d_(0.5), func_226279_cv_() - 0.6, func_226287_g_(0.6), field_70146_Z.nextDouble() / 10, -field_70146_Z.nextDouble() / 10, field_70146_Z.nextDouble() / 10);
                }
            }
            for (int i = 0; i < 1; i++) {
                field_70170_p.func_195594_a(getGlimmerParticle(), func_226282_d_(0.5), func_226279_cv_() - 0.2, func_226287_g_(0.6), field_70146_Z.nextDouble() / 10, -field_70146_Z.nextDouble() / 20, field_70146_Z.nextDouble() / 10);
            }
        }
        super.func_70636_d();
    }

    public IParticleData getRainParticle() {
        if (rainParticle == null) {
            //noinspection deprecation
            rainParticle = Particles.UNICORN_RAIN.get(getCoatColor()).get();
        }
        return rainParticle;
    }

    public IParticleData getGlimmerParticle() {
        if (glimmerParticle == null) {
            //noinspection deprecation
            glimmerParticle = Particles.UNICORN_GLIMMER.get(getCoatColor()).get();
        }
        return glimmerParticle;
    }

    @Override
    public float func_70013_c() {
        // Returns the configured brightness regardless of the entity's surroundings.
        return ConfigUnicorn.CONFIG.brightness.get().floatValue();
    }

    @Override
    public boolean func_70877_b(ItemStack stack) {
        // Only the diamond carrot counts as a breeding item, and only while breeding is enabled in
        // config.
        return stack.func_77973_b() == ModItems.DIAMOND_CARROT.get() && ConfigUnicorn.CONFIG.allowBreeding.get();
    }

    @Override
    protected boolean func_190678_b(PlayerEntity player, ItemStack stack) {
        // Items not in FOOD are refused outright, and the method returns false.
        FoodStats foodStats = FOOD.get(stack.func_77973_b());
        if (foodStats == null) {
            return false;
        }
        boolean flag = false;
        float health = foodStats.health;
        int growth = foodStats.growth;
        int temper = foodStats.temper;
        boolean love = foodStats.love;
        // Love is set only off the client side and only when func_110248_bS is true, func_70874_b
        // is zero and func_70880_s is false.
        if (love && !this.field_70170_p.field_72995_K && this.func_110248_bS() && this.func_70874_b() == 0 && !this.func_70880_s()) {
            flag = true;
            this.func_146082_f(player);
        }
        // Heals only when below max health, so food given at full health cannot set flag through
        // this branch.
        if (this.func_110143_aJ() < this.func_110138_aP() && health > 0.0F) {
            this.func_70691_i(health);
            flag = true;
        }
        // The particle shows on both sides, but growth is applied only where field_72995_K is
        // false.
        if (this.func_70631_g_() && growth > 0) {
            this.field_70170_p.func_195594_a(ParticleTypes.field_197632_y, this.func_226282_d_(1.0D), this.func_226279_cv_() + 0.5D, this.func_226287_g_(1.0D), 0.0D, 0.0D, 0.0D);
            if (!this.field_70170_p.field_72995_K) {
                this.func_110195_a(growth);
            }
            flag = true;
        }
        // Temper rises if an earlier branch already set flag or func_110248_bS is false, and only
        // while func_110252_cg is below func_190676_dC. For example, FoodStats(2, 20, 3) fed at
        // full health with func_70631_g_ false and func_110248_bS true leaves flag false, so
        // temper is skipped and the method returns false.
        if (temper > 0 && (flag || !this.func_110248_bS()) && this.func_110252_cg() < this.func_190676_dC()) {
            flag = true;
            if (!this.field_70170_p.field_72995_K) {
                this.func_110198_t(temper);
            }
        }
        // Runs at most once per feeding, however many branches applied.
        if (flag) {
            this.func_110266_cB();
        }
        return flag;
    }

    @Override
    public void func_234177_a_(ServerWorld serverWorld, AnimalEntity mate) {
        // Mates of any other type are ignored, so only pairs of this type go on to the superclass.
        if (mate instanceof UnicornEntity) {
            super.func_234177_a_(serverWorld, mate);
        }
    }

    @Override
    public AgeableEntity func_241840_a(ServerWorld serverWorld, AgeableEntity mate) {
        // Returns null whenever the mate is not of this type.
        UnicornEntity offspring = null;
        if (mate instanceof UnicornEntity) {
            UnicornEntity unicornMate = (UnicornEntity) mate;
            EntityType<UnicornEntity> entityType = Registry.findEntityType(UnicornEntity.ID);
            offspring = entityType.func_200721_a(serverWorld);
            // nextInt(9) gives 0 to 8: values 0 to 3 take this parent's colour (4 in 9), 4 to 7
            // the mate's (4 in 9), and 8 a random colour (1 in 9).
            int i = this.field_70146_Z.nextInt(9);
            CoatColors coatcolors;
            if (i < 4) {
                coatcolors = this.func_234239_eK_();
            } else if (i < 8) {
                coatcolors = unicornMate.func_234239_eK_();
            } else {
                coatcolors = Util.func_240989_a_(CoatColors.values(), this.field_70146_Z);
            }
            // nextInt(5) gives 0 to 4: this parent's pattern for 0 and 1 (2 in 5), the mate's for
            // 2 and 3 (2 in 5), and a random one for 4 (1 in 5).
            int j = this.field_70146_Z.nextInt(5);
            CoatTypes coattypes;
            if (j < 2) {
                coattypes = this.func_234240_eM_();
            } else if (j < 4) {
                coattypes = unicornMate.func_234240_eM_();
            } else {
                coattypes = Util.func_240989_a_(CoatTypes.values(), this.field_70146_Z);
            }
            offspring.func_234238_a_(coatcolors, coattypes);
            // Called only after the coat is set on the offspring, and given both the mate and the
            // offspring.
            this.func_190681_a(mate, offspring);
        }
        return offspring;
    }
}
