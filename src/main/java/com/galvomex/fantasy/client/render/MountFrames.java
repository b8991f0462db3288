package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.anim.rig.MountAnimInputs;
import com.galvomex.fantasy.core.anim.rig.MountAnimator;
import com.galvomex.fantasy.core.anim.rig.SeatAnchor;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.seat.RiderSway;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.entity.FantasyBeast;

/**
 * Everything a model renderer draws for one mount, from one animation driver
 * per mount entity.
 *
 * <p>Drivers are keyed by entity identity in a weak map, so each is discarded
 * with its entity. Inputs come from the client's view of the mount.
 */
public final class MountFrames {

    public record Frame(MountModel model, MountPose pose, MountTextures textures,
            float modelScale, float shadowRadius, float bodyAlpha, int bodyTint, boolean glows, float lean) { }

    /** A few ticks can pass between frames under lag. */
    private static final int MAX_CATCH_UP_TICKS = 3;

    /** Below this, motion does not count as moving. */
    private static final double MOVING_THRESHOLD = 0.015;

    /**
     * Cap, in ticks, on the time since the mount last swam.
     *
     * <p>A gap in the driver's clock beyond {@link #MAX_CATCH_UP_TICKS} is not
     * replayed: the sway restarts, and the skipped ticks only count toward the
     * time since swimming.
     */
    private static final int SINCE_SWIM_MAX_TICKS = (int) Math.round(1200.0);

    private static final class Playback {
        MountAssets.Loaded loaded;
        MountAnimator animator;
        int lastTick;

        /** Starts at the cap: no recent swim. */
        int ticksSinceSwim = SINCE_SWIM_MAX_TICKS;
        /**
         * Steps once per replayed animation tick and is reset after a gap longer than
         * MAX_CATCH_UP_TICKS.
         */
        final RiderSway sway = new RiderSway();

        // seat anchors measured off this rig, valid for anchorVisuals
        final java.util.Map<Seat, java.util.Optional<SeatAnchor>> anchors = new java.util.HashMap<>();
        MountDefinition.Visuals anchorVisuals;

        // one sampled pose shared by every seat for the same tick and partial tick
        com.galvomex.fantasy.core.anim.clip.PoseBuffer seatPose;
        int seatPoseTick;
        /**
         * NaN never equals a real partial tick under Float.compare, so nothing stale is reused
         * before the first sample.
         */
        float seatPosePartial = Float.NaN;
    }

    /**
     * WeakHashMap is not thread-safe and no access here is synchronized, so every call must come
     * from one thread.
     */
    private static final java.util.Map<FantasyBeast, Playback> PLAYBACK = new java.util.WeakHashMap<>();

    private MountFrames() { }

    /** The animator's current clip, or empty before the mount has a driver. */
    public static java.util.Optional<String> currentClip(FantasyBeast mount) {
        Playback playback = PLAYBACK.get(mount);
        return playback != null && playback.animator != null
                ? java.util.Optional.ofNullable(playback.animator.currentClip())
                : java.util.Optional.empty();
    }

