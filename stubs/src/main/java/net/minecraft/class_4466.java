// Stand-in for Minecraft's bee (intermediary class_4466): only what the mod uses (its crop-growing goal, a mixin target).
package net.minecraft;

public class class_4466 {
    /** Grows the berry bush (or crop) below a bee: one age step per tick it works on it. */
    public static class class_4474 extends class_1352 {
        private final class_1937 level;
        private final class_2338 below;

        public class_4474(class_1937 level, class_2338 below) { this.level = level; this.below = below; }

        @Override public boolean method_6264() { return true; }

        @Override public void method_6268() {
            class_2680 state = level.method_8320(below);
            if (state.method_27852(class_2246.field_16999) && state.method_11654(class_3830.field_17000) < 3) {
                level.method_8652(below, state.method_11657(class_3830.field_17000, state.method_11654(class_3830.field_17000) + 1), 2);
            }
        }
    }
}
