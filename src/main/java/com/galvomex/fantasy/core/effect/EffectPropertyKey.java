/*
 * Typed map key holding the value returned when nothing is stored.
 */
package com.galvomex.fantasy.core.effect;

public class EffectPropertyKey<T> {
    private T defaultValue;

    public EffectPropertyKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
