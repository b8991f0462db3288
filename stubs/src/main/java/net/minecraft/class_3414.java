// Stand-in for Minecraft's sound event (intermediary class_3414): only what the mod uses.
package net.minecraft;

/** A sound event is its id. */
public record class_3414(class_2960 id) {
    public class_2960 method_14833() { return id; }
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }
}
