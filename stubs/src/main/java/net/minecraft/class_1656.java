// Stand-in for Minecraft's player abilities (intermediary class_1656): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1656 {
    /** Creative mode (instant build, no item use-up). */
    public boolean field_7477;
    /** Flying. */
    public boolean field_7479;
}
