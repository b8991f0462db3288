// Stand-in for Minecraft's hopper block entity (intermediary class_2614): only what the mod uses.
package net.minecraft;

public class class_2614 extends class_2586 {
    public class_2614(class_2591<?> type, class_2338 pos, class_2680 state) { super(type, pos, state); }

    /** Pulls a lying item into the container; the stand-in has no hoppers that pull. */
    public static boolean method_11247(class_1263 container, class_1542 item) { return false; }
}
