// Stand-in for Minecraft's entity render dispatcher (intermediary class_898): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The entity renderers by entity type (the client fills the map from the registered factories). */
public class class_898 {
    public final Map<class_1299<?>, class_897<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) { return (class_897<? super E, ?>) renderers.get(entity.method_5864()); }
}
