// Stand-in for NeoForge's OnDatapackSyncEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
    private final java.util.List<net.minecraft.class_3222> players;

    public OnDatapackSyncEvent(java.util.List<net.minecraft.class_3222> players) {
        this.players = players;
    }

    public java.util.stream.Stream<net.minecraft.class_3222> getRelevantPlayers() { return players.stream(); }
}
