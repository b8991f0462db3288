// Stand-in for Minecraft's block entity (intermediary class_2586): only what the mod uses.
package net.minecraft;

/** Extra data at one block position: its type, position, block state and level, and the save hooks. */
public abstract class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;
    private class_2680 state;
    private boolean removed;
    private boolean dirty;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) { this.type = type; this.pos = pos.method_10062(); this.state = state; }

    public class_2338 method_11016() { return pos; }
    public class_2591<?> method_11017() { return type; }
    public void method_31664(class_2680 state) { this.state = state; }
    public void method_11012() { removed = true; }
    public class_2680 method_11010() { return state; }
    public boolean method_11015() { return removed; }
    public void method_5431() { dirty = true; }

    protected void method_11007(class_11372 out) { }
    protected void method_11014(class_11368 in) { }
}
