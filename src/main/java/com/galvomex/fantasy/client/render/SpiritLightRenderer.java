/*
 * Draws a spirit light as a column of full-bright bands that face across the viewer's line of
 * sight. At extraction, look() measures the camera entity's eye against the light and stores the
 * sideways direction, distance, animation time and downed urgency on the render state. At draw
 * time that state becomes a Look again. Each mesh band is then submitted with its own render type,
 * and the mesh is written through draw().
 */
package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.fx.SpiritColumnMesh;
import com.galvomex.fantasy.entity.SpiritLight;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

/** Draws a spirit light as a column built by {@link SpiritColumnMesh}, turned across the viewer's line of sight.*/
public final class SpiritLightRenderer extends class_897<SpiritLight, SpiritLightRenderState>
{
    static final class_2960 TEXTURE = Fantasy.id("textures/entity/spirit/column.png");

    private static final int FULL_BRIGHT = 0xF000F0;

    public SpiritLightRenderer(class_5617.class_5618 context)
    {
        super(context);
        // Zeroes the inherited shadow radius, so the column casts no ground shadow.
        this.field_4673 = 0f;
    }
    
    /** The values a column draw is computed from.*/
    private record Look(float rightX, float rightZ, double distance, float time, boolean downed, float urgency)
    {
    }

    /** Computes the look from the camera entity's eye, or from the light itself when there is none.*/
    private static Look look(SpiritLight light, float partialTick)
    {
        class_310 minecraft = class_310.method_1551();
        class_1297 viewer = minecraft.method_1560();
        // With no camera entity, the eye falls back to a position taken from the light itself, so
        // dx and dz come out near zero.
        class_243 eye = viewer != null ? viewer.method_5836(partialTick) : light.method_73189();
        double dx = eye.field_1352 - light.method_23317();
        double dz = eye.field_1350 - light.method_23321();
        // The right vector comes from only the horizontal offset to the eye, so the column stays
        // upright and only turns about the vertical axis.
        float[] right = SpiritColumnMesh.across(dx, dz);
        // World ticks plus the partial tick, divided by the 20 ticks of a second, gives smooth
        // time in seconds.
        float time = (light.method_73183().method_75260() + partialTick) / 20f;
        
        float urgency = 0f;
        
        // A light that is not downed, or has no positive deadline, keeps urgency 0.
        if(light.downed && light.until > 0)
        {
            // Rises from 0 to 1 over the last 2400 ticks before the deadline.
            long left = Math.max(0L, light.until - light.method_73183().method_75260());
            // With 600 ticks left, 600 / 2400 = 0.25, so urgency is 0.75. Past the deadline, left
            // clamps to 0 and urgency is 1.
            urgency = 1f - Math.min(1f, left / 2400f);
        }
        // The distance is the full 3D length from eye to light, vertical gap included.
        return new Look(right[0], right[1],
            Math.sqrt(dx * dx + dz * dz + Math.pow(eye.field_1351 - light.method_23318(), 2)),
            time, light.downed, urgency);
    }

    /** Writes one band's vertices into the buffer.*/
    private static void draw(class_4588 buffer, class_4587.class_4665 pose, Look look,
                             SpiritColumnMesh.Band band)
    {
        SpiritColumnMesh.build((x, y, z, u, v, rgb, alpha) ->
        {
            int colour = SpiritColumnMesh.vertexColour(rgb, alpha);
            // The mesh's packed colour is split into bytes. The unsigned shift for alpha keeps
            // opacities above 127 from turning negative.
            int r = colour >> 16 & 0xff;
            int g = colour >> 8 & 0xff;
            int b = colour & 0xff;
            int opacity = colour >>> 24;
            // The v coordinate is scaled by 4 before it is written. Every vertex carries an upward
            // normal and FULL_BRIGHT light, so world light never dims the column.
            buffer.method_56824(pose, x, y, z).method_1336(r, g, b, opacity).method_22913(u, v * 4f)
                .method_22922(class_4608.field_21444).method_60803(FULL_BRIGHT)
                .method_60831(pose, 0f, 1f, 0f);
        }, band, look.rightX(), look.rightZ(), look.time(), look.distance(), SpiritColumnMesh.strengthAt(look.distance()),
            look.downed(), look.urgency());
    }

    private static class_1921 renderType(SpiritColumnMesh.Band band)
    {
        // Only the GLOW band uses the first render type; every other band shares the second.
        return band == SpiritColumnMesh.Band.GLOW
            ? class_12249.method_75988(TEXTURE, true) : class_12249.method_76014(TEXTURE);
    }

    @Override
    public SpiritLightRenderState method_55269()
    {
        return new SpiritLightRenderState();
    }

    @Override
    public void method_62354(SpiritLight light, SpiritLightRenderState state, float partialTick)
    {
        super.method_62354(light, state, partialTick);
        // Everything view-dependent is computed here once, so the draw needs only the stored
        // fields.
        Look look = look(light, partialTick);
        state.rightX = look.rightX();
        state.rightZ = look.rightZ();
        state.distance = look.distance();
        state.time = look.time();
        state.downed = look.downed();
        state.urgency = look.urgency();
    }

    @Override
    protected boolean method_62406(SpiritLight light)
    {
        return false;
    }

    @Override
    public void method_3936(SpiritLightRenderState state, class_4587 poseStack, class_11659 collector,
                            class_12075 camera)
    {
        Look look = new Look(state.rightX, state.rightZ, state.distance, state.time, state.downed, state.urgency);
        // Nothing to draw once the column has faded out at this distance.
        if(SpiritColumnMesh.strengthAt(look.distance()) <= 0f)
        {
            return;
        }
        // One submission per band, each with its own render type, all drawn from the same Look.
        for(SpiritColumnMesh.Band band : SpiritColumnMesh.Band.values())
        {
            collector.method_73483(poseStack, renderType(band), (pose, buffer) -> draw(buffer, pose, look, band));
        }
    }
}
