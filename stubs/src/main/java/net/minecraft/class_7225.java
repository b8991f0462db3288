// Stand-in for Minecraft's holder lookup (intermediary class_7225): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225<T> {
    /** A source of registry lookups, used to make registry-aware serialization ops. */
    interface class_7874 {
        default <V> DynamicOps<V> method_57093(DynamicOps<V> ops) { return class_6903.method_46632(ops, this); }
    }
}
