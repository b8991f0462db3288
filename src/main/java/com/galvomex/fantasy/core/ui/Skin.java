package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface painted one layer at a time, bottom to top as written:
 *
 * <ul>
 *   <li>{@link Fill} a flat colour ({@code "#RRGGBB"}/{@code "#AARRGGBB"}), a vertical or
 *       horizontal gradient, or {@code "tint"}, shaded by {@code shade};</li>
 *   <li>{@link Border}, a ring of constant {@code width}, optionally with {@code cut} corners;</li>
 *   <li>{@link Bevel} the 3D edge, {@code sunken} inverted;</li>
 *   <li>{@link Texture} paint from a texture: stretched by default, repeated with {@code tile}.</li>
 * </ul>
 *
 * Every layer takes {@code inset}: shrink its rectangle inward (negative grows it).
 *
 * @param layers bottom to top
 */
public record Skin(List<Layer> layers) {

    /** A skin that paints nothing. */
    public static final Skin NONE = new Skin(List.of());

    /** The largest corner cut a theme may ask for, in pixels. */
    static final int MAX_CUT = 64;

    /** The largest texture size or region edge a theme may give, in pixels. */
    static final int MAX_PIXELS = 4096;

    public Skin {
        // List.copyOf gives an unmodifiable list and throws on a null layer. Later changes to the
        // caller's list never reach the skin.
        layers = List.copyOf(layers);
    }

    /**
     * How far in from each end of {@code row} a shape clipped by {@code cut} starts, in a
     * rectangle {@code height} rows tall.
     */
    public static int cutIndent(int cut, int row, int height) {
        // The indent shrinks by one pixel for each row away from the nearer end. With cut 3 and
        // height 10: row 0 gives 3, row 1 gives 2, row 8 gives 2, row 9 gives 3 and row 5 gives 0.
        // The max keeps rows past the cut at 0.
        return Math.max(0, cut - Math.min(row, height - 1 - row));
    }

