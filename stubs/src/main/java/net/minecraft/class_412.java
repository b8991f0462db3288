// Stand-in for Minecraft's connect screen (intermediary class_412): only what the mod uses.
package net.minecraft;

public class class_412 extends class_437 {
    public class_412() { super(class_2561.method_43471("connect.connecting")); }
}
