// Stand-in for Minecraft's block (intermediary class_2248): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A block type: its state definition and default state, and the hooks the game calls on it. */
public class class_2248 extends class_4970 {
    private static final List<class_2680> STATE_IDS = new ArrayList<>();

    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;
    /** Whether the block has a full-cube shape (air, fluids and plants have none). */
    boolean solid = true;
    /** The fluid its states hold. */
    class_3610 fluid = class_3610.EMPTY;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>();
        method_9515(builder);
        field_10647 = class_2689.of(this, builder.properties);
        method_9590(field_10647.method_11664());
    }

    public static class_265 method_9541(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new class_265(List.of(new class_238(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16)));
    }
    /** A number for the state, the same for the same state throughout the run. */
    public static synchronized int method_9507(class_2680 state) {
        int id = STATE_IDS.indexOf(state);
        if (id < 0) { STATE_IDS.add(state); id = STATE_IDS.size() - 1; }
        return id;
    }
    public static boolean method_20044(class_4538 level, class_2338 pos, class_2350 side) { return level.method_8320(pos).method_26206(level, pos, side); }
    /** Pops a stack out of the block as an item entity, as the game does with a block's drops. */
    public static void method_9577(class_1937 level, class_2338 pos, class_1799 stack) {
        if (level.method_8608() || stack.method_7960()) return;
        class_1542 item = new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, stack);
        item.method_6975();
        level.method_8649(item);
    }
    public static <B extends class_2248> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) {
        return new MapCodec<>() {
            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(factory.apply(class_4970.class_2251.method_9637())); }
            @Override public <T> void encode(B input, DynamicOps<T> ops, Map<String, T> out) { }
        };
    }

    public final class_2680 method_9564() { return defaultState; }
    public class_2689<class_2248, class_2680> method_9595() { return field_10647; }
    protected final void method_9590(class_2680 state) { defaultState = state; }

    protected MapCodec<? extends class_2248> method_53969() { return null; }
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { }
    public class_2680 method_9605(class_1750 context) { return method_9564(); }
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) { return solid ? class_259.full() : class_259.method_1073(); }
    protected class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) { return true; }
    protected class_2680 method_9559(class_2680 state, class_4538 level, class_10225 ticks, class_2338 pos,
            class_2350 direction, class_2338 neighbourPos, class_2680 neighbour, class_5819 random) { return state; }
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) { }
    /** Whether the block takes random ticks (its settings say so). */
    public boolean method_9542(class_2680 state) { return field_23155.isRandomlyTicking; }
    protected void method_9514(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) { }
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) { }
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) { }
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) { return state; }
    public void method_9585(class_1936 level, class_2338 pos, class_2680 state) { }
    public void method_9586(class_3218 level, class_2338 pos, class_1927 explosion) { }

    @Override public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
