// Stand-in for one of Minecraft's entity marker interfaces (intermediary class_7248): only what the mod uses (it implements it).
package net.minecraft;

public interface class_7248 {
}
