// Stand-in for Minecraft's player model (intermediary class_591): only what the mod uses.
package net.minecraft;

public class class_591 {
    /** The player mesh: the parts the mod looks up (its head). */
    public static class_5609 method_32028(class_5605 deformation, boolean slim) {
        class_5609 mesh = new class_5609();
        mesh.method_32111().method_32117("head", class_5606.method_32108(), class_5603.field_27701);
        return mesh;
    }
}
