/*
 * Carries three ints that identify a window, a container and an entity across the network.
 * writePacketData and readPacketData must keep the same field order and widths, or the receiver
 * will misread every field after the first mismatch.
 */
package com.galvomex.fantasy.mount.network.play;

import com.galvomex.fantasy.network.FantasyMessage;

import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class OpenMountWindowMessage implements FantasyMessage {

    private int windowId;
    private int containerId;
    private int entityId;

    /**
     * Needed so a receiver can create an empty message and fill it through readPacketData.
     */
    public OpenMountWindowMessage() { }

    public OpenMountWindowMessage(int windowId, int containerId, int entityId) {
        this.windowId = windowId;
        this.containerId = containerId;
        this.entityId = entityId;
    }

    @Override
    public void readPacketData(PacketBuffer buf) {
        // Read as an unsigned byte, so only 0 to 255 survive the trip; larger ids are cut to their
        // low eight bits by writeByte.
        this.windowId = buf.readUnsignedByte();
        this.containerId = buf.func_150792_a();
        this.entityId = buf.readInt();
    }

    @Override
    public void writePacketData(PacketBuffer buf) {
        buf.writeByte(this.windowId);
        buf.func_150787_b(this.containerId);
        buf.writeInt(this.entityId);
    }

    /**
     * These getters exist only on the client, where the message is handled.
     */
    @OnlyIn(Dist.CLIENT)
    public int getWindowId() { return this.windowId; }

    @OnlyIn(Dist.CLIENT)
    public int getContainerId() { return this.containerId; }

    @OnlyIn(Dist.CLIENT)
    public int getEntityId() { return this.entityId; }
}
