// Stand-in for Minecraft's item (intermediary class_1792): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.function.Consumer;

public class class_1792 implements class_1935 {
    /** Item blocks by block, filled when block items register. */
    public static final Map<class_2248, class_1792> field_8003 = new java.util.HashMap<>();

    /** Item settings. */
    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity = class_1814.field_8906;
        boolean fireproof;
        class_4174 food;
        class_1935 remainder;
        class_1299<?> spawnEggType;
        class_5321<class_1792> key;

        public class_1793 method_7889(int maxCount) { this.maxCount = maxCount; return this; }
        public class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; }
        public class_1793 method_24359() { this.fireproof = true; return this; }
        public class_1793 method_19265(class_4174 food) { this.food = food; return this; }
        public class_1793 method_62833(class_4174 food, class_10124 consumable) { this.food = food; return this; }
        public class_1793 method_62834(class_1935 remainder) { this.remainder = remainder; return this; }
        public class_1793 method_72499(class_1299<?> type) { this.spawnEggType = type; return this; }
        public class_1793 method_63686(class_5321<class_1792> key) { this.key = key; return this; }
    }

    /** What a tooltip is built with. */
    public interface class_9635 {}

    private final class_1793 settings;
    /** Host side: the components each new stack of this item starts with. */
    final Map<class_9331<?>, Object> components = new java.util.HashMap<>();

    public class_1792(class_1793 settings) { this.settings = settings; }

    @Override public class_1792 method_8389() { return this; }
    int maxCount() { return settings.maxCount; }
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "item.unknown" : "item." + id.method_12836() + "." + id.method_12832();
    }
    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(method_7876()); }
    public boolean method_7886(class_1799 stack) { return false; }
    /** Using food eats it (at once: no eating time), as finishing its use would. */
    public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (settings.food == null) return class_1269.field_5811;
        player.method_6122(hand, method_7861(player.method_5998(hand), level, player));
        return class_1269.field_5812;
    }
    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; }
    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) { return class_1269.field_5811; }
    /** Eats one; the food's use remainder (a stew's bowl) is left in the hand when none is left, else goes to the inventory. */
    public class_1799 method_7861(class_1799 stack, class_1937 level, class_1309 entity) {
        if (settings.food == null) return stack;
        stack.method_7934(1);
        if (settings.remainder == null) return stack;
        if (stack.method_7960()) return new class_1799(settings.remainder);
        if (entity instanceof class_1657 player) player.method_31548().method_7394(new class_1799(settings.remainder));
        return stack;
    }
    public void method_7888(class_1799 stack, class_3218 level, class_1297 holder, class_1304 slot) {}
    public void method_67187(class_1799 stack, class_9635 context, class_10712 display, Consumer<class_2561> lines, class_1836 flag) {}
    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
