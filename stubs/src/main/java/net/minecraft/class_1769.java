// Stand-in for Minecraft's dye item (intermediary class_1769): a dye of one colour.
package net.minecraft;

public class class_1769 extends class_1792 {
    private final class_1767 colour;

    public class_1769(class_1767 colour, class_1792.class_1793 settings) { super(settings); this.colour = colour; }

    public class_1767 colour() { return colour; }
}
