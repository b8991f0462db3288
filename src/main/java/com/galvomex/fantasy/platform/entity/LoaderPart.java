package com.galvomex.fantasy.platform.entity;

import net.minecraft.class_1297;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_3231;

/**
 * A child part of a {@link LoaderMount}.
 */
public abstract class LoaderPart<T extends class_1297> extends class_1297 {

    private final T parent;

    protected LoaderPart(T parent) {
        // A part takes its parent's entity type and level. The parent must be non-null, because it
        // is used before the field is set.
        super(parent.method_5864(), parent.method_73183());
        this.parent = parent;
    }

    /**
     * The parent entity that is tied to this part.
     */
    public T getParent() {
        return this.parent;
    }

    // A mount part is never sent on its own.

    @Override
    public class_2596<class_2602> method_18002(class_3231 connection) {
        // Asking a part for its own spawn packet always throws.
        throw new UnsupportedOperationException("A mount part is never sent on its own");
    }
}
