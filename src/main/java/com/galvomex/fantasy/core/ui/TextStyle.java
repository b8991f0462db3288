package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One piece of text as a theme dresses it. A bare colour is plain text without a shadow; an
 * object says more:
 *
 * <pre>{@code
 * "text": { "color": "#f6e8b1",   "shadow": false      }
 * "text": { "color": "#f6e8b1",   "shadow": true       }   // vanilla's shadow
 * "text": { "color": "#f6e8b1",   "shadow": "#102030"  }   // a shadow in that colour
 * "text": { "color": "#245FB8",   "outline": "#C0E4FF" }   // a ring around the glyphs
 * }</pre>
 *
 * A shadow and an outline can't both be given; either one's colour is kept in
 * {@link #shadowColor}.
 */
public record TextStyle(int color, TextStyle.Shadow shadow, int shadowColor) {

    public static TextStyle plain(int color) {
        // shadowColor is 0 and unused when the shadow is NONE or VANILLA.
        return new TextStyle(color, Shadow.NONE, 0);
    }

    public static TextStyle shadowed(int color) {
        return new TextStyle(color, Shadow.VANILLA, 0);
    }

    public static TextStyle shadowed(int color, int shadowColor) {
        return new TextStyle(color, Shadow.CUSTOM, shadowColor);
    }

    /** Text ringed in {@code outlineColor}. */
    public static TextStyle outlined(int color, int outlineColor) {
        // The outline colour shares the shadowColor slot; Shadow.OUTLINE tells the two apart.
        return new TextStyle(color, Shadow.OUTLINE, outlineColor);
    }

    public enum Shadow {
        /** No shadow. */
        NONE,
        /** Vanilla's own text shadow. */
        VANILLA,
        /** A shadow in {@link #shadowColor}. */
        CUSTOM,
        /** An outline in {@link #shadowColor} instead of a shadow. */
        OUTLINE
    }

    static TextStyle parse(JsonElement element, String source, String path) {
        // Any primitive goes to colour, which refuses numbers and booleans.
        if (element.isJsonPrimitive()) {
            return plain(Skin.colour(element, source, path));
        }
        if (!element.isJsonObject()) {
            throw new DefinitionException(source, path,
                    "expected a colour or {\"color\", \"shadow\"} but got " + element);
        }
        JsonObject object = element.getAsJsonObject();
        // Unknown keys fail before any value is read.
        for (String key : object.keySet()) {
            if (!key.equals("color") && !key.equals("shadow") && !key.equals("outline")) {
                throw new DefinitionException(source, path, "unknown field [" + key + "]");
            }
        }
        // color is required: a missing one reaches colour as null and is refused.
        int color = Skin.colour(object.get("color"), source, path + ".color");
        if (object.has("outline")) {
            // An outline and a shadow are exclusive.
            if (object.has("shadow")) {
                throw new DefinitionException(source, path, "text has either a shadow or an outline, not both");
            }
            return outlined(color, Skin.colour(object.get("outline"), source, path + ".outline"));
        }
        JsonElement shadow = object.get("shadow");
        // Absent or false gives plain text and true gives vanilla's shadow. Any other value must
        // be a colour string.
        if (shadow == null || shadow.isJsonPrimitive() && shadow.getAsJsonPrimitive().isBoolean()) {
            return shadow != null && shadow.getAsBoolean() ? shadowed(color) : plain(color);
        }
        return shadowed(color, Skin.colour(shadow, source, path + ".shadow"));
    }

}
