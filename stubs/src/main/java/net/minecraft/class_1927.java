// Stand-in for Minecraft's explosion (intermediary class_1927): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1927 {
}
