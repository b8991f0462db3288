// Stand-in for Minecraft's sound engine (intermediary class_1140): only what the mod uses (a mixin target). Not the real thing.
package net.minecraft;

public class class_1140 {
    /** The volume a sound plays at: its own (the stand-in has no sound categories, master volume or distance). */
    private float method_4853(class_1113 sound) { return sound.method_4781(); }

    /** Plays a sound: the stand-in prints it with the volume it would play at. */
    void play(class_1113 sound) { System.out.println("[sound] " + sound.method_4775() + " (client, volume " + method_4853(sound) + ")"); }
}
