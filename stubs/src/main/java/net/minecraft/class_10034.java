// Stand-in for Minecraft's humanoid render state (intermediary class_10034): only what the mod uses.
package net.minecraft;

public class class_10034 extends class_10042 {
    public class_10034() {}
}
