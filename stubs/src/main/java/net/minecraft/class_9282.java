// Stand-in for Minecraft's dyed colour component (intermediary class_9282): only what the mod uses.
package net.minecraft;

public record class_9282(int comp_2384) {
    /** The stack's dye colour, or {@code fallback} when it carries none. */
    public static int method_57470(class_1799 stack, int fallback) {
        class_9282 dyed = stack.method_58694(class_9334.field_49644);
        return dyed == null ? fallback : dyed.comp_2384();
    }
}
