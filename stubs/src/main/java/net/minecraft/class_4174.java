// Stand-in for Minecraft's food properties (intermediary class_4174): only what the mod uses.
package net.minecraft;

public record class_4174(int nutrition, float saturation, boolean canAlwaysEat) {
    public static class class_4175 {
        private int nutrition;
        private float saturation;
        private boolean canAlwaysEat;

        public class_4175 method_19238(int nutrition) { this.nutrition = nutrition; return this; }
        public class_4175 method_19237(float saturation) { this.saturation = saturation; return this; }
        public class_4175 method_19240() { this.canAlwaysEat = true; return this; }
        /**
         * Unlike the game, saturation is not nutrition times modifier times two.
         */
        public class_4174 method_19242() { return new class_4174(nutrition, saturation, canAlwaysEat); }
    }
}
