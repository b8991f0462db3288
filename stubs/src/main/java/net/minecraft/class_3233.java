// Stand-in for Minecraft's world generation region (intermediary class_3233): only what the mod uses.
package net.minecraft;

/** The chunks a world generation step works on; the stand-in never generates. */
public abstract class class_3233 implements class_5425 {
    private final class_1923 center;

    protected class_3233(class_1923 center) { this.center = center; }

    public class_1923 method_33561() { return center; }
}
