// Stand-in for Minecraft's camera render state (intermediary class_12075): only what the mod uses.
package net.minecraft;

public class class_12075 {
}
