// Stand-in for Minecraft's entity-bound sound instance (intermediary class_1106): only what the mod uses. Not the real thing.
package net.minecraft;

/** A sound that follows an entity: the client makes one for an entity's sound packet. */
public class class_1106 implements class_1113 {
    private final class_2960 id;
    private final float volume, pitch;
    private final class_1297 field_5455;

    public class_1106(class_3414 sound, float volume, float pitch, class_1297 entity) {
        this.id = sound.id(); this.volume = volume; this.pitch = pitch; this.field_5455 = entity;
    }

    @Override public class_2960 method_4775() { return id; }
    @Override public float method_4781() { return volume; }
}
