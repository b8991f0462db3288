/*
 * Block item that adds to the superclass tooltip a styled line built from its description key plus
 * ".desc", then lets subclasses append more lines through describe.
 */
package com.galvomex.fantasy.item;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2561;

/**
 * A block item whose tooltip adds a one-line `.desc` lang key and any dynamic lines from
 * {@link #describe}.
 */
public class TooltipBlockItem extends class_1747 {
    public TooltipBlockItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    private class_2561 line() {
        return class_2561.method_43471(method_7876() + ".desc")
            .method_27692(class_124.field_1080);
    }

    /**
     * A no-op by default; overriders such as ScentLureItem get the same consumer, so their lines
     * always follow the .desc line.
     */
    protected void describe(class_1799 stack, Consumer<class_2561> lines) {}

    @Override
    public void method_67187(class_1799 stack, class_1792.class_9635 context,
                             class_10712 display, Consumer<class_2561> lines, class_1836 flag) {
        super.method_67187(stack, context, display, lines, flag);
        lines.accept(line());
        describe(stack, lines);
    }
}