    /**
     * The frame for a mount, or empty when it has no definition, art or
     * variant set, or its body is not shown at all.
     *
     * <p>{@code headYaw}/{@code headPitch} are degrees about the head pivot.
     */
    public static java.util.Optional<Frame> frame(FantasyBeast mount,
                                                  float partialTick, float headYaw, float headPitch) {
        java.util.Optional<MountDefinition> definition = mount.definition();
        if (definition.isEmpty()) {
            return java.util.Optional.empty();
        }
        MountDefinition.Visuals visuals = definition.get().visuals();
        java.util.Optional<MountAssets.Loaded> loaded = MountAssets.get(visuals);
        if (loaded.isEmpty()) {
            return java.util.Optional.empty();
        }
        java.util.Optional<com.galvomex.fantasy.core.variant.VariantSet> variants =
                com.galvomex.fantasy.data.MountData.get(true).variantSet(definition.get().variants());
        if (variants.isEmpty()) {
            return java.util.Optional.empty();
        }

        // Advanced before the early returns for scale and alpha, so a hidden body's animation
        // clock stays current.
        Playback playback = advance(mount, loaded.get());
        boolean saddled = mount.hasSaddle();
        boolean armored = mount.showsBodyArmor();

        // the drawn look, when there is one, picks the model prefix, escorts
        // and textures
        com.galvomex.fantasy.core.variant.Look renderLook = mount.drawnLook().orElse(null);
        // The prefix is read only when a look is drawn; otherwise the pose gets null.
        String renderType = renderLook == null ? null : mount.drawnLookPrefix();

        MountPose pose = new MountPose(playback.animator.sample(partialTick),
                headYaw, headPitch, !mount.method_5782(), saddled, mount.hasChest(),
                armored, mount.saddlebagHarness(), mount.saddlebagContainers(),
                renderType, renderLook == null ? java.util.List.of() : mount.shownEscorts(renderLook));

        com.galvomex.fantasy.core.variant.Variant variant = variants.get()
                .variantOrDefault(mount.variantId());
        com.galvomex.fantasy.core.variant.Marking marking = variants.get()
                .markingOrDefault(mount.markingId());
        MountTextures textures = MountTextures.of(
                mount.mountType().id(), variant, marking, renderLook, saddled, armored,
                mount.armorTint(), mount.armorMaterial());

        // abilities can shrink the body away entirely
        mount.catchUpAbilities();
        double shown = mount.abilities().bodyScale(partialTick);
        if (shown <= 0.0) {
            return java.util.Optional.empty();
        }
        // Example: scale 1.5, babyScale 0.5 for a baby and body scale 0.8 give 0.6.
        float modelScale = (float) (visuals.scale()
                * (mount.method_6109() ? visuals.babyScale() : 1.0)
                * shown);
        // A ghost's own alpha wins. Otherwise a spectral look sets it, and everything else is
        // opaque.
        float bodyAlpha = mount.isGhost()
                ? mount.ghostAlpha()
                : renderLook == null ? 1.0f : renderLook.spectral()
                        .map(spectral -> spectral.alpha(mount.field_6012 + partialTick, mount.method_5628()))
                        .orElse(1.0f);

        int bodyTint = mount.isGhost() ? mount.ghostTint() : 0xFFFFFF;
        boolean glows = mount.isGhost() && mount.ghostGlows();
        // Ghosts never get the return or downed treatment; their tint, alpha and glow come only
        // from ghost state.
        float returning = mount.isGhost() ? -1.0f : DownedRender.returning(mount, partialTick);
        if (returning >= 0.0f) {
            bodyTint = DownedRender.returnTint(returning);
            // min keeps a spectral look's lower alpha during a return. The return always glows.
            bodyAlpha = java.lang.Math.min(bodyAlpha, DownedRender.returnAlpha(returning));
            glows = true;
        } else if (!mount.isGhost() && (mount.downed() || mount.downedLean(partialTick) > 0.0f)) {
            // fades toward the downed tint as the body leans over
            bodyTint = DownedRender.mix(0xFFFFFF, DownedRender.DOWNED_TINT, mount.downedLean(partialTick));
        }
        // a fully transparent body is not drawn
        if (bodyAlpha <= 0.0f) {
            return java.util.Optional.empty();
        }
        // The shadow scales with the model, so a baby or shrunken body casts a smaller one.
        return java.util.Optional.of(new Frame(loaded.get().model(), pose, textures,
                modelScale, (float) visuals.shadowRadius() * modelScale, bodyAlpha, bodyTint, glows,
                mount.isGhost() ? 0.0f : mount.downedLean(partialTick)));
    }

    /** Applies one tick of rider sway. */
    private static void tickSway(RiderSway sway, FantasyBeast mount) {
        // The same position difference fill computes for its speed.
        com.galvomex.fantasy.core.math.Vec3 velocity = new com.galvomex.fantasy.core.math.Vec3(
                mount.method_23317() - mount.field_6014,
                mount.method_23318() - mount.field_6036,
                mount.method_23321() - mount.field_5969);
        // Counts as moving only under the condition fill reports as ridden, and with horizontal
        // motion above MOVING_THRESHOLD.
        sway.tick(velocity,
                mount.method_36454(),
                mount.method_5782() && velocity.horizontalLength()
                        > MOVING_THRESHOLD);
    }

