// Stand-in for Minecraft's edit box (intermediary class_342): only what the mod uses.
package net.minecraft;

import java.util.function.Consumer;

/** Holds its text (up to the maximum length) and tells the responder when it changes. */
public class class_342 extends class_339 {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private class_2561 hint;
    private String suggestion;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public String method_1882() { return value; }
    public void method_1852(String value) {
        String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (next.equals(this.value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }
    public void method_1880(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) method_1852(value); }
    public void method_1863(Consumer<String> responder) { this.responder = responder; }
    public void method_1858(boolean bordered) {}
    public void method_1868(int color) {}
    public void method_47404(class_2561 hint) { this.hint = hint; }
    public void method_1887(String suggestion) { this.suggestion = suggestion; }

    /** A typed character goes in at the end; backspace takes the last one off (the stand-in has no cursor). */
    @Override public boolean method_25400(class_11905 event) {
        if (!method_25370()) return false;
        method_1852(value + Character.toString(event.codepoint()));
        return true;
    }
    @Override public boolean method_25404(class_11908 event) {
        if (!method_25370() || event.comp_4795() != 259) return false;
        if (!value.isEmpty()) method_1852(value.substring(0, value.length() - 1));
        return true;
    }
}
