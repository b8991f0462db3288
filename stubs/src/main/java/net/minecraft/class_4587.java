// Stand-in for Minecraft's pose stack (intermediary class_4587): only what the mod uses.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> poses = new ArrayDeque<>();

    public class_4587() { poses.push(new class_4665(new Matrix4f())); }

    public void method_22903() { poses.push(new class_4665(new Matrix4f(poses.peek().pose))); }
    public void method_22909() { poses.pop(); }
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }
    public void method_46416(float x, float y, float z) { poses.peek().pose.translate(x, y, z); }
    public void method_22905(float x, float y, float z) { poses.peek().pose.scale(x, y, z); }
    public void method_22907(Quaternionf rotation) { poses.peek().pose.rotate(rotation); }
    public void method_49278(Quaternionf rotation, float x, float y, float z) { poses.peek().pose.rotateAround(rotation, x, y, z); }

    /** One pose: its transform. */
    public static final class class_4665 {
        /**
         * Only the position matrix; the game's pose also keeps a normal matrix that scale and
         * rotate update.
         */
        final Matrix4f pose;

        class_4665(Matrix4f pose) { this.pose = pose; }
    }
}
