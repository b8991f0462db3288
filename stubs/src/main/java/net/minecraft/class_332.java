// Stand-in for Minecraft's GUI graphics (intermediary class_332): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws nothing; keeps the strings it was asked to draw so the stand-in start can print them. */
public class class_332 {
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public class_332(int width, int height) { this.width = width; this.height = height; }

    public int method_51421() { return width; }
    public int method_51443() { return height; }
    public Matrix3x2fStack method_51448() { return pose; }
    public void method_71048() {}
    public void method_25294(int x0, int y0, int x1, int y1, int argb) { shape("fill", x0, y0, x1, y1); }
    public void method_25296(int x0, int y0, int x1, int y1, int top, int bottom) { shape("fill", x0, y0, x1, y1); }
    public void method_51439(class_327 font, class_2561 text, int x, int y, int argb, boolean shadow) { drawn(text.getString(), x, y); }
    public void method_51430(class_327 font, class_5481 text, int x, int y, int argb, boolean shadow) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        drawn(out.toString(), x, y);
    }

    /** A string drawn, and where on the screen it starts (after the pose's transform). */
    public record Drawn(String text, float x, float y) {}
    private final List<Drawn> drawn = new ArrayList<>();

    private void drawn(String text, int x, int y) {
        texts.add(text);
        org.joml.Vector2f at = pose.transformPosition(x, y, new org.joml.Vector2f());
        drawn.add(new Drawn(text, at.x, at.y));
    }

    /** Host side: the strings drawn so far, with their places. */
    public List<Drawn> drawn() { return drawn; }
    public void method_25302(class_10799.Pipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) { shape("sprite " + texture, x, y, x + width, y + height); }
    public void method_52706(class_10799.Pipeline pipeline, class_2960 sprite, int x, int y, int width, int height) { shape("sprite " + sprite, x, y, x + width, y + height); }
    public void method_52707(class_10799.Pipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) { shape("sprite " + sprite, x, y, x + width, y + height); }
    public void method_51438(class_327 font, class_2561 text, int x, int y) {}
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {}
    public void method_51445(class_1799 stack, int x, int y) {}
    /** An item's count and decorations (the mod's GuiGraphicsMixin draws after it). */
    public void method_51432(class_327 font, class_1799 stack, int x, int y, String text) {}
    public void method_44379(int x0, int y0, int x1, int y1) {}
    public void method_44380() {}
    public void method_70856(class_10017 state, float size, Vector3f translation, Quaternionf rotation, Quaternionf cameraRotation,
            int x0, int y0, int x1, int y1) {}

    private final List<String> shapes = new ArrayList<>();

    /** A sprite or fill drawn, with its size on the screen (after the pose's transform). */
    private void shape(String what, int x0, int y0, int x1, int y1) {
        org.joml.Vector2f a = pose.transformPosition(x0, y0, new org.joml.Vector2f()), b = pose.transformPosition(x1, y1, new org.joml.Vector2f());
        float width = Math.abs(b.x - a.x), height = Math.abs(b.y - a.y);
        if (width > 0 && height > 0) shapes.add(what + " " + size(width) + "x" + size(height)); // an empty one shows nothing
    }

    private static String size(float length) {
        return length == Math.round(length) ? String.valueOf(Math.round(length)) : String.format(java.util.Locale.ROOT, "%.1f", length);
    }

    /** Host side: the sprites and fills drawn so far, with their sizes. */
    public List<String> shapes() { return shapes; }

    /** Host side: the strings drawn so far. */
    public List<String> texts() { return texts; }
}
