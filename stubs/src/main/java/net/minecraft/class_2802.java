// Stand-in for Minecraft's chunk source (intermediary class_2802): only what the mod uses.
package net.minecraft;

/** Hands out chunk views over a level's blocks. */
public class class_2802 {
    private final class_1937 level;

    public class_2802(class_1937 level) { this.level = level; }

    public class_2818 method_21730(int chunkX, int chunkZ) { return new class_2818(level, chunkX, chunkZ); }
}
