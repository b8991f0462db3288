package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.anim.expr.ExprType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The expression variable set for the mount rig: a mount controller is read
 * against these names, and {@link MountAnimInputs} resolves exactly these.
 */
public final class MountVariables {

    private MountVariables() {}

    // ---- numbers ----
    public static final String SPEED = "speed";
    public static final String VERTICAL_SPEED = "vertical_speed";
    public static final String SINCE_SWIM = "since_swim";
    public static final String WILD_PHASE = "wild_phase"; // active wild phase index
    public static final String WILD_TIME = "wild_time";   // active wild phase seconds

    /** Upper bound and default of {@code since_swim}. */
    public static final double SINCE_SWIM_MAX = 60.0;

    // ---- flags: gait + environment ----
    public static final String ON_GROUND = "on_ground";
    public static final String MOVING = "moving";
    public static final String RIDDEN = "ridden";
    public static final String DRIVEN = "driven";
    public static final String PARKED = "parked";
    public static final String FLYING = "flying";
    public static final String POWERED_FLIGHT = "powered_flight";
    public static final String HOVERING = "hovering";
    public static final String GLIDING = "gliding";
    public static final String SWIMMING = "swimming";
    public static final String UNDERWATER = "underwater";
    public static final String IN_LAVA = "in_lava";
    public static final String CLIMBING = "climbing";
    public static final String STANDING = "standing";

    // ---- flags: mount state ----
    public static final String BABY = "baby";
    public static final String TAME = "tame";
    public static final String SADDLED = "saddled";
    public static final String ANGRY = "angry";
    public static final String WILD = "wild";

    /** The name → type map mount controllers validate against. */
    public static final Map<String, ExprType> TYPES;

    static {
        // LinkedHashMap keeps insertion order, and the flag indices below are derived from it;
        // this block must stay above the FLAG_INDEX block, since static initializers run in
        // textual order.
        Map<String, ExprType> types = new LinkedHashMap<>();
        types.put(SPEED, ExprType.NUMBER);
        types.put(VERTICAL_SPEED, ExprType.NUMBER);
        types.put(SINCE_SWIM, ExprType.NUMBER);
        types.put(WILD_PHASE, ExprType.NUMBER);
        types.put(WILD_TIME, ExprType.NUMBER);
        // Every name here must also be declared above. This list alone decides which names count
        // as flags and what index each flag gets.
        for (String f : new String[] {
                ON_GROUND, MOVING, RIDDEN, DRIVEN, PARKED, FLYING, POWERED_FLIGHT,
                HOVERING, GLIDING, SWIMMING, UNDERWATER, IN_LAVA, CLIMBING,
                STANDING, BABY, TAME, SADDLED, ANGRY, WILD
        }) {
            types.put(f, ExprType.BOOLEAN);
        }
        TYPES = Collections.unmodifiableMap(types);
    }

    // ---- dense flag indexing: inputs keep their truth values in a BitSet
    //      addressed by a stable index, so reads need no name hashing into
    //      the bits. Order = TYPES insertion order. ----
    private static final Map<String, Integer> FLAG_INDEX;
    static {
        Map<String, Integer> m = new HashMap<>();
        // Indices count booleans only, in TYPES order: on_ground is 0, moving 1, and so on to wild
        // at 18. Numbers take no index, so adding a number never shifts a flag bit.
        for (var e : TYPES.entrySet()) if (e.getValue() == ExprType.BOOLEAN) m.put(e.getKey(), m.size());
        // Made immutable, to match the unmodifiable TYPES.
        FLAG_INDEX = Map.copyOf(m);
    }

    /** The dense index of a boolean variable, or {@code -1} when it isn't one. */
    static int flagIndexOrMinus(String name) {
        Integer idx = FLAG_INDEX.get(name);
        return idx == null ? -1 : idx;
    }

    /** The dense index of a boolean variable; throws if it is not a boolean. */
    static int flagIndex(String name) {
        Integer idx = FLAG_INDEX.get(name);
        if (idx == null) throw new IllegalArgumentException("not a flag variable: " + name);
        return idx;
    }
}
