package com.galvomex.fantasy.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a mob's target selector.
 */
@Mixin(Mob.class)
public interface MobTargetsAccess {

	/**
	 * The string must match the field name in Mob, since the getter is generated for that field.
	 */
	@Accessor("targetSelector")
	GoalSelector fantasy$targetSelector();
}
