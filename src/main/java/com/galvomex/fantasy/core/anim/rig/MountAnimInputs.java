package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.anim.expr.ExprResolver;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The per-mount animation inputs, with the variable set fixed to {@link MountVariables}.
 *
 * <p>A plain mutable holder. Flags are a {@link BitSet} over
 * {@link MountVariables#flagIndex} so transition evaluation reads them in O(1).
 */
public final class MountAnimInputs implements ExprResolver {

    private double speed;
    private double verticalSpeed;
    /**
     * Starts at the cap, the same value that reset() and a NaN argument to sinceSwim() restore.
     */
    private double sinceSwim = MountVariables.SINCE_SWIM_MAX;
    private double wildPhase;
    private double wildTime;
    private String wildBehavior;

    /**
     * Indexed by MountVariables.flagIndex; wild() sets the wild bit together with wildBehavior.
     */
    private final BitSet flags = new BitSet();
    /** Active ability ids. */
    private final Set<Id> activeAbilities = new HashSet<>();

    /** Clears every input back to its default. */
    public MountAnimInputs reset() {
        speed = 0.0;
        verticalSpeed = 0.0;
        sinceSwim = MountVariables.SINCE_SWIM_MAX;
        wildPhase = 0.0;
        wildTime = 0.0;
        wildBehavior = null;
        flags.clear();
        activeAbilities.clear();
        return this;
    }

    /**
     * Activate (or clear, with a null behavior) a wild behavior. {@code wild}
     * is true exactly while a behavior is set; {@code wild_phase} is its phase slot
     * and {@code wild_time} its non-negative elapsed seconds.
     */
    public MountAnimInputs wild(String behavior, int phase, double seconds) {
        this.wildBehavior = behavior;
        // Phase and time are zeroed when clearing, so number() reads 0.0 for both while no
        // behavior is set.
        this.wildPhase = behavior == null ? 0.0 : phase;
        // NaN or negative seconds become 0.0, e.g. -0.5 gives 0.0 and 2.5 stays 2.5.
        this.wildTime = behavior == null || Double.isNaN(seconds) ? 0.0 : Math.max(0.0, seconds);
        flags.set(MountVariables.flagIndex(MountVariables.WILD), behavior != null);
        return this;
    }

    public MountAnimInputs speed(double horizontal, double vertical) {
        this.speed = horizontal;
        this.verticalSpeed = vertical;
        return this;
    }

    public MountAnimInputs sinceSwim(double seconds) {
        // NaN falls back to the cap; other values are clamped to [0, SINCE_SWIM_MAX], e.g. 75
        // gives 60 and -3 gives 0.
        this.sinceSwim = Double.isNaN(seconds) ? MountVariables.SINCE_SWIM_MAX : Math.max(0.0, Math.min(MountVariables.SINCE_SWIM_MAX, seconds));
        return this;
    }

    public MountAnimInputs flag(String name, boolean value) {
        // Throws IllegalArgumentException for a name that is not a boolean variable, unlike
        // flag(String), which reads false.
        flags.set(MountVariables.flagIndex(name), value);
        return this;
    }

    public MountAnimInputs abilityActive(Id ability, boolean active) {
        if (active) activeAbilities.add(ability); else activeAbilities.remove(ability);
        return this;
    }

    @Override
    public double number(String name) {
        return switch (name) {
            case MountVariables.SPEED -> speed;
            case MountVariables.VERTICAL_SPEED -> verticalSpeed;
            case MountVariables.SINCE_SWIM -> sinceSwim;
            case MountVariables.WILD_PHASE -> wildPhase;
            case MountVariables.WILD_TIME -> wildTime;
            // Unknown numbers read 0.0.
            default -> 0.0;
        };
    }

    @Override
    public boolean flag(String name) {
        // Unknown names and number names read false instead of throwing.
        int index = MountVariables.flagIndexOrMinus(name);
        return index >= 0 && flags.get(index);
    }

    @Override
    public boolean abilityActive(Id ability) { return activeAbilities.contains(ability); }

    /**
     * Called on the argument, so a null wildBehavior yields false.
     */
    @Override
    public boolean wildActive(String behavior) { return behavior.equals(wildBehavior); }

    /**
     * Observable view of the current inputs; the set flags are sorted by name.
     */
    public Map<String, Object> snapshot() {
        // TreeSet sorts by name whatever the TYPES order; number names read false through flag(),
        // so only set flags land here.
        Set<String> active = new TreeSet<>();
        for (String flag : MountVariables.TYPES.keySet()) {
            if (flag(flag)) active.add(flag);
        }
        // Map.of rejects null values, hence the empty string when no behavior is set; the phase
        // follows a slash as an int, e.g. "graze/2".
        return Map.of(
                "speed", speed, "vertical_speed", verticalSpeed,
                "since_swim", sinceSwim, "flags", active,
                "abilities", Set.copyOf(activeAbilities),
                "wild", wildBehavior == null ? "" : wildBehavior + "/" + (int) wildPhase);
    }
}
