/*
 * Defines a rideable polar-bear mount built on the mod's HorseEntity. Mod-bus handlers register
 * its entity type, attributes, spawn placement rule, spawn egg and client renderer, and a
 * Forge-bus handler adds it to the creature spawns of icy biomes using PolarBearConfig values.
 * Each instance starts with a shared default food table, randomized stats and a synced standing
 * flag. That flag plays a warning sound and, on the client, drives a 0–6 stand counter that
 * stretches the hitbox height. Inner goal classes gate attacking and panicking on ownership,
 * taming, age and following state, and they clear the standing pose whenever an attack ends or is
 * skipped.
 */
package com.galvomex.fantasy.mount.polarbear.entity;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.client.ClientLoader;
import com.galvomex.fantasy.core.HasId;
import com.galvomex.fantasy.core.entity.EntityId;
import com.galvomex.fantasy.core.entity.StringEntityId;
import com.galvomex.fantasy.core.util.RandomUtil;
import com.galvomex.fantasy.mount.entity.HorseEntity;
import com.galvomex.fantasy.mount.entity.ai.goal.OwnerHurtByTargetGoal;
import com.galvomex.fantasy.mount.entity.ai.goal.OwnerHurtTargetGoal;
import com.galvomex.fantasy.mount.item.SpawnEggItem;
import com.galvomex.fantasy.mount.polarbear.PolarBearConfig;
import com.galvomex.fantasy.mount.polarbear.client.renderer.PolarBearRenderer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.SoundType;
import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntitySpawnPlacementRegistry;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.IAngerable;
import net.minecraft.entity.ILivingEntityData;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.GlobalEntityTypeAttributes;
import net.minecraft.entity.ai.goal.FollowParentGoal;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.NearestAttackableTargetGoal;
import net.minecraft.entity.ai.goal.RandomWalkingGoal;
import net.minecraft.entity.ai.goal.ResetAngerGoal;
import net.minecraft.entity.monster.CreeperEntity;
import net.minecraft.entity.monster.GhastEntity;
import net.minecraft.entity.passive.FoxEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.RangedInteger;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.TickRangeConverter;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.IWorld;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.Biomes;
import net.minecraft.world.biome.MobSpawnInfo;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.world.BiomeLoadingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;

