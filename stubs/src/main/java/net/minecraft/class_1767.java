// Stand-in for Minecraft's dye colours (intermediary class_1767): the sixteen dyes, each with a plain colour of the
// stand-in's own that its name reads as.
package net.minecraft;

public enum class_1767 {
    WHITE(0xFFFFFF), ORANGE(0xFF8000), MAGENTA(0xFF00FF), LIGHT_BLUE(0x80C0FF), YELLOW(0xFFFF00), LIME(0x80FF00),
    PINK(0xFF80C0), GRAY(0x808080), LIGHT_GRAY(0xC0C0C0), CYAN(0x00FFFF), PURPLE(0x800080), BLUE(0x0000FF),
    BROWN(0x804000), GREEN(0x008000), RED(0xFF0000), BLACK(0x000000);

    /** The colour it dyes with, RRGGBB. */
    public final int colour;

    class_1767(int colour) { this.colour = colour; }
}
