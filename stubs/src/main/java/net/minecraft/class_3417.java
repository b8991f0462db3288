// Stand-in for Minecraft's sound event constants (intermediary class_3417): only what the mod uses.
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    public static final class_3414 field_14561 = sound("field_14561");
    public static final class_3414 field_14580 = sound("field_14580");
    public static final class_3414 field_14598 = sound("field_14598");
    public static final class_3414 field_14627 = sound("field_14627");
    public static final class_3414 field_14663 = sound("field_14663");
    public static final class_6880.class_6883<class_3414> field_14704 = holder("field_14704");
    public static final class_3414 field_14706 = sound("field_14706");
    public static final class_3414 field_14732 = sound("field_14732");
    public static final class_3414 field_14823 = sound("field_14823");
    public static final class_3414 field_14831 = sound("field_14831");
    public static final class_3414 field_14840 = sound("field_14840");
    public static final class_3414 field_14940 = sound("field_14940");
    public static final class_3414 field_14982 = sound("field_14982");
    public static final class_3414 field_14987 = sound("field_14987");
    public static final class_3414 field_15015 = sound("field_15015");
    public static final class_3414 field_15099 = sound("field_15099");
    public static final class_3414 field_15195 = sound("field_15195");
    public static final class_3414 field_15197 = sound("field_15197");
    public static final class_3414 field_17481 = sound("field_17481");
    public static final class_3414 field_17482 = sound("field_17482");
    public static final class_3414 field_17603 = sound("field_17603");
    public static final class_3414 field_17604 = sound("field_17604");
    public static final class_3414 field_17617 = sound("field_17617");
    public static final class_6880.class_6883<class_3414> field_20614 = holder("field_20614");
    public static final class_3414 field_26980 = sound("field_26980");

    private static class_3414 sound(String path) { return class_3414.method_47908(class_2960.method_60656(path)); }
    private static class_6880.class_6883<class_3414> holder(String path) {
        return new class_6880.class_6883<>(class_5321.method_29179(class_7924.field_41225, class_2960.method_60656(path)), sound(path));
    }
}
