package com.galvomex.fantasy.client;

import com.galvomex.fantasy.client.gui.WorldSettingsScreen;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.panel.PanelAccess;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The client side of the world settings panel: who may open it, opening it a little later, and pairing a
 * settings request with its answer.
 */
public final class WorldSettingsClient {

    /** How long an unanswered request is waited for. */
    public static final long ANSWER_TIMEOUT_MILLIS = 10_000L;

    /** Ticks {@link #openSoon} counts down while waiting to open the panel. */
    private static final int OPEN_SOON_TICKS = 20;

    /**
     * Id 0 means nothing is waiting, so ids start at 1.
     */
    private static int nextRequest = 1;
    private static int waiting;
    private static long sentAt;
    private static Consumer<MountNetwork.WorldSettingsResultPayload> listener;
    private static Optional<MountType> soonPage = Optional.empty();
    private static int soonTicks;

    private WorldSettingsClient() {
    }

    /** True when this client is in a world running on its own integrated server. */
    public static boolean hosting(class_310 minecraft) {
        return minecraft.field_1724 != null
                && minecraft.method_1496()
                && minecraft.method_1576() != null;
    }

    /** What this client may do with the panel right now, against the settings as last heard. */
    public static PanelAccess access(class_310 minecraft) {
        boolean held = FantasyConfigs.remoteSettingsHeld();
        // The settings are revealed only when the remote settings are held.
        boolean revealed = held && FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_SHOW_WORLD_SETTINGS);
        return PanelAccess.of(minecraft.field_1724 != null, hosting(minecraft), held, revealed);
    }

    /** {@code true} when the integrated server is open to LAN. */
    public static boolean openToLan(class_310 minecraft) {
        class_1132 server = minecraft.method_1576();
        return server != null && server.method_3860();
    }

    /** Open the panel if allowed, otherwise say why in the overlay. */
    public static void open(class_310 minecraft, class_437 parent) {
        PanelAccess access = open(minecraft, parent, Optional.empty());
        // The overlay message is only shown when there is a player to show it to.
        if (!access.opens() && minecraft.field_1724 != null) {
            ClientState.overlayMessage(minecraft, refusal(access));
        }
    }

    /**
     * Open the panel, optionally on a mount type's page, if access allows it.
     *
     * @return the access the client was given, so a caller can tell why nothing opened
     */
    public static PanelAccess open(class_310 minecraft, class_437 parent, Optional<MountType> preselect) {
        PanelAccess access = access(minecraft);
        if (access.opens()) {
            ClientState.openScreen(minecraft, new WorldSettingsScreen(
                    parent, access == PanelAccess.VIEW, preselect));
        }
        return access;
    }

    /** The message for a {@link PanelAccess} that did not open. */
    public static class_2561 refusal(PanelAccess access) {
        // Every refused access other than HIDDEN gets the waiting message.
        return class_2561.method_43471(PanelText.key(access == PanelAccess.HIDDEN
                ? "hub.world.hidden"
                : "hub.world.waiting"));
    }

    /** Open the panel from {@link #tick} over the next ticks rather than right now. */
    public static void openSoon(Optional<MountType> preselect) {
        soonPage = preselect;
        soonTicks = OPEN_SOON_TICKS;
    }

    /**
     * The deferred opener: while counting down, opens the panel as soon as no screen is up, and gives up
     * when there is no player.
     */
    public static void tick(class_310 minecraft) {
        // The panel opens on the first tick with no screen up. If a screen stays up for all 20
        // ticks, the countdown just runs out and nothing opens.
        if (soonTicks <= 0) return;
        soonTicks--;
        if (minecraft.field_1724 == null) {
            soonTicks = 0;
        } else if (!ClientState.screenOpen(minecraft)) {
            soonTicks = 0;
            // No parent screen is passed to the panel.
            open(minecraft, null, soonPage);
        }
    }

    // --- Request/answer pairing. ---

    /**
     * Send a settings request and remember it until its answer arrives.
     *
     * @return {@code false} when a request is already waiting or this client is not hosting
     */
    public static boolean send(byte[] data, Consumer<MountNetwork.WorldSettingsResultPayload> answer) {
        // A timed-out request no longer counts as pending, so a new send replaces it.
        if (pending() || !hosting(class_310.method_1551())) {
            return false;
        }
        // Each send takes a fresh id. An answer to an earlier request no longer matches and is
        // dropped in accept.
        waiting = nextRequest++;
        sentAt = System.currentTimeMillis();
        listener = answer;
        Services.PLATFORM.sendToServer(MountNetwork.WORLD_SETTINGS, new MountNetwork.WorldSettingsPayload(waiting, data));
        return true;
    }

    /** Is a request still unanswered and within {@link #ANSWER_TIMEOUT_MILLIS}. */
    public static boolean pending() {
        return waiting != 0 && !timedOut();
    }

    /** True once an unanswered request has outlived the timeout. */
    public static boolean timedOut() {
        // The comparison is strict, so at exactly 10,000 ms the request is still pending.
        return waiting != 0 && System.currentTimeMillis() - sentAt > ANSWER_TIMEOUT_MILLIS;
    }

    /** Forget any unanswered request without applying its answer. */
    public static void forget() {
        waiting = 0;
        listener = null;
    }

    /** Take an answer; it reaches the listener only when it answers the request being waited on. */
    public static void accept(MountNetwork.WorldSettingsResultPayload payload) {
        // A timed-out request keeps its id until it is forgotten or replaced. A matching answer
        // that arrives late is still delivered.
        if (payload.request() != waiting || waiting == 0) {
            return;
        }
        Consumer<MountNetwork.WorldSettingsResultPayload> answer = listener;
        // The request is cleared before the listener runs, so the listener can send the next
        // request without being refused as pending.
        forget();
        if (answer != null) {
            answer.accept(payload);
        }
    }
}
