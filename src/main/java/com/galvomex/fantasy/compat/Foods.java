/*
 * Fills in food-related item properties by attaching nutrition and saturation values. stew also
 * makes the food always edible and gives it a bowl remainder. Each helper takes the properties
 * builder and returns the result of its builder call, so calls can be chained.
 */
package com.galvomex.fantasy.compat;

import net.minecraft.class_10128;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_4174;

/** Food properties. */
public final class Foods {
    /** Low composting chance. */
    public static final float LOW_COMPOST_CHANCE = 0.3f;

    private Foods() {}

    /** Returns the properties unchanged. */
    public static class_1792.class_1793 compostable(class_1792.class_1793 properties) {
        return properties;
    }

    public static class_1792.class_1793 food(class_1792.class_1793 properties, int nutrition, float saturationModifier) {
        // nutrition and saturationModifier go straight into the food builder with no range checks.
        return properties.method_19265(new class_4174.class_4175()
                .method_19238(nutrition).method_19237(saturationModifier).method_19242());
    }

    /** A stew: always-edible food that consumes into a bowl. */
    public static class_1792.class_1793 stew(class_1792.class_1793 properties, int nutrition, float saturationModifier) {
        // method_19240 is the step missing from food(), and it is what makes a stew always edible.
        class_4174 food = new class_4174.class_4175()
                .method_19238(nutrition).method_19237(saturationModifier).method_19240().method_19242();
        return properties.method_62833(food, class_10128.method_62858().method_62851())
                .method_62834(class_1802.field_8428);
    }
}
