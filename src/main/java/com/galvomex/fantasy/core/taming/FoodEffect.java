package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.json.JsonObjectReader;

/**
 * A {@code foods.<item>} entry: what presenting this item to an animal does.
 *
 * <p>All fields optional: zeros are simply "does nothing" — an all-zero
 * entry documents that the item is acceptable.</p>
 *
 * @param heal   health points restored (0 = item does not heal)
 * @param growth age ticks taken off a baby's growth countdown (0 = item does
 *               not advance age; adults ignore it)
 * @param temper temper gained when fed to an animal being tamed by riding
 *               (0 = no temper gain)
 * @param love   whether offering this item puts the animal in love
 */
public record FoodEffect(float heal, int growth, int temper, boolean love) {

    public FoodEffect {
        // isFinite also rejects NaN, which heal < 0 alone would let through because NaN compares
        // false.
        if (!Float.isFinite(heal) || heal < 0) {
            throw new IllegalArgumentException("heal must be a finite number >= 0 but was " + heal);
        }
        if (growth < 0) {
            throw new IllegalArgumentException("growth must be >= 0 but was " + growth);
        }
        if (temper < 0) {
            throw new IllegalArgumentException("temper must be >= 0 but was " + temper);
        }
    }

    public static FoodEffect read(JsonObjectReader reader) {
        float heal = (float) reader.number("heal", 0, 0, 1024);
        int growth = reader.integer("growth", 0, 0, 1_000_000);
        int temper = reader.integer("temper", 0, 0, 1_000_000);
        boolean love = reader.bool("love", false);
        // Every value read here still passes through the constructor's checks.
        reader.finish();
        return new FoodEffect(heal, growth, temper, love);
    }

}
