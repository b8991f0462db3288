package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.anim.clip.PoseBuffer;

import net.minecraft.class_10042;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// The facts of one mount at one frame, copied from the entity during extraction and drawn later during submission.
public final class MountRenderState extends class_10042 {

    /**
     * Null means nothing is drawn this frame: the renderer returns before submitting.
     */
    public MountModel model;
    public MountPose pose = MountPose.REST;
    /// The state's own copy of the sampled pose buffer; null until a pose with a buffer is copied.
    public PoseBuffer poseCopy;
    public MountTextures textures = MountTextures.NONE;
    public float modelScale = 1.0F;
    /**
     * Set to zero on frames with no model, so no shadow is drawn.
     */
    public float mountShadowRadius = 0.75F;
    /// The body's opacity; below one the body draws translucent.
    public float bodyAlpha = 1.0F;
    /// While true the decoration layers are skipped.
    public boolean ghost;
    /// RGB tint of the body, combined with `bodyAlpha`.
    public int bodyTint = 0xFFFFFF;
    public float lean;
    /**
     * The entity's width and height in scaled units. The renderer divides them by the entity scale
     * before the lean uses them.
     */
    public float leanWidth;
    public float leanHeight;
    /// True while a crawl pose is applied; the body then follows
    /// [crawlRotation] and [crawlOrigin].
    public boolean crawling;
    /// The crawl rotation, sampled at the frame's partial tick.
    public final Quaternionf crawlRotation = new Quaternionf();
    /// The crawl origin, sampled at the frame's partial tick.
    public final Vector3f crawlOrigin = new Vector3f();
}
