// Stand-in for Minecraft's data component type (intermediary class_9331): only what the mod uses (as the key of item stack components).
package net.minecraft;

public final class class_9331<T> {
    private final String name;

    public class_9331(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
