package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.PixelScale;
import com.galvomex.fantasy.core.ui.ResolvedTheme;
import com.galvomex.fantasy.core.ui.Skin;
import com.galvomex.fantasy.core.ui.TextStyle;
import com.galvomex.fantasy.core.ui.ThemeSprite;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Everything a themed screen paints.  Holds the canvas, the font and the
 * theme, which is fixed when the painter is built.
 */
public final class ThemePainter {

    /** The shared icon sheet. */
    public static final class_2960 ICONS =
            Fantasy.id("textures/gui/icons.png");

    /** Id → resolved texture. */
    private static final Map<Id, class_2960> TEXTURES = new HashMap<>();

    private final GuiCanvas canvas;
    private final class_327 font;
    private final ResolvedTheme theme;

    /** Most tiles a single slice is tiled into before it is stretched instead. */
    private static final int MAX_TILES = 256;

    /** Paints with whatever {@link Themes#current()} is at construction. */
    public ThemePainter(GuiCanvas canvas, class_327 font) {
        this(canvas, font, Themes.current());
    }

    /** Paints against a specific, explicit theme. */
    public ThemePainter(GuiCanvas canvas, class_327 font, ResolvedTheme theme) {
        this.canvas = canvas;
        this.font = font;
        this.theme = theme;
    }

    public GuiCanvas canvas() { return canvas; }
    public class_327 font() { return font; }
    public ResolvedTheme theme() { return theme; }

    /** Shorthand for the theme's color at {@code key}. */
    public int color(String key) { return theme.color(key); }

    private static class_2960 texture(Id id) {
        // Resolved once per Id and kept for the life of the class; every painter shares this
        // cache.
        return TEXTURES.computeIfAbsent(id, Lookup::identifier);
    }

    // ---------- skins ----------

    /**
     * Paints every layer of the skin that lives at {@code key}, inside
     * the box {@code (x, y, w, h)}, with a mid-grey tint.
     */
    public void skin(String key, int x, int y, int w, int h) {
        // -8355712 is 0xFF808080: opaque, with 0x80 in each color channel.
        skin(key, x, y, w, h, -8355712);
    }

    /** As {@link #skin(String, int, int, int, int)}, with the caller's
     * tint driving every {@code tinted} layer of the skin. */
    public void skin(String key, int x, int y, int w, int h, int tint) {
        paint(theme.skin(key), x, y, w, h, tint);
    }

    /**
     * Paints the first key in {@code keys} the theme actually paints;
     * if none does, the last key is painted anyway.
     */
    public void skinFirst(int x, int y, int w, int h, int tint, String... keys) {
        for (String key : keys) {
            if (theme.paints(key)) {
                skin(key, x, y, w, h, tint);
                return;
            }
        }
        // Precondition: keys is non-empty, or this index throws. The last key is the fallback even
        // when the theme does not paint it.
        skin(keys[keys.length - 1], x, y, w, h, tint);
    }

    /** Paints one skin value into the box, every layer in order. */
    public void paint(Skin skin, int x, int y, int w, int h, int tint) {
        for (Skin.Layer layer : skin.layers()) {
            int i = layer.inset();
            // The inset shrinks all four sides. For example, inset 2 on a 20×10 box gives 16×6 at
            // (x+2, y+2).
            int bx = x + i, by = y + i, bw = w - 2 * i, bh = h - 2 * i;
            // A layer whose inset leaves no area is skipped, and the later layers are still
            // painted.
            if (bw <= 0 || bh <= 0) {
                continue;
            }
            if (layer instanceof Skin.Fill fill) {
                fill(fill, bx, by, bw, bh, tint);
            } else if (layer instanceof Skin.Border border) {
                border(border, bx, by, bw, bh);
            } else if (layer instanceof Skin.Bevel bevel) {
                bevel(bevel, bx, by, bw, bh);
            } else if (layer instanceof Skin.Texture texture) {
                nineSlice(texture, bx, by, bw, bh);
            }
        }
    }

