/*
 * Treats a key binding as a pair of key and NeoForge KeyModifier. Comparing and copying use both
 * parts, while bind sets the key and clears the modifier to NONE.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.platform.ClientPlatform;
import net.minecraft.class_3675;

import net.minecraft.class_304;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * NeoForge implementation of {@link ClientPlatform}, using NeoForge's key-modifier API.
 */
public final class NeoForgeClientPlatform implements ClientPlatform {

    @Override
    public class_3675.class_306 boundKey(class_304 mapping) {
        return mapping.getKey();
    }

    @Override
    public boolean sameBinding(class_304 target, class_304 source) {
        // Equal keys with different modifiers, such as Shift+R and R, are not the same binding.
        return target.getKey().equals(source.getKey())
                && target.getKeyModifier() == source.getKeyModifier();
    }

    @Override
    public void copyBinding(class_304 source, class_304 target) {
        // Copies both modifier and key in one call, so the target ends up matching sameBinding.
        target.setKeyModifierAndCode(source.getKeyModifier(), source.getKey());
    }

    @Override
    public boolean keysClash(class_304 first, class_304 second) {
        // Counts direct equality and NeoForge's modifier-conflict rule as a clash.
        return first.same(second) || first.hasKeyModifierConflict(second);
    }

    @Override
    public void bind(class_304 mapping, class_3675.class_306 key) {
        mapping.setKeyModifierAndCode(KeyModifier.NONE, key);
    }
}
