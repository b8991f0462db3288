/*
 * Extends the vanilla horse with a per-instance food table, a shifted seat for the second
 * passenger, rearing offsets, optional yaw limits for riders, damage immunity under a
 * creative-mode controller, and a fluid check that can pin vertical motion. The constructor copies
 * DEFAULT_FOOD into food. When func_230254_b_ handles a right-click, it feeds through
 * func_190678_b, which looks the held item up in that table. Each call to func_70636_d refreshes
 * movingX, and each call to func_70030_z refreshes headUnderWater. isMovingX and func_213293_j
 * read those results.
 */
package com.galvomex.fantasy.mount.entity;

import com.galvomex.fantasy.core.AllowPassengers;
import com.galvomex.fantasy.core.world.WorldUtil;
import com.galvomex.fantasy.mount.MountConfig;
import com.galvomex.fantasy.mount.item.GoldenWhistle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.goal.BreedGoal;
import net.minecraft.entity.ai.goal.FollowParentGoal;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.PanicGoal;
import net.minecraft.entity.ai.goal.RunAroundLikeCrazyGoal;
import net.minecraft.entity.ai.goal.WaterAvoidingRandomWalkingGoal;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.CoatTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.Fluid;
import net.minecraft.fluid.FluidState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ITag;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class HorseEntity extends net.minecraft.entity.passive.horse.HorseEntity implements AllowPassengers {

    /**
     * True when func_226277_ct_() differed from the value recorded on the previous func_70636_d
     * call.
     */
    protected boolean movingX;
    /**
     * The last recorded func_226277_ct_() value; it starts at -1, so the first call reports
     * movement unless the value is exactly -1.
     */
    protected double field_70142_S = -1;

    /**
     * Written only by updateHeadUnderWater and read by func_213293_j.
     */
    protected boolean headUnderWater;

    /**
     * Each instance holds its own copy, so changes to one mount's table leave DEFAULT_FOOD and
     * other mounts untouched.
     */
    protected final Map<Item, FoodStats> food = new ConcurrentHashMap<>();
    private static final Map<Item, FoodStats> DEFAULT_FOOD = new ConcurrentHashMap<>();

    static {
        // Entries hold health, growth, temper and, in the last two, love set to true.
        DEFAULT_FOOD.put(Items.field_151015_O, new FoodStats(2F, 20, 3));
        DEFAULT_FOOD.put(Items.field_151102_aT, new FoodStats(1F, 30, 3));
        DEFAULT_FOOD.put(Items.field_221807_eN, new FoodStats(20F, 180, 0));
        DEFAULT_FOOD.put(Items.field_151034_e, new FoodStats(3F, 60, 3));
        DEFAULT_FOOD.put(Items.field_151153_ao, new FoodStats(10F, 240, 10, true));
        DEFAULT_FOOD.put(Items.field_196100_at, new FoodStats(10F, 240, 10, true));
    }

    public HorseEntity(EntityType<? extends HorseEntity> type, World worldIn) {
        super((EntityType) type, worldIn);
        food.putAll(DEFAULT_FOOD);
    }

    @Override
    protected void func_230273_eI_() {
        super.func_230273_eI_();
        // initializeAttributes runs after the superclass step; it is empty here, so only a
        // subclass body adds anything.
        this.initializeAttributes();
    }

    public void initializeAttributes() {
    }

    protected void func_184651_r() {
        // Goals with lower numbers take precedence; the panic and run-around goals share priority
        // 1.
        this.field_70714_bg.func_75776_a(1, new PanicGoal(this, 1.2D));
        this.field_70714_bg.func_75776_a(1, new RunAroundLikeCrazyGoal(this, 1.2D));
        this.field_70714_bg.func_75776_a(2, new BreedGoal(this, 1.0D, AbstractHorseEntity.class));
        this.field_70714_bg.func_75776_a(4, new FollowParentGoal(this, 1.0D));
        this.field_70714_bg.func_75776_a(6, new WaterAvoidingRandomWalkingGoal(this, 0.7D));
        this.field_70714_bg.func_75776_a(7, new LookAtGoal(this, PlayerEntity.class, 6.0F));
        this.field_70714_bg.func_75776_a(8, new LookRandomlyGoal(this));

        this.func_205714_dM();
    }

    public CoatColors getCoatColor() {
        return this.func_234239_eK_();
    }

    public CoatTypes getCoatType() {
        return this.func_234240_eM_();
    }

    @Override
    public ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // Feeding is tried only for a non-empty stack that func_70877_b rejects; when
        // func_190678_b reports no change, the call falls through to the superclass.
        if (!stack.func_190926_b() && !this.func_70877_b(stack) && this.func_190678_b(player, stack)) {
            // One item is used up unless the player's field_75098_d flag is set.
            if (!player.field_71075_bZ.field_75098_d) {
                stack.func_190918_g(1);
            }

            return ActionResultType.CONSUME;
        } else {
            return super.func_230254_b_(player, hand);
        }
    }

    /**
     * Each effect sets changed on its own, and an item missing from food returns false without
     * touching anything. Example entry (2F, 20, 3): it heals 2 when func_110143_aJ() is below
     * func_110138_aP(). If func_70631_g_() holds, it emits particles and passes 20 to
     * func_110195_a. Temper 3 then applies because changed is already true.
     */
    protected boolean func_190678_b(final PlayerEntity player, final ItemStack stack) {
        final FoodStats foodStats = this.food.get(stack.func_77973_b());
        if (foodStats == null) {
            return false;
        }
        boolean changed = false;
        final float health = foodStats.health;
        final int growth = foodStats.growth;
        final int temper = foodStats.temper;
        final boolean love = foodStats.love;
        // The love effect needs love set, field_72995_K false, func_110248_bS() true,
        // func_70874_b() at 0 and func_70880_s() false.
        if (love && !this.field_70170_p.field_72995_K && this.func_110248_bS() && this.func_70874_b() == 0 && !this.func_70880_s()) {
            changed = true;
            this.func_146082_f(player);
        }
        if (this.func_110143_aJ() < this.func_110138_aP() && health > 0.0F) {
            this.func_70691_i(health);
            changed = true;
        }
        if (this.func_70631_g_() && growth > 0) {
            // Particles spawn on both sides, but growth is applied only where field_72995_K is
            // false.
            this.field_70170_p.func_195594_a(ParticleTypes.field_197632_y, this.func_226282_d_(1.0), this.func_226279_cv_() + 0.5, this.func_226287_g_(1.0), 0.0, 0.0, 0.0);
            if (!this.field_70170_p.field_72995_K) {
                this.func_110195_a(growth);
            }
            changed = true;
        }
        // Temper can apply with no other effect only while func_110248_bS() is false, and only
        // while func_110252_cg() is below func_190676_dC().
        if (temper > 0 && (changed || !this.func_110248_bS()) && this.func_110252_cg() < this.func_190676_dC()) {
            changed = true;
            if (!this.field_70170_p.field_72995_K) {
                this.func_110198_t(temper);
            }
        }
        if (changed) {
            // Runs once per successful feed, however many effects applied.
            this.func_110266_cB();
        }
        return changed;
    }

    public void func_184232_k(final Entity passenger) {
        float offset = 0.0f;
        float offsetY = 0.0f;
        Vector3d vec = Vector3d.field_186680_a;
        // vec stays zero when func_184196_w rejects the passenger, so the rearing block below then
        // places the passenger with no seat offset.
        if (this.func_184196_w(passenger)) {
            if (this.func_184188_bt().size() > 1) {
                final int i = this.func_184188_bt().indexOf(passenger);
                // Only the passenger at index 1 gets the -0.6 lateral and -0.4 vertical shift;
                // index 0 sits at the centre.
                if (i == 1) {
                    offset = -0.6f;
                    offsetY = -0.4F;
                }
            }
            final double mountedHeight = this.func_226278_cu_() + this.func_70042_X() + passenger.func_70033_W();
            // The yaw is converted from degrees to radians, negated and turned by a quarter turn,
            // so the lateral offset rotates with the mount's facing.
            vec = new Vector3d(offset, 0.0, 0.0).func_178785_b(-this.field_70177_z * 0.017453292f - 1.5707964f);
            passenger.func_70107_b(this.func_226277_ct_() + vec.field_72450_a, mountedHeight, this.func_226281_cx_() + vec.field_72449_c);
            if (!MountConfig.CONFIG.allow360WhilePassenger.get()) {
                this.applyYawToEntity(passenger);
            }
        }
        if (passenger instanceof MobEntity) {
            final MobEntity mob = (MobEntity) passenger;
            // A mob passenger's field_70761_aq is copied onto this mount.
            this.field_70761_aq = mob.field_70761_aq;
        }
        // While field_110282_bM is positive, this block overwrites the earlier position. Example:
        // at 0.5, the X offset is 0.35 and the Y offset is 0.075, scaled along the mount's
        // field_70761_aq. offsetY takes effect only here.
        if (this.field_110282_bM > 0.0f) {
            final float sinYaw = MathHelper.func_76126_a(this.field_70761_aq * 0.017453292f);
            final float cosYaw = MathHelper.func_76134_b(this.field_70761_aq * 0.017453292f);
            final float rearingX = this.getRearingXOffset() * this.field_110282_bM;
            final float rearingY = this.getRearingYOffset() * this.field_110282_bM;
            final double mountedHeight = this.func_226278_cu_() + this.func_70042_X() + passenger.func_70033_W();
            passenger.func_70107_b(this.func_226277_ct_() + rearingX * sinYaw + vec.field_72450_a, mountedHeight + rearingY + offsetY, this.func_226281_cx_() - rearingX * cosYaw + this.getRearingZOffset() + vec.field_72449_c);
            if (passenger instanceof LivingEntity) {
                ((LivingEntity) passenger).field_70761_aq = this.field_70761_aq;
            }
        }
    }

    /**
     * Subclasses override these three offsets to move the rider while rearing.
     */
    protected float getRearingXOffset() {
        return 0.7F;
    }

    protected float getRearingYOffset() {
        return 0.15F;
    }

    protected float getRearingZOffset() {
        return 0;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void func_184190_l(final Entity entityToUpdate) {
        // With the config flag on, the superclass handles the rider's rotation; otherwise the
        // rider's yaw is limited relative to the mount.
        if (MountConfig.CONFIG.allow360WhilePassenger.get()) {
            super.func_184190_l(entityToUpdate);
        } else {
            this.applyYawToEntity(entityToUpdate);
        }
    }

    /**
     * The rider's yaw difference from the mount is clamped to -105..105, and the excess is removed
     * from both yaw fields. Example: a difference of 150 clamps to 105, so both fields drop by 45.
     */
    protected void applyYawToEntity(final Entity entityToUpdate) {
        entityToUpdate.func_181013_g(this.field_70177_z);
        final float yawDelta = MathHelper.func_76142_g(entityToUpdate.field_70177_z - this.field_70177_z);
        final float clampedDelta = MathHelper.func_76131_a(yawDelta, -105.0f, 105.0f);
        entityToUpdate.field_70126_B += clampedDelta - yawDelta;
        entityToUpdate.field_70177_z += clampedDelta - yawDelta;
        entityToUpdate.func_70034_d(entityToUpdate.field_70177_z);
    }

    @Override
    protected boolean func_70610_aX() {
        // && binds tighter than ||, so func_110204_cc() alone makes this true.
        return super.func_70610_aX() && func_184207_aI() && func_110257_ck() || func_110204_cc();
    }

    @Override
    public void func_110199_f(final PlayerEntity playerEntity) {
        // Proceeds only where field_72995_K is false, the mount passes func_110248_bS(), and the
        // player is both a passenger and func_184179_bs().
        if (!this.field_70170_p.field_72995_K && this.func_110248_bS() && this.func_184196_w(playerEntity) && this.func_184179_bs() == playerEntity) {
            super.func_110199_f(playerEntity);
        }
    }

    // A mount controlled by a creative-mode player takes no damage.
    @Override
    protected void func_70665_d(final DamageSource damageSrc, final float damageAmount) {
        // A null controller fails the instanceof test, so a mount with no controller takes damage
        // normally.
        final Entity controller = this.func_184179_bs();
        if (!(controller instanceof ServerPlayerEntity) || !((ServerPlayerEntity) controller).field_71134_c.func_73081_b().equals(GameType.CREATIVE)) {
            super.func_70665_d(damageSrc, damageAmount);
        }
    }

    @Override
    public void func_70636_d() {
        super.func_70636_d();
        // Compares exact double values, so any change in position counts as moving.
        this.movingX = (this.field_70142_S != this.func_226277_ct_());
        this.field_70142_S = this.func_226277_ct_();
    }

    @Override
    public void func_70030_z() {
        super.func_70030_z();
        this.updateHeadUnderWater();
    }

    @Override
    protected void func_184225_p(final Entity passenger) {
        super.func_184225_p(passenger);
        // Runs after the superclass has handled the passenger removal, passing the current
        // func_233580_cy_() position and -1.
        this.func_213390_a(this.func_233580_cy_(), -1);
    }

    private void updateHeadUnderWater() {
        // Samples a point a fixed distance below func_226280_cw_().
        final double checkY = this.func_226280_cw_() - 0.5111110806465149;
        final BlockPos blockPos = new BlockPos(this.func_226277_ct_(), checkY, this.func_226281_cx_());
        final FluidState fluidState = this.field_70170_p.func_204610_c(blockPos);
        // Stops at the first tag that matches. If that fluid's surface is not above checkY,
        // headUnderWater keeps its previous value.
        for (final ITag<Fluid> tag : FluidTags.func_241280_c_()) {
            if (fluidState.func_206884_a(tag)) {
                // The surface height is the block's y plus the fluid height reported for that
                // block.
                final double fluidSurfaceY = blockPos.func_177956_o() + fluidState.func_215679_a(this.field_70170_p, blockPos);
                if (fluidSurfaceY > checkY) {
                    this.headUnderWater = (tag == FluidTags.field_206959_a);
                }
                return;
            }
        }
        this.headUnderWater = false;
    }

    @Override
    public void func_213293_j(final double x, final double y, final double z) {
        // Replaces only the y component, and only when both conditions hold; x and z always pass
        // through.
        super.func_213293_j(x, this.canFloatWithPassenger() && this.headUnderWater ? 0.019999999552965164 : y, z);
    }

    public boolean isMovingX() {
        return this.movingX;
    }

    public boolean canFloatWithPassenger() {
        // Returns false here, so func_213293_j never replaces y unless a subclass overrides this.
        return false;
    }

    public boolean isFollowing() {
        return GoldenWhistle.isFollowing(this);
    }

    public LivingEntity getOwner() {
        // Returns null when func_184780_dh() has no value; otherwise WorldUtil searches for a
        // LivingEntity with that id.
        return (this.func_184780_dh() != null) ? WorldUtil.findEntityByUuid(this.func_184780_dh(), this, LivingEntity.class) : null;
    }

    public boolean shouldAttackEntity(final LivingEntity target, final LivingEntity owner) {
        return false;
    }

    public double getFollowSpeed() {
        return 1.0;
    }

    @Override
    public boolean isAllowedTwoSeater() {
        return false;
    }

    public boolean isOwner(final Entity entity) {
        // Returns false when there is no owner id; entity is dereferenced, so it must not be null.
        return this.func_184780_dh() != null && this.func_184780_dh().equals(entity.func_110124_au());
    }

    /**
     * The fields are package-private and read by func_190678_b; the three-argument constructor
     * leaves love false.
     */
    public static class FoodStats {

        float health;
        int growth;
        int temper;
        boolean love;

        public FoodStats(final float health, final int growth, final int temper) {
            this.health = health;
            this.growth = growth;
            this.temper = temper;
        }

        public FoodStats(final float health, final int growth, final int temper, final boolean love) {
            this.health = health;
            this.growth = growth;
            this.temper = temper;
            this.love = love;
        }
    }
}