    private void fill(Skin.Fill fill, int x, int y, int w, int h, int tint) {
        // A tinted fill ignores the skin's top and bottom colors. It is one flat color, so band()
        // takes its single-fill path.
        int top = fill.tinted() ? shadeTint(tint, fill.shade()) : fill.top();
        int bottom = fill.tinted() ? top : fill.bottom();
        // The clamp keeps at least one core row or column. For example, min(w, h) = 5 allows cut
        // 2: two rows at the top, two at the bottom and a one-row core.
        int cut = Math.min(fill.cut(), (Math.min(w, h) - 1) / 2);
        // Stepped corners: `cut` one-pixel rows at the top and bottom,
        // each indented, around the full-width core.
        for (int row = 0; row < cut; row++) {
            int k = Skin.cutIndent(cut, row, h);
            // The row position inside the full fill is passed along, so each one-pixel corner row
            // takes its own slice of the gradient.
            band(fill, x + k, y + row, w - 2 * k, 1, top, bottom, k, row, w, h);
            band(fill, x + k, y + h - 1 - row, w - 2 * k, 1, top, bottom, k, h - 1 - row, w, h);
        }
        band(fill, x, y + cut, w, h - 2 * cut, top, bottom, 0, cut, w, h);
    }

    /**
     * A shade up to 1 darkens the tint through Argb.shade. Above 1, the tint is mixed toward white
     * by shade - 1, capped at 1. For example, 1.25 gives 25% white, and 2.0 or more gives full
     * white.
     */
    private static int shadeTint(int tint, double shade) {
        return shade <= 1.0 ? Argb.shade(tint, shade)
                : Argb.mix(tint, 0xFFFFFFFF, Math.min(1.0, shade - 1.0));
    }

