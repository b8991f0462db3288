/*
 * Mirrors OwnerHurtByTargetGoal, but uses the owner's func_110144_aD as the target and
 * func_142013_aG as the timestamp. The mount must pass func_110248_bS and have an owner, the
 * timestamp must differ from the last one acted on, and both the inherited target check and
 * mount.shouldAttackEntity must accept the target.
 */
package com.galvomex.fantasy.mount.entity.ai.goal;

import com.galvomex.fantasy.mount.entity.HorseEntity;

import java.util.EnumSet;

import net.minecraft.entity.EntityPredicate;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.ai.goal.TargetGoal;

public class OwnerHurtTargetGoal extends TargetGoal {
	private final HorseEntity mount;
	private LivingEntity attacker;
	private int timestamp;

	public OwnerHurtTargetGoal(HorseEntity theEntityTameableIn) {
		super(theEntityTameableIn, false);
		this.mount = theEntityTameableIn;
		this.func_220684_a(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean func_75250_a() {
		if (this.mount.func_110248_bS()) {
			LivingEntity livingentity = this.mount.getOwner();
			if (livingentity == null) {
				return false;
			} else {
				this.attacker = livingentity.func_110144_aD();
				int i = livingentity.func_142013_aG();
				return i != this.timestamp && this.func_220777_a(this.attacker, EntityPredicate.field_221016_a) && this.mount.shouldAttackEntity(this.attacker, livingentity);
			}
		} else {
			return false;
		}
	}

	@Override
	public void func_75249_e() {
		this.field_75299_d.func_70624_b(this.attacker);
		LivingEntity livingentity = this.mount.getOwner();
		if (livingentity != null) {
			// Storing the timestamp here stops one event from setting the target twice.
			this.timestamp = livingentity.func_142013_aG();
		}

		super.func_75249_e();
	}
}
