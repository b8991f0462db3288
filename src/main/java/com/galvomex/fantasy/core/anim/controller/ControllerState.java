package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.clip.AnimationClip;
import com.galvomex.fantasy.core.anim.clip.BoundClip;
import com.galvomex.fantasy.core.anim.clip.ClipSampler;
import com.galvomex.fantasy.core.anim.clip.LoopMode;
import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.anim.expr.ExprResolver;
import com.galvomex.fantasy.core.anim.expr.Expression;

import java.util.List;

/**
 * Runtime state for one {@link BoundController}, ticked at 20Hz and sampled per render frame.
 *
 * <p><b>Base layer.</b> Entries are tried in order and the first whose {@code when} is true wins.
 * When the winner changes, the previous clip (or, if a fade was already running, a frozen copy of
 * the blended pose) is crossfaded from over the new entry's {@code blend} ticks.
 *
 * <p><b>Overlay layers.</b> Each overlay runs on its own {@code when}, independent of the base
 * layer's winner, and blends its clip onto its bones only. A {@code when} that stays true does not
 * restart the clip; it restarts only when it turns on again after the clip has played through (see
 * the {@code overlayPlayed} gate in {@link #tickOverlays}).
 *
 * <p><b>Time.</b> Each layer keeps its time at the previous and the current tick; {@link #sample}
 * interpolates between them by the partial tick. Looping clips have whole periods dropped so their
 * time stays below the clip length.
 */
public final class ControllerState {
    /**
     * 0.05 s of clip time per tick at speed 1.
     */
    public static final double TICK_SECONDS = 1.0 / 20.0;

    /** Absorbs tick-accumulation noise when deciding an overlay clip has finished. */
    private static final double PLAYED_EPSILON = 1e-6;

    private final BoundController controller;

    // Base layer.
    private final PoseBuffer layer;
    /**
     * Holds the pose captured when a fade is interrupted; layer is scratch for the incoming clip
     * and overlays and is reset before each use.
     */
    private final PoseBuffer frozen;

    /** Reused buffer for capturing the blended base pose when a fade is interrupted. */
    private final PoseBuffer capture;

    private boolean started;
    private int currentEntry = -1;
    private BoundClip current;
    private double currentPrevTime;
    private double currentTime;
    private boolean fading;
    private int fadeElapsed;
    private int fadeLength;

    /** The outgoing side of a crossfade is a frozen pose rather than a playing clip. */
    private boolean fromFrozen;

    private BoundClip from;
    private double fromPrevTime;
    private double fromTime;
    private double fromSpeed;
    private double currentSpeed;

    // Overlay layers, parallel to BoundController's overlays.
    private final int[] overlayLevel;
    private final int[] overlayPrevLevel;
    private final double[] overlayPrevTime;
    private final double[] overlayTime;
    private final boolean[] overlayOn;
    private final double[] overlayPlayed;

    ControllerState(BoundController controller) {
        this.controller = controller;
        int bones = controller.model().boneCount();
        this.layer = new PoseBuffer(bones);
        this.frozen = new PoseBuffer(bones);
        this.capture = new PoseBuffer(bones);

        int overlays = controller.overlayCount();
        this.overlayLevel = new int[overlays];
        this.overlayPrevLevel = new int[overlays];
        this.overlayPrevTime = new double[overlays];
        this.overlayTime = new double[overlays];
        this.overlayOn = new boolean[overlays];
        this.overlayPlayed = new double[overlays];
    }

