// Stand-in for Minecraft's int array NBT tag (intermediary class_2495): only what the mod uses.
package net.minecraft;

import java.util.Arrays;

/**
 * Unlike the game's int array tag, it offers no size or element access.
 */
public class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) { this.value = value; }

    public int[] method_10588() { return value; }
    @Override public class_2520 method_10707() { return new class_2495(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof class_2495 a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) out.append(i == 0 ? "" : ",").append(value[i]);
        return out.append(']').toString();
    }
}
