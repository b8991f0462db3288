// Stand-in for Minecraft's tooltip display (intermediary class_10712): only what the mod uses (as a parameter type).
package net.minecraft;

public class class_10712 {
}
