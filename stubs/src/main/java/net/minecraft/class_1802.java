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

    // The saddle the spawn command fits keeps its id, so a saved saddle reads back.
    static { class_7923.field_41178.addEntry(class_5321.method_29179(class_7924.field_41197, class_2960.method_60656("saddle")), field_8175); }
}
