/*
 * An item tied to one BondItem size. Its tooltip shows that size's experience value, and
 * method_7886 answers true for RADIANT without asking the superclass, deferring to it for every
 * other size.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.core.progression.BondItem;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

// an item worth a fixed amount of bond experience.
public class BondExperienceItem extends TooltipItem {
	private final BondItem size;

	public BondExperienceItem(class_1792.class_1793 properties, BondItem size) {
		super(properties);
		this.size = size;
	}

	public BondItem size() {
		return this.size;
	}

	@Override
	protected void describe(class_1799 stack, Consumer<class_2561> lines) {
		// %,d uses the default locale's digit grouping, so 12500 shows as 12,500 under an English
		// locale.
		lines.accept(class_2561.method_43469("item.fantasy.bond_item.xp", String.format("%,d", this.size.xp())).method_27692(class_124.field_1076));
	}

	@Override
	public boolean method_7886(class_1799 stack) {
		return this.size == BondItem.RADIANT || super.method_7886(stack);
	}
}
