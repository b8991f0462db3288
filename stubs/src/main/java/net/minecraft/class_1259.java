// Stand-in for Minecraft's boss bar (intermediary class_1259): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.UUID;

public abstract class class_1259 {
    /** Bar colours; the mod picks them by these names. */
    public enum class_1260 { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    /** Bar styles. */
    public enum class_1261 { field_5795 }

    private final UUID uuid;
    protected class_2561 name;
    protected float percent = 1.0F;
    protected class_1260 color;
    protected class_1261 style;

    protected class_1259(UUID uuid, class_2561 name, class_1260 color, class_1261 style) { this.uuid = uuid; this.name = name; this.color = color; this.style = style; }

    public void method_5408(float percent) { if (percent != this.percent) { this.percent = percent; changed(); } }
    public void method_5413(class_2561 name) { if (!name.equals(this.name)) { this.name = name; changed(); } }

    /** The name or progress changed (a server's bar tells the players watching it). */
    protected void changed() {}
}
