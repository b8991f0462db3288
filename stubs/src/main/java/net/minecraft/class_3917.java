// Stand-in for Minecraft's menu type (intermediary class_3917): only what the mod uses.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {}
}
