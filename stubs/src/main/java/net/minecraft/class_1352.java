// Stand-in for Minecraft's AI goal (intermediary class_1352): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.EnumSet;

public abstract class class_1352 {
    /** What a goal takes control of. */
    public enum class_4134 { field_18405, field_18406, field_18408 }

    private final EnumSet<class_4134> controls = EnumSet.noneOf(class_4134.class);

    public abstract boolean method_6264();
    public boolean method_6266() { return method_6264(); }
    public void method_6269() {}
    public void method_6270() {}
    public void method_6268() {}
    public boolean method_38846() { return false; }
    protected int method_38847(int ticks) { return method_38846() ? ticks : (ticks + 1) / 2; }
    public void method_6265(EnumSet<class_4134> controls) { this.controls.clear(); this.controls.addAll(controls); }
}
