// Stand-in for Minecraft's creative mode tab (intermediary class_1761): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.function.Supplier;

public class class_1761 {
    /** What a tab's contents are built with. */
    public interface class_8128 {}
    /** Where a tab's contents go. */
    public interface class_7704 { void method_45420(class_1799 stack); }
    /** Fills a tab's contents. */
    @FunctionalInterface
    public interface class_7914 { void accept(class_8128 parameters, class_7704 output); }

    /** Tab builder. */
    public static class class_7913 {
        private class_2561 name;
        private Supplier<class_1799> icon;
        private class_7914 entries;

        public class_7913 method_47321(class_2561 name) { this.name = name; return this; }
        public class_7913 method_47320(Supplier<class_1799> icon) { this.icon = icon; return this; }
        public class_7913 method_47317(class_7914 entries) { this.entries = entries; return this; }
        public class_1761 method_47324() { return new class_1761(name, icon, entries); }
    }

    private final class_2561 name;
    private final Supplier<class_1799> icon;
    private final class_7914 entries;

    private class_1761(class_2561 name, Supplier<class_1799> icon, class_7914 entries) { this.name = name; this.icon = icon; this.entries = entries; }

    /** A new tab builder (what Fabric's FabricItemGroup hands out). */
    public static class_7913 builder() { return new class_7913(); }
}
