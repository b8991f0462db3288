package com.galvomex.fantasy.core.cargo;

/**
 * The armour a horse wears, and the texture stem its worn layer is drawn with.
 *
 * <p>Declaration order is the id {@link #byId} reads. Iron stays 0 because it
 * is what an unknown id falls back to.
 */
public enum ArmorMaterial {
    /**
     * The id is the declaration index, so add materials only at the end: reordering or inserting
     * would change what saved ids read as.
     */
    IRON("armor", 0xFFFFFFFF),
    LEATHER("armor_leather", 0xFFFFFFFF),
    GOLD("armor_gold", 0xFFF2D24B),
    DIAMOND("armor_diamond", 0xFF5DECF5);

    private final String stem;

    /** The ARGB colour the sprite is multiplied by; white leaves it unchanged. */
    private final int fallbackTint;

    ArmorMaterial(String stem, int fallbackTint) {
        this.stem = stem;
        this.fallbackTint = fallbackTint;
    }

    /** The material's name in the texture paths. */
    public String stem() {
        return stem;
    }

    /** The material's sprite colour, ARGB; see {@link #fallbackTint}. */
    public int fallbackTint() {
        return fallbackTint;
    }

    /** The material saved under {@code id}, or {@link #IRON} for one this build does not know. */
    public static ArmorMaterial byId(int id) {
        ArmorMaterial[] all = values();
        // Negative or too-large ids read as IRON rather than throwing.
        return id >= 0 && id < all.length ? all[id] : IRON;
    }
}
