// Stand-in for Minecraft's server entity tracker entry (intermediary class_3231): only what the mod uses (as a parameter type).
package net.minecraft;

public class class_3231 {
}
