// Stand-in for Minecraft's honeycomb item (intermediary class_5953): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class class_5953 {
    private class_5953() {}
    /** Blocks that wax into another block. */
    public static final Supplier<Map<class_2248, class_2248>> field_29561 = HashMap::new;
}
