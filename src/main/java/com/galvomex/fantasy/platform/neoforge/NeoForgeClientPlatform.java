package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.platform.ClientPlatform;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * NeoForge implementation of {@link ClientPlatform}, using NeoForge's key-modifier API.
 */
public final class NeoForgeClientPlatform implements ClientPlatform {

    @Override
    public InputConstants.Key boundKey(KeyMapping mapping) {
        return mapping.getKey();
    }

    @Override
    public boolean sameBinding(KeyMapping target, KeyMapping source) {
        // Keys are compared with equals(). Modifiers are enum constants, so they are compared by
        // identity.
        return target.getKey().equals(source.getKey())
                && target.getKeyModifier() == source.getKeyModifier();
    }

    @Override
    public void copyBinding(KeyMapping source, KeyMapping target) {
        target.setKeyModifierAndCode(source.getKeyModifier(), source.getKey());
    }

    @Override
    public boolean keysClash(KeyMapping first, KeyMapping second) {
        // Either check on its own counts as a clash.
        return first.same(second) || first.hasKeyModifierConflict(second);
    }

    @Override
    public void bind(KeyMapping mapping, InputConstants.Key key) {
        // KeyModifier.NONE clears any modifier the mapping had before.
        mapping.setKeyModifierAndCode(KeyModifier.NONE, key);
    }
}
