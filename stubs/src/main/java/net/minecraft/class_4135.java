// Stand-in for Minecraft's wrapped goal (intermediary class_4135): only what the mod uses.
package net.minecraft;

/** A goal in a selector, with its priority and whether it runs. */
public class class_4135 extends class_1352 {
    private final int priority;
    private final class_1352 goal;
    private boolean running;

    public class_4135(int priority, class_1352 goal) { this.priority = priority; this.goal = goal; }

    public boolean method_19056() { return running; }
    public class_1352 method_19058() { return goal; }

    @Override public boolean method_6264() { return goal.method_6264(); }
    @Override public boolean method_6266() { return goal.method_6266(); }
    @Override public void method_6269() { if (!running) { running = true; goal.method_6269(); } }
    @Override public void method_6270() { if (running) { running = false; goal.method_6270(); } }
    @Override public void method_6268() { goal.method_6268(); }
}
