package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.render.CrawlRender;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1068;
import net.minecraft.class_10799;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.minecraft.class_897;
import net.minecraft.class_9848;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A thin drawing canvas over the vanilla GUI graphics, so the screens and the HUD draw through one
 * place instead of calling the engine directly.
 */
public final class GuiCanvas {
    private final class_332 graphics;

    public static final boolean FLEXIBLE_EFFECT_PANELS = true;

    public GuiCanvas(class_332 graphics) {
        this.graphics = graphics;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        graphics.method_25294(x0, y0, x1, y1, argb);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        graphics.method_25296(x0, y0, x1, y1, top, bottom);
    }

    public void text(class_327 font, class_2561 text, int x, int y, int argb, boolean shadow) {
        graphics.method_51439(font, text, x, y, argb, shadow);
    }

    public void text(class_327 font, class_5481 text, int x, int y, int argb, boolean shadow) {
        graphics.method_51430(font, text, x, y, argb, shadow);
    }

    /** Draws the player's skin face, falling back to the default skin when the player is unknown. */
    public void playerFace(UUID player, int x, int y, int size) {
        // With no connection or no entry for the player, the default skin for that UUID is used,
        // so a face is always drawn.
        var connection = class_310.method_1551().method_1562();
        class_640 info = connection == null ? null : connection.method_2871(player);
        class_8685 skin = info != null ? info.method_52810() : class_1068.method_4648(player);
        class_7532.method_52722(graphics, skin, x, y, size);
    }

    /** Paints a whole texture of {@code textureWidth} x {@code textureHeight} into the given box. */
    public void texture(class_2960 texture, int x, int y, int width, int height, int textureWidth, int textureHeight) {
        graphics.method_25302(class_10799.field_56883, texture, x, y, 0.0F, 0.0F, width, height, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    /** Paint a colour wash over a rectangle, top colour to bottom. */
    public void gradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        graphics.method_25296(x0, y0, x1, y1, top, bottom);
    }

    /** Paint a colour wash over a rectangle, left colour to right. */
    public void gradientAcross(int x0, int y0, int x1, int y1, int left, int right) {
        // An empty or inverted box draws nothing; otherwise the swapped size would go negative.
        if (x1 > x0 && y1 > y0) {
            Matrix3x2fStack pose = graphics.method_51448();
            pose.pushMatrix();
            try {
                // Turn the vertical gradient on its side so it runs from left to right.
                pose.mul(new Matrix3x2f(0.0F, -1.0F, 1.0F, 0.0F, x0, y1));
                // Width and height are swapped because the rotation swaps the axes.
                graphics.method_25296(0, 0, y1 - y0, x1 - x0, left, right);
            } finally {
                pose.popMatrix();
            }
        }
    }

    /**
     * Blit a texture region. A non-positive size draws nothing.
     */
    public void blit(
            class_2960 texture,
            int x, int y,
            int width, int height,
            float u, float v,
            int regionWidth, int regionHeight,
            int textureWidth, int textureHeight
    ) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.method_25302(class_10799.field_56883, texture,
                x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    /** Runs {@code draw} translated to ({@code x}, {@code y}) and scaled by {@code scale}. */
    public void scaled(float x, float y, float scale, Runnable draw) {
        // The try/finally pops the matrix even if draw throws, so later drawing never inherits the
        // transform. Translating before scaling keeps x and y in unscaled units.
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            draw.run();
        } finally {
            pose.popMatrix();
        }
    }

    public void inFrontOfItem(Runnable draw) {
        draw.run();
    }

    /** Runs {@code draw} on a new layer above what has been drawn so far. */
    public void above(Runnable draw) {
        graphics.method_71048();
        draw.run();
    }

    public void aboveHud(Runnable draw) {
        above(draw);
    }

    public int width() {
        return graphics.method_51421();
    }

    public int height() {
        return graphics.method_51443();
    }

    public void equipmentSlotHint(int x, int y, boolean saddle) {}

    public void effectFrame(int x, int y, boolean ambient) {
        graphics.method_52706(class_10799.field_56883,
                class_2960.method_60656(ambient ? "hud/effect_background_ambient" : "hud/effect_background"), x, y, 24,
                24);
    }

    public void effectPanel(int x, int y, int width, boolean ambient) {
        graphics.method_52706(class_10799.field_56883,
                class_2960.method_60656(ambient ? "container/inventory/effect_background_ambient"
                        : "container/inventory/effect_background"), x, y, width, 32);
    }

    public void effectIcon(class_1293 effect, int x, int y, float alpha) {
        graphics.method_52707(class_10799.field_56883, class_329.method_71644(effect.method_5579()), x, y, 18, 18,
                class_9848.method_61317(alpha));
    }

    /** Draws a pixel pattern: every '#' in {@code rows} is one filled pixel, runs are filled together. */
    public void pixels(int x, int y, String[] rows, int argb) {
        // The column loop runs one past the end so a run that reaches the end of the row still
        // gets filled. For example, ".##." is one fill from x+1 to x+3, and "##" is closed at
        // column 2. Any character but '#' is off, rows may differ in length, and an empty row
        // draws nothing.
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            int start = -1;
            for (int column = 0; column <= line.length(); column++) {
                boolean on = column < line.length() && line.charAt(column) == '#';
                if (on && start < 0) {
                    start = column;
                } else if (!on && start >= 0) {
                    fill(x + start, y + row, x + column, y + row + 1, argb);
                    start = -1;
                }
            }
        }
    }

