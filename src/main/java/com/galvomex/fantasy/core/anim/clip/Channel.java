package com.galvomex.fantasy.core.anim.clip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * All keyframes of one {@link ChannelType} on one bone, sorted by time. Immutable.
 *
 * <p>The keyframes are stored column wise in flat arrays so the interpolator never
 * chases a chain of objects.
 */
public final class Channel {

    private final ChannelType type;
    /** Keyframe times in seconds, ascending. */
    private final double[] times;
    /** Incoming value of every keyframe as `[x, y, z]` triples. */
    private final double[] pre;
    /** Outgoing value of every keyframe as `[x, y, z]` triples. */
    private final double[] post;
    private final Interpolation[] interpolations;
    /**
     * Where the curve may turn sharply even under smooth interpolation, because pre and
     * post genuinely differ here.
     */
    private final boolean[] split;
    /**
     * The parsed keyframes, kept for inspection and tests.
     */
    private final List<Keyframe> keyframes;

    /**
     * @param type      the channel these keyframes drive
     * @param keyframes one keyframe per sampled time, no two at the same time
     *
     * @throws IllegalArgumentException when the keyframes are empty or hold two keyframes
     *                                  at the same time
     */
    public Channel(ChannelType type, List<Keyframe> keyframes) {
        this.type = Objects.requireNonNull(type, "type");
        if (keyframes.isEmpty()) {
            throw new IllegalArgumentException("A channel needs at least one keyframe");
        }
        // Sorting a copy leaves the caller's list untouched, and keyframes may arrive in any
        // order.
        List<Keyframe> sorted = new ArrayList<>(keyframes);
        sorted.sort(Comparator.comparingDouble(Keyframe::time));
        for (int i = 1; i < sorted.size(); i++) {
            // Only exactly equal times clash, so 0.5 and 0.5000001 are both allowed.
            if (sorted.get(i).time() == sorted.get(i - 1).time()) {
                throw new IllegalArgumentException("Two keyframes at time " + sorted.get(i).time());
            }
        }
        this.keyframes = List.copyOf(sorted);
        int count = sorted.size();
        this.times = new double[count];
        // Keyframe i sits at offsets i*3 to i*3+2. For example, the y of keyframe 2 is at index 7.
        this.pre = new double[count * 3];
        this.post = new double[count * 3];
        this.interpolations = new Interpolation[count];
        this.split = new boolean[count];
        for (int i = 0; i < count; i++) {
            Keyframe keyframe = sorted.get(i);
            times[i] = keyframe.time();
            pre[i * 3] = keyframe.pre().x();
            pre[i * 3 + 1] = keyframe.pre().y();
            pre[i * 3 + 2] = keyframe.pre().z();
            post[i * 3] = keyframe.post().x();
            post[i * 3 + 1] = keyframe.post().y();
            post[i * 3 + 2] = keyframe.post().z();
            interpolations[i] = keyframe.interpolation();
            split[i] = keyframe.isSplit();
        }
    }

    /**
     * @return the channel these keyframes drive
     */
    public ChannelType type() {
        return type;
    }

    /**
     * @return the keyframes in time order
     */
    public List<Keyframe> keyframes() {
        return keyframes;
    }

    /**
     * @return the time of the last keyframe in seconds
     */
    public double lastTime() {
        // The constructor rejects an empty list, so this index is always valid.
        return times[times.length - 1];
    }

    /**
     * Sample one component at a time, for tests and tools.
     *
     * @param time     playhead in seconds
     * @param axis     `0` for x, `1` for y, `2` for z
     *
     * @return the sampled value in Java Edition convention
     */
    public double sample(double time, int axis) {
        return sample(segment(time), time, axis);
    }

    /**
     * Sample all three components of one bone and write them into a buffer.
     *
     * <p>Sampling shares one segment search across the three components, which is why
     * this is preferred over calling {@link #sample} three times.
     *
     * @param time     playhead in seconds
     * @param out      buffer receiving the sample
     * @param bone     bone position in the buffer
     */
    public void sampleInto(double time, PoseBuffer out, int bone) {
        int segment = segment(time);
        // Samples are computed in double and narrowed to float only when written.
        out.set(bone, type,
                (float) sample(segment, time, 0),
                (float) sample(segment, time, 1),
                (float) sample(segment, time, 2));
    }

    /**
     * Find the keyframe at or just before a time.
     *
     * @param time playhead in seconds
     *
     * @return the keyframe index, or `-1` before the first keyframe
     */
    private int segment(double time) {
        // Binary search for the last keyframe whose time is at or before the playhead.
        int low = 0;
        int high = times.length - 1;
        int found = -1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows an int.
            int mid = (low + high) >>> 1;
            // Using <= means that at exactly a keyframe's time its own index is returned, and its
            // post value applies.
            if (times[mid] <= time) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    private double sample(int before, double time, int axis) {
        // Before the first keyframe, the first keyframe's incoming value is held.
        if (before < 0) {
            return pre[axis];
        }
        int last = times.length - 1;
        // After the last keyframe, its outgoing value is held for good.
        if (before == last) {
            return post[last * 3 + axis];
        }
        int after = before + 1;
        double from = post[before * 3 + axis];
        // A segment runs from the post value of its start to the pre value of its end, so a split
        // keyframe jumps there.
        double to = pre[after * 3 + axis];
        // STEP on the starting keyframe holds the whole segment; the end keyframe's mode is not
        // looked at.
        if (interpolations[before] == Interpolation.STEP) {
            return from;
        }
        // Keyframe times are distinct, so the divisor is never zero. Times 1 and 3 at playhead 2
        // give alpha 0.5.
        double alpha = (time - times[before]) / (times[after] - times[before]);
        // Either end being CATMULLROM smooths the whole segment, and that choice outranks STEP on
        // the end keyframe.
        if (interpolations[before] == Interpolation.CATMULLROM
                || interpolations[after] == Interpolation.CATMULLROM) {
            // The neighbouring values set the tangent. At the clip's ends, and wherever the
            // keyframe is split, there is no neighbour to use, so the segment's own end value
            // stands in for it.
            double outerBefore = before > 0 && !split[before] ? post[(before - 1) * 3 + axis] : from;
            // A split keyframe stops the curve from bending toward values on its other side.
            double outerAfter = after < last && !split[after] ? pre[(after + 1) * 3 + axis] : to;
            return catmullRom(alpha, outerBefore, from, to, outerAfter);
        }
        return from + (to - from) * alpha;
    }

    /**
     * Evaluate a uniform Catmull-Rom spline between two keyframes.
     *
     * <p>This is the cubic Hermite basis with both tangents set to half the chord between
     * the outer neighbours.
     *
     * @param t        position on this segment
     * @param previous value one keyframe before the start, which shapes the start tangent
     * @param start    keyframe this segment begins at
     * @param end      keyframe this segment ends at
     * @param next     value one keyframe after the end
     *
     * @return the interpolated value
     */
    static double catmullRom(double t, double previous, double start, double end, double next) {
        // The curve passes through start at t = 0 and end at t = 1; the tangents shape only the
        // path between.
        double startTangent = 0.5D * (end - previous);
        double endTangent = 0.5D * (next - start);
        double tSquared = t * t;
        double tCubed = t * tSquared;
        return (2.0D * start - 2.0D * end + startTangent + endTangent) * tCubed
                + (-3.0D * start + 3.0D * end - 2.0D * startTangent - endTangent) * tSquared
                + startTangent * t
                + start;
    }
}
