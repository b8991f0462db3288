// Stand-in for Forge's eventbus EventPriority (not the real loader): listener order.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;

    net.neoforged.bus.api.EventPriority neo() { return net.neoforged.bus.api.EventPriority.valueOf(name()); }
}
