// Stand-in for Minecraft's game event (intermediary class_5712): only what the mod uses.
package net.minecraft;

public final class class_5712 {
    public static final class_6880.class_6883<class_5712> field_28733 = new class_6880.class_6883<>(
            class_5321.method_29179(class_5321.registryKey("game_event"), class_2960.method_60656("field_28733")), new class_5712());

    private class_5712() {}

    /** Who caused an event and the block state it concerns. */
    public record class_7397(class_1297 source, class_2680 state) {
        public static class_7397 method_43286(class_1297 source, class_2680 state) { return new class_7397(source, state); }
    }
}
