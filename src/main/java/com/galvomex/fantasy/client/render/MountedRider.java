package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.compat.Riders;
import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.entity.FantasyBeast;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The pose correction for a rider sitting on a {@link FantasyBeast}, shared by the two ways a rider is drawn
 *  ({@link #capture} for a per-entity pose, {@link #setupRotations} for the pose applied while drawing).*/
public final class MountedRider
{
    /** Largest gap between the drawn seat and the rider that is pinned closed; larger gaps are ignored.*/
    static final double MAX_SEAT_CORRECTION = 1.5;

    /** Limit, in degrees, of the head yaw relative to the tilted body.*/
    static final float HEAD_YAW_LIMIT = 85f;

    /**
     * Axis for turning a yaw angle into a rotation about Y.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Scratch rotation reused by {@link #apply}.*/
    private static final Quaternionf SCRATCH_ROTATION = new Quaternionf();

    /** Whether the mount is in a crawl pose, which places the rider by the crawl's rotation and offset.*/
    private boolean crawling;

    /**
     * Set only while crawling; apply turns it by the body yaw before use.
     */
    private final Quaternionf crawlRotation = new Quaternionf();

    /**
     * Crawl model offset, kept as floats for the stack.
     */
    private final Vector3f crawlOffset = new Vector3f();

    /** Head angles computed for a crawl pose.*/
    private float crawlHeadYaw;

    /**
     * Unlike the crawl head yaw, this pitch is not clamped.
     */
    private float crawlHeadPitch;

    /** The last head look computed and the vanilla yaw and pitch it was computed from.*/
    private CrawlPose.Look lastLook;

    /**
     * Cache key for lastLook, compared with ==, so any change in the vanilla angles recomputes the
     * look.
     */
    private float lastLookYaw;

    /**
     * Pitch half of the cache key.
     */
    private float lastLookPitch;

    /** Whether the rider is shifted or tilted at all.*/
    private boolean moving;

    /**
     * World-size translation; apply divides it by the entity scale.
     */
    private final Vector3f shift = new Vector3f();

    /**
     * Float copy of tiltFrame for the pose stack.
     */
    private final Quaternionf tilt = new Quaternionf();

    /**
     * The seat position the tilt turns about, in world size like the shift.
     */
    private final Vector3f pivot = new Vector3f();

    /** The tilt rotation kept at full precision for the head's look.*/
    private Quat tiltFrame = Quat.IDENTITY;

    /** The body yaw the pose was captured with.*/
    private float bodyRot;

    /** @return the rider's pose, or {@code null} when the rider is neither shifted nor tilted and draws as usual.*/
    public static MountedRider capture(class_1309 rider, float partialTick, float bodyRot)
    {
        // Checked before allocating, so riders not on a FantasyBeast create no pose; set repeats
        // the check.
        if(!(rider.method_5854() instanceof FantasyBeast))
        {
            return null;
        }
        MountedRider pose = new MountedRider();
        // A returned pose may still have moving false when set finds the offset negligible; apply
        // then adds only the crawl part.
        return pose.set(rider, partialTick, bodyRot) ? pose : null;
    }

    /**
     * Every flag is reset first because the shared DRAWING pose is reused for each rider, and
     * stale crawl or tilt state would leak into the next one.
     */
    private boolean set(class_1309 rider, float partialTick, float bodyRot)
    {
        this.bodyRot = bodyRot;
        this.crawling = false;
        this.moving = false;
        this.lastLook = null;

        // The gear preview draws the rider without a mount pose.
        if(CrawlRender.previewing() || !(rider.method_5854() instanceof FantasyBeast mount))
        {
            return false;
        }
        Optional<Seat> owned = mount.seatOf(rider);
        if(owned.isEmpty())
        {
            return false;
        }

        CrawlPose crawl = CrawlRender.poseFor(mount);
        SeatMotion motion = MountFrames.riderMotion(mount, owned.get(), partialTick, true);

        // The sink applies only outside a crawl, which places the rider by its own offset.
        double sink = crawl == null ? mount.riderSink(rider, partialTick) : 0.0;

        // With no crawl, no seat motion and no sink there is nothing to apply, so the seat pin is
        // not computed either.
        if(crawl == null && motion.isNone() && sink <= 0.0)
        {
            return false;
        }

        // The scale applies to the motion offset and the seat position, never to rotations.
        double scale = mount.sizeScale();
        // The crawl's own rotation, or else the mount's interpolated body yaw.
        Quat orientation = crawl != null
            ? crawl.rotation(partialTick)
            : Quat.fromAxisAngle(UP, -Math.toRadians(class_3532.method_17821(
                partialTick, mount.field_6220, mount.field_6283)));
        // The seat motion is scaled in mount space, then turned into world space by the
        // orientation.
        SeatMotion world = new SeatMotion(motion.offset().scale(scale), motion.rotation()).toWorld(orientation);

        class_243 sit = Riders.sitOffset(rider, mount);
        Vec3 seat;
        Vec3 correction = Vec3.ZERO;
        if(crawl != null)
        {
            this.crawling = true;
            CrawlRender.rotation(crawl, partialTick, this.crawlRotation);
            Vec3 offset = crawl.riderModelOffset(rider.method_5751(), partialTick);
            this.crawlOffset.set((float)offset.x(), (float)offset.y(), (float)offset.z());

            // In a crawl only the sit height is used, rotated with the crawl; the sit X and Z are
            // dropped.
            seat = offset.add(orientation.rotate(new Vec3(0, sit.field_1351, 0)));
            // The look is taken in the frame of the seat tilt after the crawl orientation; only
            // the yaw is clamped to ±85°.
            CrawlPose.Look look = CrawlPose.Look.inFrame(world.rotation().multiply(orientation),
                class_3532.method_17821(partialTick, rider.field_6259, rider.field_6241),
                class_3532.method_16439(partialTick, rider.field_6004, rider.method_36455()));
            this.crawlHeadYaw = class_3532.method_15363((float)look.yaw(), -HEAD_YAW_LIMIT, HEAD_YAW_LIMIT);
            this.crawlHeadPitch = (float)look.pitch();
        }
        else
        {
            // Also serves as the tilt pivot below.
            seat = new Vec3(sit.field_1352, sit.field_1351, sit.field_1350);

            Vec3 lift = new Vec3(0, sink, 0);
            // The correction always starts with the sink lift, even when the seat does not move.
            correction = lift;

            if(!motion.isNone())
            {
                // Pin the rider to where the mount's seat is drawn, unless the gap is too large to be a lag.
                Vec3 drawnSeat = lerpPosition(mount, partialTick)
                    .add(orientation.rotate(owned.get().pos().scale(scale)));
                // The lift is included so the pin measures the gap left after sinking.
                Vec3 riderSeat = lerpPosition(rider, partialTick).add(seat).add(lift);
                Vec3 pin = drawnSeat.subtract(riderSeat);
                // NaN or gaps over 1.5 are skipped: a 0.6 gap is pinned closed, a 2.0 gap leaves
                // only the lift.
                if(pin.isFinite() && pin.length() <= MAX_SEAT_CORRECTION)
                {
                    correction = correction.add(pin);
                }
            }
        }
        Vec3 offset = correction.add(world.offset());
        
        // A squared length of 1e-8 is 1e-4 blocks; any smaller offset with no rotation counts as
        // not moving.
        this.moving = !world.isNone() || offset.lengthSquared() > 1e-8;
        if(!this.moving)
        {
            // Still true: a crawl pose needs applying, and the head falls back to the vanilla
            // angles.
            return true;
        }

        // These fields are read only while moving is true, so they are not cleared on the early
        // return.
        this.shift.set((float)offset.x(), (float)offset.y(), (float)offset.z());
        this.pivot.set((float)seat.x(), (float)seat.y(), (float)seat.z());
        Quat q = world.rotation();
        this.tilt.set((float)q.x(), (float)q.y(), (float)q.z(), (float)q.w());
        this.tiltFrame = q;
        return true;
    }

    /**
     * Interpolated between the previous tick and the current position, as the entity is drawn.
     */
    private static Vec3 lerpPosition(class_1297 entity, float partialTick)
    {
        return new Vec3(
            class_3532.method_16436(partialTick, entity.field_6038, entity.method_23317()),
            class_3532.method_16436(partialTick, entity.field_5971, entity.method_23318()),
            class_3532.method_16436(partialTick, entity.field_5989, entity.method_23321())
        );
    }

    /** Applies the pose to the rider's model stack.
     * @param poseStack the stack, already placed at the rider and scaled.
     * @param bodyRot   the body yaw used to turn the crawl rotation.
     * @param entityScale the rider's render scale; the shift and pivot are divided by it.*/
    public void apply(class_4587 poseStack, float bodyRot, float entityScale)
    {
        // The shift and pivot are in world size, while the stack is already scaled.
        float inverse = entityScale > 1e-4f ? 1f / entityScale : 1f;

        if(this.moving)
        {
            // Translate before tilting about the pivot; the other order would rotate the shift as
            // well.
            poseStack.method_46416(this.shift.x() * inverse, this.shift.y() * inverse, this.shift.z() * inverse);
            poseStack.method_49278(this.tilt, this.pivot.x() * inverse, this.pivot.y() * inverse, this.pivot.z() * inverse);
        }

        if(this.crawling)
        {
            // SCRATCH_ROTATION is shared by every instance, so apply must not run on two threads
            // at once.
            SCRATCH_ROTATION.set(this.crawlRotation).rotateY((float)Math.toRadians(bodyRot - 180f));
            CrawlRender.apply(poseStack, this.crawlOffset, SCRATCH_ROTATION, entityScale);
        }
    }
    
    /** The head yaw to draw: the crawl's own, or the vanilla look turned into the tilted body's frame.*/
    public float headYaw(float netHeadYaw, float headPitch)
    {
        // The crawl angles ignore the vanilla angles passed in.
        return this.crawling ? this.crawlHeadYaw
            : (float)this.look(netHeadYaw, headPitch).yaw();
    }

    public float headPitch(float netHeadYaw, float headPitch)
    {
        return this.crawling ? this.crawlHeadPitch
            : (float)this.look(netHeadYaw, headPitch).pitch();
    }
    
    /** Computes the head look for the given vanilla angles, reusing the last result when they are unchanged.*/
    private CrawlPose.Look look(float netHeadYaw, float headPitch)
    {
        if(this.lastLook != null && netHeadYaw == this.lastLookYaw && headPitch == this.lastLookPitch)
        {
            return this.lastLook;
        }
        CrawlPose.Look result;
        // A tilt below 1e-5 radians counts as none; the vanilla angles then pass through
        // unclamped.
        if(!this.moving || this.tiltFrame.angle() < 1e-5)
        {
            result = new CrawlPose.Look(netHeadYaw, headPitch);
        }
        else
        {
            // bodyRot here is the captured field, not a parameter.
            Quat body = this.tiltFrame.multiply(Quat.fromAxisAngle(UP, -Math.toRadians(bodyRot)));
            // Adding the body yaw turns the body-relative head yaw into an absolute one.
            CrawlPose.Look h = CrawlPose.Look.inFrame(body, this.bodyRot + netHeadYaw, headPitch);
            result = new CrawlPose.Look(class_3532.method_15363((float)h.yaw(), -HEAD_YAW_LIMIT, HEAD_YAW_LIMIT), h.pitch());
        }
        this.lastLookYaw = netHeadYaw;
        this.lastLookPitch = headPitch;
        this.lastLook = result;
        return result;
    }

    /** The pose of the rider currently being drawn through {@link #setupRotations}.*/
    private static final MountedRider DRAWING = new MountedRider();

    /**
     * The rider DRAWING currently belongs to, compared by identity.
     */
    private static class_1309 drawing;

    /** Computes the rider's pose and applies it to the stack; does nothing when the rider needs no pose.*/
    public static void setupRotations(class_1309 rider, class_4587 poseStack, float bodyRot, float partialTick, float entityScale)
    {
        // Null when no pose applies, so drawing() returns null for that rider.
        drawing = DRAWING.set(rider, partialTick, bodyRot) ? rider : null;
        if(drawing != null)
        {
            DRAWING.apply(poseStack, bodyRot, entityScale);
        }
    }

    /** The pose of the given rider while it is being drawn, or {@code null}.*/
    public static MountedRider drawing(class_1297 rider)
    {
        // Valid only until the next setupRotations, which overwrites the shared pose.
        return rider != null && rider == drawing ? DRAWING : null;
    }

    /**
     * Called once drawing is done, so later lookups for this rider return null.
     */
    public static void endDraw()
    {
        drawing = null;
    }

    /** Carries a rider's captured pose.*/
    public interface Holder
    {
        MountedRider fantasy$mountedRider();

        void fantasy$setMountedRider(MountedRider pose);
    }
}
