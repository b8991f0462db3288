// Stand-in for Minecraft's hover event (intermediary class_2568): only what the mod uses.
package net.minecraft;

public interface class_2568 {
    /** Shows a text. */
    record class_10613(class_2561 comp_3510) implements class_2568 { }
}
