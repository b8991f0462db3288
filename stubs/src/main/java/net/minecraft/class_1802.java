// Stand-in for Minecraft's vanilla items (intermediary class_1802): only what the mod uses. Not the real thing.
package net.minecraft;

public final class class_1802 {
    private class_1802() {}

    public static final class_1792 field_18138 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_20414 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_27023 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_27063 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_27070 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_28410 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_38746 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8071 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8106 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8107 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8175 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8251 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8287 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8361 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8371 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8428 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8448 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8449 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8529 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8560 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8574 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8578 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8674 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8719 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8791 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8807 = new class_1792(new class_1792.class_1793());
    public static final class_1792 field_8868 = new class_1792(new class_1792.class_1793());

    // The game's own items keep their ids (those the mod's code and data show), so what is given or saved by id is the
    // object the mod compares against: the saddle the spawn command fits, the lead, the chest of saddlebags, the horse
    // armours of the mount_armor tag (shown by kind on the gift card), the potion, the lure's echo shard, honeycomb.
    static {
        id("saddle", field_8175); id("lead", field_8719); id("chest", field_8106); id("potion", field_8574); id("echo_shard", field_38746);
        id("honeycomb", field_20414); id("leather_horse_armor", field_18138); id("iron_horse_armor", field_8578);
        id("golden_horse_armor", field_8560); id("diamond_horse_armor", field_8807);
        id("glow_ink_sac", field_28410); id("amethyst_shard", field_27063); // the lure brews' ingredients
        armour(field_18138, 3); armour(field_8578, 5); armour(field_8560, 7); armour(field_8807, 11);
        id("bowl", field_8428); id("arrow", field_8107); id("carrot_on_a_stick", field_8868); // a stew's remainder, the mount's arrow
        // The game's items that the mod's data names (foods, gifts), as plain items: quest rewards and old saves find them.
        for (String path : "cod salmon carrot golden_carrot blaze_powder".split(" ")) id(path, new class_1792(new class_1792.class_1793()));
        // The dyes, red_dye and the others, which the armour-dye recipe mixes.
        for (class_1767 colour : class_1767.values()) id(colour.name().toLowerCase(java.util.Locale.ROOT) + "_dye", new class_1769(colour, new class_1792.class_1793()));
    }

    /** The game knows all its own items: a minecraft one the stand-in holds no object for is a plain item, which the item
     *  registry's lookups register when it is first named (given, read from a save, or named by a pack); air is no item. */
    static void plain(class_2960 id) {
        if (id.method_12836().equals("minecraft") && !id.method_12832().equals("air")) id(id.method_12832(), new class_1792(new class_1792.class_1793()));
    }

    /** A horse armour's armour points, as its stacks' attribute modifiers for the body. */
    private static void armour(class_1792 item, double points) {
        item.components.put(class_9334.field_49636, new class_9285(java.util.List.of(new class_9285.class_9287(class_5134.field_23724,
                new class_1322(class_2960.method_60656("armor.body"), points, class_1322.class_1323.field_6328), class_9274.field_50127))));
    }

    private static void id(String path, class_1792 item) { class_7923.field_41178.addEntry(class_5321.method_29179(class_7924.field_41197, class_2960.method_60656(path)), item); }
}
