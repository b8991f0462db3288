// Stand-in for Minecraft's animal (intermediary class_1429): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.UUID;

public abstract class class_1429 extends class_1296 {
    private int loveTicks;
    private UUID lovingPlayer;

    protected class_1429(class_1299<? extends class_1429> type, class_1937 level) { super(type, level); }

    /**
     * Abstract in Minecraft; this stub rejects every stack.
     */
    public boolean method_6481(class_1799 stack) { return false; }
    public boolean method_6474(class_1429 other) { return other != this && other.getClass() == getClass() && method_6479() && other.method_6479(); }
    /** After breeding: both parents are out of love. */
    public void method_49794(class_3218 level, class_1429 partner, class_1296 offspring) { method_6477(); partner.method_6477(); }
    public boolean method_6479() { return loveTicks > 0; }
    public void method_6480(class_1657 player) { loveTicks = 600; lovingPlayer = player == null ? null : player.method_5667(); }
    public void method_6477() { loveTicks = 0; }
    public class_3222 method_6478() {
        if (lovingPlayer == null || method_73183() == null) return null;
        return method_73183().method_18470(lovingPlayer) instanceof class_3222 p ? p : null;
    }
    /**
     * Minecraft also clears love for young animals; this stub only counts down.
     */
    @Override public void method_6007() { if (loveTicks > 0) loveTicks--; super.method_6007(); }
}
