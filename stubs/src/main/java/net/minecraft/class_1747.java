// Stand-in for Minecraft's block item (intermediary class_1747): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Map;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) { super(settings); this.block = block; }

    public class_2248 method_7711() { return block; }
    public void method_7713(Map<class_2248, class_1792> map, class_1792 item) { map.put(block, item); }
    /** Places the block: its placement state, if it can stand there; then the block hears who placed it, and the stack shrinks. */
    public class_1269 method_7712(class_1750 context) {
        class_1937 level = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!context.method_7716()) return class_1269.field_5814;
        class_2680 state = block.method_9605(context);
        if (state == null || !state.method_26184(level, pos) || !level.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1657 player = context.method_8036();
        block.method_9567(level, pos, state, player, context.method_8041());
        if (player == null || !player.method_68878()) context.method_8041().method_7934(1);
        return class_1269.field_5812;
    }
    @Override public class_1269 method_7884(class_1838 context) { return method_7712(new class_1750(context)); }
}
