// Stand-in for Minecraft's menu screens (intermediary class_3929): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3929 {
    private class_3929() {}

    private static final Map<class_3917<?>, class_3930<?, ?>> SCREENS = new HashMap<>();

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3930<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** The screen factory registered for a menu type, or null. */
    public static class_3930<?, ?> factoryFor(class_3917<?> type) { return SCREENS.get(type); }

    /** Makes the screen for an opened menu. */
    @FunctionalInterface
    public interface class_3930<M extends class_1703, U extends class_437> {
        U create(M menu, class_1661 inventory, class_2561 title);
    }
}
