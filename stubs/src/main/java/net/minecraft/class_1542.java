// Stand-in for Minecraft's item entity (intermediary class_1542): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.UUID;

public class class_1542 extends class_1297 {
    private class_1799 stack;
    private int age, pickupDelay;
    private UUID owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 level) { super(type, level); this.stack = class_1799.field_8037; }
    /** The type of the item entities the game drops (its "item"), so that they are tracked like any entity. */
    private static final class_1299<class_1542> TYPE = class_1299.class_1300.<class_1542>method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25F, 0.25F).method_5905("item");

    public class_1542(class_1937 level, double x, double y, double z, class_1799 stack) {
        super(TYPE, level);
        this.stack = stack;
        method_5814(x, y, z);
    }

    public class_1799 method_6983() { return stack; }
    public int method_6985() { return age; }
    public void method_35190() { age = -32768; }
    public void method_48349(UUID owner) { this.owner = owner; }
    public class_1297 method_24921() { return owner == null || method_73183() == null ? null : method_73183().method_18470(owner); }
    public void method_6975() { pickupDelay = 10; }
    public void method_6982(int ticks) { pickupDelay = ticks; }
    public void method_6988() { pickupDelay = 32767; }
    public void method_6989() { pickupDelay = 32767; }
    public boolean method_6977() { return pickupDelay > 0; }

    /** A player it touches (its box grown by 1 across and 0.5 up and down) takes what fits into the inventory. */
    private void pickUp(class_3218 level) {
        for (class_3222 player : level.method_18456()) {
            if (stack.method_7960() || owner != null && !owner.equals(player.method_5667())) continue;
            if (player.method_5829().method_1009(1, 0.5, 1).method_994(method_5829())) player.method_31548().method_7394(stack);
        }
    }

    @Override public void method_5773() {
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        if (pickupDelay == 0 && method_73183() instanceof class_3218 level) pickUp(level);
        if (age >= 6000 || stack.method_7960()) method_31472();
    }
}
