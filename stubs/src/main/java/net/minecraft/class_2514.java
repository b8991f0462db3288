// Stand-in for Minecraft's numeric NBT tag (intermediary class_2514): only what the mod uses.
package net.minecraft;

/** Holds byte, short, int, long, float and double tags alike; the boxed type says which. */
public class class_2514 implements class_2520 {
    private final Number value;

    public class_2514(Number value) { this.value = value; }

    public Number method_10702() { return value; }
    public int method_10701() { return value.intValue(); }
    public long method_10699() { return value.longValue(); }
    public double method_10697() { return value.doubleValue(); }
    @Override public class_2520 method_10707() { return this; }

    @Override public boolean equals(Object o) { return o instanceof class_2514 n && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() {
        return switch (value) {
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            default -> value.toString();
        };
    }
}
