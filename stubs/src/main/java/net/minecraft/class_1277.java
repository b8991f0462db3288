// Stand-in for Minecraft's simple container (intermediary class_1277): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Arrays;

public class class_1277 implements class_1263 {
    private final class_1799[] slots;

    public class_1277(int size) { slots = new class_1799[size]; Arrays.fill(slots, class_1799.field_8037); }

    @Override public int method_5439() { return slots.length; }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) { slots[slot] = stack == null ? class_1799.field_8037 : stack; method_5431(); }
    @Override public class_1799 method_5441(int slot) { class_1799 old = slots[slot]; slots[slot] = class_1799.field_8037; method_5431(); return old; }
    /**
     * Does nothing here; Minecraft's simple container tells its listeners that the contents
     * changed.
     */
    @Override public void method_5431() {}
}
