package com.galvomex.fantasy.core.port;

/**
 * A status effect, as the mechanics name it. Each back maps these onto its own effect registry.
 *
 * The set is closed, so the port needs no string IDs.
 */
public enum EffectKind {

    /** fire immunity */
    FIRE_RESISTANCE,
    /** breathe underwater without drowning */
    WATER_BREATHING,
    /** see as if in full daylight */
    NIGHT_VISION,
    /** fall slowly */
    SLOW_FALLING,
    /** slowed */
    SLOWNESS,
    /** an outlined silhouette */
    GLOWING,

    SPEED,
    /** leap higher */
    JUMP_BOOST,
    /**
     * Distinct from GLOWING: hinders() counts GLOWING as a debuff but not this.
     */
    GLOWING_VISION,

    INVISIBILITY,
    REGENERATION,

    /** take less damage */
    RESISTANCE,
    STRENGTH,
    WEAKNESS,

    /** ticking poison */
    POISON,
    BLINDNESS,
    LEVITATION,

    STUN,

    HASTE,
    ABSORPTION,
    CONDUIT_POWER,

    /** a withering decay */
    WITHER,

    DARKNESS,
    DAZZLED,
    FEARED,
    THORNS;

    /** Whether this effect is a debuff. */
    public boolean hinders() {
        // Exactly these eleven are debuffs; any kind not listed here, including one added later,
        // falls to false.
        return switch (this) {
            case SLOWNESS, GLOWING, WEAKNESS, POISON, BLINDNESS, LEVITATION, STUN, WITHER, DARKNESS, DAZZLED, FEARED -> true;
            default -> false;
        };
    }
}
