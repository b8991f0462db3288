// Stand-in for Forge's OnDatapackSyncEvent (a null player means every player) (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event;

public class OnDatapackSyncEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.class_3324 playerList;
    private final net.minecraft.class_3222 player;

    public OnDatapackSyncEvent(net.minecraft.class_3324 playerList, net.minecraft.class_3222 player) {
        this.playerList = playerList;
        this.player = player;
    }

    public net.minecraft.class_3324 getPlayerList() { return playerList; }
    public net.minecraft.class_3222 getPlayer() { return player; }
}
