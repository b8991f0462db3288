// Stand-in for Minecraft's spawn placement types (intermediary class_9169): only what the mod uses.
package net.minecraft;

public final class class_9169 {
    private class_9169() {}
    /** No restrictions: any spot. */
    public static final class_9168 field_48742 = (level, pos) -> true;
    /** In water: water at the spot. */
    public static final class_9168 field_48743 = (level, pos) -> level.method_8316(pos).method_15767(class_3486.field_15517);
    /** In lava: lava at the spot. */
    public static final class_9168 field_48744 = (level, pos) -> level.method_8316(pos).method_15767(class_3486.field_15518);
    /** On the ground: a solid block below, and no collision and no fluid at the spot and the one above. */
    public static final class_9168 field_48745 = (level, pos) -> level.method_8320(pos.method_10074()).method_26206(level, pos.method_10074(), class_2350.field_11036)
            && empty(level, pos) && empty(level, pos.method_10084());

    private static boolean empty(class_4538 level, class_2338 pos) { return level.method_8320(pos).method_26220(level, pos).method_1110() && level.method_8316(pos).method_15769(); }
}
