// Stand-in for Minecraft's simple sound instance (intermediary class_1109): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    final float volume, pitch;

    public class_1109(class_2960 id, float volume, float pitch) { this.id = id; this.volume = volume; this.pitch = pitch; }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound.id(), volume, pitch); }
    @Override public class_2960 method_4775() { return id; }
    @Override public float method_4781() { return volume; }
}
