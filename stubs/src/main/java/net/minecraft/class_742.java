// Stand-in for Minecraft's abstract client player (intermediary class_742): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 level, GameProfile profile) { super(level, profile); }

    /** The field-of-view scale (the game eases the old value towards the new one here). */
    public float method_3118(boolean firstPerson, float partialTick) { return class_3532.method_16439(partialTick, 1.0F, 1.0F); }
}
