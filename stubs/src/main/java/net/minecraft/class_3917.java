// Stand-in for Minecraft's menu type (intermediary class_3917): only what the mod uses.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {}

    /** The menu a client makes when the server opens one of this type, from the opening data sent with it (the loaders' types read it). */
    public T clientMenu(int id, class_1661 inventory, byte[] data) { return null; }
}
