// Stand-in for Forge's eventbus Event (not the real loader): built on the real neoforged bus Event, with Forge's cancel rules.
package net.minecraftforge.eventbus.api;

public abstract class Event extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    public boolean isCancelable() { return false; }

    @Override
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to cancel an event that can't be cancelled: " + getClass().getName());
        net.neoforged.bus.api.ICancellableEvent.super.setCanceled(cancel);
    }
}
