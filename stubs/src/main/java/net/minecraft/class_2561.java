// Stand-in for Minecraft's text component (intermediary class_2561): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

/**
 * A text: its content (a literal string, or a translation key with its arguments and fallback), its style and the
 * texts appended to it. class_5250 is the one implementation.
 */
public interface class_2561 extends Message, class_5348 {
    /** What a text says before its siblings: literal text, a translation key with arguments, or a key binding's id. */
    record Content(String literal, String key, String fallback, Object[] args, boolean keybind) {
        Content(String literal, String key, String fallback, Object[] args) { this(literal, key, fallback, args, false); }

        /** The content in the language in use; %s and %N$s take the arguments; a key binding reads as the key bound to it. */
        public String resolve() {
            if (key == null) return literal;
            if (keybind) return java.util.Arrays.stream(class_304.all()).filter(m -> m.method_1431().equals(key)).findFirst()
                    .map(m -> m.method_16007().getString()).orElseGet(() -> class_2477.method_10517().get(key, key));
            String pattern = class_2477.method_10517().get(key, fallback != null ? fallback : key);
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c == '%' && i + 1 < pattern.length()) {
                    char d = pattern.charAt(i + 1);
                    if (d == '%') { out.append('%'); i++; continue; }
                    int j = i + 1, index = -1;
                    while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                    if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') { index = Integer.parseInt(pattern.substring(i + 1, j)) - 1; i = j + 1; }
                    else if (d == 's') { index = next++; i++; }
                    if (index >= 0) { out.append(index < args.length ? argument(args[index]) : ""); continue; }
                }
                out.append(c);
            }
            return out.toString();
        }
        private static String argument(Object arg) { return arg instanceof class_2561 text ? text.getString() : String.valueOf(arg); }
    }

    Content content();
    class_2583 method_10866();
    List<class_2561> method_10855();

    /** The whole text as plain characters, siblings included. */
    @Override default String getString() {
        StringBuilder out = new StringBuilder(content().resolve());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    /** A changeable copy with the same content, style and siblings. */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(content());
        class_2583 style = method_10866();
        copy.method_27694(s -> style);
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling);
        return copy;
    }

    /** The text as one laid-out line. */
    default class_5481 method_30937() { return class_5481.of(getString(), method_10866()); }

    static class_5250 method_43473() { return method_43470(""); }
    static class_5250 method_43470(String text) { return new class_5250(new Content(text, null, null, new Object[0])); }
    static class_5250 method_43471(String key) { return new class_5250(new Content(null, key, null, new Object[0])); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(new Content(null, key, null, args)); }
    static class_5250 method_48321(String key, String fallback) { return new class_5250(new Content(null, key, fallback, new Object[0])); }
    static class_5250 method_48322(String key, String fallback, Object... args) { return new class_5250(new Content(null, key, fallback, args)); }
    /** The name of the key bound to the key binding with that id. */
    static class_5250 method_43472(String key) { return new class_5250(new Content(null, key, null, new Object[0], true)); }
}
