// Stand-in for Minecraft's simple two-phase reload listener (intermediary class_4080): only what the mod uses.
package net.minecraft;

public abstract class class_4080<T> implements class_3302 {
    protected abstract T method_18789(class_3300 resources, class_3695 profiler);
    protected abstract void method_18788(T prepared, class_3300 resources, class_3695 profiler);

    @Override public void reload(class_3300 resources, class_3695 profiler) {
        method_18788(method_18789(resources, profiler), resources, profiler);
    }
}
