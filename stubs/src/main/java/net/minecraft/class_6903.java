// Stand-in for Minecraft's registry-aware ops (intermediary class_6903): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903 {
    private class_6903() {}

    /** Registry-aware ops over a delegate; the stand-in has no registry-bound values, so the delegate serves as is. */
    public static <T> DynamicOps<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) { return delegate; }
}
