// Stand-in for Minecraft's cube list builder (intermediary class_5606): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    /** One cube as added: texture offset, mirroring, origin, size and growth. */
    public record Cube(int u, int v, boolean mirror, float x, float y, float z, float width, float height, float depth, class_5605 grow) {}

    private final List<Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static class_5606 method_32108() { return new class_5606(); }

    public class_5606 method_32101(int u, int v) { this.u = u; this.v = v; return this; }
    public class_5606 method_32106(boolean mirror) { this.mirror = mirror; return this; }
    public class_5606 method_32097(float x, float y, float z, float width, float height, float depth) {
        return method_32098(x, y, z, width, height, depth, class_5605.field_27715);
    }
    public class_5606 method_32098(float x, float y, float z, float width, float height, float depth, class_5605 grow) {
        cubes.add(new Cube(u, v, mirror, x, y, z, width, height, depth, grow));
        return this;
    }

}
