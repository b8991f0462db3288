// Stand-in for Minecraft's hopper block entity (intermediary class_2614): only what the mod uses, and the hopper's five
// slots and ticker (the hopper block, minecraft:hopper, is in class_2246): it pulls in the item entities lying on it.
package net.minecraft;

public class class_2614 extends class_2586 implements class_1263 {
    /** The hopper's block entity type, minecraft:hopper. */
    public static final class_2591<class_2614> TYPE = new class_2591<>((pos, state) -> new class_2614(class_2614.TYPE, pos, state));
    static { class_2378.method_47984(class_7923.field_41181, class_5321.method_29179(class_7924.field_41255, class_2960.method_60656("hopper")), TYPE); }

    private final class_1277 slots = new class_1277(5);
    private int cooldown;

    public class_2614(class_2591<?> type, class_2338 pos, class_2680 state) { super(type, pos, state); }

    @Override public int method_5439() { return slots.method_5439(); }
    @Override public class_1799 method_5438(int slot) { return slots.method_5438(slot); }
    @Override public void method_5447(int slot, class_1799 stack) { slots.method_5447(slot, stack); method_5431(); }
    @Override public class_1799 method_5441(int slot) { method_5431(); return slots.method_5441(slot); }

    /** The hopper's ticker: once its wait is over, it pulls in the first item entity lying in the block above it that it
     *  takes any of, then waits 8 ticks. */
    public static void tick(class_1937 level, class_2338 pos, class_2680 state, class_2614 hopper) {
        if (--hopper.cooldown > 0) return;
        for (class_1542 item : level.method_8390(class_1542.class, new class_238(pos.method_10084()), class_1297::method_5805)) {
            if (method_11247(hopper, item)) { hopper.cooldown = 8; return; }
        }
    }

    /** Pulls a lying item into the container: onto stacks of the same item and components, then into empty slots; an
     *  item taken whole is gone. Whether any of it was taken. */
    public static boolean method_11247(class_1263 container, class_1542 item) {
        class_1799 stack = item.method_6983();
        int before = stack.method_7947();
        for (int slot = 0; slot < container.method_5439() && !stack.method_7960(); slot++) {
            class_1799 in = container.method_5438(slot);
            if (in.method_7960()) container.method_5447(slot, stack.method_7971(stack.method_7914()));
            else if (class_1799.method_7973(in.method_46651(1), stack.method_46651(1)) && in.method_7947() < in.method_7914()) {
                int moved = Math.min(stack.method_7947(), in.method_7914() - in.method_7947());
                in.method_7939(in.method_7947() + moved);
                stack.method_7934(moved);
                container.method_5431();
            }
        }
        if (stack.method_7960()) item.method_31472();
        return stack.method_7947() < before;
    }
}