    public static Skin of(Layer... layers) {
        // List.of rejects null layers, and the constructor copies the list again.
        return new Skin(List.of(layers));
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    /** One visual part of a surface; the set of kinds is closed. */
    public sealed interface Layer permits Fill, Border, Bevel, Texture {
        /** Shrink the layer's rectangle inward by this many pixels; negative grows it. */
        int inset();
    }

    /**
     * A rectangle painted flat, in a vertical or horizontal gradient, or as a tint.
     *
     * @param top/bottom ARGB, graded top-to-bottom, or left-to-right when {@code horizontal};
     *        equal ends are a flat fill. A tint has no colours and uses {@code shade} instead
     */
    public record Fill(int top, int bottom, int inset, int cut, boolean tinted, double shade, boolean horizontal)
            implements Layer {
        public static Fill of(int argb) {
            return new Fill(argb, argb, 0, 0, false, 1.0, false);
        }

        public static Fill of(int argb, int inset) {
            return new Fill(argb, argb, inset, 0, false, 1.0, false);
        }

        public static Fill cut(int argb) {
            // A cut of 1 is what "cut": true reads to.
            return new Fill(argb, argb, 0, 1, false, 1.0, false);
        }

        /** A vertical gradient from {@code top} to {@code bottom}. */
        public static Fill graded(int top, int bottom) {
            return new Fill(top, bottom, 0, 0, false, 1.0, false);
        }

        public static Fill tint(double shade) {
            // A tint's colours are zeros that are never used; its strength comes from shade.
            return new Fill(0, 0, 0, 0, true, shade, false);
        }

        public static Fill tint(double shade, int inset) {
            return new Fill(0, 0, inset, 0, true, shade, false);
        }

        public boolean graded() {
            // A gradient between two equal colours counts as a flat fill.
            return top != bottom;
        }
    }

    /**
     * A ring of flat colour, drawn inward from the rectangle.
     */
    public record Border(int color, int width, int inset, int cut) implements Layer {
        public static Border of(int argb) {
            return new Border(argb, 1, 0, 0);
        }

        public static Border of(int argb, int inset) {
            return new Border(argb, 1, inset, 0);
        }

        public static Border cut(int argb) {
            return new Border(argb, 1, 0, 1);
        }

        /** The ring's width, limited to half the shorter side. */
        public int thickness(int w, int h) {
            // Width 4 on a 6x5 rectangle gives min(4, 5 / 2) = 2, so opposite sides of the ring
            // never overlap.
            return Math.min(width, Math.min(w, h) / 2);
        }

        private int cutOver(int w, int h) {
            // The cut stays below half the shorter side. Cut 64 on a 10x6 rectangle gives (6 - 1)
            // / 2 = 2.
            return Math.min(cut, (Math.min(w, h) - 1) / 2);
        }

        /**
         * How many rows from each end the border's shape differs from a plain ring, at most
         * half the height.
         */
        public int endRows(int w, int h) {
            int t = thickness(w, h);
            int cut = cutOver(w, h);
            // This comes to the larger of cut and thickness, capped at half the height rounded up.
            // t 2 and cut 5 with h 20 give 5; t 3 and cut 1 give 3; h 5 caps either at 3.
            return Math.min((h + 1) / 2, Math.max(cut, t + Math.max(0, cut - t)));
        }

        /**
         * Horizontal extents of the border in a row, as four ints:
         * {@code outerLeft, innerLeft, innerRight, outerRight}. The ring covers
         * {@code outerLeft..innerLeft} and {@code innerRight..outerRight}; a row lying wholly in
         * the top or bottom band has {@code innerLeft == outerRight}.
         */
        public int[] row(int row, int w, int h) {
            int t = thickness(w, h);
            int cut = cutOver(w, h);
            // The outer edge follows the corner cut. The hole is w - 2t by h - 2t, and inner is
            // this row's index within the hole.
            int from = Skin.cutIndent(cut, row, h);
            int to = w - from;
            int innerW = w - 2 * t;
            int innerH = h - 2 * t;
            int inner = row - t;
            // With no hole width, or a row above or below the hole, the whole span from..to is
            // border.
            if (innerW <= 0 || inner < 0 || inner >= innerH) {
                // The row lies in a band: the border covers all of it.
                return new int[] { from, to, to, to };
            }
            // The hole's corners are cut by what is left of the cut after the ring width, so the
            // inner edge stays t pixels in from the outer one. The clamps keep the inner edges
            // inside the outer span. w 10, h 8, t 1, cut 3, row 1 give from 2 and k 3, so {2, 3,
            // 7, 8}.
            int k = t + Skin.cutIndent(Math.max(0, cut - t), inner, innerH);
            return new int[] { from, Math.max(from, k), Math.min(to, w - k), to };
        }
    }

    /**
     * A 3D edge: {@code light} along the top and left, {@code dark} along the bottom and right;
     * {@code sunken} swaps them.
     */
    public record Bevel(int light, int dark, int width, int inset, boolean sunken) implements Layer {
        public static Bevel raised(int light, int dark) {
            return new Bevel(light, dark, 1, 0, false);
        }

        public static Bevel sunken(int light, int dark) {
            return new Bevel(light, dark, 1, 0, true);
        }
    }

    /**
     * Texture paint: the region at {@code u, v} of a {@code textureWidth x textureHeight}
     * texture. Stretched by default, {@code tile}d when asked; the slice insets split the region
     * into corners, edges and centre (nine-slice).
     *
     * @param left/top/right/bottom slice insets inside the region; zero for all is plain
     *        stretch-or-tile
     */
    public record Texture(Id texture, int textureWidth, int textureHeight, int u, int v, int regionWidth,
            int regionHeight, int left, int top, int right, int bottom, boolean tile, int inset)
            implements Layer {
    }

    // -- reading ----------------------------------------------------------

    /**
     * Parse a skin as themes write them: one layer object, or an array of them bottom to top.
     */
    static Skin parse(JsonElement element, String source, String path) {
        // An empty array gives a skin with no layers.
        List<Layer> layers = new ArrayList<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Each element's path carries its index, so errors point at the failing layer.
                layers.add(layer(array.get(i), source, path + "[" + i + "]"));
            }
        } else {
            layers.add(layer(element, source, path));
        }
        return new Skin(layers);
    }

    private static Layer layer(JsonElement element, String source, String path) {
        if (!element.isJsonObject()) {
            throw new DefinitionException(source, path, "expected a layer object but got " + element);
        }
        JsonObjectReader r = new JsonObjectReader(element.getAsJsonObject(), source, path);
        // Exactly one kind key is allowed per object; none or two are refused. This fixes which
        // branch below runs.
        int kinds = (r.has("fill") ? 1 : 0) + (r.has("border") ? 1 : 0) + (r.has("bevel") ? 1 : 0)
                + (r.has("texture") ? 1 : 0);
        if (kinds != 1) {
            throw new DefinitionException(source, path,
                    "a layer needs exactly one of fill, border, bevel or texture");
        }
        // An inset may grow the rectangle by at most 16 pixels or shrink it by at most 64.
        int inset = r.integer("inset", 0, -16, 64);
        Layer layer;
        if (r.has("fill")) {
            // fill is read raw, so it is marked read by hand.
            JsonElement fill = r.raw().get("fill");
            r.ignore("fill");
            // Only the exact string "tint" tints; any other string must parse as a colour.
            boolean tinted = fill.isJsonPrimitive() && fill.getAsJsonPrimitive().isString()
                    && fill.getAsString().equals("tint");
            // [top, bottom] grades; a single colour fills flat; "tint" has no colours and
            // takes its strength from `shade` instead.
            int[] colours = tinted ? new int[2]
                    : fill.isJsonArray() ? colours(fill, 2, source, r.childPath("fill"))
                            : new int[] { colour(fill, source, r.childPath("fill")),
                                colour(fill, source, r.childPath("fill")) };
            // shade is read (0 to 4, default 1.0) before the check below. A non-tint fill keeps
            // 1.0, and one that names shade is refused.
            double shade = r.number("shade", 1.0, 0.0, 4.0);
            if (!tinted && r.has("shade")) {
                throw r.error("shade", "only a \"tint\" fill is shaded");
            }
            // Direction is read for every fill, tints included; anything but the two words is
            // refused.
            String direction = r.string("direction", "vertical");
            if (!direction.equals("vertical") && !direction.equals("horizontal")) {
                throw r.error("direction",
                        "expected \"vertical\" or \"horizontal\" but got \"" + direction + "\"");
            }
            layer = new Fill(colours[0], colours[1], inset, cut(r), tinted, shade,
                    direction.equals("horizontal"));
        } else if (r.has("border")) {
            // Border width is 1 to 16. The colour is required, because colour refuses a missing
            // value.
            layer = new Border(colour(r.raw().get("border"), source, r.childPath("border")),
                    r.integer("width", 1, 1, 16), inset, cut(r));
            r.ignore("border");
        } else if (r.has("bevel")) {
            // light and dark sit inside the bevel object; width (1 to 8) and sunken sit beside it.
            JsonObjectReader bevel = r.object("bevel");
            layer = new Bevel(colour(bevel.raw().get("light"), source, bevel.childPath("light")),
                    colour(bevel.raw().get("dark"), source, bevel.childPath("dark")),
                    r.integer("width", 1, 1, 8), inset, r.bool("sunken", false));
            bevel.ignore("light");
            bevel.ignore("dark");
            bevel.finish();
        } else {
            layer = texture(r, inset);
        }
        // This runs only after every branch has read its keys.
        r.finish();
        return layer;
    }

    /**
     * A corner {@code cut}: {@code true} is a one-pixel cut, {@code false} or absent none, and a
     * number is the cut in pixels.
     */
    private static int cut(JsonObjectReader r) {
        // true and false give 1 and 0, a number must be 0 to MAX_CUT, and absent gives 0. Strings,
        // arrays and objects are refused.
        JsonElement cut = r.raw().get("cut");
        if (cut != null && cut.isJsonPrimitive() && cut.getAsJsonPrimitive().isBoolean()) {
            return r.bool("cut", false) ? 1 : 0;
        }
        if (cut != null && (!cut.isJsonPrimitive() || !cut.getAsJsonPrimitive().isNumber())) {
            throw r.error("cut", "expected true, false or a number of pixels but got " + cut);
        }
        return r.integer("cut", 0, 0, MAX_CUT);
    }

    private static Texture texture(JsonObjectReader r, int inset) {
        // A texture id without a namespace is taken as minecraft.
        Id texture = r.id("texture", "minecraft");
        int[] size = ints(r, "size", 2, true);
        // Without uv the region is the whole texture: 0, 0, width, height.
        int[] uv = r.has("uv") ? ints(r, "uv", 4, true) : new int[] { 0, 0, size[0], size[1] };
        if (!r.has("uv")) {
            r.ignore("uv");
        }
        int[] slice = slice(r);
        // Sums are taken as long. On a 256x256 texture, uv 200, 0, 64, 16 ends at 264 and is
        // refused.
        if ((long) uv[0] + uv[2] > size[0] || (long) uv[1] + uv[3] > size[1]) {
            throw r.error("uv", "region " + uv[0] + "," + uv[1] + " " + uv[2] + "x" + uv[3]
                    + " runs off the " + size[0] + "x" + size[1] + " texture");
        }
        // Opposite insets may add up to the region's size but not more; an exact fit leaves a
        // centre of zero size.
        if ((long) slice[0] + slice[2] > uv[2] || (long) slice[1] + slice[3] > uv[3]) {
            throw r.error("slice", "insets are bigger than the " + uv[2] + "x" + uv[3] + " region");
        }
        return new Texture(texture, size[0], size[1], uv[0], uv[1], uv[2], uv[3], slice[0], slice[1],
                slice[2], slice[3], r.bool("tile", false), inset);
    }

    /** {@code "slice": n} or {@code [left,top,right,bottom]}. */
    private static int[] slice(JsonObjectReader r) {
        // No slice means four zero insets, which is plain stretch or tile.
        if (!r.has("slice")) {
            r.ignore("slice");
            return new int[4];
        }
        JsonElement slice = r.raw().get("slice");
        if (slice.isJsonPrimitive()) {
            // A lone number is capped at 256 and used for all four sides. The array form allows up
            // to MAX_PIXELS each, zeros included.
            int n = r.integer("slice", 0, 0, 256);
            return new int[] { n, n, n, n };
        }
        return ints(r, "slice", 4, false);
    }

    static int[] ints(JsonObjectReader r, String key, int count, boolean positive) {
        // For size both values must be above 0. For uv only the width and height must be, so a
        // region may start at 0, 0.
        int[] values = ints(r, key, count, 0, MAX_PIXELS);
        // With positive, the last two values are sizes and must be above 0.
        for (int i = Math.max(0, count - 2); positive && i < count; i++) {
            if (values[i] == 0) {
                throw r.error(key, "expected sizes above 0 but got " + r.raw().get(key));
            }
        }
        return values;
    }

    static int[] ints(JsonObjectReader r, String key, int count, int min, int max) {
        JsonArray array = r.array(key);
        if (array.size() != count) {
            throw r.error(key, "expected " + count + " whole numbers but got " + array);
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            JsonElement e = array.get(i);
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                throw r.error(key, "expected " + count + " whole numbers but got " + array);
            }
            double value = e.getAsDouble();
            // Whole numbers only: 2.0 reads as 2 and 2.5 is refused. The range check makes the int
            // cast exact.
            if (value != Math.rint(value) || value < min || value > max) {
                throw r.error(key, "expected " + count + " whole numbers from " + min + " to " + max
                        + " but got " + array);
            }
            values[i] = (int) value;
        }
        return values;
    }

    /** {@code "#RRGGBB"} or {@code "#AARRGGBB"}. */
    static int colour(JsonElement element, String source, String path) {
        // A missing key arrives here as null and is refused with its path, so every colour read
        // through here is required.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new DefinitionException(source, path,
                    "expected a colour as \"#RRGGBB\" or \"#AARRGGBB\" but got " + element);
        }
        try {
            // Argb.parse failures are rethrown with the source and path added.
            return Argb.parse(element.getAsString());
        } catch (IllegalArgumentException e) {
            throw new DefinitionException(source, path, e.getMessage());
        }
    }

    private static int[] colours(JsonElement element, int count, String source, String path) {
        JsonArray array = element.getAsJsonArray();
        // Exactly two colours, read as top then bottom; each error path carries the element index.
        if (array.size() != count) {
            throw new DefinitionException(source, path,
                    "expected " + count + " colours (top, bottom) but got " + array);
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = colour(array.get(i), source, path + "[" + i + "]");
        }
        return values;
    }

}
