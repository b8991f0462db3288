// Stand-in for Minecraft's abstract client player (intermediary class_742): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 level, GameProfile profile) { super(level, profile); }

    /**
     * The field-of-view modifier (1 on foot: the stand-in has no speed or flying changes), eased towards 1 by the FOV
     * effect setting; NeoForge and Forge post their FOV event with both.
     */
    public float method_3118(boolean firstPerson, float fovEffectScale) {
        float modifier = 1.0F;
        return standin.patch.Patches.current.fovModifier(this, modifier, class_3532.method_16439(fovEffectScale, 1.0F, modifier));
    }
}
