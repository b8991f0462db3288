// Stand-in for Minecraft's damage type keys (intermediary class_8111): only what the mod uses.
package net.minecraft;

public final class class_8111 {
    private class_8111() {}
    private static final class_5321<class_2378<class_8110>> DAMAGE_TYPES = class_5321.registryKey("damage_type");

    public static final class_5321<class_8110> field_42329 = key("field_42329");
    public static final class_5321<class_8110> field_42330 = key("field_42330");
    public static final class_5321<class_8110> field_42338 = key("field_42338");
    public static final class_5321<class_8110> field_42340 = key("field_42340");
    public static final class_5321<class_8110> field_42344 = key("field_42344");
    public static final class_5321<class_8110> field_42347 = key("field_42347");
    public static final class_5321<class_8110> field_42349 = key("field_42349");
    public static final class_5321<class_8110> field_44869 = key("field_44869");

    /**
     * Each key's id here is its own field name, unlike the game's damage type keys, whose ids name
     * the damage, such as lava.
     */
    private static class_5321<class_8110> key(String name) { return class_5321.method_29179(DAMAGE_TYPES, class_2960.method_60656(name)); }
}
