// Stand-in for Minecraft's registry keys (intermediary class_7924): only what the mod uses.
package net.minecraft;

public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_3414>> field_41225 = class_5321.registryKey("sound_event");
    public static final class_5321<class_2378<class_1291>> field_41208 = class_5321.registryKey("mob_effect");
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.registryKey("block");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.registryKey("entity_type");
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.registryKey("item");
    public static final class_5321<class_2378<class_1842>> field_41215 = class_5321.registryKey("potion");
    public static final class_5321<class_2378<class_2396<?>>> field_41210 = class_5321.registryKey("particle_type");
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = class_5321.registryKey("block_entity_type");
    public static final class_5321<class_2378<class_3917<?>>> field_41207 = class_5321.registryKey("menu");
    public static final class_5321<class_2378<class_1865<?>>> field_41216 = class_5321.registryKey("recipe_serializer");
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.registryKey("creative_mode_tab");
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.registryKey("dimension");
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.registryKey("worldgen/biome");
    public static final class_5321<class_2378<class_6796>> field_41245 = class_5321.registryKey("worldgen/placed_feature");
}
