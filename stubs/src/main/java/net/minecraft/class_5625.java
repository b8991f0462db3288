// Stand-in for Minecraft's SNBT printer (intermediary class_5625): only what the mod uses.
package net.minecraft;

public class class_5625 {
    public class_5625() {}

    /** The tag as SNBT text. */
    public String method_32283(class_2520 tag) { return String.valueOf(tag); }
}
