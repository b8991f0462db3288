/*
 * Draws a web spray as two translucent layers over the same cone. Extraction copies the spray's
 * yaw, pitch, length and half-angle onto the state. The draw then submits the shell with the spray
 * texture and the net with the net texture. Both layers go through WebDraw's white-vertex sink,
 * with light whose block part is raised to at least 6.
 */
package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.fx.WebMesh;
import com.galvomex.fantasy.entity.WebSpray;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_897;

/** Draws a {@link WebSpray} as a shell and a net over its cone.*/
public final class WebSprayRenderer extends class_897<WebSpray, WebRenderState>
{
    public WebSprayRenderer(class_5617.class_5618 context)
    {
        super(context);
        // No shadow is drawn under the spray.
        this.field_4673 = 0f;
    }

    @Override
    public WebRenderState method_55269()
    {
        return new WebRenderState();
    }

    @Override
    public void method_62354(WebSpray spray, WebRenderState state, float partialTick)
    {
        super.method_62354(spray, state, partialTick);
        // Yaw and pitch are the entity's current values, with no partial-tick blend.
        state.yaw = spray.method_36454();
        state.pitch = spray.method_36455();
        state.length = spray.length();
        state.halfAngle = spray.halfAngle();
    }

    @Override
    protected boolean method_62406(WebSpray spray)
    {
        return false;
    }

    @Override
    public void method_3936(WebRenderState state, class_4587 poseStack, class_11659 collector, class_12075 camera)
    {
        // A packed light with block 2 and sky 15 comes back with block 6 and sky 15. Both layers
        // reuse this one value.
        int light = WebDraw.light(state.field_61820);
        float age = state.field_53328;
        collector.method_73483(poseStack, WebDraw.translucent(WebDraw.SPRAY),
            (pose, buffer) ->
                WebMesh.sprayShell(WebDraw.sink(buffer, pose, light), state.yaw, state.pitch, state.length, state.halfAngle, age, 12f));
        // The net is submitted after the shell with identical cone arguments, so the two layers
        // line up.
        collector.method_73483(poseStack, WebDraw.translucent(WebDraw.NET),
            (pose, buffer) ->
                WebMesh.sprayNet(WebDraw.sink(buffer, pose, light), state.yaw, state.pitch, state.length, state.halfAngle, age, 12f));
    }
}
