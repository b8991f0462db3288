// Stand-in for Minecraft's consumable component (intermediary class_10124): only what the mod uses (built by class_10128).
package net.minecraft;

public final class class_10124 {
    /** Builds a consumable. */
    public static class class_10125 {
        public class_10124 method_62851() { return new class_10124(); }
    }
}
