// Stand-in for Minecraft's dimension type (intermediary class_2874): only what the mod uses.
package net.minecraft;

/** comp_642: the dimension has sky light; comp_643: it has a ceiling; comp_646: its coordinate scale. */
public record class_2874(boolean comp_642, boolean comp_643, double comp_646) {
    /** A plain overworld-like type: sky light, no ceiling, scale 1. */
    public static final class_2874 OVERWORLD_LIKE = new class_2874(true, false, 1.0);
}
