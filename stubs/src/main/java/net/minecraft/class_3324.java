// Stand-in for Minecraft's player list (intermediary class_3324): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private int simulationDistance = 10;

    public class_3324(MinecraftServer server) { this.server = server; }

    /** A player joins (the stand-in server calls this on login). */
    public void add(class_3222 player) { players.add(player); }
    /** A player leaves. */
    public void remove(class_3222 player) { players.remove(player); }

    public class_3222 method_14602(UUID id) {
        for (class_3222 player : players) if (player.method_5667().equals(id)) return player;
        return null;
    }
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) if (name.equalsIgnoreCase(player.method_7334().name())) return player;
        return null;
    }
    public List<class_3222> method_14571() { return players; }
    public int method_38651() { return simulationDistance; }
}
