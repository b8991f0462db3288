package com.galvomex.fantasy.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a mob's target selector.
 */
@Mixin(class_1308.class)
public interface MobTargetsAccess {

	/**
	 * The string must match the field name in Mob, since the getter is generated for that field.
	 */
	@Accessor("field_6185")
	class_1355 fantasy$targetSelector();
}