    /**
     * Advances the mount's driver to the current tick and hands it back. New
     * art gets a fresh animator.
     */
    private static Playback advance(FantasyBeast mount, MountAssets.Loaded loaded) {
        Playback playback = PLAYBACK.computeIfAbsent(mount, m -> new Playback());
        // Compared by identity. A reload builds new Loaded objects, so every driver restarts on
        // the new rig.
        if (playback.loaded != loaded) {
            playback.loaded = loaded;
            playback.animator = loaded.rig().newAnimator();

            // start one tick back so this tick is played
            playback.lastTick = mount.field_6012 - 1;
            // Anchors and the cached seat pose were measured off the previous rig.
            playback.anchors.clear();
            playback.seatPose = null;
        }
        // Zero or negative elapsed time plays no ticks and only resyncs lastTick. This covers the
        // same tick, or a clock that went back.
        int elapsed = mount.field_6012 - playback.lastTick;
        // at most MAX_CATCH_UP_TICKS are replayed
        int ticks = Math.min(elapsed, MAX_CATCH_UP_TICKS);

        if (elapsed > MAX_CATCH_UP_TICKS) {
            // a longer gap restarts the sway rather than replaying it
            playback.sway.reset();
        }

        // ticks not replayed still count toward the time since swimming
        playback.ticksSinceSwim = (int) Math.min(
                SINCE_SWIM_MAX_TICKS,
                (long) playback.ticksSinceSwim + Math.max(0, elapsed - ticks));
        for (int i = 0; i < ticks; i++) {
            // Each replayed tick reads the mount's current state, so all of them see the same
            // inputs.
            fill(playback.animator.inputs(), mount, playback);
            playback.animator.tick();

            // the sway steps once per animation tick
            tickSway(playback.sway, mount);
        }
        playback.lastTick = mount.field_6012;
        return playback;
    }

    /**
     * The pose the seats read, sampled at most once per tick and partial tick
     * pair.
     */
    private static com.galvomex.fantasy.core.anim.clip.PoseBuffer seatPose(
            Playback playback, FantasyBeast mount, float partialTick) {
        if (playback.seatPose == null
                || playback.seatPoseTick != mount.field_6012
                || Float.compare(playback.seatPosePartial, partialTick) != 0) {
            com.galvomex.fantasy.core.anim.clip.PoseBuffer sampled = playback.animator.sample(partialTick);
            // A new buffer is made only when the rig's bone count differs. Otherwise the old one
            // is refilled.
            if (playback.seatPose == null
                    || playback.seatPose.boneCount() != sampled.boneCount()) {
                playback.seatPose = new com.galvomex.fantasy.core.anim.clip.PoseBuffer(sampled.boneCount());
            }
            // A private copy, so the seats read a pose fixed for this tick and partial tick
            // whatever later samples return.
            playback.seatPose.copyFrom(sampled);
            playback.seatPoseTick = mount.field_6012;
            playback.seatPosePartial = partialTick;
        }
        return playback.seatPose;
    }

    /**
     * How a seat's rider moves with the mount: the seat's anchor sampled from
     * the current pose, composed with the rider sway when {@code sway} is set,
     * scaled by the client's rider motion setting. {@link SeatMotion#NONE}
     * when that setting is off or the art is missing.
     */
    public static SeatMotion riderMotion(FantasyBeast mount, Seat seat,
            float partialTick, boolean sway) {
        // Zero or a negative setting skips the rig work entirely.
        double strength = FantasyConfigs.client().get(FantasySettings.Client.RIDER_MOTION);
        if (strength <= 0.0) {
            return SeatMotion.NONE;
        }
        java.util.Optional<MountDefinition> definition = mount.definition();
        if (definition.isEmpty()) {
            return SeatMotion.NONE;
        }
        MountDefinition.Visuals visuals = definition.get().visuals();
        java.util.Optional<MountAssets.Loaded> loaded = MountAssets.get(visuals);
        if (loaded.isEmpty()) {
            return SeatMotion.NONE;
        }

        // the same driver the body is drawn from
        Playback playback = advance(mount, loaded.get());

        // Anchors are measured at visuals.scale, so a different visuals record remeasures them,
        // even on the same rig.
        if (playback.anchorVisuals != visuals) {
            playback.anchors.clear();
            playback.anchorVisuals = visuals;
        }
        // An absent anchor is cached too, so a seat the rig cannot place is not measured again.
        java.util.Optional<SeatAnchor> anchor = playback.anchors.computeIfAbsent(seat,
                s -> SeatAnchor.of(loaded.get().rig().model(), s, visuals.scale()));

        SeatMotion follow = anchor.isPresent()
                ? anchor.get().sample(seatPose(playback, mount, partialTick))
                : SeatMotion.NONE;
        // Body follow and sway are blended by the record's rider motion and scaled by the client
        // setting.
        return visuals.riderMotion().compose(follow,
                sway ? playback.sway.at(partialTick) : SeatMotion.NONE,
                strength);
    }


