// Stand-in for Minecraft's spawn placement type (intermediary class_9168): only what the mod uses.
package net.minecraft;

public interface class_9168 {
}
