package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

/**
 * One texture region declared by a theme: the texture and its size, where the region sits in it,
 * and the region's draw offsets.
 */
public record ThemeSprite(Id texture, int textureWidth, int textureHeight,
                          int u, int v, int width, int height, int offsetX, int offsetY) {

    /** Bound on an offset in either direction. */
    static final int MAX_OFFSET = 64;

    static ThemeSprite parse(JsonObjectReader r) {
        Id texture = r.id("texture", "minecraft");
        int[] size = Skin.ints(r, "size", 2, true);
        // A missing region is the whole texture; a region that runs off the texture is refused.
        int[] uv = r.has("uv") ? Skin.ints(r, "uv", 4, true)
                : new int[] {0, 0, size[0], size[1]};
        if (!r.has("uv")) {
            r.ignore("uv");
        }
        // Widened to long so a huge u or width cannot overflow int and slip past the check. For
        // example, uv [16, 0, 16, 16] fits a 32x16 texture because 16 + 16 = 32.
        if ((long) uv[0] + uv[2] > size[0] || (long) uv[1] + uv[3] > size[1]) {
            throw r.error("uv", "region runs off the " + size[0] + "x" + size[1] + " texture");
        }
        int offsetX = 0, offsetY = 0;
        if (r.has("offset")) {
            // A single number sets both axes; a two-element array sets x then y. Either way, each
            // stays within plus or minus MAX_OFFSET.
            if (r.raw().get("offset").isJsonPrimitive()) {
                offsetX = offsetY = r.integer("offset", 0, -MAX_OFFSET, MAX_OFFSET);
            } else {
                int[] offset = Skin.ints(r, "offset", 2, -MAX_OFFSET, MAX_OFFSET);
                offsetX = offset[0];
                offsetY = offset[1];
            }
        } else {
            r.ignore("offset");
        }

        return new ThemeSprite(texture, size[0], size[1], uv[0], uv[1], uv[2], uv[3], offsetX, offsetY);
    }
}
