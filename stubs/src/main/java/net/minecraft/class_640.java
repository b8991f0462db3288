// Stand-in for Minecraft's player list entry (intermediary class_640): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }
    public class_8685 method_52810() { return null; }
}
