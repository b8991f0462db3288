package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.Optional;

/**
 * What a special move does. Every hook is a default no-op, so an ability only overrides the
 * hooks it needs.
 */
public interface Ability {

    // --- tick-time effects -------------------------------------------------------------------

    /** Runs every tick for an unlocked ability. Empty by default. */
    default void onTick(AbilityContext ctx) {}

    /** Runs once per rider, every tick. Empty by default. */
    default void onRiderTick(AbilityContext ctx, EntityRef rider) {}

    /**
     * Runs during an {@linkplain #activeTicks() active window} with how many ticks it has left.
     */
    default void onActiveTick(AbilityContext ctx, int ticksLeft) {}

    /**
     * Variation with the rider that fired the current window, if that rider is still aboard.
     * Delegates to {@link #onActiveTick(AbilityContext, int)} by default.
     */
    default void onActiveTick(AbilityContext ctx, int ticksLeft, Optional<EntityRef> activator) {
        // The controller always calls this three-argument form. Overriding it bypasses the
        // two-argument hook.
        onActiveTick(ctx, ticksLeft);
    }

    /**
     * A rider's press: {@code true} fires the ability and opens its {@linkplain #activeTicks()
     * active window}, {@code false} refuses the press. Only consulted for abilities off cooldown.
     */
    default boolean onActivate(AbilityContext ctx, EntityRef activator) { return false; }

    /**
     * Server-side trigger for abilities that fire on their own rather than on a press.
     */
    default boolean triggers(AbilityContext ctx) { return false; }

    /**
     * Whether the active window is added on top of the cooldown, so the cooldown only starts
     * counting after the window.
     */
    default boolean restsAfterWindow() { return false; }

    /**
     * Length of this move's active window in ticks; {@code 0} for instant or passive moves.
     */
    default int activeTicks() { return 0; }

    /**
     * The camera shake this move's rider feels during its active window, as a function of the
     * ticks left. Zero by default.
     */
    default float cameraShake(int ticksLeft) { return 0F; }

    /**
     * Whether the active window holds the mount in place.
     */
    default boolean holdsMount(int ticksLeft) { return false; }

    /**
     * Body pitch during the active window. Zero by default.
     */
    default double bodyPitch(int ticksLeft) { return 0D; }

    /**
     * Body lift during the active window; only read while {@link #bodyPitch(int)} is non-zero.
     * Zero by default.
     */
    default double bodyLift(int ticksLeft) { return 0D; }

    /**
     * Model scale during the active window at the given (partial) ticks left. 1.0 by default.
     */
    default double bodyScale(double ticksLeft) { return 1D; }

    /**
     * Shapes the mount's velocity during the active window, given the rider's heading.
     * Leaves it unchanged by default.
     */
    default Vec3 propel(
            AbilityContext ctx,
            int ticksLeft,
            Vec3 velocity,
            Vec3 heading
    ) {
        // The controller chains open windows in slot order, so the velocity here may already have
        // been shaped by an earlier slot.
        return velocity;
    }

    /**
     * The speed this move declares while its window is active. Zero by default.
     */
    default double propelSpeed() {
        // The controller takes the maximum starting from zero, so zero or a negative value never
        // raises the result.
        return 0D;
    }

    /**
     * Variation with the ticks left in this move's window. Delegates to {@link #propelSpeed()}
     * by default.
     */
    default double propelSpeed(AbilityContext ctx, int ticksLeft) {
        // The controller's context-aware speed query calls this form, so overriding only the plain
        // form still counts through this delegation.
        return propelSpeed();
    }

    /**
     * Landing hook, told whether this ability's active window was open.
     */
    default void onLand(AbilityContext ctx, double fallDistance, boolean activeWindowOpen) {}

    /**
     * Mutate an incoming hit's amount.
     */
    default float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount) { return amount; }

    /**
     * Variation told whether this ability's active window is open. Delegates to
     * {@link #modifyIncomingDamage(AbilityContext, DamageKind, float)} by default.
     */
    default float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount, boolean instant) {
        // The controller calls this form with whether the window is open. A result of zero or less
        // ends the chain and cancels the hit.
        return modifyIncomingDamage(ctx, kind, amount);
    }

    /** The killing blow. Return {@code true} to cancel the death and put the ability on cooldown. */
    default boolean onDeath(AbilityContext ctx) { return false; }

    /**
     * Whether this ability grants flight right now.
     */
    default boolean grantsFlight(AbilityContext ctx) { return false; }

    /**
     * Whether this ability is hastened. Default yes.
     */
    default boolean hastened() {
        // The shown controller never reads this flag.
        return true;
    }

    /**
     * Whether the move menu lists this ability. Default yes.
     */
    default boolean listed() {
        // The shown controller never reads this flag either.
        return true;
    }
}
