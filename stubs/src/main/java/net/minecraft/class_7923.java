// Stand-in for Minecraft's built-in registries (intermediary class_7923): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_7923 {
    private class_7923() {}

    private static final Map<class_5321<?>, class_2378<?>> BY_KEY = new HashMap<>();

    private static <T> class_2378<T> create(class_5321<class_2378<T>> key) {
        class_2378<T> registry = new class_2370<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    public static final class_2378<class_3414> field_41172 = create(class_7924.field_41225);
    public static final class_2378<class_1291> field_41174 = create(class_7924.field_41208);
    public static final class_2378<class_2248> field_41175 = create(class_7924.field_41254);
    public static final class_2378<class_1299<?>> field_41177 = create(class_7924.field_41266);
    public static final class_2378<class_1792> field_41178 = create(class_7924.field_41197);
    public static final class_2378<class_1842> field_41179 = create(class_7924.field_41215);
    public static final class_2378<class_2396<?>> field_41180 = create(class_7924.field_41210);
    public static final class_2378<class_2591<?>> field_41181 = create(class_7924.field_41255);
    public static final class_2378<class_3917<?>> field_41187 = create(class_7924.field_41207);
    public static final class_2378<class_1865<?>> field_41189 = create(class_7924.field_41216);
    public static final class_2378<class_1761> field_44687 = create(class_7924.field_44688);

    // The game's own items, sound events and mob effects are in their registries from the start, as the game's bootstrap puts them.
    static { class_1802.field_8175.hashCode(); class_3417.field_14561.hashCode(); java.util.Objects.hashCode(class_1294.field_5918); }

    /** The built-in registry under a registry key, or null. */
    public static class_2378<?> byKey(class_5321<?> key) { return BY_KEY.get(key); }
}
