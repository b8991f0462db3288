// Stand-in for Minecraft's path node evaluator (intermediary class_8): only what the mod uses.
package net.minecraft;

/** Decides which nodes a path may use; here it only keeps its settings. */
public class class_8 {
    private boolean canFloat;

    public void method_14(boolean canFloat) { this.canFloat = canFloat; }
}
