package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.entity.FantasyBeast;

import java.util.Optional;

import net.minecraft.class_1047;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_927;

/// Draws a mount from the state extracted for it each frame: model, pose, textures,
/// crawl and lean.
public final class MountRenderer extends class_927<FantasyBeast, MountRenderState, MountModel> {

    /**
     * Drawn when the texture stack has no base, as with MountTextures.NONE.
     */
    private static final class_2960 FALLBACK = class_1047.method_4539();
    private static final int FULL_BRIGHT = 0x00F000F0;
    /// How far a downed beast's name tag shows.
    private static final double DOWNED_TAG_RANGE = 48.0;

    public MountRenderer(class_5617.class_5618 context) {
        // A placeholder without parts. The real model is set from the state just before each
        // submission.
        super(context, MountModel.empty(), 0.75F);
        MountLayer.addAll(this);
    }

    // Lets MountLayer register itself; method_4046 is protected.
    void addMountLayer(MountLayer layer) {
        method_4046(layer);
    }

    @Override
    public MountRenderState method_55269() {
        return new MountRenderState();
    }

    @Override
    public void method_62355(FantasyBeast beast, MountRenderState state, float partial) {
        super.method_62355(beast, state, partial);
        CrawlPose crawl = CrawlRender.poseFor(beast);
        state.crawling = crawl != null;
        if (crawl != null) {
            CrawlRender.rotation(crawl, partial, state.crawlRotation);
            CrawlRender.origin(crawl, partial, state.crawlOrigin);
        }
        Optional<MountFrames.Frame> frame = drawsModel(beast) ? MountFrames.frame(beast, partial, state.field_53447, state.field_53448) : Optional.empty();
        // On this path the other state fields keep the previous frame's values. The null model
        // stops submission, and the zero radius removes the shadow.
        if (frame.isEmpty()) {
            // Nothing to draw this frame, and no shadow either.
            state.model = null;
            state.mountShadowRadius = 0.0F;
            return;
        }
        state.model = frame.get().model();
        // The frame's buffer may be shared; the state holds its own copy.
        state.pose = copyPose(frame.get().pose(), state);
        state.textures = frame.get().textures();
        state.modelScale = frame.get().modelScale();
        state.mountShadowRadius = frame.get().shadowRadius();
        state.bodyAlpha = frame.get().bodyAlpha();
        state.ghost = beast.isGhost() || DownedRender.hidesLayers(beast, partial);
        state.bodyTint = frame.get().bodyTint();
        state.lean = frame.get().lean();
        state.leanWidth = beast.method_17681();
        state.leanHeight = beast.method_17682();
        // Overrides the packed light only for glowing frames. Otherwise the value set by the base
        // extraction stays.
        if (frame.get().glows()) {
            state.field_61820 = FULL_BRIGHT;
        }
    }

    @Override
    protected boolean method_4071(FantasyBeast beast, double distanceSq) {
        // A downed beast shows its tag within the downed range, beyond the default checks.
        return (beast.downed() && distanceSq < DOWNED_TAG_RANGE * DOWNED_TAG_RANGE && DownedRender.tagVisible(beast)) || super.method_4071(beast, distanceSq);
    }

    @Override
    protected class_2561 method_62426(FantasyBeast beast) {
        return beast.downed() ? DownedRender.tag(beast) : super.method_62426(beast);
    }

    // Copies the pose's buffer into the state's own buffer, reusing it while the bone count matches.
    private static MountPose copyPose(MountPose pose, MountRenderState state) {
        PoseBuffer sampled = pose.buffer();
        if (sampled == null) {
            return pose;
        }
        // A new buffer is allocated only when the bone count changes, for example when the mount's
        // model changes. Otherwise it is overwritten in place.
        if (state.poseCopy == null || state.poseCopy.boneCount() != sampled.boneCount()) {
            state.poseCopy = new PoseBuffer(sampled.boneCount());
        }
        state.poseCopy.copyFrom(sampled);
        return new MountPose(state.poseCopy, pose.headYaw(), pose.headPitch(), pose.lookAround(), pose.saddled(),
            pose.chest(), pose.armored(), pose.harness(), pose.containers(), pose.look(), pose.escorts());
    }

