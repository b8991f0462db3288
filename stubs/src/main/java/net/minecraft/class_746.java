// Stand-in for Minecraft's local player (intermediary class_746): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(class_638 level, GameProfile profile) { super(level, profile); }
}
