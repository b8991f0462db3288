/*
 * Implements ClientPlatform with Forge's key-mapping API, where a binding is a key together with a
 * key modifier.
 */
package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.platform.ClientPlatform;
import net.minecraft.class_3675;

import net.minecraft.class_304;
import net.minecraftforge.client.settings.KeyModifier;

/** Forge realization of the client keybinding operations. */
public final class ForgeClientPlatform implements ClientPlatform {
    @Override public class_3675.class_306 boundKey(class_304 mapping) {
        return mapping.getKey();
    }

    @Override
    public boolean sameBinding(class_304 target, class_304 source) {
        // Both parts must match. The same key with a different modifier counts as a different
        // binding.
        return target.getKey().equals(source.getKey())
                && target.getKeyModifier() == source.getKeyModifier();
    }

    @Override
    public void copyBinding(class_304 source, class_304 target) {
        // Copies the modifier and the key together, so the target ends up equal to the source
        // under sameBinding.
        target.setKeyModifierAndCode(source.getKeyModifier(), source.getKey());
    }

    @Override
    public boolean keysClash(class_304 a, class_304 b) {
        // Reports a clash when m_90850_ detects one or when the two mappings' modifiers conflict.
        return a.m_90850_(b) || a.hasKeyModifierConflict(b);
    }

    @Override
    public void bind(class_304 mapping, class_3675.class_306 key) {
        // Binding always resets the modifier to NONE, which drops any modifier set earlier.
        mapping.setKeyModifierAndCode(KeyModifier.NONE, key);
    }
}
