package com.galvomex.fantasy.item;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/**
 * A plain item that describes itself in hover text: shows a one-line `.desc` lang key and can add
 * dynamic lines.
 */
public class TooltipItem extends class_1792 {
    public TooltipItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /** Subclasses append dynamic, state-derived lines. The static one-liner is added for you. */
    protected void describe(class_1799 stack, Consumer<class_2561> lines) {}

    private void addLines(class_1799 stack, Consumer<class_2561> lines) {
        // The same layout as TooltipBlockItem: the `.desc` line always comes before describe's
        // lines.
        lines.accept(class_2561.method_43471(method_7876() + ".desc")
            .method_27692(class_124.field_1080));
        describe(stack, lines);
    }

    @Override
    public void method_67187(class_1799 stack, class_1792.class_9635 context,
                             class_10712 display, Consumer<class_2561> lines, class_1836 flag) {
        // Parent lines come before this item's own lines.
        super.method_67187(stack, context, display, lines, flag);
        addLines(stack, lines);
    }
}
