// Stand-in for Minecraft's string NBT tag (intermediary class_2519): only what the mod uses.
package net.minecraft;

import java.util.Optional;

public class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) { this.value = value; }

    public static class_2519 method_23256(String value) { return new class_2519(value); }
    public Optional<String> method_68658() { return Optional.of(value); }
    @Override public class_2520 method_10707() { return this; }

    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    /**
     * Always uses double quotes, unlike the game, which may use single quotes.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
