// Stand-in for Minecraft's targeting conditions (intermediary class_4051): only what the mod uses.
package net.minecraft;

public class class_4051 {
    private class_10254 field_28405;

    public class_4051() {}

    public class_4051 method_18420(class_10254 selector) { this.field_28405 = selector; return this; }

    /** Extra filter on candidate targets. */
    @FunctionalInterface
    public interface class_10254 {
        boolean method_18303(class_1309 target, class_3218 level);
    }
}
