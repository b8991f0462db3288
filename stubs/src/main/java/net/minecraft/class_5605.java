// Stand-in for Minecraft's cube deformation (intermediary class_5605): only what the mod uses.
package net.minecraft;

public record class_5605(float grow) {
    public static final class_5605 field_27715 = new class_5605(0.0F);
}
