// Stand-in for Minecraft's command source (intermediary class_2168): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: the server, the level, the entity (if any), the permission level and where feedback goes. */
public class class_2168 {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(() -> "A player is required to run this command here");

    private final MinecraftServer server;
    private final class_3218 level;
    private final class_1297 entity;
    final int permissionLevel;
    private final boolean silent;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, class_3218 level, class_1297 entity, int permissionLevel, Consumer<class_2561> output) {
        this(server, level, entity, permissionLevel, false, output);
    }

    private class_2168(MinecraftServer server, class_3218 level, class_1297 entity, int permissionLevel, boolean silent, Consumer<class_2561> output) {
        this.server = server; this.level = level; this.entity = entity; this.permissionLevel = permissionLevel; this.silent = silent; this.output = output;
    }

    public MinecraftServer method_9211() { return server; }
    public class_3218 method_9225() { return level; }
    public class_1297 method_9228() { return entity; }
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw NOT_PLAYER.create();
    }
    public class_2168 method_9227(class_3218 level) { return new class_2168(server, level, entity, permissionLevel, silent, output); }
    public class_2168 method_9217() { return new class_2168(server, level, entity, permissionLevel, true, output); }

    /**
     * The broadcast flag is ignored in this stub; in the game a true flag also sends the message
     * to other operators and the server log, and errors from method_9213 come styled red.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcast) { if (!silent) output.accept(message.get()); }
    public void method_9213(class_2561 message) { if (!silent) output.accept(message); }
}
