/*
 * Defines typed property storage keyed by EffectPropertyKey.
 */
package com.galvomex.fantasy.core.effect;

import java.util.Map;

public interface EffectProperties {
    <T> EffectProperties addProperty(EffectPropertyKey<T> key, T value);
    <T> T getProperty(EffectPropertyKey<T> key);
    /**
     * Returns orDefault whenever the one-argument lookup yields null, including keys stored with
     * null.
     */
    default <T> T getProperty(EffectPropertyKey<T> key, T orDefault) {
        T value = this.getProperty(key);
        return value != null ? value : orDefault;
    }

    Map<EffectPropertyKey<?>, Object> getProperties();
    EffectProperties setProperties(Map<EffectPropertyKey<?>, Object> properties);
}
