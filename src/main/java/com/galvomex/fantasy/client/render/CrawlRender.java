package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies the crawl pose from {@link CrawlPose} between a mount's pose stack
 * and the model, so renderers only convert and apply it.
 */
public final class CrawlRender {

    /** The body yaw a renderer uses once a crawl pose has been applied. */
    static final float NO_YAW = 180.0f;

    /**
     * Previews in progress, counted rather than flagged so nested previews
     * each release only their own.
     */
    private static int previews;

    /**
     * All state is static, so no instance is ever made.
     */
    private CrawlRender() { }

    /**
     * Brackets {@code draw} as a preview, ending it even if {@code draw}
     * throws.
     */
    public static void preview(Runnable draw) {
        beginPreview();
        try {
            draw.run();
        } finally {
            endPreview();
        }
    }

    /** Suppresses crawl poses until the matching {@link #endPreview}. */
    public static void beginPreview() {
        // Every call needs one matching endPreview; preview() pairs them even when draw throws.
        previews++;
    }

    /** Ends one preview; the count never drops below zero. */
    public static void endPreview() {
        previews = Math.max(0, previews - 1);
    }

    /** Clears every preview still open. */
    public static void resetPreviews() {
        previews = 0;
    }

    /** True while any preview is active. */
    static boolean previewing() {
        return previews > 0;
    }

    /**
     * The pose to render with, or null when upright or while a preview is
     * active.
     */
    static CrawlPose poseFor(FantasyBeast mount) {
        // The whole && expression is the condition, so crawlPose() is read for its value only when
        // no preview is open and the pose is not upright.
        return previews <= 0 && !mount.crawlPose().upright() ? mount.crawlPose() : null;
    }

    /**
     * Converts a pose's quaternion into the model's frame, turned half a turn
     * about Y. Writes into {@code into} rather than allocating.
     */
    static Quaternionf rotation(CrawlPose pose, float partialTick, Quaternionf into) {
        Quat q = pose.rotation(partialTick);
        // JOML's rotateY multiplies on the right, so the half turn applies in the pose's local
        // frame, ahead of the pose rotation.
        return into.set((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()).rotateY((float) Math.PI);
    }

    /**
     * Same pattern as rotation: the double origin is narrowed to floats in the caller's vector.
     */
    static Vector3f origin(CrawlPose pose, float partialTick, Vector3f into) {
        Vec3 o = pose.origin(partialTick);
        return into.set((float) o.x(), (float) o.y(), (float) o.z());
    }

    /**
     * Applies a pose. The origin is in world units while the pose stack
     * already carries the entity scale, so the translation is divided back
     * out by it.
     */
    static void apply(class_4587 poseStack, Vector3f origin, Quaternionf rotation, float entityScale) {
        // A scale of 1e-4 or less, including zero and negatives, leaves the origin undivided.
        // Example: scale 2 and origin y 1.0 translate by 0.5.
        float inverse = entityScale > 1.0e-4F ? 1.0f / entityScale : 1.0f;
        poseStack.method_46416(origin.x() * inverse, origin.y() * inverse, origin.z() * inverse);
        poseStack.method_49278(rotation, 0.0f, 0.0f, 0.0f);
    }

    /**
     * The one call a renderer makes. Returns the body yaw to use: the caller's
     * own while upright, and {@link #NO_YAW} once a pose is applied.
     */
    static float applyFor(FantasyBeast mount, class_4587 poseStack, float partialTick,
                                 float entityScale, float bodyRot) {
        CrawlPose pose = poseFor(mount);
        if (pose == null) {
            return bodyRot;
        }
        // Both results land in the shared scratch objects, so they hold only until the next call
        // and must not be kept.
        apply(poseStack, origin(pose, partialTick, SCRATCH_ORIGIN), rotation(pose, partialTick, SCRATCH_ROTATION), entityScale);
        return NO_YAW;
    }

    /**
     * Static initialisation runs before any method, so declaring these after applyFor does not
     * matter.
     */
    private static final Quaternionf SCRATCH_ROTATION = new Quaternionf();
    private static final Vector3f SCRATCH_ORIGIN = new Vector3f();
}