    @Override
    public void method_4054(MountRenderState state, class_4587 poseStack, class_11659 batching, class_12075 camera) {
        if (state.model == null || state.model.isEmpty()) {
            return;
        }
        // Point the base class at the figure about to draw.
        field_4737 = state.model;
        super.method_4054(state, poseStack, batching, camera);
    }

    @Override
    public class_2960 method_3885(MountRenderState state) {
        return state.textures.base() != null ? state.textures.base() : FALLBACK;
    }

    @Override
    protected void method_4042(MountRenderState state, class_4587 poseStack) {
        poseStack.method_22905(state.modelScale, state.modelScale, state.modelScale);
    }

    @Override
    protected void method_4058(MountRenderState state, class_4587 poseStack, float bodyYaw, float entityScale) {
        if (state.crawling) {
            // The crawl rotation replaces the body yaw.
            CrawlRender.apply(poseStack, state.crawlOrigin, state.crawlRotation, entityScale);
            // The base class turns by 180 minus the yaw, so passing 180 adds no turn on top of the
            // crawl rotation.
            bodyYaw = 180.0F;
        }
        super.method_4058(state, poseStack, bodyYaw, entityScale);
        // The lean works in unscaled entity dimensions.
        float unscale = 1.0F / Math.max(0.01F, entityScale);
        DownedRender.apply(poseStack, state.lean, state.leanWidth * unscale, state.leanHeight * unscale);
    }

    @Override
    protected float method_55832(MountRenderState state) {
        return state.mountShadowRadius;
    }

    @Override
    protected int method_62484(MountRenderState state) {
        return bodyTint(state.bodyAlpha, state.bodyTint);
    }

    @Override
    protected class_1921 method_24302(MountRenderState state, boolean visibleToSelf,
                                      boolean twiceAsOpaque, boolean outlineFlag) {
        // A body with alpha below one needs the translucent type.
        if (visibleToSelf && state.bodyAlpha < 1.0F) {
            // Only when the body is drawn visibly. Other cases keep the base class's choice.
            return translucent(method_3885(state));
        }
        return super.method_24302(state, visibleToSelf, twiceAsOpaque, outlineFlag);
    }

    @Override
    protected class_238 method_62463(FantasyBeast beast) {
        // The bounding box is widened by the beast's cull margin on each side.
        return super.method_62463(beast).method_1014(cullMargin(beast));
    }

    /// The ARGB body tint for the given opacity over white (see [#bodyTint]).
    static int bodyTint(float alpha) {
        return bodyTint(alpha, 0xFFFFFF);
    }

    /// The ARGB body tint for the given opacity and RGB. White and fully opaque yield -1,
    /// plain full colour.
    static int bodyTint(float alpha, int rgb) {
        // Alpha is clamped to 0..1 and scaled to 0..255. For example, alpha 0.5 with 0xFF0000
        // gives round(127.5) = 128, so 0x80FF0000. The -1 result is 0xFFFFFFFF.
        return alpha >= 1.0F && (rgb & 0xFFFFFF) == 0xFFFFFF
            ? -1
            : Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24 | (rgb & 0xFFFFFF);
    }

    static class_1921 translucent(class_2960 texture) {
        return class_12249.method_76000(texture);
    }

    static double cullMargin(FantasyBeast beast) {
        return beast.cullMargin();
    }

    /// Whether the model is drawn: not wild-hidden and not hidden from its rider.
    public static boolean drawsModel(FantasyBeast beast) {
        return !beast.wildHidden() && !hiddenFromItsRider(beast);
    }

    /// True while the camera entity rides this mount in first person under a low ceiling,
    /// unless the crawl preview is showing.
    public static boolean hiddenFromItsRider(FantasyBeast beast) {
        class_310 minecraft = class_310.method_1551();
        class_1297 self = minecraft.method_1560();
        return self != null
            && self.method_5854() == beast
            && !CrawlRender.previewing()
            && minecraft.field_1690.method_31044().method_31034()
            && beast.isRiderUnderLowCeiling(self);
    }
}
