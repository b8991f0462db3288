// Stand-in for Minecraft's local difficulty (intermediary class_1266): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1266 {
    private final class_1267 difficulty;

    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) { this.difficulty = difficulty; }
}