    /**
     * Advances one 20Hz tick: selects the base entry, starts or fades a transition and advances the
     * overlays. Sampling happens separately, per frame.
     */
    public void tick(ExprResolver resolver) {
        int entry = selectBase(resolver);
        BoundClip target = entry < 0 ? null : controller.baseClip(entry);
        // When no entry matches, there is no clip and speed is 0.
        double speed = entry < 0 ? 0d : controller.spec().base().get(entry).speedScale().evaluate(resolver);

        // The first tick starts its clip without a fade, whatever its blend.
        if (!started) {
            started = true;
            startCurrent(entry, target);
        } else if (target != current) {
            // When no entry matches, the layer fades toward the rest pose over the default blend.
            int blend = entry < 0 ? ControllerSpec.DEFAULT_BLEND_TICKS : controller.spec().base().get(entry).blendTicks();
            if (blend == 0) {
                // A hard cut drops any fade in progress; the stale fromFrozen is unused while
                // fading is false.
                fading = false;
                from = null;
            } else {
                if (fading) {
                    // A change mid-fade freezes the current blended pose as the outgoing side.
                    sampleBase(1f, capture);
                    frozen.copyFrom(capture);
                    fromFrozen = true;
                    from = null;
                } else {
                    fromFrozen = false;
                    // The outgoing clip keeps its time and speed and keeps playing through the
                    // fade.
                    from = current;
                    fromPrevTime = currentPrevTime;
                    fromTime = currentTime;
                    fromSpeed = currentSpeed;
                }
                fading = true;
                // With a blend of 4, the fade completes on the fourth unchanged tick after this
                // one.
                fadeElapsed = 0;
                fadeLength = blend;
            }
            // The incoming clip always starts at time 0.
            startCurrent(entry, target);
        } else {
            currentEntry = entry;
            // fadeLength is at least 1 here, because a blend of 0 never sets fading.
            if (fading && ++fadeElapsed >= fadeLength) {
                fading = false;
                from = null;
            }
        }
        // Stored after the transition: an outgoing clip keeps the speed of its last tick and is
        // not re-evaluated.
        currentSpeed = speed;

        // Clip time advances by one tick scaled by speed_scale; sampling interpolates between ticks.
        currentPrevTime = currentTime;
        // For example, speed 1.5 advances 0.075 s per tick, and speed 0 holds the clip still.
        currentTime += TICK_SECONDS * speed;
        // Drop whole loop periods from a looping clip so its time stays below its length.
        if (current != null) {
            // The shift is based on the previous time and applied to both times, so interpolation
            // never runs backward. Length 1.0 with prev 1.02 and time 1.07 becomes 0.02 and 0.07.
            double shift = wrapShift(current.clip(), currentPrevTime);
            currentPrevTime -= shift;
            currentTime -= shift;
        }
        // A frozen outgoing side has no time to advance.
        if (fading && from != null) {
            fromPrevTime = fromTime;
            fromTime += TICK_SECONDS * fromSpeed;
            double shift = wrapShift(from.clip(), fromPrevTime);
            fromPrevTime -= shift;
            fromTime -= shift;
        }

        tickOverlays(resolver);
    }

    private int selectBase(ExprResolver resolver) {
        List<BaseEntry> entries = controller.spec().base();
        for (int i = 0; i < entries.size(); i++) {
            Expression when = entries.get(i).when();
            // A null when is the fallback and always matches.
            if (when == null || when.test(resolver)) {
                return i;
            }
        }
        return -1;
    }

    private void startCurrent(int entry, BoundClip target) {
        currentEntry = entry;
        current = target;
        currentPrevTime = 0d;
        currentTime = 0d;
    }

    /**
     * Whole loop periods to drop so the time stays in {@code [0, length)}. Zero for a clip that does
     * not loop, has no length, or has not yet reached its length.
     */
    private static double wrapShift(AnimationClip clip, double prevTime) {
        // Non-looping clips keep counting; ClipSampler decides when they are finished.
        if (clip.loop() != LoopMode.LOOP || clip.length() <= 0 || prevTime < clip.length()) {
            return 0d;
        }
        // For example, length 0.5 and prev 1.2 give floor(2.4) * 0.5 = 1.0.
        return Math.floor(prevTime / clip.length()) * clip.length();
    }

    private void tickOverlays(ExprResolver resolver) {
        for (int i = 0; i < overlayLevel.length; i++) {
            OverlayEntry entry = controller.spec().overlays().get(i);
            boolean on = entry.when().test(resolver);
            int blend = entry.blendTicks();
            int before = overlayLevel[i];
            // The level moves one step per tick: blend 4 takes four ticks to reach full weight,
            // while blend 0 snaps between 0 and 1.
            int after = blend == 0 ? (on ? 1 : 0) : (on ? Math.min(blend, before + 1) : Math.max(0, before - 1));

            overlayLevel[i] = after;
            // Without a blend there is nothing to interpolate across.
            overlayPrevLevel[i] = blend == 0 ? after : before;

            BoundClip clip = controller.overlayClip(i);
            // Edge-triggered: the clip restarts only when the matcher turns on after it has played through.
            boolean again = on && !overlayOn[i] && overlayPlayed[i] >= clip.clip().length() - PLAYED_EPSILON;
            // Updated only after again is computed, so again sees the previous tick's state.
            overlayOn[i] = on;
            // Fading in from level 0 always restarts, whatever has played.
            if (before == 0 && after > 0 || again) {
                overlayPrevTime[i] = 0d;
                overlayTime[i] = 0d;
                overlayPlayed[i] = 0d;
            }
            // Time keeps running during a fade-out and stops only once the level has been 0 on
            // both ticks.
            if (before > 0 || after > 0) {
                overlayPrevTime[i] = overlayTime[i];
                overlayTime[i] += TICK_SECONDS;
                overlayPlayed[i] += TICK_SECONDS;

                double shift = wrapShift(clip.clip(), overlayPrevTime[i]);
                overlayPrevTime[i] -= shift;
                overlayTime[i] -= shift;
            }
        }
    }

