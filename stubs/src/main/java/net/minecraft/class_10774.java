// Stand-in for Minecraft's inside-block effect applier (intermediary class_10774): only what the mod uses (as a parameter type).
package net.minecraft;

public interface class_10774 {
}
