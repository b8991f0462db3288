// Stand-in for Minecraft's scroll wheel handler (intermediary class_9928): only what the mod uses.
package net.minecraft;

import org.joml.Vector2i;

/** Turns scroll deltas into whole notches, keeping the fractions. */
public class class_9928 {
    private double x, y;

    public Vector2i method_61971(double dx, double dy) {
        x += dx; y += dy;
        int nx = (int) x, ny = (int) y;
        x -= nx; y -= ny;
        return new Vector2i(nx, ny);
    }
}
