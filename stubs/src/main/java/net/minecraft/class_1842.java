// Stand-in for Minecraft's potion (intermediary class_1842): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1842 {
    private final String name;

    public class_1842(String name, class_1293... effects) { this.name = name; }

    @Override public String toString() { return name; }
}