    /** Feeds the animator's inputs from the mount's client-side state. */
    private static void fill(MountAnimInputs inputs, FantasyBeast mount, Playback playback) {
        double dx = mount.method_23317() - mount.field_6014;
        double dy = mount.method_23318() - mount.field_6036;
        double dz = mount.method_23321() - mount.field_5969;
        boolean climbing = mount.climbing();

        int packed = mount.wildPacked();
        com.galvomex.fantasy.core.wild.WildState wild = com.galvomex.fantasy.core.wild.WildState.active(packed)
                ? com.galvomex.fantasy.core.wild.WildState.decode(packed)
                : com.galvomex.fantasy.core.wild.WildState.NONE;

        // speed is horizontal, plus vertical while climbing
        double speed = Math.sqrt(dx * dx + dz * dz + (climbing ? dy * dy : 0.0));

        MovementMode mode = mount.movementMode();

        // galloping on the surface is not swimming
        boolean surfaceGallop = mount.gallopingOnSurface() && speed > MOVING_THRESHOLD;

        // Besides the three swimming modes, being in water while not on_ground counts as swimming.
        boolean swimming = !surfaceGallop && (mode == MovementMode.SWIMMING_SURFACE
                || mode == MovementMode.SWIMMING_UNDERWATER || mode == MovementMode.SWIMMING_LAVA
                || (mount.method_5799() && !mount.method_24828()));
        boolean underwater = !surfaceGallop && (mode == MovementMode.SWIMMING_UNDERWATER
                || mount.method_5869());
        // Zero on any swimming or underwater tick. Otherwise it grows by one up to the cap of 1200
        // ticks, which is 60 seconds.
        playback.ticksSinceSwim = (swimming || underwater) ? 0
                : Math.min(SINCE_SWIM_MAX_TICKS, playback.ticksSinceSwim + 1);

        // Rebuilt from reset on every tick, so no input from the previous tick carries over.
        inputs.reset()
                .speed(speed, dy)
                // ticks to seconds
                .sinceSwim(playback.ticksSinceSwim / 20.0)
                .flag("on_ground", mount.method_24828())
                .flag("moving", speed > MOVING_THRESHOLD)
                .flag("ridden", mount.method_5782())
                .flag("driven", mount.method_5642() != null)
                .flag("parked", mount.isParked())
                .flag("flying", mode.isAirborne())
                .flag("powered_flight", mode == MovementMode.FLYING)
                .flag("hovering", mode == MovementMode.HOVERING)
                .flag("gliding", mode == MovementMode.GLIDING)
                .flag("swimming", swimming)
                .flag("underwater", underwater)
                .flag("in_lava", mode == MovementMode.SWIMMING_LAVA || mount.method_5771())
                .flag("climbing", climbing)
                .flag("standing", mount.isStanding())
                .flag("baby", mount.method_6109())
                .flag("tame", mount.isTame())
                .flag("saddled", mount.hasSaddle())
                .flag("angry", mount.method_6510())
                .wild(mount.wildBehaviorName(wild).orElse(null), wild.phase(), mount.wildPhaseSeconds());

        // one input per ability
        for (com.galvomex.fantasy.core.ability.AbilitySpec spec : mount.abilities().abilities()) {
            inputs.abilityActive(spec.id(), mount.abilities().isActive(spec.id()));
        }
    }
}
