// Stand-in for Minecraft's damage type (intermediary class_8110): only what the mod uses (as the type of damage keys and tags).
package net.minecraft;

public final class class_8110 {
}
