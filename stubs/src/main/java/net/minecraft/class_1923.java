// Stand-in for Minecraft's chunk position (intermediary class_1923): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1923 {
    private final int x, z;

    public class_1923(int x, int z) { this.x = x; this.z = z; }
    public class_1923(class_2338 pos) { this(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public long method_8324() { return method_8331(x, z); }
    public int method_8326() { return x << 4; }
    public int method_8328() { return z << 4; }
    public int method_33940() { return (x << 4) + 8; }
    public int method_33942() { return (z << 4) + 8; }
    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.x == x && c.z == z; }
    /**
     * Hashes the packed long, not with the game's own mixing formula.
     */
    @Override public int hashCode() { return Long.hashCode(method_8324()); }
}
