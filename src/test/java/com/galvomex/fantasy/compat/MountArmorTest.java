/*
 * Checks how a mount's armour piece is read: its armour points, the material it counts as, and the
 * colour it is drawn in. Each test item is registered under the armortest namespace with a
 * vanilla-style path, so material is matched by path alone, and an unmatched path falls back to
 * iron. Defense sums only additive modifiers on the armour attribute. Tint uses the dye colour for
 * leather only, with its top byte forced to FF, and falls back to one fixed value when there is no
 * dye.
 */
package com.galvomex.fantasy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9274;
import net.minecraft.class_9285;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Horse armour on a mount: the points it adds, its material by name, and the tint leather takes from its dye. */
class MountArmorTest {

    private static class_1792 leather;
    private static class_1792 golden;
    private static class_1792 odd;

    /**
     * Makes a fresh item and registers it in field_41178 under armortest:<path>, so lookups by id
     * find it.
     */
    private static class_1792 item(String path) {
        class_1792 item = new class_1792(new class_1792.class_1793());
        class_2378.method_47984(class_7923.field_41178,
                class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("armortest", path)), item);
        return item;
    }

    @BeforeAll
    static void items() {
        leather = item("leather_horse_armor");
        golden = item("golden_horse_armor");
        // The namespace is armortest, not minecraft, and the path matches no known material, so
        // this is the piece expected to fall back to IRON.
        odd = item("obsidian_horse_armor");
    }

    /**
     * The armour flag picks field_23724 over field_23725. The id is built from the amount, so
     * modifier(5, ...) gets armortest:m5.0 and modifier(0.5, ...) gets armortest:m0.5, keeping
     * each entry in one list distinct.
     */
    private static class_9285.class_9287 modifier(double amount, boolean armour, class_1322.class_1323 operation) {
        return new class_9285.class_9287(armour ? class_5134.field_23724 : class_5134.field_23725,
                new class_1322(class_2960.method_60655("armortest", "m" + amount), amount, operation), class_9274.field_50127);
    }

    @Test
    void onlyAddedArmourPointsCount() {
        class_1799 piece = new class_1799(golden, 1);
        // A stack with no modifier component yields 0 rather than failing.
        assertEquals(0, MountArmor.defense(piece));
        piece.method_57379(class_9334.field_49636, new class_9285(List.of(
                modifier(5, true, class_1322.class_1323.field_6328),
                modifier(2, true, class_1322.class_1323.field_6328),
                modifier(4, false, class_1322.class_1323.field_6328),     // another attribute
                modifier(0.5, true, class_1322.class_1323.field_6330))));  // multiplied, not added
        // Only the two additive armour entries are summed: 5 + 2 = 7.
        assertEquals(7, MountArmor.defense(piece));
        // An empty stack of count zero also yields 0.
        assertEquals(0, MountArmor.defense(new class_1799(golden, 0)));
    }

    @Test
    void leatherAloneTakesItsDyeAndAnUnknownPieceIsIron() {
        class_1799 plain = new class_1799(leather, 1);
        assertEquals(ArmorMaterial.LEATHER, MountArmor.material(plain));
        assertEquals(ArmorMaterial.GOLD, MountArmor.material(new class_1799(golden, 1)));
        assertEquals(ArmorMaterial.IRON, MountArmor.material(new class_1799(odd, 1)));
        // Undyed leather gets this fixed default tint.
        assertEquals(0xFFA06540, MountArmor.tint(plain));

        class_1799 dyed = new class_1799(leather, 1);
        Dyes.set(dyed, 0x7F3366CC);
        // The stored 0x7F3366CC reads back with its top byte dropped, and the tint then puts FF in
        // that byte.
        assertEquals(Optional.of(0x3366CC), Dyes.color(dyed));
        assertEquals(0xFF3366CC, MountArmor.tint(dyed));
        class_1799 dyedGold = new class_1799(golden, 1);
        Dyes.set(dyedGold, 0x3366CC);
        // Dye on a non-leather piece is stored but ignored, so the tint stays 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, MountArmor.tint(dyedGold));

        Dyes.clear(dyed);
        assertFalse(Dyes.isDyed(dyed));
        // Clearing one stack leaves the dye on the other untouched.
        assertTrue(Dyes.isDyed(dyedGold));
        // Once its dye is cleared, leather goes back to the same default tint as the never-dyed
        // stack.
        assertEquals(0xFFA06540, MountArmor.tint(dyed));
    }
}
