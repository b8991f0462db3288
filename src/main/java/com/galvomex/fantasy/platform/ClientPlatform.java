package com.galvomex.fantasy.platform;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Loader-specific client-only operations. */
public interface ClientPlatform {

    /** The key bound to the mapping. */
    class_3675.class_306 boundKey(class_304 mapping);

    /** Whether the two mappings are bound to the same key. */
    boolean sameBinding(class_304 first, class_304 second);

    /** Gives one mapping another's binding. */
    void copyBinding(class_304 from, class_304 to);

    /** Whether the bindings of two mappings clash. */
    boolean keysClash(class_304 first, class_304 second);

    /** Binds a mapping to a key. */
    void bind(class_304 mapping, class_3675.class_306 key);
}
