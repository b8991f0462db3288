// Stand-in for Minecraft's block state property (intermediary class_2769): only what the mod uses.
package net.minecraft;

import java.util.List;

/** A named property and the values it may take; the first value is the default. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) { this.name = name; }

    public abstract List<T> method_11898();
    public String method_11899() { return name; }
    /** The value written as the text, as a block id's [name=value] gives it. */
    public java.util.Optional<T> method_11900(String text) { return method_11898().stream().filter(v -> v.toString().equals(text)).findFirst(); }

    @Override public String toString() { return name; }
}
