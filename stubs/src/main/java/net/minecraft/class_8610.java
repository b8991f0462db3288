// Stand-in for Minecraft's server configuration packet listener (intermediary class_8610): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

/** A connection in its configuration phase: the tasks to run before play, the ones completed, or a disconnect. */
public class class_8610 {
    private final MinecraftServer server;
    private final List<class_8605> tasks = new ArrayList<>();
    private final List<class_8605.class_8606> completed = new ArrayList<>();
    private class_2561 disconnectReason;
    /** Host side: which configuration payloads the connecting client takes (null: the console's client, in this game). */
    public java.util.function.Predicate<class_8710.class_9154<?>> clientReceives;

    public class_8610(MinecraftServer server, GameProfile profile) { this.server = server; }

    /** Fabric's hook: adds a task to run during configuration. */
    public void addTask(class_8605 task) { tasks.add(task); }
    /** Fabric's hook: the task of this type is done. */
    public void completeTask(class_8605.class_8606 type) { completed.add(type); }

    /** The tasks queued so far, in order (the stand-in start runs them). */
    public List<class_8605> tasks() { return List.copyOf(tasks); }

    public void method_52396(class_2561 reason) { this.disconnectReason = reason; }
    public class_2561 disconnectReason() { return disconnectReason; }
}
