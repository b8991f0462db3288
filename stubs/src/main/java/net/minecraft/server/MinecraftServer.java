// Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer, not obfuscated): only what the mod uses.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_8779;

/** One server: its levels, players, tick counter, world folder and a queue of tasks run on its thread. */
public class MinecraftServer {
    private final Path worldPath;
    private final boolean dedicated;
    private final GameProfile host;
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final class_3324 playerList = new class_3324(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Advancements advancements = new Advancements();
    private final class_2170 commands = new class_2170();
    private Thread thread = Thread.currentThread();
    private int tickCount;
    /** The brewing recipes, built as the server starts: the game's default mixes go into a builder, which is built. */
    private final net.minecraft.class_1845 brewing;

    public MinecraftServer(Path worldPath, boolean dedicated, GameProfile host) {
        this.worldPath = worldPath; this.dedicated = dedicated; this.host = host;
        net.minecraft.class_1845.class_9665 mixes = new net.minecraft.class_1845.class_9665();
        net.minecraft.class_1845.method_59699(mixes);
        brewing = mixes.build();
    }

    /** Adds a level (the stand-in start makes one flat overworld). */
    public void addLevel(class_3218 level) { levels.put(level.method_27983(), level); }

    /** One server tick: queued tasks first, then every level. */
    public void tick() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        for (class_3218 level : levels.values()) level.tick();
    }

    public boolean method_18854() { return Thread.currentThread() == thread; }
    public Path method_27050(class_5218 resource) { return worldPath.resolve(resource.id()); }
    public class_3218 method_30002() { return levels.get(class_1937.field_25181); }
    public Iterable<class_3218> method_3738() { return levels.values(); }
    public class_3324 method_3760() { return playerList; }
    public int method_3780() { return tickCount; }
    public boolean method_3816() { return dedicated; }
    public class_3218 method_3847(class_5321<class_1937> key) { return levels.get(key); }
    public GameProfile method_43824() { return host; }
    public Advancements method_3851() { return advancements; }
    public boolean method_3806() { return true; }
    public class_2170 method_3734() { return commands; }
    public net.minecraft.class_1845 potionBrewing() { return brewing; }

    // The Mojang-named calls of the loader-specific files.
    public void execute(Runnable task) { tasks.add(task); }
    public class_3218 overworld() { return method_30002(); }

    /** The server's advancements by id (the stand-in loads none unless added). */
    public static final class Advancements {
        private final Map<class_2960, class_8779> byId = new HashMap<>();

        public class_8779 method_12896(class_2960 id) { return byId.get(id); }
    }
}