    /** One flat-or-gradient run; {@code col0}/{@code row0} give its
     * position inside the fill's full extent so a shared gradient lines up
     * across the stepped corners. */
    private void band(Skin.Fill fill, int x, int y, int w, int h, int top, int bottom,
                      int col0, int row0, int fullWidth, int fullHeight) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (top == bottom) {
            canvas.fill(x, y, x + w, y + h, top);
        } else if (fill.horizontal()) {
            // The first and last columns are mapped onto 0..1 across the full width. For example,
            // fullWidth 11, col0 2 and w 7 give t0 = 0.2 and t1 = 0.8. A width of 1 or less would
            // divide by zero, so both ends take the top color.
            double t0 = fullWidth <= 1 ? 0 : (double) col0 / (fullWidth - 1);
            double t1 = fullWidth <= 1 ? 0 : (double) (col0 + w - 1) / (fullWidth - 1);
            canvas.gradientAcross(x, y, x + w, y + h, Argb.mix(top, bottom, t0), Argb.mix(top, bottom, t1));
        } else {
            double t0 = fullHeight <= 1 ? 0 : (double) row0 / (fullHeight - 1);
            double t1 = fullHeight <= 1 ? 0 : (double) (row0 + h - 1) / (fullHeight - 1);
            canvas.gradient(x, y, x + w, y + h, Argb.mix(top, bottom, t0), Argb.mix(top, bottom, t1));
        }
    }

    private void border(Skin.Border border, int x, int y, int w, int h) {
        int c = border.color();
        // A fully transparent border draws nothing.
        if (Argb.alpha(c) == 0) {
            return;
        }
        int t = border.thickness(w, h);
        int ends = border.endRows(w, h);
        for (int row = 0; row < h; row++) {
            // The rows between the end rows are drawn as two vertical fills, but only when at
            // least one such row exists. Setting row to h - ends - 1 lets the loop increment land
            // on the first bottom end row. With ends 0, this happens at row 0: the whole height
            // becomes two vertical runs and the loop ends.
            if (row == ends && h - ends > ends) {
                // Vertical runs: full-thickness spans between the end rows.
                canvas.fill(x, y + ends, x + t, y + h - ends, c);
                canvas.fill(x + w - t, y + ends, x + w, y + h - ends, c);
                row = h - ends - 1;
                continue;
            }
            // span holds two half-open runs, [span[0], span[1]) and [span[2], span[3]), relative
            // to x.
            int[] span = border.row(row, w, h);
            canvas.fill(x + span[0], y + row, x + span[1], y + row + 1, c);
            canvas.fill(x + span[2], y + row, x + span[3], y + row + 1, c);
        }
    }

    private void bevel(Skin.Bevel bevel, int x, int y, int w, int h) {
        // Sunken swaps the two colors, so the light edge ends up bottom-right.
        int light = bevel.sunken() ? bevel.dark() : bevel.light();
        int dark = bevel.sunken() ? bevel.light() : bevel.dark();
        // Each k paints one nested ring. The loop stops when the next ring would be 1 px or less
        // wide or tall. The top-right and bottom-left pixels of each ring get neither color.
        for (int k = 0; k < bevel.width() && w - 2 * k > 1 && h - 2 * k > 1; k++) {
            int x0 = x + k, y0 = y + k, x1 = x + w - k, y1 = y + h - k;
            // Each half is skipped on its own when its color is fully transparent.
            if (Argb.alpha(light) != 0) {
                canvas.fill(x0, y0, x1 - 1, y0 + 1, light);
                canvas.fill(x0, y0 + 1, x0 + 1, y1 - 1, light);
            }
            if (Argb.alpha(dark) != 0) {
                canvas.fill(x0 + 1, y1 - 1, x1, y1, dark);
                canvas.fill(x1 - 1, y0 + 1, x1, y1 - 1, dark);
            }
        }
    }

    /** Nine-slice over one texture region. */
    private void nineSlice(Skin.Texture t, int x, int y, int w, int h) {
        class_2960 tex = texture(t.texture());
        int l = t.left(), r = t.right(), top = t.top(), b = t.bottom();
        // Drawn box smaller than the margins: shrink the margins
        // proportionally so they fit the box.
        if (l + r > w) { l = w * l / Math.max(1, l + r); r = w - l; }
        if (top + b > h) { top = h * top / Math.max(1, top + b); b = h - top; }

        // Source rectangles use the texture's own margins, not the shrunk l/r/top/b. Shrunk
        // corners therefore squeeze the full corner art.
        int cw = t.regionWidth() - t.left() - t.right();    // region centre
        int ch = t.regionHeight() - t.top() - t.bottom();
        int u0 = t.u(), v0 = t.v();
        int u1 = u0 + t.left(), v1 = v0 + t.top();           // centre origin
        int u2 = u0 + t.regionWidth() - t.right(), v2 = v0 + t.regionHeight() - t.bottom();
        // These are 0 when the margins were shrunk to fit; region() skips empty slices.
        int midW = w - l - r, midH = h - top - b;

        // Corners — never tiled.
        region(tex, t, x, y, l, top, u0, v0, t.left(), t.top(), false);
        region(tex, t, x + w - r, y, r, top, u2, v0, t.right(), t.top(), false);
        region(tex, t, x, y + h - b, l, b, u0, v2, t.left(), t.bottom(), false);
        region(tex, t, x + w - r, y + h - b, r, b, u2, v2, t.right(), t.bottom(), false);
        // Edges: stretched or tiled.
        region(tex, t, x + l, y, midW, top, u1, v0, cw, t.top(), t.tile());
        region(tex, t, x + l, y + h - b, midW, b, u1, v2, cw, t.bottom(), t.tile());
        // The left and right edges repeat vertically; the top and bottom edges repeat
        // horizontally.
        region(tex, t, x, y + top, l, midH, u0, v1, t.left(), ch, t.tile());
        region(tex, t, x + w - r, y + top, r, midH, u2, v1, t.right(), ch, t.tile());
        // Centre.
        region(tex, t, x + l, y + top, midW, midH, u1, v1, cw, ch, t.tile());
    }

    /** One slice: stretch, or blit repeated at natural size (tiling that
     * would need more than {@link #MAX_TILES} blits stretches instead). */
    private void region(class_2960 tex, Skin.Texture t,
                        int x, int y, int w, int h, int u, int v, int rw, int rh, boolean tile) {
        if (w <= 0 || h <= 0 || rw <= 0 || rh <= 0) {
            return;
        }
        // Tiles are counted rounding up. For example, w 50 and rw 16 give 4 columns, and h 20 and
        // rh 16 give 2 rows: 8 blits. The long cast keeps the product from overflowing. Past
        // MAX_TILES, the slice is stretched once.
        if (tile && (long) ((w + rw - 1) / rw) * ((h + rh - 1) / rh) <= MAX_TILES) {
            for (int dy = 0; dy < h; dy += rh) {
                // The last tile in each row and column is clipped, not scaled. Its source size
                // equals its drawn size, so it shows the slice's top-left part.
                int ph = Math.min(rh, h - dy);
                for (int dx = 0; dx < w; dx += rw) {
                    int pw = Math.min(rw, w - dx);
                    canvas.blit(tex, x + dx, y + dy, pw, ph, u, v, pw, ph,
                            t.textureWidth(), t.textureHeight());
                }
            }
        } else {
            canvas.blit(tex, x, y, w, h, u, v, rw, rh, t.textureWidth(), t.textureHeight());
        }
    }

    // ---------- hit testing ----------

    /** Point-in-rect, inclusive at the top-left, exclusive at the
     * bottom-right. */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: a point on x + w or y + h belongs to the neighbouring box, so adjacent
        // boxes never both claim it.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---------- sprites ----------

    /** Draws the {@code key} sprite, if the theme packs one, at its top-left. */
    public boolean sprite(String key, int x, int y) {
        Optional<ThemeSprite> sprite = theme.sprite(key);
        sprite.ifPresent(s -> drawSprite(s, x + s.offsetX(), y + s.offsetY(),
                s.width(), s.height(), false, false));
        return sprite.isPresent();
    }

    /** Centres the sprite horizontally on {@code cx}. */
    public boolean spriteCentred(String key, int cx, int y) {
        Optional<ThemeSprite> sprite = theme.sprite(key);
        // Integer halving. For example, a 7-wide sprite spans cx-3..cx+3, while an 8-wide one
        // spans cx-4..cx+3.
        sprite.ifPresent(s -> drawSprite(s, cx - s.width() / 2 + s.offsetX(),
                y + s.offsetY(), s.width(), s.height(), false, false));
        return sprite.isPresent();
    }

    /** Draws the sprite stretched into an explicit box, ignoring its offsets. */
    public boolean spriteIn(String key, int x, int y, int w, int h) {
        Optional<ThemeSprite> sprite = theme.sprite(key);
        sprite.ifPresent(s -> drawSprite(s, x, y, w, h, false, false));
        return sprite.isPresent();
    }

    private void drawSprite(ThemeSprite s, int x, int y, int w, int h,
                            boolean mirrorX, boolean mirrorY) {
        // Mirroring starts u/v at the region's far edge and passes a negative region size, so the
        // source is read backwards.
        canvas.blit(texture(s.texture()), x, y, w, h,
                mirrorX ? (float) (s.u() + s.width()) : s.u(),
                mirrorY ? (float) (s.v() + s.height()) : s.v(),
                mirrorX ? -s.width() : s.width(),
                mirrorY ? -s.height() : s.height(),
                s.textureWidth(), s.textureHeight());
    }

    /**
     * Draws the {@code corner} sprite, mirrored as needed, into all four
     * corners of the given frame.
     */
    public void corners(int x, int y, int w, int h) {
        theme.sprite("corner").ifPresent(s -> {
            // offsetX insets the sprite from both the left and right frame edges, and offsetY from
            // both the top and bottom. For example, x 10, w 100, sprite width 8 and offset 2 put
            // the copies at 12 and 100.
            int o = s.offsetX();
            int ox = x + o, oy = y + s.offsetY();
            int fx = x + w - s.width() - o, fy = y + h - s.height() - s.offsetY();
            drawSprite(s, ox, oy, s.width(), s.height(), false, false);
            drawSprite(s, fx, oy, s.width(), s.height(), true, false);
            drawSprite(s, ox, fy, s.width(), s.height(), false, true);
            drawSprite(s, fx, fy, s.width(), s.height(), true, true);
        });
    }

    /** Paints the {@code window} skin and its corner sprites. */
    public void window(int x, int y, int w, int h) {
        skin("window", x, y, w, h);
        corners(x, y, w, h);
    }

    /** The medal in a {@code size}-px square at (x, y): the {@code medal}
     * sprite, or the {@code medal} skin if the theme has no sprite, then
     * {@code number} centred on it; a fractional offset is applied by
     * translating the canvas. */
    public void medal(int x, int y, int size, String number) {
        // With no medal sprite, the medal skin is painted instead.
        if (!spriteIn("medal", x, y, size, size)) {
            skin("medal", x, y, size, size);
        }
        class_2561 text = literal(number);
        // left may be fractional, for example 4.5. The whole part goes into the x coordinate and
        // only the fraction is applied through the canvas.
        float left = PixelScale.centred(size, width("medal", text));
        int whole = (int) Math.floor(left);
        // For example, size 16 gives top = y + 4.
        int top = y + (size - 7) / 2;
        if (left == whole) {
            text("medal", text, x + whole, top);
        } else {
            canvas.scaled(left - whole, 0f, 1f,
                    () -> text("medal", text, x + whole, top));
        }
    }

    /** A portrait with its crest: see
     * {@link #portrait(int, int, int, int, boolean, Runnable)}. */
    public void portrait(int x, int y, int w, int h, Runnable model) {
        portrait(x, y, w, h, true, model);
    }

    /** Backdrop skin, ground strip if the theme has one, the model drawn
     * by {@code model}, then the {@code portrait} overlay and, if
     * {@code crest}, the crest sprite in front of it. */
    public void portrait(int x, int y, int w, int h, boolean crest, Runnable model) {
        skin("portrait_backdrop", x, y, w, h);
        // The strip is at least 9 px tall, or h / 9 when that is larger (h 120 gives 13). It is
        // inset 1 px from the sides and bottom.
        if (!theme.skin("portrait_ground").isEmpty()) {
            skin("portrait_ground", x + 1, y + h - Math.max(9, h / 9) - 1,
                    w - 2, Math.max(9, h / 9));
        }
        // Order matters: backdrop and ground go behind the model, and the overlay and crest go in
        // front.
        model.run();
        // The overlay and crest belong in front of the model.
        canvas.inFrontOfItem(() -> {
            skin("portrait", x, y, w, h);
            if (crest) spriteCentred("crest", x + w / 2, y);
        });
    }

    // ---------- text ----------

    /** Only the title and heading roles have fonts of their own; every
     * other role uses the body font. */
    private static String fontRole(String role) {
        // For example, "button" and "medal" both resolve to "body".
        return role.equals("title") || role.equals("heading") ? role : "body";
    }

    /**
     * The role's font, if the theme sets one, applied to {@code text}.
     */
    public class_2561 styled(String role, class_2561 text) {
        return styled(theme, role, text);
    }

    private static class_2561 styled(ResolvedTheme theme, String role, class_2561 text) {
        // With no font set for the role, the text comes back unchanged.
        return theme.font(fontRole(role))
                .<class_2561>map(id -> ThemeFonts.withFont(text, id))
                .orElse(text);
    }

    /** Styled width, so measured layouts match what the next draw renders. */
    public int width(String role, class_2561 text) {
        return font.method_27525(styled(role, text));
    }

    /** Styled width against the current theme, for callers without a
     * painter. */
    public static int width(class_327 font, String role, class_2561 text) {
        // Themes.current() is read at call time, so this can differ from a painter built with an
        // explicit theme.
        return font.method_27525(styled(Themes.current(), role, text));
    }

    /** Draws styled text with the role's shadow treatment; returns the
     * width drawn. */
    public int text(String role, class_2561 text, int x, int y) {
        // The styled text is both drawn and measured, so the returned width equals width(role,
        // text).
        text = styled(role, text);
        draw(theme.text(role), text, x, y);
        return font.method_27525(text);
    }

    public int text(String role, String text, int x, int y) {
        return text(role, literal(text), x, y);
    }

    /** Right-aligns against {@code right}. */
    public void textRight(String role, class_2561 text, int right, int y) {
        text(role, text, right - width(role, text), y);
    }

    public void textCentred(String role, class_2561 text, int centreX, int y) {
        // Odd widths round the half down, which puts the text half a pixel left.
        text(role, text, centreX - width(role, text) / 2, y);
    }

    /** Draws an already laid-out line with the role's shadow treatment. */
    public void line(String role, class_5481 line, int x, int y) {
        // No role font is applied to an already laid-out line. A line meant to use the role font
        // must be laid out from styled text.
        TextStyle style = theme.text(role);
        switch (style.shadow()) {
            case NONE -> canvas.text(font, line, x, y, style.color(), false);
            case VANILLA -> canvas.text(font, line, x, y, style.color(), true);
            case CUSTOM -> {
                canvas.text(font, line, x + 1, y + 1, style.shadowColor(), false);
                canvas.text(font, line, x, y, style.color(), false);
            }
            case OUTLINE -> {
                // The outline goes down first so the text covers it. Only the four direct
                // neighbours are used; there are no diagonals.
                for (int[] d : OUTLINE) {
                    canvas.text(font, line, x + d[0], y + d[1], style.shadowColor(), false);
                }
                canvas.text(font, line, x, y, style.color(), false);
            }
        }
    }

    private static final int[][] OUTLINE = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1} };

    private void draw(TextStyle style, class_2561 text, int x, int y) {
        switch (style.shadow()) {
            case NONE -> canvas.text(font, text, x, y, style.color(), false);
            case VANILLA -> canvas.text(font, text, x, y, style.color(), true);
            case CUSTOM -> {
                // Drop shadow: duplicate at (+1,+1) in the shadow color,
                // then the text proper.
                canvas.text(font, text, x + 1, y + 1, style.shadowColor(), false);
                canvas.text(font, text, x, y, style.color(), false);
            }
            case OUTLINE -> {
                // Four-neighbour outline in the shadow color, then the text.
                for (int[] d : OUTLINE) {
                    canvas.text(font, text, x + d[0], y + d[1], style.shadowColor(), false);
                }
                canvas.text(font, text, x, y, style.color(), false);
            }
        }
    }

    /** Truncates with an ellipsis to fit {@code maxWidth} (styled). */
    public class_2561 fit(String role, class_2561 text, int maxWidth) {
        // Text that already fits is returned as the same component, styling intact.
        if (width(role, text) <= maxWidth) {
            return text;
        }
        String dots = "...";
        // Cut the plain text by pixel width, leaving room for the dots.
        String head = font.method_27527()
                .method_27494(text.getString(),
                        Math.max(0, maxWidth - width(role, literal(dots))),
                        styled(role, class_2561.method_43473()).method_10866());
        // The result is a new literal: any styling on the original component is not carried over.
        // Trailing spaces are stripped so no gap shows before the dots.
        return literal(head.stripTrailing() + dots);
    }

    // ---------- icons ----------

    /** Draws an icon from the shared sheet at its natural size. */
    public void icon(UiIcon icon, int x, int y) {
        // The icon is drawn unscaled from a sheet 128 px wide.
        canvas.blit(ICONS, x, y, icon.width(), icon.height(),
                icon.u(), icon.v(), icon.width(), icon.height(),
                128, UiIcon.SHEET_HEIGHT);
    }

    // ---------- items ----------

    public void item(class_1799 stack, int x, int y) {
        canvas.item(stack, x, y);
    }

    // ---------- components ----------

    /** Shorthand for a literal text component. */
    public static class_5250 literal(String text) {
        return class_2561.method_43470(text);
    }
}
