// Stand-in for Minecraft's button (intermediary class_4185): only what the mod uses.
package net.minecraft;

import java.util.function.Function;
import java.util.function.Supplier;

public class class_4185 extends class_339 {
    private final class_4241 press;
    private final Function<Supplier<class_5250>, class_5250> narration;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 press,
            Function<Supplier<class_5250>, class_5250> narration) {
        super(x, y, width, height, message);
        this.press = press;
        this.narration = narration;
    }

    /** Presses the button (a click on it does this, or a key on it while focused). */
    public void onPress() { press.onPress(this); }
    /** Host side: what a screen reader says for the button (the stand-in start names icon buttons by it). */
    public class_2561 narration() { return narration.apply(() -> method_32602(method_25369())); }
    /** A click on the button presses it. */
    @Override public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (!field_22763 || !method_25405(event.comp_4798(), event.comp_4799())) return false;
        onPress();
        return true;
    }

    /** Enter, keypad enter or space press the focused button. */
    @Override public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (!field_22763 || !field_22764 || key != 257 && key != 335 && key != 32) return false;
        onPress();
        return true;
    }

    public static class_5250 method_32602(class_2561 message) { return class_2561.method_43469("gui.narrate.button", message); }

    public static Builder method_46430(class_2561 message, class_4241 press) { return new Builder(message, press); }

    /** What pressing does. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button. */
    public static final class Builder {
        private final class_2561 message;
        private final class_4241 press;
        private int x, y, width = 150, height = 20;
        private Function<Supplier<class_5250>, class_5250> narration = Supplier::get;

        Builder(class_2561 message, class_4241 press) { this.message = message; this.press = press; }

        public Builder method_46434(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Builder method_46435(Function<Supplier<class_5250>, class_5250> narration) { this.narration = narration; return this; }
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, press, narration); }
    }
}
