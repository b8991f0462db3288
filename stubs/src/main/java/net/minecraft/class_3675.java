// Stand-in for Minecraft's input constants (intermediary class_3675): only what the mod uses.
package net.minecraft;

import java.util.List;

public final class class_3675 {
    private class_3675() {}

    /** The key bound to nothing. */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** The keyboard's keys' names by their codes (GLFW's), as in key.keyboard.NAME. */
    private static final java.util.Map<Integer, String> NAMES = new java.util.HashMap<>();
    static {
        for (char c = 'a'; c <= 'z'; c++) NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) NAMES.put((int) c, String.valueOf(c));
        for (int i = 1; i <= 12; i++) NAMES.put(289 + i, "f" + i);
        for (int i = 0; i <= 9; i++) NAMES.put(320 + i, "keypad." + i);
        for (String named : ("32 space,39 apostrophe,44 comma,45 minus,46 period,47 slash,59 semicolon,61 equal,91 left.bracket,"
                + "92 backslash,93 right.bracket,96 grave.accent,256 escape,257 enter,258 tab,259 backspace,260 insert,261 delete,"
                + "262 right,263 left,264 down,265 up,266 page.up,267 page.down,268 home,269 end,280 caps.lock,330 keypad.decimal,"
                + "331 keypad.divide,332 keypad.multiply,333 keypad.subtract,334 keypad.add,335 keypad.enter,"
                + "340 left.shift,341 left.control,342 left.alt,343 left.win,344 right.shift,345 right.control,346 right.alt").split(",")) {
            NAMES.put(Integer.parseInt(named.substring(0, named.indexOf(' '))), named.substring(named.indexOf(' ') + 1));
        }
    }

    /** The key by its name (key.keyboard.r, key.mouse.left, key.mouse.4), as options.txt holds it; unknown if none. */
    public static class_306 method_15981(String name) {
        String last = name.substring(name.startsWith("key.mouse.") ? 10 : name.startsWith("key.keyboard.") ? 13 : 0);
        if (name.startsWith("key.mouse.")) {
            int button = java.util.List.of("left", "right", "middle").indexOf(last);
            return class_307.field_1672.method_1447(button >= 0 ? button : Integer.parseInt(last) - 1);
        }
        for (var e : NAMES.entrySet()) if (e.getValue().equals(last)) return class_307.field_1668.method_1447(e.getKey());
        return last.matches("\\d+") ? class_307.field_1668.method_1447(Integer.parseInt(last)) : field_16237;
    }

    /** The key a key event is for. */
    public static class_306 method_15985(class_11908 event) { return class_307.field_1668.method_1447(event.comp_4795()); }

    /** One key or mouse button. */
    public record class_306(class_307 type, int value) {
        /** The key's name, e.g. {@code key.keyboard.a}, {@code key.mouse.left} or {@code key.mouse.4}. */
        public String method_1441() {
            if (value == -1) return "key.keyboard.unknown";
            if (type == class_307.field_1672) return "key.mouse." + (value < 3 ? List.of("left", "right", "middle").get(value) : String.valueOf(value + 1));
            return "key.keyboard." + NAMES.getOrDefault(value, String.valueOf(value));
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
