package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.EncyclopediaScreen;
import com.galvomex.fantasy.client.gui.GiftCard;
import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.HudEditorScreen;
import com.galvomex.fantasy.client.gui.LevelToast;
import com.galvomex.fantasy.client.gui.MountEffects;
import com.galvomex.fantasy.client.gui.MountHud;
import com.galvomex.fantasy.client.gui.MountProfileScreen;
import com.galvomex.fantasy.client.gui.QuestDialogueIcon;
import com.galvomex.fantasy.client.gui.QuestTrackerHud;
import com.galvomex.fantasy.client.particle.RibbonMoteParticle;
import com.galvomex.fantasy.client.particle.TornadoFlameParticle;
import com.galvomex.fantasy.client.render.CrawlRender;
import com.galvomex.fantasy.client.render.MountAssets;
import com.galvomex.fantasy.client.render.MountFrames;
import com.galvomex.fantasy.client.render.MountRenderer;
import com.galvomex.fantasy.client.render.QuestNpcRenderer;
import com.galvomex.fantasy.client.render.SpiritLightRenderer;
import com.galvomex.fantasy.client.render.WebSprayRenderer;
import com.galvomex.fantasy.client.render.WebWrapRenderer;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.CameraShake;
import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.math.WheelNotches;
import com.galvomex.fantasy.core.move.LavaMode;
import com.galvomex.fantasy.core.seat.MountCameraZoom;
import com.galvomex.fantasy.core.seat.RiderMotion;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.effect.GlowingVisionEffect;
import com.galvomex.fantasy.encyclopedia.ClientJournal;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountCarry;
import com.galvomex.fantasy.entity.MountControls;
import com.galvomex.fantasy.entity.MountPart;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModBlocks;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.registry.ModParticles;
import com.galvomex.fantasy.smoke.ClientSmoke;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_2248;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4002;
import net.minecraft.class_4184;
import net.minecraft.class_5617;
import net.minecraft.class_6344;
import net.minecraft.class_707;
import net.minecraft.class_746;

/**
 * Client-only wiring: renderers, particle factories, the per-tick input
 * loop, keybind polling, and the HUD hookup. Loader-neutral — the loader's
 * client entry point calls {@link #registerRenderers} / {@link #registerParticles}
 * with its own registration callbacks, then {@link #install} to wire the
 * {@link FantasyBeast} client hooks, and {@link #tick} every client tick.
 *
 * <p>The control model is the shared contract: this loop polls keys and the
 * mouse, translates them into a {@link MountControls} frame, and sends it to
 * the server whenever it changes, plus a 10-tick heartbeat.</p>
 */
public final class FantasyClient {
    private static final int HEARTBEAT_TICKS = 10;
    private static MountNetwork.ControlPayload lastSent;
    private static int ticksSinceSent;
    /** The network id of the mount the player last boarded. */
    private static int boardedMountId = -1;

    /** The camera-shake intensity last tick and this tick, eased across partial ticks. */
    private static float shakeO;
    private static float shake;
    /** Counts client ticks. */
    private static long clientTicks;

    /** The attack key as last tick saw it — so {@link #onAttackKey} knows when it fires. */
    private static boolean attackDownLastTick;
    /** The client tick an attack was last sent, so one keypress never fires twice. */
    private static long attackSentTick = -1;

    /** Set by the {@code fantasy.smoke} system property, and only if this build ships the smoke run. */
    private static final boolean SMOKE_RUN = Boolean.getBoolean("fantasy.smoke") && smokeRunPresent();
    /** Fog distance while riding a mount that goes through lava. */
    private static final float LAVA_VIEW_DISTANCE = 20.0F;

    private static boolean smokeRunPresent() {
        if (Fantasy.hasClass("com.galvomex.fantasy.smoke.ClientSmoke")) {
            return true;
        }
        Fantasy.LOGGER.error("fantasy.smoke is set, but this build has no smoke run");
        return false;
    }

    private FantasyClient() {}

    /** Hook the client onto mount entities. */
    public static void install() {
        // Both hooks read the current client state on every call. Glowing vision reports false
        // while there is no player.
        FantasyBeast.clientSeatCarry = FantasyClient::seatCarry;
        FantasyBeast.clientGlowingVision = mount -> {
            class_746 player = class_310.method_1551().field_1724;
            return player != null && GlowingVisionEffect.reveals(player, mount);
        };
    }

