// Stand-in for Minecraft's formatted text (intermediary class_5348): only what the mod uses.
package net.minecraft;

public interface class_5348 {
    String getString();
}
