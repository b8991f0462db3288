// Stand-in for Minecraft's part pose (intermediary class_5603): only what the mod uses.
package net.minecraft;

public record class_5603(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final class_5603 field_27701 = new class_5603(0, 0, 0, 0, 0, 0);

    public static class_5603 method_32091(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new class_5603(x, y, z, xRot, yRot, zRot);
    }
}
