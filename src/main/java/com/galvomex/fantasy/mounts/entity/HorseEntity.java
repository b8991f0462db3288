/*
 * Extends the vanilla horse with behavior the mod's mounts share. func_230273_eI_ runs the base
 * setup and then the setupInitialAttributes hook for subclasses. Extra riders are placed relative
 * to the controlling rider, and rider yaw is clamped through applyYawToEntity. Damage is skipped
 * while a creative-mode player controls the horse. A per-tick flag records whether the X position
 * changed.
 */
package com.galvomex.fantasy.mounts.entity;

import com.galvomex.fantasy.core.AllowPassengers;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.CoatTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class HorseEntity extends net.minecraft.entity.passive.horse.HorseEntity implements
	AllowPassengers {

	/**
	 * Written in func_70636_d each tick and returned by isMovingX.
	 */
	protected boolean movingX;

	// Used by isMovingX
	protected double field_70142_S = -1;

	public HorseEntity(EntityType<? extends HorseEntity> type,
		World worldIn) {
		super(type, worldIn);
	}

	@Override
	protected void func_230273_eI_() {
		super.func_230273_eI_();

		setupInitialAttributes();
	}

	public void setupInitialAttributes() {
		// This method is meant to be overriden by inheriting classes
	}

	public CoatColors getCoatColor() {
		return func_234239_eK_();
	}

	public CoatTypes getCoatType() {
		return func_234240_eM_();
	}

	@Override
	public void func_184232_k(Entity passenger) {
		super.func_184232_k(passenger);
		// The base call positions every passenger. The controller, or any passenger of a horse
		// with no controller, keeps that base placement because of the early return.
		Entity controller = func_184179_bs();

		if (controller == null || controller == passenger)
			return;

		// The offset stays 0 with a single passenger. With two or more, index 0 gets 0.2 and later
		// indices get -0.6. An animal gets another 0.2, so an animal at index 1 ends at -0.4.
		float sideOffset = 0.0F;
		if (this.func_184188_bt().size() > 1) {
			int i = this.func_184188_bt().indexOf(passenger);
			if (i == 0) {
				sideOffset = 0.2F;
			} else {
				sideOffset = -0.6F;
			}

			if (passenger instanceof AnimalEntity) {
				sideOffset = (float) ((double) sideOffset + 0.2D);
			}
		}

		// The offset is rotated by the horse's yaw in radians minus a quarter turn, so it turns
		// with the horse. The result is added to the controller's X and Z, and Y is copied from
		// the controller.
		Vector3d vector3d = (new Vector3d(sideOffset, 0.0D, 0.0D))
			.func_178785_b(-this.field_70177_z * ((float) Math.PI / 180F) - ((float) Math.PI / 2F));
		passenger.func_70107_b(controller.func_226277_ct_() + vector3d.field_72450_a,
			controller.func_226278_cu_(), controller.func_226281_cx_() + vector3d.field_72449_c);
		// The passenger copies the controller's yaw and func_70079_am value, and applyYawToEntity
		// then clamps them against the horse's yaw.
		passenger.field_70177_z = controller.field_70177_z;
		passenger.func_70034_d(controller.func_70079_am());

		applyYawToEntity(passenger);

	}

	/**
	 * f is the wrapped yaw difference from the horse, and f1 is that difference limited to ±105
	 * degrees. f1 - f is added to both field_70126_B and field_70177_z. Example: a difference of
	 * 150 gives f1 = 105, so both yaws shift by -45.
	 */
	protected void applyYawToEntity(Entity entityToUpdate) {
		entityToUpdate.func_181013_g(this.field_70177_z);
		float f = MathHelper.func_76142_g(entityToUpdate.field_70177_z - this.field_70177_z);
		float f1 = MathHelper.func_76131_a(f, -105.0F, 105.0F);
		entityToUpdate.field_70126_B += f1 - f;
		entityToUpdate.field_70177_z += f1 - f;
		entityToUpdate.func_70034_d(entityToUpdate.field_70177_z);
	}

	/**
	 * The client-side hook reuses the same clamp.
	 */
	@OnlyIn(Dist.CLIENT)
	public void func_184190_l(Entity entityToUpdate) {
		this.applyYawToEntity(entityToUpdate);
	}

	@Override
	protected void func_70665_d(DamageSource damageSrc, float damageAmount) {

		// Only a ServerPlayerEntity controller in CREATIVE stops the damage. With no controller,
		// or any other controller, the base method applies it.
		Entity controller = func_184179_bs();

		if (controller instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) controller;
			GameType gametype = player.field_71134_c.func_73081_b();
			if (gametype.equals(GameType.CREATIVE)) return;
		}

		super.func_70665_d(damageSrc, damageAmount);
	}

	/**
	 * Tracks whether the horse has moved along the X axis since the last tick.
	 */
	@Override
	public void func_70636_d() {
		super.func_70636_d();

		// Runs after the base tick. Any exact change in X counts as movement, however small.
		this.movingX = field_70142_S != func_226277_ct_();
		this.field_70142_S = func_226277_ct_();
	}

	public boolean isMovingX() {
		return this.movingX;
	}
}
