// Stand-in for Forge's NetworkEvent (not the real loader): only the context a message handler gets.
package net.minecraftforge.network;

public class NetworkEvent {
    /** Where a message came from: the sending player on the server, null on the client. */
    public static class Context {
        private final net.minecraft.class_3222 sender;

        public Context(net.minecraft.class_3222 sender) { this.sender = sender; }

        public net.minecraft.class_3222 getSender() { return sender; }
    }
}
