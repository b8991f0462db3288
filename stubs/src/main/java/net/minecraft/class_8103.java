// Stand-in for Minecraft's damage type tags (intermediary class_8103): only what the mod uses.
package net.minecraft;

public final class class_8103 {
    private class_8103() {}
    private static final class_5321<class_2378<class_8110>> DAMAGE_TYPES = class_5321.registryKey("damage_type");

    public static final class_6862<class_8110> field_42242 = tag("field_42242");
    public static final class_6862<class_8110> field_42246 = tag("field_42246");
    public static final class_6862<class_8110> field_42247 = tag("field_42247");
    public static final class_6862<class_8110> field_42249 = tag("field_42249");
    public static final class_6862<class_8110> field_42250 = tag("field_42250");
    public static final class_6862<class_8110> field_42251 = tag("field_42251");

    /**
     * Each tag's id here is its own field name, unlike the game's tags, whose ids name what they
     * mark.
     */
    private static class_6862<class_8110> tag(String name) { return class_6862.method_40092(DAMAGE_TYPES, class_2960.method_60656(name)); }
}
