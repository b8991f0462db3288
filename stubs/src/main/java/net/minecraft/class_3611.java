// Stand-in for Minecraft's fluid (intermediary class_3611): only what the mod uses (as the type of fluid tags).
package net.minecraft;

public class class_3611 {
}
