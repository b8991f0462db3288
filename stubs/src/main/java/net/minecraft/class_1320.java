// Stand-in for Minecraft's attribute (intermediary class_1320): only what the stand-ins and the mod use. Not the real thing.
package net.minecraft;

public class class_1320 {
    private final String name;
    private final double min, max;

    public class_1320(String name, double min, double max) { this.name = name; this.min = min; this.max = max; }

    /** Clamps a value into this attribute's range. */
    public double method_6165(double value) { return Math.max(min, Math.min(max, value)); }
    @Override public String toString() { return name; }
}
