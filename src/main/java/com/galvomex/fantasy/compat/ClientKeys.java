package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.input.SpareKey;

import java.util.Optional;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_315;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_6599;

/** Client input keys: the spare keys, key mapping categories and the controls screen. */
public final class ClientKeys {

    private ClientKeys() {}

    /** The input key each spare key stands for (GLFW key codes). */
    public static class_3675.class_306 key(SpareKey spare) {
        // The switch has no default, so a new SpareKey will not compile until it is mapped here.
        return switch (spare) {
            // GLFW codes: printable keys use their character's code, keypad 7 to 9 are 327 to 329.
            case GRAVE -> keyboard(96);
            case SEMICOLON -> keyboard(59);
            case APOSTROPHE -> keyboard(39);
            case COMMA -> keyboard(44);
            case PERIOD -> keyboard(46);
            case NUMPAD_7 -> keyboard(327);
            case NUMPAD_8 -> keyboard(328);
            case NUMPAD_9 -> keyboard(329);
            case INSERT -> keyboard(260);
            case HOME -> keyboard(268);
            case END -> keyboard(269);
            case MOUSE_4 -> class_3675.class_307.field_1672.method_1447(mouseButton4());
            case MOUSE_5 -> class_3675.class_307.field_1672.method_1447(mouseButton5());
        };
    }

    /** Reverse lookup: which spare key a press belongs to, if any. */
    public static Optional<SpareKey> spare(class_3675.class_306 key) {
        // Linear scan in declaration order; the first spare whose key equals the press wins.
        for (SpareKey spare : SpareKey.values()) {
            if (key(spare).equals(key)) return Optional.of(spare);
        }
        return Optional.empty();
    }

    /** A keyboard key for a GLFW key code. */
    public static class_3675.class_306 keyboard(int keyCode) {
        return class_3675.class_307.field_1668.method_1447(keyCode);
    }

    /** Mouse buttons 4 and 5, as zero-based button numbers. */
    public static int mouseButton4() {
        return 3;
    }

    public static int mouseButton5() {
        return 4;
    }

    /**
     * True for mappings in the debug key category, other than the two option
     * mappings excluded here.
     */
    public static boolean debugChord(class_315 options, class_304 mapping) {
        // The two option mappings are excluded by identity, not by the key they are bound to.
        return class_304.class_11900.field_63465.equals(mapping.method_1423())
                && mapping != options.field_63470
                && mapping != options.field_63471;
    }

    /** The mapping's category, as display text. */
    public static class_2561 category(class_304 mapping) {
        return mapping.method_1423().method_74697();
    }

    /** The mapping's category id, as a string. */
    public static String categoryKey(class_304 mapping) {
        return mapping.method_1423().comp_4879().toString();
    }

    /** The key an input event is for. */
    public static class_3675.class_306 pressed(class_11908 event) {
        return class_3675.method_15985(event);
    }

    /** The controls options screen, returning to {@code parent}. */
    public static class_437 controls(class_437 parent, class_315 options) {
        return new class_6599(parent, options);
    }
}
