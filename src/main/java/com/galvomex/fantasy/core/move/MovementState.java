package com.galvomex.fantasy.core.move;

/**
 * Per-player movement state: the current mode, stamina, and the counters
 * the movement code reads between ticks.
 */
public final class MovementState {

    private MovementMode mode = MovementMode.GROUND;
    private double stamina;
    /** Ticks in the current mode. */
    private int ticksInMode;
    /** Ticks on the ground; reset on every mode change. */
    private int groundedTicks;
    /** Ticks airborne since leaving a non-airborne mode. */
    private int ticksAirborne;
    /** Set on leaving a non-airborne mode for an airborne one, until {@link #endLiftOff}. */
    private boolean liftingOff;
    /** Ticks spent exiting; reset on every mode change. */
    private int exitTicks;
    /**
     * This stays NaN until a Y is recorded, and every comparison against NaN is false.
     */
    private double previousY = Double.NaN;
    /** Which plane the body is standing on. */
    private Surface surface = Surface.FLOOR;
    private int giveUpTicks;
    private int letGoTicks;
    private int dropTicks;
    private boolean glideSpent;
    /**
     * This is NaN while no fall top is recorded.
     */
    private double fallTopY = Double.NaN;

    public MovementState(double initialStamina) {
        // A negative starting stamina is floored at 0.
        this.stamina = Math.max(0.0, initialStamina);
    }

    public MovementMode mode() {
        return mode;
    }

    public double stamina() {
        return stamina;
    }

    public int ticksInMode() {
        return ticksInMode;
    }

    public Surface surface() {
        return surface;
    }

    public void setSurface(Surface next) {
        surface = java.util.Objects.requireNonNull(next, "surface");
    }

    // ----- Package-private accessors ----------------------------------------
    //
    // The movement code advances the state through these, never by reaching
    // into the fields.

    double previousY() {
        return previousY;
    }

    void previousY(double y) {
        previousY = y;
    }

    int giveUpTicks() {
        return giveUpTicks;
    }

    void giveUpTicks(int ticks) {
        giveUpTicks = ticks;
    }

    int letGoTicks() {
        return letGoTicks;
    }

    void letGoTicks(int ticks) {
        letGoTicks = ticks;
    }

    int dropTicks() {
        return dropTicks;
    }

    void dropTicks(int ticks) {
        dropTicks = ticks;
    }

    boolean glideSpent() {
        return glideSpent;
    }

    void glideSpent(boolean spent) {
        glideSpent = spent;
    }

    double fallTopY() {
        return fallTopY;
    }

    void fallTopY(double y) {
        fallTopY = y;
    }

    int groundedTicks() {
        return groundedTicks;
    }

    void groundedTicks(int ticks) {
        groundedTicks = ticks;
    }

    int ticksAirborne() {
        return ticksAirborne;
    }

    boolean liftingOff() {
        return liftingOff;
    }

    void endLiftOff() {
        liftingOff = false;
    }

    int exitTicks() {
        return exitTicks;
    }

    void exitTicks(int ticks) {
        exitTicks = ticks;
    }

    void setMode(MovementMode next) {
        // Staying in the same mode counts one more tick. A change goes through enter, so
        // ticksInMode is 0 on the first tick of a new mode.
        if (next != mode) enter(next);
        else {
            ticksInMode++;
            if (mode.isAirborne()) ticksAirborne++;
        }
    }

    private void enter(MovementMode next) {
        // Only a change from a non-airborne mode restarts ticksAirborne and begins a lift-off. A
        // change from one airborne mode to another keeps counting.
        if (next.isAirborne() && !mode.isAirborne()) {
            ticksAirborne = 0;
            liftingOff = true;
        } else if (next.isAirborne()) {
            ticksAirborne++;
        }
        mode = next;
        ticksInMode = 0;
        // Every transition starts with clean counters.
        groundedTicks = 0;
        exitTicks = 0;
    }

    void setStamina(double value) {
        // The value is stored as given, with no floor at 0, unlike the constructor and restore.
        stamina = value;
    }

    /** Restores a saved mode and stamina. */
    public void restore(MovementMode savedMode, double savedStamina) {
        // Restoring the current mode skips enter, so its counters survive. A null savedMode always
        // differs from the current mode, so it reaches requireNonNull and is rejected.
        if (savedMode != mode) enter(java.util.Objects.requireNonNull(savedMode, "savedMode"));
        stamina = Math.max(0.0, savedStamina);
    }

    /** Stamina as a fraction of {@code max}: 0f empty ... 1f full, and 1f when unlimited. */
    public float staminaFraction(double max) {
        // Example: a stamina of 300 against a max of 600 gives 0.5f. Stamina above the max still
        // reads 1f.
        return max <= 0.0 ? 1.0f : (float) Math.max(0.0, Math.min(1.0, stamina / max));
    }
}
