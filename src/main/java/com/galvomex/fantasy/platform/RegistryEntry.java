package com.galvomex.fantasy.platform;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_6880;

/** A registered value, with its id and registry holder. */
public interface RegistryEntry<R, T extends R> extends Supplier<T> {

    /**
     * get() returns the registered value. id and holder address that same entry.
     */
    class_2960 id();

    class_6880<R> holder();
}
