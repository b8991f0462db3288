// Stand-in for Minecraft's local player (intermediary class_746): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(class_638 level, GameProfile profile) { super(level, profile); }
    /** A message for this player: on the action bar, or in chat. */
    @Override public void method_7353(class_2561 message, boolean actionBar) {
        if (actionBar) class_310.method_1551().field_1705.method_1758(message, false); else class_310.method_1551().field_1705.chat(message);
    }
}
