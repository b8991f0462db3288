package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;

import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_9274;
import net.minecraft.class_9282;
import net.minecraft.class_9285;
import net.minecraft.class_9334;

/** Horse armour: defense, material and render tint. */
public final class MountArmor {
    /** Id of the armour modifier this class puts on mounts. */
    private static final class_2960 MODIFIER_ID = Fantasy.id("mount_armor");
    /** Default leather tint, 0xA06540. */
    private static final int LEATHER_DEFAULT = 0xA06540;

    private MountArmor() {}

    /** Total vanilla defense points a piece of horse armour adds. */
    public static double defense(class_1799 stack) {
        // An empty stack returns 0 before any of its components are read.
        if (stack.method_7960()) return 0;
        double total = 0;
        class_9285 modifiers = stack.method_58695(class_9334.field_49636, class_9285.field_49326);
        for (class_9285.class_9287 entry : modifiers.comp_2393()) {
            // Only modifiers on the attribute that apply() sets, for slot group field_50127 and
            // operation field_6328, are summed. For example, matching entries of 5 and 2 give 7.
            if (entry.comp_2395().method_55838(class_5134.field_23724)
                    && entry.comp_2397() == class_9274.field_50127
                    && entry.comp_2396().comp_2450() == class_1322.class_1323.field_6328) {
                total += entry.comp_2396().comp_2449();
            }
        }
        return total;
    }

    /** The piece's material, by item id; anything unknown counts as iron. */
    public static ArmorMaterial material(class_1799 stack) {
        return switch (Lookup.itemId(stack).path()) {
            case "leather_horse_armor" -> ArmorMaterial.LEATHER;
            case "golden_horse_armor" -> ArmorMaterial.GOLD;
            case "diamond_horse_armor" -> ArmorMaterial.DIAMOND;
            default -> ArmorMaterial.IRON;
        };
    }

    /** ARGB render tint: leather follows its dye colour, everything else renders plain. */
    public static int tint(class_1799 stack) {
        // Opaque white leaves the texture colours as drawn.
        if (material(stack) != ArmorMaterial.LEATHER) return 0xFFFFFFFF;
        // The dye colour, or the default when undyed, gets a full alpha byte; an undyed piece
        // gives 0xFFA06540.
        return 0xFF000000 | class_9282.method_57470(stack, LEATHER_DEFAULT);
    }

    /** Set (or clear, when not positive) the defense modifier by id. */
    public static void apply(class_1308 mob, double defense) {
        class_1324 armor = mob.method_5996(class_5134.field_23724);
        // Mobs without this attribute are left untouched.
        if (armor == null) return;
        // The old modifier is removed first, so repeated calls replace it rather than stack. A
        // defense of 0 or less leaves none.
        armor.method_6200(MODIFIER_ID);
        if (defense > 0) {
            armor.method_26835(new class_1322(MODIFIER_ID, defense, class_1322.class_1323.field_6328));
        }
    }
}
