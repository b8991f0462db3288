/*
 * Base for entities that are only seen. The constructor sets field_5960 once, every boolean check
 * returns false, damage is refused, and the save and load hooks do nothing, leaving subclasses to
 * add their own synced data and ticking.
 */
package com.galvomex.fantasy.entity;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

/** Inert shared behavior for non-living fantasy entities: no physics, no collision, no damage, nothing saved. */
public abstract class WebEntity extends class_1297 {
    protected WebEntity(class_1299<? extends WebEntity> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
    }
    @Override public boolean method_31746() { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override protected void method_5749(class_11368 input) {}
    @Override protected void method_5652(class_11372 output) {}
    /**
     * Returning false reports the hit as not taken, whatever its source or amount.
     */
    @Override public boolean method_64397(class_3218 level, class_1282 source, float amount) { return false; }
}
