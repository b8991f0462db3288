package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.anim.bake.BakedBone;
import com.galvomex.fantasy.core.anim.bake.BakedLocator;
import com.galvomex.fantasy.core.anim.bake.BakedModel;
import com.galvomex.fantasy.core.anim.bake.ModelBaker;
import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.math.Mat3;
import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMotion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Resolves a {@link Seat} to a bone on the baked mount model and maps each
 * animation pose onto the seat frame, so a seated rider moves with that bone.
 *
 * <p>Resolution precedence: explicit {@code seat.bone}, then the {@code seat_<id>}
 * locator, then {@code body}.
 *
 * <p>Only non-synthetic bones take the pose; synthetic bones stay at rest.
 */
public final class SeatAnchor {

    /** Locator-name prefix the rig uses before the seat id. */
    public static final String LOCATOR_PREFIX = "seat_";

    /** The fallback bone when neither an explicit bone nor a locator resolves. */
    public static final String DEFAULT_BONE = "body";

    private final BakedModel model;
    private final String boneName;
    /** Bone indices root → anchor bone, in hierarchy order. */
    private final int[] chain;
    /** Seat offset in the anchor bone's local space. */
    private final Vec3 local;
    private final double visualScale;

    /** Rest position + rotation of the anchor at the bind pose, for deltas. */
    private final Vec3 restPoint;
    private final double[] restRotationInverse;

    private SeatAnchor(BakedModel model, int anchorBone, Vec3 local, double visualScale) {
        this.model = model;
        this.boneName = model.bones().get(anchorBone).name();
        // Root → anchor.
        Deque<Integer> stack = new ArrayDeque<>();
        // Walks up the parents until a negative index. Pushing reverses the order so chain runs
        // root first, e.g. anchor 2 with parent 0 gives [0, 2].
        for (int b = anchorBone; b >= 0; b = model.bones().get(b).parent()) stack.push(b);
        this.chain = stack.stream().mapToInt(Integer::intValue).toArray();
        this.local = local;
        this.visualScale = visualScale;

        // Rest pose (no clip) -> rest point & rotation; sample() reports deltas
        // relative to this neutral frame.
        Pose rest = pose(null);
        this.restPoint = rest.point;
        // The transpose is the inverse only because rest.rotation is the scale-free orientation.
        this.restRotationInverse = Mat3.transpose(rest.rotation);
    }

    /**
     * Build the anchor for one seat on this model, or empty when the rig exposes
     * neither the bone, the {@code seat_<id>} locator nor the default bone.
     */
    public static Optional<SeatAnchor> of(BakedModel model, Seat seat, double visualScale) {
        // A non-positive scale falls back to 1.0, which also keeps the division in atSeat finite.
        double scale = visualScale > 0 ? visualScale : 1.0;
        // 1. explicit bone — local anchor = the seat's own offset, converted to model space.
        if (seat.bone().isPresent()) {
            int idx = model.boneIndex(seat.bone().get());
            // A named bone missing from the model falls through to the locator, not straight to
            // body.
            if (idx >= 0) return Optional.of(atSeat(model, idx, seat, scale));
        }
        // 2. the rig's locator seat_<id>: anchored on its bone at the locator's local offset.
        Optional<BakedLocator> loc = model.locator(LOCATOR_PREFIX + seat.id());
        if (loc.isPresent()) {
            return Optional.of(new SeatAnchor(model, loc.get().bone(), loc.get().localOffset(), scale));
        }
        // 3. body fallback, offset by the seat.
        int body = model.boneIndex(DEFAULT_BONE);
        return body >= 0 ? Optional.of(atSeat(model, body, seat, scale)) : Optional.empty();
    }

    /** An attachment on {@code bone} placed at the seat's offset in that bone's local space. */
    private static SeatAnchor atSeat(BakedModel model, int bone, Seat seat, double scale) {
        // Built with a zero offset only to read the bone's rest point and inverse rotation.
        SeatAnchor probe = new SeatAnchor(model, bone, Vec3.ZERO, scale);
        // seat offset -> model space, then into the bone's rest frame.
        Vec3 seatWorldMu = ModelBaker.toModelSpace(seat.pos().scale(1.0 / scale));
        // The offset is expressed from the bone's rest point in its rest axes, so at rest the
        // anchor lands on the seat position.
        Vec3 local = Mat3.apply(probe.restRotationInverse, seatWorldMu.subtract(probe.restPoint));
        return new SeatAnchor(model, bone, local, scale);
    }

    public String boneName() { return boneName; }

    /**
     * Sample the pose into the seat delta: the anchor's translation since the
     * rest pose and its rotation relative to rest, with the Y and Z axes flipped.
     */
    public SeatMotion sample(PoseBuffer pose) {
        // A missing pose, or one with another bone count, yields no motion instead of reading
        // mismatched bone indices.
        if (pose == null || pose.boneCount() != model.boneCount()) return SeatMotion.NONE;
        Pose anchor = pose(pose);
        Vec3 moved = anchor.point.subtract(restPoint);
        // Y and Z are negated and units divided by 16, e.g. a move of (16, 8, 0) at scale 1 gives
        // (1, -0.5, 0).
        Vec3 translation = new Vec3(moved.x(), -moved.y(), -moved.z()).scale(visualScale / 16.0);
        double[] relative = Mat3.multiply(anchor.rotation, restRotationInverse);
        // Same flip as the translation: conjugating by diag(1, -1, -1) negates every entry that
        // mixes X with Y or Z.
        double[] minecraft = {
                relative[0], -relative[1], -relative[2],
                -relative[3], relative[4], relative[5],
                -relative[6], relative[7], relative[8]
        };
        Quat rotation = Mat3.toQuat(minecraft);
        return new SeatMotion(translation, rotation);
    }

    /** Accumulate the anchor's point + rotation through its parents. */
    private Pose pose(PoseBuffer pose) {
        double[] world = Mat3.identity();
        // Pure rotation, without the pose's scaling.
        double[] orientation = Mat3.identity();
        Vec3 point = Vec3.ZERO;
        for (int b : chain) {
            BakedBone bone = model.bones().get(b);
            // A synthetic bone takes no pose.
            boolean animated = pose != null && !bone.synthetic();
            Vec3 pos = new Vec3(bone.x(), bone.y(), bone.z());
            Vec3 rot = new Vec3(bone.xRot(), bone.yRot(), bone.zRot());
            if (animated) {
                pos = pos.add(pose.posX(b), pose.posY(b), pose.posZ(b));
                rot = rot.add(pose.rotX(b), pose.rotY(b), pose.rotZ(b));
            }
            // The bone's position is placed in the parent's accumulated frame, scale included.
            point = point.add(Mat3.apply(world, pos));
            double[] rotation = Mat3.rotationZyx(rot);
            // orientation never takes scale, so it stays a pure rotation whose transpose is its
            // inverse.
            orientation = Mat3.multiply(orientation, rotation);
            world = Mat3.multiply(world, rotation);
            if (animated) {
                // Scale is applied after this bone's point is placed, so it affects the children
                // and the seat offset but not this bone's own position.
                world = Mat3.scaled(world, pose.scaleX(b), pose.scaleY(b), pose.scaleZ(b));
            }
        }
        // The seat offset rides the anchor bone's full frame, scale included.
        return new Pose(point.add(Mat3.apply(world, local)), orientation);
    }

    private record Pose(Vec3 point, double[] rotation) {}
}
