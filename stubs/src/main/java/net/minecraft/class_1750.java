// Stand-in for Minecraft's block place context (intermediary class_1750): only what the mod uses. Not the real thing.
package net.minecraft;

/** Where a block item places its block: the clicked block when it can be replaced (air or a fluid), else the one beside it on the clicked side. */
public class class_1750 extends class_1838 {
    private final class_2338 placeAt;

    public class_1750(class_1838 context) {
        super(context);
        class_2680 clicked = context.method_8045().method_8320(context.method_8037());
        placeAt = replaceable(clicked) ? context.method_8037() : context.method_8037().method_10093(context.method_8038());
    }

    private static boolean replaceable(class_2680 state) { return state.method_26215() || !state.method_26227().method_15769(); }

    @Override public class_2338 method_8037() { return placeAt; }
    /** Whether the block can go there: the place holds nothing but air or a fluid. */
    public boolean method_7716() { return replaceable(method_8045().method_8320(placeAt)); }
}
