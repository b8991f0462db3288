// Stand-in for Minecraft's direction (intermediary class_2350): only what the mod uses.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0), field_11034(1, 0, 0);

    /** The one-block step towards this side. */
    final int dx, dy, dz;
    class_2350(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    /** A coordinate axis. */
    public enum class_2351 {
        field_11048, field_11052, field_11051
    }
}
