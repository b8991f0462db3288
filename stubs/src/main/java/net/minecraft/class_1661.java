// Stand-in for Minecraft's player inventory (intermediary class_1661): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    public final class_1657 field_7546;
    private final class_1799[] slots = new class_1799[41];
    /** The selected hotbar slot (0 to 8): the main hand. The stand-in's player starts on the last one, so what the game
     *  hands over fills the hotbar from the first and the hand stays free. */
    private int selected = 8;

    public class_1661(class_1657 player) { this.field_7546 = player; Arrays.fill(slots, class_1799.field_8037); }

    public int method_67532() { return selected; }
    public void method_61496(int slot) { selected = slot; }
    @Override public int method_5439() { return slots.length; }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) { slots[slot] = stack == null ? class_1799.field_8037 : stack; }
    @Override public class_1799 method_5441(int slot) { class_1799 old = slots[slot]; slots[slot] = class_1799.field_8037; return old; }
    /** The first empty main slot, or -1. */
    public int method_7376() { for (int i = 0; i < 36; i++) if (slots[i].method_7960()) return i; return -1; }
    /** Puts the whole stack into the inventory (merging first); true when all of it went in. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        for (int i = 0; i < 36 && stack.method_7947() > 0; i++) {
            class_1799 s = slots[i];
            if (!s.method_7960() && s.method_7909() == stack.method_7909() && s.method_7947() < s.method_7914()) {
                int moved = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
                s.method_7939(s.method_7947() + moved); stack.method_7934(moved);
            }
        }
        while (stack.method_7947() > 0) {
            int free = method_7376();
            if (free < 0) return false;
            slots[free] = stack.method_7971(Math.min(stack.method_7947(), stack.method_7914()));
        }
        return true;
    }
}
