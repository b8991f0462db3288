// Stand-in for Minecraft's block behaviour (intermediary class_4970): only what the mod uses.
package net.minecraft;

import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_2251 field_23155;

    public class_4970(class_2251 properties) { this.field_23155 = properties; }

    protected class_4970() { this(class_2251.method_9637()); }

    protected void method_9548(class_2680 state, class_1937 level, class_2338 pos, class_1297 entity, class_10774 effects, boolean firstMove) { }
    protected class_2680 method_9559(class_2680 state, class_4538 level, class_10225 ticks, class_2338 pos,
            class_2350 direction, class_2338 neighbourPos, class_2680 neighbour, class_5819 random) { return state; }
    /**
     * Gives the empty stack, where the game gives a stack of the block's own item.
     */
    protected class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state, boolean includeData) { return class_1799.field_8037; }
    /** Using the block with an item in hand; TRY_WITH_EMPTY_HAND (here PASS) goes on to the use without one. */
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { return class_1269.field_5811; }
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) { return class_1269.field_5811; }

    /** A block's settings, as the mod builds them. */
    public static class class_2251 {
        public class_5321<class_2248> id;
        public class_3620 mapColor;
        public float destroyTime, explosionResistance, friction = 0.6F;
        public ToIntFunction<class_2680> lightEmission = state -> 0;
        public class_2498 soundType;
        public class_3619 pushReaction;
        public boolean hasCollision = true, canOcclude = true, isRandomlyTicking, spawnsParticlesOnBreak = true;

        public static class_2251 method_9637() { return new class_2251(); }

        public class_2251 method_63500(class_5321<class_2248> id) { this.id = id; return this; }
        public class_2251 method_31710(class_3620 color) { this.mapColor = color; return this; }
        public class_2251 method_9632(float strength) { return method_9629(strength, strength); }
        public class_2251 method_9629(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = explosionResistance; return this; }
        public class_2251 method_9631(ToIntFunction<class_2680> light) { this.lightEmission = light; return this; }
        public class_2251 method_9626(class_2498 sound) { this.soundType = sound; return this; }
        public class_2251 method_50012(class_3619 reaction) { this.pushReaction = reaction; return this; }
        public class_2251 method_42327() { this.spawnsParticlesOnBreak = false; return this; }
        public class_2251 method_9628(float friction) { this.friction = friction; return this; }
        public class_2251 method_51371() { return this; }
        public class_2251 method_22488() { this.canOcclude = false; return this; }
        public class_2251 method_9634() { this.hasCollision = false; this.canOcclude = false; return this; }
        public class_2251 method_9640() { this.isRandomlyTicking = true; return this; }
    }
}
