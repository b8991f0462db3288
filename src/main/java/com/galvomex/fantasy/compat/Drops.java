package com.galvomex.fantasy.compat;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_3218;

/** Item drops at an entity. */
public final class Drops {

	private Drops() {}

	/** Drops a non-empty stack at the entity's position, on the server only. */
	public static void drop(class_1297 entity, class_1799 stack) {
		// Empty stacks are skipped, and nothing drops unless the entity's level is a class_3218.
		if (!stack.method_7960()
				&& entity.method_73183() instanceof class_3218 level) {
			entity.method_5775(level, stack);
		}
	}
}
