package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.fx.WebMesh;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/** Shared web rendering: the textures, the render type, the light and the vertex sink.*/
final class WebDraw
{
    static final class_2960 SPRAY = Fantasy.id("textures/entity/web/spray.png");

    static final class_2960 NET = Fantasy.id("textures/entity/web/net.png");

    static final class_2960 WRAP = Fantasy.id("textures/entity/web/wrap.png");

    /** The lowest block light a web is drawn with.*/
    private static final int MIN_BLOCK_LIGHT = 6;

    private WebDraw()
    {
    }

    static class_1921 translucent(class_2960 texture)
    {
        return class_12249.method_76000(texture);
    }

    /** The packed light with its block light raised to at least {@link #MIN_BLOCK_LIGHT}.*/
    static int light(int packedLight)
    {
        // Block light sits in the low 16 bits and sky light in the high 16, each stored times 16;
        // block 2 with sky 15 becomes block 6, giving 96 | 15 << 20.
        int block = (packedLight & 0xffff) >> 4;
        int sky = (packedLight >>> 16) >> 4;
        return Math.max(block, MIN_BLOCK_LIGHT) << 4 | (sky << 20);
    }

    /** A sink writing white vertices with the given alpha, clamped to 0-1, into the buffer.*/
    static WebMesh.Sink sink(class_4588 buffer, class_4587.class_4665 pose, int light)
    {
        return (x, y, z, u, v, alpha, nx, ny, nz) ->
        {
            // Clamped then rounded: alpha 0.5 gives 128, and values outside 0-1 give 0 or 255.
            int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
            buffer.method_56824(pose, x, y, z).method_1336(255, 255, 255, a).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(light).method_60831(pose, nx, ny, nz);
        };
    }
}