    // ── Registration ─────────────────────────────────────────────────────────

    /** The block that renders transparent, so it needs a layer choice. */
    public static void cutoutBlocks(Consumer<class_2248> sink) {
        sink.accept(ModBlocks.BLOSSOM_BERRY_BUSH.get());
    }

    /** Entity renderer registration, loader-neutral. */
    @FunctionalInterface
    public interface RendererSink {
        <T extends class_1297> void register(class_1299<? extends T> type, class_5617<T> provider);
    }

    public static void registerRenderers(RendererSink sink) {
        // Every mount entity type shares one renderer class.
        ModEntities.mounts().values().forEach(mount -> sink.register(mount.get(), MountRenderer::new));
        sink.register(ModEntities.PROJECTILE.get(), class_6344::new);
        sink.register(ModEntities.TORNADO.get(), class_6344::new);
        sink.register(ModEntities.ZONE.get(), class_6344::new);
        sink.register(ModEntities.DECOY.get(), class_6344::new);
        sink.register(ModEntities.SPIRIT.get(), class_6344::new);
        sink.register(ModEntities.SPIRIT_LIGHT.get(), SpiritLightRenderer::new);
        sink.register(ModEntities.DORMANT_MOUNT.get(), class_6344::new);
        sink.register(ModEntities.WEB_SPRAY.get(), WebSprayRenderer::new);
        sink.register(ModEntities.WEB_WRAP.get(), WebWrapRenderer::new);
        sink.register(ModEntities.QUEST_NPC.get(), QuestNpcRenderer::new);
    }

    public static void registerParticles(ParticleSink sink) {
        sink.register(ModParticles.TORNADO_FLAME.get(), TornadoFlameParticle.Provider::new);
        sink.register(ModParticles.RIBBON_MOTE.get(), RibbonMoteParticle.Provider::new);
    }

    /** Particle-provider registration, loader-neutral.*/
    @FunctionalInterface
    public interface ParticleSink {
        <T extends class_2394> void register(class_2396<T> type, Function<class_4002, class_707<T>> factory);
    }

    // ── Input hooks ──────────────────────────────────────────────────────────

