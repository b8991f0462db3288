// Stand-in for Fabric API's Event (not the real library): holds listeners in ordered phases and hands out an invoker that calls them.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Event<T> {
    /** The phase listeners go to when none is named. */
    public static final net.minecraft.class_2960 DEFAULT_PHASE = net.minecraft.class_2960.method_60655("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<net.minecraft.class_2960> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<net.minecraft.class_2960, List<T>> listeners = new LinkedHashMap<>();
    private volatile T invoker;

    /** An event whose invoker is made by the factory from the listeners, in phase order. */
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        rebuild();
    }

    public T invoker() { return invoker; }

    public void register(T listener) { register(DEFAULT_PHASE, listener); }

    public synchronized void register(net.minecraft.class_2960 phase, T listener) {
        if (!phases.contains(phase)) phases.add(phase);
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Makes the listeners of {@code first} run before those of {@code second}. */
    public synchronized void addPhaseOrdering(net.minecraft.class_2960 first, net.minecraft.class_2960 second) {
        if (!phases.contains(first)) phases.add(first);
        if (!phases.contains(second)) phases.add(second);
        if (phases.indexOf(first) > phases.indexOf(second)) {
            phases.remove(first);
            phases.add(phases.indexOf(second), first);
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        phases.forEach(phase -> all.addAll(listeners.getOrDefault(phase, List.of())));
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, 0)));
    }
}
