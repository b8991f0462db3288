// Stand-in for Minecraft's input constants (intermediary class_3675): only what the mod uses.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** The key bound to nothing. */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** The key a key event is for. */
    public static class_306 method_15985(class_11908 event) { return class_307.field_1668.method_1447(event.comp_4795()); }

    /** One key or mouse button. */
    public record class_306(class_307 type, int value) {
        /** The key's name, e.g. {@code key.keyboard.65} or {@code key.mouse.4}. */
        public String method_1441() {
            if (value == -1) return "key.keyboard.unknown";
            return (type == class_307.field_1672 ? "key.mouse." + (value + 1) : "key.keyboard." + value);
        }
        /** The key's code. */
        public int method_1444() { return value; }
        public class_2561 method_27445() { return class_2561.method_43471(method_1441()); }
    }

    /** The kind of input a key comes from. */
    public enum class_307 {
        field_1668, field_1672;

        public class_306 method_1447(int value) { return new class_306(this, value); }
    }
}
