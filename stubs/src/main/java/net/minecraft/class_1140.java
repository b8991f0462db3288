// Stand-in for Minecraft's sound engine (intermediary class_1140): only what the mod uses (a mixin target). Not the real thing.
package net.minecraft;

public class class_1140 {
    /** The volume a sound plays at (the stand-in plays nothing, so this is always full). */
    private float method_4853(class_1113 sound) { return 1.0F; }
}
