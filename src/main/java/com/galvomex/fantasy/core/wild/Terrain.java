package com.galvomex.fantasy.core.wild;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Kinds of ground and blocks that wild behaviours can look for.
 */
public enum Terrain {
    /**
     * Files name these by key(), so renaming a constant changes what the files must spell.
     */
    GRASS,
    GRASS_PLANT,
    FLOWER,
    LEAVES,
    LOG,
    SOIL,
    SAND,
    GRAVEL,
    SNOW,
    ICE,
    STONE,
    WATER,
    LAVA,
    MUSHROOM,
    MYCELIUM,
    NETHER_PLANT,
    CHORUS,
    BERRY_BUSH,
    BEEHIVE,
    LILY_PAD,
    SEAGRASS,
    CORAL,
    CROP,
    SAPLING,
    LIGHT,
    SOUL,
    HEAT,
    END_STONE,
    BAMBOO,
    REEDS,
    AMETHYST,
    SOLID;

    /** The soft kinds of ground. */
    public static final Set<Terrain> SOFT =
            Set.copyOf(EnumSet.of(GRASS, SOIL, SAND, GRAVEL, SNOW, MYCELIUM));

    /** The lowercase name written in files. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
