/*
 * Draws a web around a WebWrap's target. The state-filling step copies the target's interpolated
 * offset from the wrap, its width and height, the wrap's age, remaining ticks and a seed into a
 * WebRenderState. The draw step shifts the pose by that offset and passes those numbers to
 * WebMesh.wrap through a translucent buffer. A missing or invisible target, or one that is the
 * camera entity in first person, marks the state not visible, and nothing is drawn.
 */
package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.fx.WebMesh;
import com.galvomex.fantasy.entity.WebWrap;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_897;

public final class WebWrapRenderer extends class_897<WebWrap, WebRenderState> {
    public WebWrapRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0f;
    }

    private static class_1309 shown(WebWrap wrap) {
        class_310 client;
        class_1309 target = wrap.target();
        if (target == null || target.method_5767()) {
            return null;
        }
        // Hidden when the wrapped target is the local camera entity viewed in first person.
        return ((client = class_310.method_1551()).method_1560() == target && client.field_1690.method_31044().method_31034() ? 1 : 0) != 0 ? null : target;
    }

    private static int seed(WebWrap wrap) {
        // The seed comes from the wrap's id hash, so it stays the same from frame to frame as long
        // as the id does.
        return wrap.method_5667().hashCode();
    }

    public WebRenderState method_55269() {
        return new WebRenderState();
    }

    public void method_62354(WebWrap entity, WebRenderState state, float partialTick) {
        super.method_62354(entity, state, partialTick);
        class_1309 target = WebWrapRenderer.shown(entity);
        // visible is written before the early return so the draw step can skip this state; the
        // other fields are then left as they were.
        state.visible = target != null;
        if (target == null) {
            return;
        }
        // Target minus wrap position at the same partial tick: a target at (10,64,5) and a wrap at
        // (9,64,5) give (1,0,0), so the mesh is drawn at the target.
        class_243 offset = target.method_30950(partialTick).method_1020(entity.method_30950(partialTick));
        state.offsetX = offset.field_1352;
        state.offsetY = offset.field_1351;
        state.offsetZ = offset.field_1350;
        state.width = target.method_17681();
        state.height = target.method_17682();
        state.age = entity.age(partialTick);
        state.ticksLeft = entity.ticksLeft(partialTick);
        state.seed = WebWrapRenderer.seed(entity);
    }

    protected boolean method_62406(WebWrap entity) {
        return false;
    }

    public void method_3936(WebRenderState state, class_4587 poseStack, class_11659 bufferSource, class_12075 camera) {
        if (!state.visible) {
            return;
        }
        int light = WebDraw.light(state.field_61820);
        // The push and pop around the translation keep the offset from carrying into later draws
        // on the same pose stack.
        poseStack.method_22903();
        poseStack.method_22904(state.offsetX, state.offsetY, state.offsetZ);
        bufferSource.method_73483(poseStack, WebDraw.translucent(WebDraw.WRAP), (pose, buffer) -> WebMesh.wrap(WebDraw.sink(buffer, pose, light), state.width, state.height, state.age, state.ticksLeft, state.seed));
        poseStack.method_22909();
    }
}