    /**
     * Composes the pose for this frame into {@code out} (base first, then overlays on top).
     *
     * @param partialTick frame-interpolated sub-tick position in {@code [0, 1)}
     */
    public void sample(float partialTick, PoseBuffer out) {
        sampleBase(partialTick, out);

        for (int i = 0; i < overlayLevel.length; i++) {
            float weight = overlayWeight(i, partialTick);
            if (weight <= 0f) {
                continue;
            }
            // Sample the overlay into the scratch buffer, then blend only its bones.
            layer.reset();
            double time = overlayPrevTime[i] + (overlayTime[i] - overlayPrevTime[i]) * partialTick;
            // A finished overlay clip contributes nothing, even while its weight is above zero.
            if (ClipSampler.sample(controller.overlayClip(i), time, layer)) {
                for (int bone : controller.overlayBones(i)) {
                    out.blendBoneToward(bone, layer, weight);
                }
            }
        }
    }

    private void sampleBase(float partialTick, PoseBuffer out) {
        // Reset first, because ClipSampler writes only the clip's channels.
        out.reset();
        double time = currentPrevTime + (currentTime - currentPrevTime) * partialTick;

        if (!fading) {
            if (current != null) {
                ClipSampler.sample(current, time, out);
            }
            return;
        }

        if (fromFrozen) {
            // The frozen pose replaces out entirely.
            out.copyFrom(frozen);
        } else if (from != null) {
            // With neither a frozen pose nor a clip, the outgoing side stays the rest pose.
            ClipSampler.sample(from, fromPrevTime + (fromTime - fromPrevTime) * partialTick, out);
        }
        // The incoming clip is sampled into its own buffer and lerped over the outgoing pose.
        layer.reset();
        if (current != null) {
            ClipSampler.sample(current, time, layer);
        }
        // Weight 0 keeps the outgoing pose, and weight 1 gives the incoming one.
        out.blendToward(layer, baseFadeWeight(partialTick));
    }

    public String currentClip() {
        return current == null ? null : current.name();
    }

    /** Index of the entry driving the base layer, or -1 before the first tick or when none matched. */
    public int currentEntry() {
        return currentEntry;
    }

    /** True while an incoming base clip is crossfading in. */
    public boolean isFading() {
        return fading;
    }

    /** The outgoing base clip mid-crossfade, or null when steady or when the outgoing side is a frozen pose. */
    public String fadingFromClip() {
        return fading && from != null ? from.name() : null;
    }

    /** Share of the incoming base clip, in {@code [0, 1]}; 1 when not fading. */
    public float baseFadeWeight(float partialTick) {
        if (!fading) {
            return 1f;
        }
        // For example, elapsed 1, partial 0.5 and length 4 give 0.375; the minimum caps the last
        // tick at 1.
        return Math.min(1f, (fadeElapsed + partialTick) / fadeLength);
    }

    /** Interpolated time of the current base clip at the given sub-tick position. */
    public double currentClipTime(float partialTick) {
        return currentPrevTime + (currentTime - currentPrevTime) * partialTick;
    }

    double overlayClipTime(int index, float partialTick) {
        return overlayPrevTime[index] + (overlayTime[index] - overlayPrevTime[index]) * partialTick;
    }

    /** Interpolated overlay weight in 0..1 at the given sub-tick position; 0 when the overlay is off. */
    public float overlayWeight(int index, float partialTick) {
        int blend = controller.spec().overlays().get(index).blendTicks();
        if (blend == 0) {
            // Level is 0 or 1, used directly with no interpolation.
            return overlayLevel[index];
        }
        float level = overlayPrevLevel[index] + (overlayLevel[index] - overlayPrevLevel[index]) * partialTick;
        // For example, blend 4, prev 2, now 3 and partial 0.5 give 2.5 / 4 = 0.625.
        return level / blend;
    }
}
