// Stand-in for Minecraft's integrated server (intermediary class_1132): only what the mod uses. Not the real thing.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(Path worldPath, GameProfile host) { super(worldPath, false, host); }

    /** Whether the world is opened to LAN. */
    public boolean method_3860() { return false; }
}
