// Stand-in for Minecraft's custom (special) crafting recipe (intermediary class_1852): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.function.Function;

public abstract class class_1852 {
    /** Serializer for a recipe made from its category alone. */
    public static class class_1866<T extends class_1852> implements class_1865<T> {
        private final Function<class_7710, T> factory;
        public class_1866(Function<class_7710, T> factory) { this.factory = factory; }
        /** The recipe a data file of this type names, in its category. */
        public T create(class_7710 category) { return factory.apply(category); }
    }

    private final class_7710 category;

    public class_1852(class_7710 category) { this.category = category; }

    public boolean method_8115(class_9694 input, class_1937 level) { return false; }
    public class_1799 method_8116(class_9694 input, class_7225.class_7874 lookup) { return class_1799.field_8037; }
    public abstract class_1865<? extends class_1852> method_8119();
}