    /**
     * The mouse wheel while riding with the seat-scroll key held steps through
     * the seats. Returns true when the scroll was used up.
     */
    public static boolean onScroll(double x, double y) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        FantasyBeast ridden = player != null && player.method_5854() instanceof FantasyBeast beast ? beast : null;
        int seats = ridden != null ? usableSeats(ridden, player) : 0;
        int notches = WheelNotches.completed(x, y);
        // Returns false in every other case, so the wheel keeps its normal use.
        if (notches != 0 && !ClientState.screenOpen(mc) && seats >= 2 && FantasyKeys.seatScrollHeld()) {
            // Scrolling up goes back a seat; never go round more than once.
            int moves = Math.min(Math.abs(notches), seats - 1);
            MountNetwork.Action action = notches > 0 ? MountNetwork.Action.SWITCH_SEAT_PREVIOUS
                    : MountNetwork.Action.SWITCH_SEAT;
            for (int i = 0; i < moves; i++) {
                requestSeat(ridden, player, action);
            }
            return true;
        }
        return false;
    }

    /** Ask the server for another seat; with a real choice of seats, wait for its answer. */
    private static void requestSeat(FantasyBeast mount, class_746 player, MountNetwork.Action action) {
        // With only one usable seat the request is still sent, but nothing waits for an answer.
        if (usableSeats(mount, player) >= 2) {
            mount.awaitSeatAnswer(player);
        }
        send(new MountNetwork.ActionPayload(mount.method_5628(), action));
    }

    private static int usableSeats(FantasyBeast mount, class_746 player) {
        return mount.seats().map(seats -> seats.usableSeatCount(true, mount.mayDrive(player))).orElse(0);
    }

    /** On boarding a mount with more than one usable seat, show how to switch seats. */
    private static void showSeatHint(class_310 mc, class_746 player, FantasyBeast mount) {
        if (usableSeats(mount, player) >= 2
                && FantasyConfigs.client().get(FantasySettings.Client.HUD_SEAT_HINT).booleanValue()) {
            class_304 scroll = FantasyKeys.seatScrollKey();
            class_2561 hint;
            // Prefer the scroll hint while the scroll key is bound, and fall back to the switch
            // key.
            if (!scroll.method_1415()) {
                hint = class_2561.method_43469("fantasy.mount.seat_hint.scroll", new Object[]{scroll.method_16007()});
            } else {
                // Both the scroll key and the switch key unbound: nothing to hint.
                if (FantasyKeys.SWITCH_SEAT.method_1415()) {
                    return;
                }
                hint = class_2561.method_43469("fantasy.mount.seat_hint.key",
                        new Object[]{FantasyKeys.SWITCH_SEAT.method_16007()});
            }
            class_2561 dismount = class_2561.method_43469("mount.onboard",
                    new Object[]{mc.field_1690.field_1832.method_16007()});
            ClientState.overlayMessage(mc,
                    class_2561.method_43469("fantasy.mount.onboard", new Object[]{dismount, hint}));
            // The hint is also narrated, not only shown.
            ClientState.narrateQueued(mc, hint);
        }
    }

    /** The fog distance while riding a mount that goes through lava, or -1 for the default. */
    public static float lavaFogDistance() {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && player.method_5854() instanceof FantasyBeast mount) {
            boolean lavaGoing = mount.method_5753()
                    || mount.definition().isPresent() && mount.movementSpec().lava().mode() == LavaMode.SWIM;
            // -1 means the default fog is kept.
            return lavaGoing ? LAVA_VIEW_DISTANCE : -1.0F;
        }
        return -1.0F;
    }

    public static boolean onAttackKey() {
        return commandMountAttack(class_310.method_1551(), attackDownLastTick);
    }

    /**
     * Clicks on the quest dialogue icon and the gift card come first; a Mac
     * control-left-click can also command the mount attack.
     */
    public static boolean onMousePress(int button, int action, int modifiers) {
        class_310 mc = class_310.method_1551();
        // If either overlay takes the click, true is returned and the mount attack is not tried.
        if (!QuestDialogueIcon.click(mc, button, action) && !GiftCard.click(mc, button, action)) {
            return ClientState.isMacControlLeftClick(mc, button, action, modifiers)
                    && !ClientState.screenOpen(mc) && commandMountAttack(mc, false);
        }
        return true;
    }

    /**
     * Send the driven mount's attack instead of the player's. The setting picks
     * the default, and holding the mount-attack key flips it.
     */
    private static boolean commandMountAttack(class_310 mc, boolean heldLastTick) {
        class_746 player = mc.field_1724;
        if (player != null && player.method_5854() instanceof FantasyBeast mount && mount.method_5642() == player) {
            // The setting and the held key combine as an exclusive or. With the setting on,
            // holding the mount-attack key gives the attack back to the player. With the setting
            // off, holding it hands the attack to the mount.
            boolean mountAttacks = FantasyConfigs.client().get(FantasySettings.Client.ATTACK_KEY_COMMANDS_MOUNT)
                    .booleanValue() != FantasyKeys.mountAttackHeld();
            if (!mountAttacks) {
                return false;
            }
            // Fires only on a fresh press. A key held since the last tick is skipped, and a second
            // call in the same client tick is skipped too. This covers the attack key and a Mac
            // control-click both arriving in one tick. The method still returns true, so the press
            // counts as the mount's attack even when nothing is sent.
            if (!heldLastTick && attackSentTick != clientTicks) {
                attackSentTick = clientTicks;
                send(new MountNetwork.ActionPayload(mount.method_5628(), MountNetwork.Action.ATTACK));
            }
            return true;
        }
        return false;
    }

    /** Whether the inventory key opens the mount's screen rather than the player's. */
    public static boolean mountScreenOnInventoryKey() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null || !(player.method_5854() instanceof FantasyBeast mount)
                || mount.opensMountScreenFor(player);
    }

    // ── The per-tick control loop ────────────────────────────────────────────

    /** Runs once per client tick. */
    public static void tick(class_310 mc) {
        clientTicks++;
        // Sampled after the counter moves and before anything else runs, so attack presses handled
        // between ticks see whether the key was already down at the last tick.
        attackDownLastTick = mc.field_1690.field_1886.method_1434();
        if (SMOKE_RUN) {
            ClientSmoke.tick(mc);
        }
        KeyClashes.tick(mc);
        WhistleDisplay.tick(mc);
        LevelToast.watch(mc);
        GiftCard.watch(mc);
        UpdateNotifier.tick(mc);
        NearbyPlayers.tick(mc);
        FantasyKeys.followSprint(mc.field_1690.field_1867);

        if (mc.field_1687 != null) {
            // Assets are warmed only while a world is loaded.
            MountAssets.warmUp(MountData.revision(true), MountData.get(true).mounts().values());
        }

        class_746 player = mc.field_1724;
        MountCarry.drawCarried(player);
        MountGhosts.tick(mc);
        RevivalClient.tick(mc);
        updateShake(mc, player);
        TightSpotView.tick(mc, player);

        // Each loop runs once per queued press. A press made while a screen is open opens nothing
        // and is still used up.
        while (FantasyKeys.MOUNT_PROFILE.method_1436()) {
            openProfile(mc);
        }
        while (FantasyKeys.EDIT_HUD.method_1436()) {
            if (player != null && !ClientState.screenOpen(mc)) {
                ClientState.openScreen(mc, new HudEditorScreen(null));
            }
        }
        WorldSettingsClient.tick(mc);
        while (FantasyKeys.WORLD_SETTINGS.method_1436()) {
            if (player != null && !ClientState.screenOpen(mc)) {
                WorldSettingsClient.open(mc, null);
            }
        }
        while (FantasyKeys.ENCYCLOPEDIA.method_1436()) {
            if (player != null && !ClientState.screenOpen(mc)) {
                ClientState.openScreen(mc, new EncyclopediaScreen(lookedAtType(mc)));
            }
        }
        QuestClient.tick(mc);

        if (player == null || !(player.method_5854() instanceof FantasyBeast mount)) {
            // Forget the last frame so that driving again starts with a fresh send, not a
            // heartbeat wait.
            lastSent = null;
            boardedMountId = -1;
            // Presses made on foot are thrown away here so they don't all fire on the next
            // boarding.
            drain(FantasyKeys.ABILITY_1, FantasyKeys.ABILITY_2, FantasyKeys.ABILITY_3,
                    FantasyKeys.GUNNER, FantasyKeys.SWITCH_SEAT);
            return;
        }
        int id = mount.method_5628();
        // A change of mount id counts as a fresh boarding, so switching mounts directly shows the
        // hint again.
        if (id != boardedMountId) {
            // Freshly boarded: show the seat-switch hint once.
            boardedMountId = id;
            showSeatHint(mc, player, mount);
        }

        // Seat switching: the server rules on the request.
        while (FantasyKeys.SWITCH_SEAT.method_1436()) {
            requestSeat(mount, player, MountNetwork.Action.SWITCH_SEAT);
        }
        while (FantasyKeys.GUNNER.method_1436()) {
            send(new MountNetwork.ActionPayload(id, MountNetwork.Action.GUNNER));
        }

        // A passenger doesn't drive: ability presses are dropped, and unless
        // free look is on the passenger faces the way the mount faces.
        if (mount.method_5642() != player) {
            drain(FantasyKeys.ABILITY_1, FantasyKeys.ABILITY_2, FantasyKeys.ABILITY_3);
            // Passengers send no control frames. Clearing lastSent makes the frame go out at once
            // if this player later takes the reins.
            lastSent = null;
            if (!FantasyConfigs.client().get(FantasySettings.Client.PASSENGER_FREE_LOOK)) {
                // The passenger's yaw and head yaw both follow the mount's yaw each tick.
                player.method_36456(mount.method_36454());
                player.method_5847(mount.method_36454());
            }
            return;
        }

        // Abilities go out the instant the key fires, not at the next control
        // packet.
        while (FantasyKeys.ABILITY_1.method_1436()) {
            send(new MountNetwork.ActionPayload(id, MountNetwork.Action.ABILITY_1));
        }
        while (FantasyKeys.ABILITY_2.method_1436()) {
            send(new MountNetwork.ActionPayload(id, MountNetwork.Action.ABILITY_2));
        }
        while (FantasyKeys.ABILITY_3.method_1436()) {
            send(new MountNetwork.ActionPayload(id, MountNetwork.Action.ABILITY_3));
        }

        // While a screen is open the held keys count as released, so typing can't drive the mount.
        boolean screenOpen = ClientState.screenOpen(mc);
        MountControls controls = mount.controls();
        controls.setLocal(
                !screenOpen && mc.field_1690.field_1903.method_1434(),
                !screenOpen && FantasyKeys.DESCEND.method_1434(),
                !screenOpen && FantasyKeys.ABILITY_1.method_1434(),
                player.field_6250,
                player.field_6212);
        // The mount's controls are set locally first; the same state then becomes this tick's
        // frame.
        MountNetwork.ControlPayload frame = controls.toPayload(id);

        // Send on change, plus a heartbeat.
        ticksSinceSent++;
        // A null lastSent never equals a frame, so the first frame after boarding or regaining the
        // reins always goes out. ticksSinceSent is counted before the test, so an unchanged frame
        // is resent every tenth tick.
        if (!frame.equals(lastSent) || ticksSinceSent >= HEARTBEAT_TICKS) {
            Services.PLATFORM.sendToServer(MountNetwork.CONTROL, frame);
            lastSent = frame;
            ticksSinceSent = 0;
        }
    }

    // ── HUD, screens, key routing ────────────────────────────────────────────

    /** Render the mount HUD, the mount effects, the quest HUD, the gift card and the revival overlay. */
    public static void renderHud(GuiCanvas canvas) {
        MountHud.render(canvas);
        MountEffects.renderHud(canvas);
        QuestTrackerHud.render(canvas);
        QuestDialogueIcon.render(canvas);
        GiftCard.render(canvas);
        RevivalClient.renderHud(canvas);
    }

    /**
     * While webbed the FOV modifier doubles, eased by the FOV effect slider;
     * otherwise the current value stands.
     */
    public static float fovModifier(class_1657 player, float speed, float fallback) {
        // Outside the webbed state the caller's value is returned untouched.
        if (!ModEffects.isWebbed(player)) return fallback;
        float comfort = class_310.method_1551().field_1690.method_42454().method_41753().floatValue();
        return class_3532.method_16439(comfort, 1.0F, speed * 2.0F);
    }

    /**
     * The third-person camera distance while riding: optionally pushed out for
     * big mounts, then fitted to the room around the rider.
     */
    public static float cameraDistance(class_4184 camera, float requested) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null
                || !(mc.field_1724.method_5854() instanceof FantasyBeast mount)) {
            return requested;
        }
        // Room is measured around the camera entity when there is one, else around the player.
        class_1297 subject = mc.method_1560() != null
                ? mc.method_1560() : mc.field_1724;
        float distance = requested;
        if (FantasyConfigs.client().get(FantasySettings.Client.BIG_MOUNT_CAMERA_ZOOM)) {
            double from = ClientState.ownCameraDistance(subject);
            distance = (float) MountCameraZoom.distance(requested, from,
                    Math.max(mount.method_17681(), mount.method_17682()));
        }
        // The fit to the room is applied whether or not the big-mount zoom is on.
        return (float) RiderCamera.room(mc.field_1687, ClientState.cameraPosition(camera),
                ClientState.cameraYRot(camera), ClientState.cameraXRot(camera),
                distance, subject);
    }

    // ── The moment of contact ────────────────────────────────────────────────

    /** Mounts farther off than this don't shake the camera. */
    private static final double SHAKE_RADIUS = 12.0;

    /**
     * This tick's camera-shake strength: the ridden mount's own shake and
     * strike kick, and the shake of mounts nearby, faded by distance.
     */
    private static void updateShake(class_310 mc, class_746 player) {
        // Keep last tick's value before recomputing so cameraShake can ease between the two.
        shakeO = shake;
        if (player == null || mc.field_1687 == null) {
            // Cut it dead rather than let it fade.
            shake = 0f;
            shakeO = 0f;
            return;
        }
        // Your own mount's shake and strike kick count at full strength.
        float driving = 0f;
        if (player.method_5854() instanceof FantasyBeast own) {
            driving = Math.max(own.abilities().cameraShake(), own.strikeKick());
        }
        java.util.List<FantasyBeast> near = mc.field_1687.method_8390(FantasyBeast.class,
                player.method_5829().method_1014(SHAKE_RADIUS),
                m -> m != player.method_5854() && !m.isGhost());

        float intensity = driving;
        for (FantasyBeast mount : near) {
            float power = mount.abilities().cameraShake();
            if (power <= 0f) continue;
            // Fade runs from 1 at the player to 0 at the shake radius. Example: a mount 6 blocks
            // off with power 0.8 gives fade 0.5 and intensity 0.8 × 0.25 = 0.2.
            double fade = 1 - Math.sqrt(mount.method_5858(player)) / SHAKE_RADIUS;
            if (fade <= 0) continue;
            // Quadratic falloff with distance.
            intensity = Math.max(intensity, (float) (power * fade * fade));
        }
        // Capped at 1 however many mounts shake at once.
        shake = Math.min(1f, intensity);
    }

    /** This frame's camera offsets: the shake plus the rider's roll. */
    public static CameraShake.Offsets cameraOffsets(float partialTick) {
        CameraShake.Offsets shaken = cameraShake(partialTick);
        float roll = riderRoll(partialTick);
        // Without roll, the shake offsets are returned unchanged.
        if (roll == 0f) {
            return shaken;
        }
        return new CameraShake.Offsets(shaken.yaw(), shaken.pitch(), shaken.roll() + roll);
    }

    /**
     * This frame's trembling, if any, scaled by the shake setting and the
     * screen effect slider; none while paused.
     */
    public static CameraShake.Offsets cameraShake(float partialTick) {
        // Example: a previous value of 0.2, a current value of 0.6 and a partial tick of 0.5 give
        // 0.4.
        float amount = shakeO + (shake - shakeO) * partialTick;
        class_310 mc = class_310.method_1551();
        // Paused, or no player: no offsets at all.
        if (amount <= 0 || mc.field_1724 == null || mc.method_1493()) {
            return CameraShake.Offsets.NONE;
        }
        // The shake setting and the screen effect slider multiply, so a zero on either removes the
        // trembling.
        double scale = FantasyConfigs.client().get(FantasySettings.Client.ABILITY_CAMERA_SHAKE)
                * mc.field_1690.method_42453().method_41753();
        // Time is ticks plus the partial tick, so the trembling moves smoothly between ticks.
        return CameraShake.at(amount * scale, (double) mc.field_1724.field_6012 + partialTick);
    }

    /** Open the living mount profile: your own when saddled, else the one you look at. */
    private static void openProfile(class_310 mc) {
        class_746 local = mc.field_1724;
        if (local == null || ClientState.screenOpen(mc)) return;
        // Your own mount whenever you are in the saddle — nothing to line up.
        FantasyBeast target = local.method_5854() instanceof FantasyBeast mine
                && mine.isTame() && mine.mayManage(local) ? mine : lookedAt(mc);
        // Riding a mount you can't manage still picks that mount, so the message says it isn't
        // yours rather than that nothing was found.
        if (target == null && local.method_5854() instanceof FantasyBeast mine) target = mine;
        if (target == null) {
            Players.actionBar(local, class_2561.method_43471("fantasy.profile.none"));
        } else if (!target.isTame() || !target.mayManage(local)) {
            Players.actionBar(local, class_2561.method_43471("fantasy.profile.not_yours"));
        } else {
            ClientState.openScreen(mc, new MountProfileScreen(target));
        }
    }

    /** What the encyclopedia should open on: the mount you are on, else the one you face. */
    private static Optional<MountType> lookedAtType(class_310 mc) {
        // On a mount, its type is used even if it is untamed or belongs to someone else.
        FantasyBeast mount = mc.field_1724 != null && mc.field_1724.method_5854() instanceof FantasyBeast mine
                ? mine : lookedAt(mc);
        return mount == null ? Optional.empty()
                : Optional.of(mount.mountType());
    }

    /**
     * The mount your crosshair is on, or the owner of the {@link MountPart} it
     * is on, within eight blocks.
     */
    private static FantasyBeast lookedAt(class_310 mc) {
        class_746 local = mc.field_1724;
        if (local == null) return null;
        class_1297 hit = mc.field_1765 instanceof class_3966 reached
                ? reached.method_17782() : null;
        if (hit == null) {
            // Nothing under the crosshair: look further along the view.
            double reach = PROFILE_REACH;
            class_243 eye = local.method_5836(1f);
            class_243 look = local.method_5828(1f);
            // A block in the way caps the reach.
            class_239 block = local.method_5745(reach, 1f, false);
            // With no block hit the full reach is used; otherwise the reach stops at the block.
            double capped = block.method_17783() == class_239.class_240.field_1333 ? reach
                    : block.method_17784().method_1022(eye);
            class_3966 grabbed = class_1675.method_18075(local, eye,
                    eye.method_1019(look.method_1021(capped)),
                    local.method_5829().method_18804(look.method_1021(capped)).method_1014(1),
                    target -> !target.method_7325() && target.method_5863(),
                    capped * capped);
            hit = grabbed == null ? null : grabbed.method_17782();
        }
        FantasyBeast mount = hit instanceof FantasyBeast beast ? beast
                : hit instanceof MountPart part ? part.getParent() : null;
        // 64 is the eight-block reach squared. The distance is compared squared, which is the same
        // value updateShake takes a square root of.
        return mount != null && mount.method_5858(local) <= PROFILE_REACH * PROFILE_REACH ? mount : null;
    }

    private static final double PROFILE_REACH = 8.0;

    /**
     * How far your camera leans with the rider.
     *
     * Zero on foot, when the mount isn't upright, outside first person, when
     * camera motion is reduced, or when the seat has no motion.
     */
    private static float riderRoll(float partialTick) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || !(player.method_5854() instanceof FantasyBeast mount)) {
            return 0;
        }
        if (!mount.crawlPose().upright()) {
            return 0;
        }
        if (!mc.field_1690.method_31044().method_31034()) {
            // First person only.
            return 0;
        }
        if (FantasyConfigs.client().get(FantasySettings.Client.REDUCE_CAMERA_MOTION)) {
            // Not everyone asked for the world to lean into their eyes.
            return 0;
        }
        Optional<Seat> seat = mount.seatOf(player);
        SeatMotion motion = seat.isPresent() ? MountFrames.riderMotion(mount, seat.get(), partialTick, true)
                : SeatMotion.NONE;
        if (motion.isNone()) {
            return 0;
        }
        // Carry the seat motion into the world by the mount's body yaw, then
        // read the camera roll from it.
        double bodyYaw = class_3532.method_17821(partialTick, mount.field_6220, mount.field_6283);
        // The rotation is a negated yaw about the vertical axis, carrying seat-local motion into
        // world space.
        Quat world = motion.toWorld(Quat.fromAxisAngle(new Vec3(0, 1, 0), -Math.toRadians(bodyYaw))).rotation();
        return (float) RiderMotion.cameraRoll(world, player.method_5705(partialTick));
    }

    /** The motion a seat carries its rider with, at a whole tick. */
    private static SeatMotion seatCarry(FantasyBeast mount, Seat seat) {
        // Evaluated at partial tick 1, the end of the tick, unlike riderRoll, which takes the
        // frame's partial tick.
        return MountFrames.riderMotion(mount, seat, 1f, false);
    }

    // ── Logout: drop all cross-session client state ──────────────────────────

    public static void onLogout() {
        forgetServer();
    }

    /** Login runs the same teardown as logout. */
    public static void onLogin() {
        // Running the same teardown on login clears state left by a session that ended without a
        // logout.
        forgetServer();
    }

    /** All cross-session client state in one place, so neither logout nor login can forget one. */
    private static void forgetServer() {
        // Clearing lastSent and boardedMountId makes the next session send its first frame and
        // show the seat hint again.
        lastSent = null;
        boardedMountId = -1;
        shake = 0;
        shakeO = 0;
        TightSpotView.reset(class_310.method_1551());
        MountData.clearClient();
        // Synced values describe a game that is over.
        FantasyConfigs.clearSynced();
        WhistleDisplay.clear();
        ClientJournal.clear();
        QuestClient.onLogout();
        NearbyPlayers.clear();
        MountCarry.clearClient();
        MountGhosts.clear();
        RevivalClient.clear();
        CrawlRender.resetPreviews();
        GiftCard.clear();
    }

    private static void send(MountNetwork.ActionPayload action) {
        Services.PLATFORM.sendToServer(MountNetwork.ACTION, action);
    }

    /**
     * Discards every queued press on each given key.
     */
    private static void drain(class_304... keys) {
        for (class_304 key : keys) {
            while (key.method_1436()) {
                // discard presses made during a screen or while not riding
            }
        }
    }
}
