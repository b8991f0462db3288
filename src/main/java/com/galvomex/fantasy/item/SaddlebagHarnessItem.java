package com.galvomex.fantasy.item;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

/**
 * A saddlebag harness; its tooltip adds a hint on opening the bags.
 */
public class SaddlebagHarnessItem extends TooltipItem {
    public SaddlebagHarnessItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Adds the opening hint below the `.desc` line that TooltipItem already adds.
     */
    @Override
    protected void describe(class_1799 stack, Consumer<class_2561> lines) {
        lines.accept(class_2561.method_43471("fantasy.saddlebags.open_hint")
            .method_27692(class_124.field_1063));
    }
}