    public void tooltip(class_327 font, class_2561 text, int mouseX, int mouseY) {
        graphics.method_51438(font, text, mouseX, mouseY);
    }

    public void tooltip(class_327 font, List<class_2561> lines, int mouseX, int mouseY) {
        // An empty list draws nothing.
        if (lines.isEmpty()) {
            return;
        }
        graphics.method_51434(font, lines, mouseX, mouseY);
    }

    public void item(class_1799 stack, int x, int y) {
        graphics.method_51445(stack, x, y);
    }

    /**
     * Each clip must be matched by endClip.
     */
    public void clip(int x0, int y0, int x1, int y1) {
        graphics.method_44379(x0, y0, x1, y1);
    }

    public void endClip() {
        graphics.method_44380();
    }

    /**
     * The side strips skip the corner rows, so no pixel is filled twice and a translucent colour
     * stays even.
     */
    public void outline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Draws the entity following the mouse, as the inventory screen does. */
    public void entity(class_1309 entity, int x0, int y0, int x1, int y1, int scale, float mouseX, float mouseY) {
        CrawlRender.preview(() -> class_490.method_2486(graphics, x0, y0, x1, y1, scale, 0.25F, mouseX, mouseY, entity));
    }

    /** Draws the entity turned by {@code yaw} and tilted by {@code pitch}, both in degrees. */
    public void entityTurned(class_1309 entity, int x0, int y0, int x1, int y1, float size, float yaw, float pitch) {
        // Converts degrees to radians (pi / 180). The pitch is negated.
        Quaternionf tilt = new Quaternionf().rotateX(-pitch * 0.017453292F);
        // A half turn about Z, then the tilt. The tilt is also passed on its own to the draw.
        Quaternionf rotation = new Quaternionf().rotateZ(3.1415927F).mul(tilt);
        CrawlRender.preview(() -> drawTurned(entity, x0, y0, x1, y1, size, yaw, rotation, tilt));
    }

    /** The offset that puts the middle of a model of the given height at the origin. */
    private static Vector3f centring(Quaternionf rotation, float height) {
        // For example, with only the Z half turn and a height of 2, (0,1,0) turns to (0,-1,0), and
        // negating it gives (0,1,0).
        return rotation.transform(new Vector3f(0.0F, height / 2.0F, 0.0F)).negate();
    }

    private static class_10017 turnedState(class_1309 entity, float yaw) {
        class_897<? super class_1309, ?> renderer = class_310.method_1551().method_1561().method_3953(entity);
        class_10017 state = renderer.method_62425(entity, 1.0F);
        state.field_61823.clear();
        state.field_61821 = 0;
        if (state instanceof class_10042 living) {
            living.field_53446 = 180.0F + yaw;
            living.field_53447 = 0.0F;
            living.field_53448 = 0.0F;
        }
        return state;
    }

    private void drawTurned(class_1309 entity, int x0, int y0, int x1, int y1, float size, float yaw,
            Quaternionf rotation, Quaternionf tilt) {
        class_10017 state = turnedState(entity, yaw);
        // Full brightness, so the preview does not depend on the light where the entity stands.
        state.field_61820 = 15728880;
        graphics.method_70856(state, size, centring(rotation, state.field_53330), rotation, tilt, x0, y0, x1, y1);
    }

    /** The classic grey panel: black rim, light top-left bevel, dark bottom-right bevel. */
    public void panel(int x, int y, int w, int h) {
        // The four rim strips skip the corner pixels, so the corners stay unpainted. The grey body
        // is filled before the 2-pixel bevels so the bevels paint over it.
        fill(x + 1, y, x + w - 1, y + 1, 0xFF000000);
        fill(x + 1, y + h - 1, x + w - 1, y + h, 0xFF000000);
        fill(x, y + 1, x + 1, y + h - 1, 0xFF000000);
        fill(x + w - 1, y + 1, x + w, y + h - 1, 0xFF000000);
        fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        fill(x + 1, y + 1, x + w - 3, y + 3, 0xFFFFFFFF);
        fill(x + 1, y + 3, x + 3, y + h - 3, 0xFFFFFFFF);
        fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        fill(x + w - 3, y + 3, x + w - 1, y + h - 3, 0xFF555555);
    }

    /**
     * The top and left get light, the bottom and right get dark. The top-right and bottom-left
     * corner pixels are left unpainted.
     */
    public void raised(int x, int y, int w, int h, int light, int dark, int fill) {
        fill(x, y, x + w - 1, y + 1, light);
        fill(x, y + 1, x + 1, y + h - 1, light);
        fill(x + 1, y + h - 1, x + w, y + h, dark);
        fill(x + w - 1, y + 1, x + w, y + h - 1, dark);
        fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /**
     * The same layout as raised, but the first colour still goes top-left, so passing dark first
     * gives a sunken look.
     */
    public void well(int x, int y, int w, int h, int dark, int light, int fill) {
        fill(x, y, x + w - 1, y + 1, dark);
        fill(x, y + 1, x + 1, y + h - 1, dark);
        fill(x + 1, y + h - 1, x + w, y + h, light);
        fill(x + w - 1, y + 1, x + w, y + h - 1, light);
        fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }
}
