// Stand-in for Minecraft's remote player (intermediary class_745): another player as a client sees it.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
    public class_745(class_638 level, GameProfile profile) { super(level, profile); }
}
