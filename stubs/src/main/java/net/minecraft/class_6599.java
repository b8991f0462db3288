// Stand-in for Minecraft's controls options screen (intermediary class_6599): only what the mod uses.
package net.minecraft;

public class class_6599 extends class_437 {
    private final class_437 parent;
    private final class_315 options;

    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43471("controls.title"));
        this.parent = parent;
        this.options = options;
    }

    /** Esc goes back to the screen it was opened from. */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
