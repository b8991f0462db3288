// Stand-in for NeoForge's RegisterConfigurationTasksEvent (not the real loader): fired for each connection entering configuration.
package net.neoforged.neoforge.network.event;

public class RegisterConfigurationTasksEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener listener;

    public RegisterConfigurationTasksEvent(net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener listener) { this.listener = listener; }

    public net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener getListener() { return listener; }
}
