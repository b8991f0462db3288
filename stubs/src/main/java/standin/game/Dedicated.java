// Stand-in for the game's dedicated server start (bash stubs/start LOADER server, or -Dstandin.dedicated=true): the
// loader starts the mod without its client side, one server runs with no player, and the console's lines are the
// server console's commands (a leading slash is optional), with `tick N` to let the server run and `wait SECONDS` to
// let real time pass (for what the server does off its thread).
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

final class Dedicated {
    private Dedicated() {}

    /** Whether this start is a dedicated server's. */
    static final boolean ON = Boolean.getBoolean("standin.dedicated");

    /** The dedicated server: no host player, and it says it is dedicated. */
    static final class Server extends class_1132 {
        Server(Path worldPath) { super(worldPath, null); }

        @Override public boolean method_3816() { return true; }
    }

    /** Reads the console: each line a server command, run as the server (operator level 4), `tick N` or `wait SECONDS`. */
    static void console(BufferedReader in, MinecraftServer server, CommandDispatcher<class_2168> commands, Runnable tick) throws IOException, InterruptedException {
        class_2168 source = new class_2168(server, server.method_30002(), null, 4, message -> System.out.println("[console] " + message.getString()));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.matches("tick( \\d+)?")) {
                for (int i = line.length() > 4 ? Integer.parseInt(line.substring(5)) : 1; i > 0; i--) tick.run();
                continue;
            }
            if (line.matches("wait \\d+")) { Thread.sleep(1000L * Integer.parseInt(line.substring(5))); continue; }
            try {
                commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
            } catch (CommandSyntaxException e) {
                System.out.println("[console] " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
        }
    }
}
