// Stand-in for Forge's eventbus IEventBus (not the real loader): adds listeners and posts events, on a real neoforged bus underneath.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);
    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener);
    /** Posts the event; true when it was cancelled. */
    boolean post(Event event);

    /** A new bus over a real neoforged bus. */
    static IEventBus create() {
        net.neoforged.bus.api.IEventBus bus = net.neoforged.bus.api.BusBuilder.builder().build();
        return new IEventBus() {
            @Override public <T extends Event> void addListener(Consumer<T> listener) { bus.addListener(listener); }
            @Override public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) { bus.addListener(priority.neo(), listener); }
            @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener) { bus.addListener(priority.neo(), receiveCancelled, eventType, listener); }
            @Override public boolean post(Event event) { return bus.post(event).isCanceled(); }
        };
    }
}
