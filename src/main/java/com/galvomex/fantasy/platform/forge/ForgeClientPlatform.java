package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.platform.ClientPlatform;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

/** Forge realization of the client keybinding operations. */
public final class ForgeClientPlatform implements ClientPlatform {
    @Override public InputConstants.Key boundKey(KeyMapping mapping) {
        return mapping.getKey();
    }

    @Override
    public boolean sameBinding(KeyMapping target, KeyMapping source) {
        // Two bindings match only if both the key and the modifier are equal. The same key with a
        // different modifier counts as a different binding.
        return target.getKey().equals(source.getKey())
                && target.getKeyModifier() == source.getKeyModifier();
    }

    @Override
    public void copyBinding(KeyMapping source, KeyMapping target) {
        target.setKeyModifierAndCode(source.getKeyModifier(), source.getKey());
    }

    @Override
    public boolean keysClash(KeyMapping a, KeyMapping b) {
        // A clash is either the vanilla key comparison or a Forge modifier conflict.
        return a.m_90850_(b) || a.hasKeyModifierConflict(b);
    }

    @Override
    public void bind(KeyMapping mapping, InputConstants.Key key) {
        // Unlike copyBinding, bind always resets the modifier to NONE.
        mapping.setKeyModifierAndCode(KeyModifier.NONE, key);
    }
}
