// Stand-in for Minecraft's client packet listener (intermediary class_634): only what the mod uses.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The client's side of the connection: the players online and the levels the server has. */
public class class_634 {
    private final Map<UUID, class_640> players = new LinkedHashMap<>();
    private final Set<class_5321<class_1937>> levels = new LinkedHashSet<>();

    public class_640 method_2871(UUID id) { return players.get(id); }
    public Collection<class_640> method_2880() { return players.values(); }
    public Set<class_5321<class_1937>> method_29356() { return levels; }
    /** Host side: a player joins or leaves the player list. */
    public void add(class_640 entry) { players.put(entry.method_2966().id(), entry); }
    public void remove(UUID id) { players.remove(id); }

    /** Where the start hands chat commands on to the server (none until it sets one). */
    public java.util.function.Consumer<String> commandSender = command -> { };
    /** Sends a chat command, without its leading slash. */
    public void method_45730(String command) { commandSender.accept(command); }

    /** Handles a move-entity packet (the stand-in client applies nothing of it). */
    public void method_11155(class_2684 packet) { }
}