/**
 * Registered on the Forge bus so that onBiomeLoadingEvent receives BiomeLoadingEvent. The nested
 * Init class handles the mod-bus lifecycle events instead.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PolarBearEntity extends HorseEntity implements HasId<EntityId<String>>, IAngerable {

	/**
	 * Single key used to register the entity type, to build the spawn egg's registry name, and for
	 * every later Registry.findEntityType lookup, so all of these must use this same value.
	 */
	public static final EntityId<String> ID = new StringEntityId("polar_bear");

	/**
	 * Synced boolean registered against this class; it gets its default of false in func_70088_a
	 * and is read by isStanding on both sides.
	 */
	private static final DataParameter<Boolean> IS_STANDING = EntityDataManager.func_187226_a(PolarBearEntity.class, DataSerializers.field_187198_h);
	/**
	 * Range built from 20 and 39 through TickRangeConverter; func_230258_H__ draws a random value
	 * from it and stores it as the anger time.
	 */
	private static final RangedInteger field_234217_by_ = TickRangeConverter.func_233037_a_(20, 39);

	/**
	 * The egg is created with a null entity type because the type does not exist yet when items
	 * register; Init.setup binds it later through setTypeIn.
	 */
	public static final RegistryObject<SpawnEggItem> SPAWN_EGG = Registry.ITEMS.register(ID + "_spawn_egg",
		() -> new SpawnEggItem(null, 0xC09E7D, 0x995F40, new Item.Properties().func_200916_a(ItemGroup.field_78026_f)));

	/**
	 * Construct registers the type, common setup wires attributes, placement and the egg, and
	 * client setup adds rendering; each later step depends on the type registered in init.
	 */
	@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
	public static class Init {

		@SubscribeEvent
		public static void init(FMLConstructModEvent event) {
			// Builder for a CREATURE-classified type with a 1.4 by 1.4 size and
			// func_233606_a_(10); Registry.registerEntity stores it under ID.
			Registry.registerEntity(ID, EntityType.Builder.func_220322_a(PolarBearEntity::new, EntityClassification.CREATURE)
				.func_220321_a(1.4F, 1.4F)
				.func_233606_a_(10));
		}

		@SubscribeEvent
		public static void setup(FMLCommonSetupEvent event) {
			// Resolves the type registered during construction; it is used three times below.
			final EntityType<PolarBearEntity> entityType = Registry.findEntityType(ID);
			// Without this entry the type would have no attribute map. Per-instance attack damage
			// is still replaced later in initializeAttributes.
			GlobalEntityTypeAttributes.put(entityType, PolarBearEntity.setupInitialAttributes().func_233813_a_());
			// Ground placement measured on the MOTION_BLOCKING_NO_LEAVES heightmap, with canSpawn
			// deciding each candidate position.
			EntitySpawnPlacementRegistry.func_209343_a(entityType, EntitySpawnPlacementRegistry.PlacementType.ON_GROUND, Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, PolarBearEntity::canSpawn);
			// Completes the egg that was created with a null type.
			SPAWN_EGG.get().setTypeIn(entityType);
		}

		@SubscribeEvent
		public static void clientSetup(FMLClientSetupEvent event) {
			// Client-only wiring: a renderer factory for the type and loading for the spawn egg.
			ClientLoader.registerEntity(ID, new PolarBearRenderer.RenderFactory());
			ClientLoader.loadSpawnEgg(SPAWN_EGG.get());
		}

	}

	@SubscribeEvent
	public static void onBiomeLoadingEvent(BiomeLoadingEvent event) {
		// Only biomes in the ICY category get a spawner entry; every other biome returns
		// unchanged.
		if (!event.getCategory().equals(Biome.Category.ICY)) return;
		List<MobSpawnInfo.Spawners> spawns = event.getSpawns().getSpawner(EntityClassification.CREATURE);
		EntityType<?> type = Registry.findEntityType(ID);
		// The null check skips the entry if the type is not registered. Weight, minimum and
		// maximum counts are read from config at biome-load time, so config changes apply only to
		// biomes loaded afterwards.
		if (type != null) spawns.add(new MobSpawnInfo.Spawners(type, PolarBearConfig.CONFIG.spawnWeight.get(), PolarBearConfig.CONFIG.spawnMinCount.get(), PolarBearConfig.CONFIG.spawnMaxCount.get()));
	}


	/**
	 * Shared table copied into each new bear's inherited food map; it is filled once in the static
	 * block and not changed afterwards.
	 */
	private static final Map<Item, FoodStats> DEFAULT_FOOD = new ConcurrentHashMap<>();

	static {
		// The first ten entries pass a fourth argument of true to FoodStats, while the last seven
		// use the three-argument form.
		DEFAULT_FOOD.put(Items.field_196088_aY, new FoodStats(3.0f, 20, 3, true));
		DEFAULT_FOOD.put(Items.field_196089_aZ, new FoodStats(2.0f, 10, 3, true));
		DEFAULT_FOOD.put(Items.field_151078_bh, new FoodStats(1.0f, 10, 20, true));
		DEFAULT_FOOD.put(Items.field_151147_al, new FoodStats(3.0f, 30, 3, true));
		DEFAULT_FOOD.put(Items.field_151082_bd, new FoodStats(4.0f, 40, 3, true));
		DEFAULT_FOOD.put(Items.field_151076_bf, new FoodStats(3.0f, 20, 4, true));
		DEFAULT_FOOD.put(Items.field_179561_bm, new FoodStats(5.0f, 70, 4, true));
		DEFAULT_FOOD.put(Items.field_196086_aW, new FoodStats(3.0f, 30, 3, true));
		DEFAULT_FOOD.put(Items.field_196087_aX, new FoodStats(6.0f, 90, 3, true));
		DEFAULT_FOOD.put(Items.field_179558_bo, new FoodStats(3.0f, 25, 5, true));
		DEFAULT_FOOD.put(Items.field_151083_be, new FoodStats(3.0f, 50, 6));
		DEFAULT_FOOD.put(Items.field_196102_ba, new FoodStats(2.0f, 40, 6));
		DEFAULT_FOOD.put(Items.field_151077_bg, new FoodStats(2.0f, 30, 6));
		DEFAULT_FOOD.put(Items.field_151157_am, new FoodStats(2.0f, 40, 6));
		DEFAULT_FOOD.put(Items.field_179557_bn, new FoodStats(4.0f, 80, 6));
		DEFAULT_FOOD.put(Items.field_179559_bp, new FoodStats(2.0f, 35, 6));
		DEFAULT_FOOD.put(Items.field_196104_bb, new FoodStats(5.0f, 100, 6));
	}


	/**
	 * Previous and current values of the client stand counter, each clamped to 0–6. The pair is
	 * used for partial-tick interpolation.
	 */
	private float clientSideStandAnimation0;
	private float clientSideStandAnimation;
	/**
	 * Cooldown for playWarningSound, set to 40 and counted down once per func_70071_h_ call.
	 */
	private int warningSoundTicks;

	/**
	 * Backing storage for the IAngerable accessors: the anger time and the target UUID.
	 */
	private int field_234218_bz_;
	private UUID field_234216_bA_;


	public PolarBearEntity(EntityType<? extends PolarBearEntity> type, World worldIn) {
		super(type, worldIn);
		// Adds every default item to the inherited food map; an item already present there is
		// overwritten with the default stats.
		food.putAll(DEFAULT_FOOD);
	}

	@Override
	public EntityId<String> getId() {
		return ID;
	}

	@Override
	protected void func_184651_r() {
		// Lower numbers win in the goal selectors. MeleeAttackGoal, PanicGoal and
		// RunAroundLikeCrazyGoal all share priority 1.
		this.field_70714_bg.func_75776_a(1, new MeleeAttackGoal());
		this.field_70714_bg.func_75776_a(1, new PanicGoal());
		this.field_70714_bg.func_75776_a(4, new FollowParentGoal(this, 1.25D));
		this.field_70714_bg.func_75776_a(5, new RandomWalkingGoal(this, 1.0D));
		this.field_70714_bg.func_75776_a(6, new LookAtGoal(this, PlayerEntity.class, 6.0F));
		this.field_70714_bg.func_75776_a(7, new LookRandomlyGoal(this));
		this.field_70714_bg.func_75776_a(1, new PolarBearEntity.RunAroundLikeCrazyGoal(this, 3.3D));
		// Target priorities: HurtByTargetGoal and OwnerHurtByTargetGoal at 1, AttackPlayerGoal and
		// OwnerHurtTargetGoal at 2, angry-player targeting at 3, foxes at 4 and anger reset at 5.
		this.field_70715_bh.func_75776_a(1, new HurtByTargetGoal());
		this.field_70715_bh.func_75776_a(2, new AttackPlayerGoal());
		// Players are targeted here only when func_233680_b_ accepts them.
		this.field_70715_bh.func_75776_a(3, new NearestAttackableTargetGoal<>(this, PlayerEntity.class, 10, true, false, this::func_233680_b_));
		this.field_70715_bh.func_75776_a(4, new NearestAttackableTargetGoal<>(this, FoxEntity.class, 10, true, true, null));
		this.field_70715_bh.func_75776_a(5, new ResetAngerGoal<>(this, false));
		this.field_70715_bh.func_75776_a(1, new OwnerHurtByTargetGoal(this));
		this.field_70715_bh.func_75776_a(2, new OwnerHurtTargetGoal(this));
		func_205714_dM();
	}

	/**
	 * Base values for the type-wide attribute map built in Init.setup; the fifth attribute keeps
	 * its default value.
	 */
	public static AttributeModifierMap.MutableAttribute setupInitialAttributes() {
		return MobEntity.func_233666_p_()
			.func_233815_a_(Attributes.field_233818_a_, 30.0D)
			.func_233815_a_(Attributes.field_233819_b_, 20.0D)
			.func_233815_a_(Attributes.field_233821_d_, .25D)
			.func_233815_a_(Attributes.field_233823_f_, 6.0D)
			.func_233814_a_(Attributes.field_233830_m_);
	}

	@Override
	public void initializeAttributes() {
		super.initializeAttributes();
		// Replaces the base attack damage of 6.0 with a fresh random value for each bear.
		this.func_110148_a(Attributes.field_233823_f_).func_111128_a(this.getModifiedAttackDamage());
	}

	protected double getModifiedAttackDamage() {
		// The value is 3 plus nextInt(4), which gives 0–3, plus RandomUtil.randomInt(random, 4,
		// 7). For example, rolls of 2 and 5 give 10.0.
		return 3.0D + this.field_70146_Z.nextInt(4) + RandomUtil.randomInt(this.field_70146_Z, 4, 7);
	}

	@Override
	protected float func_110267_cL() {
		// Adds 30, a nextInt(15) roll of 0–14, and a RandomUtil.randomInt(random, 5, 12) roll to
		// the inherited value. With a super value of 15 and rolls of 7 and 8, the result is 60.
		return super.func_110267_cL() + 30.0F + this.field_70146_Z.nextInt(15) + RandomUtil.randomInt(this.field_70146_Z, 5, 12);
	}

	@Override
	protected double func_110245_cM() {
		// 0.25 plus two draws, each in [0, 0.25), so the result lies in [0.25, 0.75) and clusters
		// near the middle. For example, draws of 0.4 and 0.8 give 0.25 + 0.1 + 0.2 = 0.55.
		return 0.25D + this.field_70146_Z.nextDouble() * 0.25D + this.field_70146_Z.nextDouble() * 0.25D;
	}

	@Override
	protected double func_110203_cN() {
		// About 0.45 plus draws of up to 0.25, 0.25 and 0.3, all scaled by 0.25, so the range is
		// [0.1125, 0.3125). For example, three draws of 0.5 give 0.85 × 0.25 = 0.2125.
		return (0.44999998807907104D + this.field_70146_Z.nextDouble() * 0.25D + this.field_70146_Z.nextDouble() * 0.25D + this.field_70146_Z.nextDouble() * 0.3D) * 0.25D;
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		// Registered after super so the inherited parameters exist first; isStanding would fail on
		// an unregistered key.
		this.field_70180_af.func_187214_a(IS_STANDING, false);
	}

	@Override public void func_70071_h_() {
		super.func_70071_h_();
		if (this.field_70170_p.field_72995_K) {
			// func_213323_x_ is called only while the counter changed on the previous step.
			if (this.clientSideStandAnimation != this.clientSideStandAnimation0) {
				this.func_213323_x_();
			}
			// Saves the old value before stepping so that getStandingAnimationScale can
			// interpolate between the two values.
			this.clientSideStandAnimation0 = this.clientSideStandAnimation;
			if (this.isStanding()) {
				// The counter moves one step per tick toward 6 while standing and toward 0
				// otherwise, so a full rise or drop takes six ticks. It is updated only on the
				// client.
				this.clientSideStandAnimation = MathHelper.func_76131_a(this.clientSideStandAnimation + 1f, 0f, 6f);
			} else {
				this.clientSideStandAnimation = MathHelper.func_76131_a(this.clientSideStandAnimation - 1f, 0f, 6f);
			}
		}
		if (this.warningSoundTicks > 0) --this.warningSoundTicks;

		// On the server, where the world is cast to ServerWorld, func_241359_a_ runs every tick
		// with true.
		if (!this.field_70170_p.field_72995_K) this.func_241359_a_((ServerWorld) this.field_70170_p, true);
	}

	@Override protected float getRearingXOffset() { return 0.9f; }
	@Override protected float getRearingYOffset() { return -0.8f; }
	@Override protected float getRearingZOffset() { return 0f; }

	@Override
	public double func_70042_X() {
		return super.func_70042_X() + 0.2f;
	}

	@Override
	public boolean canFloatWithPassenger() {
		return true;
	}

	@Override
	public boolean func_70877_b(ItemStack stack) {
		return false;
	}

	protected boolean func_146066_aG() {
		return true;
	}

	@Override
	public AgeableEntity func_241840_a(ServerWorld world, AgeableEntity mate) {
		// The mate is ignored; the child is a fresh instance of the registered type.
		final EntityType<PolarBearEntity> entityType = Registry.findEntityType(ID);
		return entityType.func_200721_a(world);
	}

	/**
	 * (abstract) Protected helper method to read subclass entity data from NBT.
	 */
	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Reading the anger data casts the world to ServerWorld, so this path assumes a
		// server-side world.
		this.func_241358_a_((ServerWorld) this.field_70170_p, compound);
	}

	/**
	 * (abstract) Protected helper method to write subclass entity data to NBT.
	 */
	@Override
	public void func_213281_b(CompoundNBT compound) {
		super.func_213281_b(compound);
		// Anger data is written after the inherited data, alongside it in the same compound.
		this.func_233682_c_(compound);
	}

	/**
	 * Picks a random anger time from field_234217_by_.
	 */
	@Override public void func_230258_H__() { this.func_230260_a__(field_234217_by_.func_233018_a_(this.field_70146_Z)); }
	@Override public void func_230260_a__(int time) { this.field_234218_bz_ = time; }
	@Override public int func_230256_F__() { return this.field_234218_bz_; }
	@Override public void func_230259_a_(@Nullable UUID target) { this.field_234216_bA_ = target; }
	@Override public UUID func_230257_G__() { return this.field_234216_bA_; }

	/**
	 * Returns the sound this mob makes while it's alive.
	 */
	protected SoundEvent func_184639_G() { return this.func_70631_g_() ? SoundEvents.field_190027_es : SoundEvents.field_190026_er; }

	protected SoundEvent func_184785_dv() {
		return SoundEvents.field_190031_ew;
	}

	/**
	 * Returns the sound this mob makes when it is hurt.
	 */
	protected SoundEvent func_184601_bQ(DamageSource damageSourceIn) {
		return SoundEvents.field_190029_eu;
	}

	/**
	 * Returns the sound this mob makes on death.
	 */
	protected SoundEvent func_184615_bR() {
		return SoundEvents.field_190028_et;
	}

	/**
	 * Occasionally plays the warning sound and ticks the worn armor.
	 */
	protected void func_190680_a(SoundType soundType) {
		// Plays on about one call in ten, at 0.15 volume.
		if (this.field_70146_Z.nextInt(10) == 0) this.func_184185_a(SoundEvents.field_190031_ew, .15F, 1.0F);

		// Only the stack in inventory slot 1 is checked, and it is ticked only if func_190682_f
		// accepts it.
		ItemStack itemstack = this.field_110296_bG.func_70301_a(1);
		if (this.func_190682_f(itemstack)) itemstack.onHorseArmorTick(this.field_70170_p, this);
	}

	/**
	 * Plays the special step sound for this mob type.
	 */
	protected void func_180429_a(BlockPos pos, BlockState blockIn) {
		this.func_184185_a(SoundEvents.field_190030_ev, .15F, 1.0F);
	}

	protected void playWarningSound() {
		// Rate-limited: once played, further calls stay silent for 40 ticks. This is why the
		// second call in MeleeAttackGoal, made just after setStanding(true), is normally
		// suppressed.
		if (this.warningSoundTicks <= 0) {
			this.func_184185_a(SoundEvents.field_190031_ew, 1.0F, this.func_70647_i());
			this.warningSoundTicks = 40;
		}
	}

	protected void func_205715_ee() {
		this.func_184185_a(SoundEvents.field_190030_ev, 0.4F, 1.0F);
	}

	/**
	 * Custom entity size for standing
	 */
	@Override public EntitySize func_213305_a(Pose poseIn) {
		// The counter only changes on the client, so server-side sizes are never stretched. The
		// height factor is 1 + counter/6; for example, a counter of 3 gives 1.5 and a full stand
		// of 6 doubles the height, while the width factor stays 1.
		if (this.clientSideStandAnimation > 0) {
			float f = this.clientSideStandAnimation / 6f;
			float s2 = 1f + f;
			return super.func_213305_a(poseIn).func_220312_a(1f, s2);
		}
		return super.func_213305_a(poseIn);
	}

	@Override
	public boolean func_70652_k(Entity entityIn) {
		// The attack attribute is truncated to an int before use, so 9.7 deals 9. func_174815_a
		// runs only when the hit lands.
		boolean flag = entityIn.func_70097_a(DamageSource.func_76358_a(this), (int)this.func_233637_b_(Attributes.field_233823_f_));
		if (flag) this.func_174815_a(this, entityIn);
		return flag;
	}

	public boolean isStanding() { return this.field_70180_af.func_187225_a(IS_STANDING); }

	public void setStanding(boolean standing) {
		// Calls the super version directly because this class overrides func_110219_q to call
		// setStanding; going through this.func_110219_q would recurse forever.
		super.func_110219_q(standing);
		this.field_70180_af.func_187227_b(IS_STANDING, standing);
		if (standing) this.playWarningSound();
	}

	@OnlyIn(Dist.CLIENT)
	public float getStandingAnimationScale(float partialTicks) {
		// Linear interpolation of the counter, normalized to 0–1. For example, a previous value of
		// 2, a current value of 3 and partialTicks of 0.5 give 2.5 / 6 ≈ 0.417.
		return MathHelper.func_219799_g(partialTicks, this.clientSideStandAnimation0, this.clientSideStandAnimation) / 6F;
	}

	protected float func_189749_co() { return 0.93F; }

	@Override public double getFollowSpeed() { return 2D; }

	/**
	 * Read from config on every call.
	 */
	@Override public boolean isAllowedTwoSeater() { return PolarBearConfig.CONFIG.allowTwoSeater.get(); }

	@Override
	protected void func_184200_o(Entity passenger) {
		super.func_184200_o(passenger);
		// When the owner mounts, the current target is cleared.
		if (this.isOwner(passenger)) this.func_70624_b(null);
	}

	@Override
	public ILivingEntityData func_213386_a(IServerWorld worldIn, DifficultyInstance difficultyIn, SpawnReason reason, @Nullable ILivingEntityData spawnDataIn, @Nullable CompoundNBT dataTag) {
		// Supplies AgeableData(1.0f) so that super always receives non-null spawn data.
		if (spawnDataIn == null) spawnDataIn = new AgeableEntity.AgeableData(1.0f);
		return super.func_213386_a(worldIn, difficultyIn, reason, spawnDataIn, dataTag);
	}

	public boolean func_225503_b_(float distance, float damageMultiplier) {
		// The sound plays for any fall over one block, even when no damage follows.
		if (distance > 1f) this.func_184185_a(SoundEvents.field_190030_ev, 0.4F, 1.0F);
		int i = this.func_225508_e_(distance, damageMultiplier);
		if (i <= 0) {
			return false;
		} else {
			// The same damage is applied to the bear and to every passenger.
			this.func_70097_a(DamageSource.field_76379_h, i);
			if (this.func_184207_aI())
				for(Entity entity : this.func_184182_bu()) {
					entity.func_70097_a(DamageSource.field_76379_h, i);
				}
			this.func_226295_cZ_();
			return true;
		}
	}

	/**
	 * Routes the inherited flag setter through setStanding so the synced IS_STANDING flag and the
	 * warning sound stay in step with it.
	 */
	@Override public void func_110219_q(boolean rearing) { this.setStanding(rearing); }
	/**
	 * True if either the inherited flag or the synced standing flag is set.
	 */
	@Override public boolean func_110209_cd() { return super.func_110209_cd() || this.isStanding(); }


	@Override public boolean shouldAttackEntity(LivingEntity target, LivingEntity owner) {
		// Checked in order: creepers and ghasts are never attacked, and other polar bears only if
		// untamed or owned by someone else.
		if (!(target instanceof CreeperEntity) && !(target instanceof GhastEntity)) {
			if (target instanceof PolarBearEntity) {
				PolarBearEntity entity1 = (PolarBearEntity)target;
				return !entity1.func_110248_bS() || entity1.getOwner() != owner;
			} else if (target instanceof PlayerEntity && owner instanceof PlayerEntity && !((PlayerEntity)owner).func_96122_a((PlayerEntity)target)) {
				return false;
			} else if (target instanceof AbstractHorseEntity && ((AbstractHorseEntity)target).func_110248_bS()) {
				return false;
			} else {
				return !(target instanceof TameableEntity) || !((TameableEntity)target).func_70909_n();
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean func_213336_c(LivingEntity target) {
		// The owner is never a valid target.
		boolean returnValue = !this.isOwner(target) && super.func_213336_c(target);
		if (returnValue && target instanceof PlayerEntity) {
			LivingEntity owner = this.getOwner();
			// With an owner, a player is valid only if it is the one returned by the owner's
			// func_70643_av. Ownerless bears accept any player that super allows.
			if (owner != null)
				returnValue = owner.func_70643_av() == target;
		}
		return returnValue;
	}

	public static boolean canSpawn(EntityType<PolarBearEntity> entityType, IWorld world, SpawnReason reason, BlockPos pos, Random random) {
		// The config switch blocks natural spawning entirely, before any position checks.
		if (!PolarBearConfig.CONFIG.allowWildSpawns.get()) return false;

		Optional<RegistryKey<Biome>> optional = world.func_242406_i(pos);
		// In these two biomes, a position needs a func_226659_b_ value above 8 and field_150432_aD
		// directly below it.
		if (Objects.equals(optional, Optional.of(Biomes.field_76776_l)) || Objects.equals(optional, Optional.of(Biomes.field_203620_Z)))
			return world.func_226659_b_(pos, 0) > 8 && world.func_180495_p(pos.func_177977_b()).func_203425_a(Blocks.field_150432_aD);

		// Every other biome falls back to the inherited func_223316_b check.
		return func_223316_b(entityType, world, reason, pos, random);
	}


	class PanicGoal extends net.minecraft.entity.ai.goal.PanicGoal {
		public PanicGoal() { super(PolarBearEntity.this, 2.0D); }

		@Override
		public boolean func_75250_a() {
			// Panics at speed 2.0 only when func_70631_g_ or func_70027_ad holds, the bear is
			// untamed (func_110248_bS false) and not following.
			return (PolarBearEntity.this.func_70631_g_() || PolarBearEntity.this.func_70027_ad()) && !PolarBearEntity.this.func_110248_bS() && !isFollowing() && super.func_75250_a();
		}
	}

	class MeleeAttackGoal extends net.minecraft.entity.ai.goal.MeleeAttackGoal {
		public MeleeAttackGoal() { super(PolarBearEntity.this, 1.85D, true); }

		@Override
		public boolean func_75250_a() {
			// Requires the continue check to pass at start too, so the target filters below also
			// gate starting; any refusal drops the standing pose.
			boolean exec = super.func_75250_a() && this.func_75253_b();
			if (!exec) PolarBearEntity.this.setStanding(false);
			return exec;
		}

		@Override
		public boolean func_75253_b() {
			// Continues only while the bear is not following and super agrees.
			boolean exec = super.func_75253_b() && !PolarBearEntity.this.isFollowing();
			LivingEntity target = this.field_75441_b.func_70638_az();
			if (exec && target != null) {
				// The target must not be a passenger, a tamed tameable, a tamed horse, or the
				// entity whose UUID equals func_184780_dh.
				exec = !PolarBearEntity.this.func_184196_w(target) &&
					(!(target instanceof TameableEntity) || !((TameableEntity)target).func_70909_n()) &&
					(!(target instanceof AbstractHorseEntity) || !((AbstractHorseEntity)target).func_110248_bS()) &&
					(PolarBearEntity.this.func_184780_dh() == null || !PolarBearEntity.this.func_184780_dh().equals(target.func_110124_au()));
			}
			if (!exec) PolarBearEntity.this.setStanding(false);
			return exec;
		}

		/**
		 * Passengers are never struck. Otherwise the squared distance decides between hitting, a
		 * stand-and-warn band, and backing off.
		 */
		protected void func_190102_a(LivingEntity enemy, double distToEnemySqr) {
			if (PolarBearEntity.this.func_184196_w(enemy)) PolarBearEntity.this.setStanding(false);
			else {
				// Reach is 4 plus the target's width and is compared directly against the squared
				// distance. For a width of 0.6, reach is 4.6, so hits land within about 2.14
				// blocks and the warning band extends to a squared distance of 9.2, about 3.03
				// blocks.
				double reach = this.func_179512_a(enemy);
				if (distToEnemySqr <= reach && this.func_234040_h_()) {
					this.func_234039_g_();
					this.field_75441_b.func_70652_k(enemy);
					PolarBearEntity.this.setStanding(false);
				} else if (distToEnemySqr <= reach * 2.0D) {
					if (this.func_234040_h_()) {
						PolarBearEntity.this.setStanding(false);
						this.func_234039_g_();
					}
					if (this.func_234041_j_() <= 5) {
						PolarBearEntity.this.setStanding(true);
						PolarBearEntity.this.playWarningSound();
					}
				} else {
					this.func_234039_g_();
					PolarBearEntity.this.setStanding(false);
				}
			}
		}

		@Override
		public void func_75251_c() {
			// Clears the standing pose before super stops the goal, so an interrupted attack never
			// leaves the bear standing.
			PolarBearEntity.this.setStanding(false);
			super.func_75251_c();
		}

		/**
		 * Not squared, so the effective reach grows only with the square root of this value.
		 */
		protected double func_179512_a(LivingEntity attackTarget) { return (4.0F + attackTarget.func_213311_cf()); }
	}

	class HurtByTargetGoal extends net.minecraft.entity.ai.goal.HurtByTargetGoal {
		public HurtByTargetGoal() { super(PolarBearEntity.this); }

		@Override
		public void func_75249_e() {
			super.func_75249_e();
			// For a bear with func_70631_g_ true or one that is following, the goal alerts others
			// through func_190105_f and then stops at once.
			if (PolarBearEntity.this.func_70631_g_() || isFollowing()) {
				this.func_190105_f();
				this.func_75251_c();
			}
		}

		@Override
		protected void func_220793_a(MobEntity mobIn, LivingEntity targetIn) {
			// Other bears are alerted only when the helper is a polar bear with func_70631_g_
			// false and the target's UUID differs from func_184780_dh; otherwise this bear, not
			// the helper, stops standing.
			if (mobIn instanceof PolarBearEntity && !mobIn.func_70631_g_() && (PolarBearEntity.this.func_184780_dh() == null || !PolarBearEntity.this.func_184780_dh().equals(targetIn.func_110124_au())))
				super.func_220793_a(mobIn, targetIn);
			else PolarBearEntity.this.setStanding(false);
		}
	}

	class AttackPlayerGoal extends NearestAttackableTargetGoal<PlayerEntity> {
		public AttackPlayerGoal() { super(PolarBearEntity.this, PlayerEntity.class, 20, true, true, (Predicate<LivingEntity>)null); }

		@Override
		public boolean func_75250_a() {
			// A bear carrying any passenger never starts this goal.
			if (!PolarBearEntity.this.func_184188_bt().isEmpty())
				return false;
			else if (PolarBearEntity.this.isFollowing())
				return false;
			else if (PolarBearEntity.this.func_70631_g_())
				return false;
			else {
				// The box grows the bounding box by 8 horizontally and 4 vertically and also
				// contains this bear. The goal starts on the first bear found whose func_70631_g_
				// is true.
				if (super.func_75250_a()) {
					for(PolarBearEntity polarbearentity : PolarBearEntity.this.field_70170_p.func_217357_a(PolarBearEntity.class, PolarBearEntity.this.func_174813_aQ().func_72314_b(8.0D, 4.0D, 8.0D)))
						if (polarbearentity.func_70631_g_()) return true;
				}

				return false;
			}
		}

		@Override
		protected double func_111175_f() { return super.func_111175_f() * 0.5D; }
	}

	class RunAroundLikeCrazyGoal extends net.minecraft.entity.ai.goal.RunAroundLikeCrazyGoal {
		public RunAroundLikeCrazyGoal(AbstractHorseEntity horse, double speedIn) {
			super(horse, speedIn);
		}

		@Override
		public void func_75246_d() {
			if (!PolarBearEntity.this.func_110248_bS()) {
				// Records the first passenger before super ticks, so a rider who has just been
				// thrown off can still be identified.
				Entity entity = PolarBearEntity.this.func_184188_bt().size() > 0 ? PolarBearEntity.this.func_184188_bt().get(0) : null;
				super.func_75246_d();
				// If the bear had a rider before the tick and has none after it, nextInt(100) <=
				// 40 accepts 41 of 100 values, a 41% chance of striking the thrown rider.
				if (entity != null && PolarBearEntity.this.func_184188_bt().isEmpty() && PolarBearEntity.this.func_70681_au().nextInt(100) <= 40) {
					PolarBearEntity.this.func_70652_k(entity);
					PolarBearEntity.this.setStanding(false);
				}
			}
		}
	}
}
