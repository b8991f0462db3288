package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.panel.PanelEdits;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3222;

/**
 * The World Settings panel edits, on the server's side of the wire.
 *
 * <p>A modified client could send the packet anyway, so the server checks again: only the
 * player hosting this world may change the settings. Edits apply as soon as they are
 * received, limited by a short per-player cooldown.
 */
public final class WorldSettings {
  private WorldSettings() {}

  /** The per-player cooldown: the tick of the most recently APPLIED edit for each host. Only
   *  applications start the clock. */
  private static final Map<UUID, Integer> LAST_APPLY = new HashMap<>();

  /** Minimum ticks between two applied edits from the same player. */
  static final int MIN_TICKS_BETWEEN = 10;

  /** Number of changed paths written to the log line. The result packet carries all of them. */
  private static final int LOGGED_IDS = 20;

  /** Apply one host's edits now and report exactly what happened. */
  public static void receive(class_3222 sender, MountNetwork.WorldSettingsPayload payload) {
    // World Settings are the host's decision.
    if (!Players.isHost(sender)) {
      Fantasy.LOGGER.warn("Refused World Settings from {}: only the player hosting the world may change them",
          Players.name(sender));
      // A non-host gets allowed=false with nothing applied, so the client can tell a refusal from
      // an empty edit.
      reply(sender, payload.request(), false, new PanelEdits.Result(List.of(), List.of())); return;
    }
    int now = sender.method_51469().method_8503().method_3780();
    Integer last = LAST_APPLY.get(sender.method_5667());
    // Example: last 100, now 105 is a gap of 5, under 10, so the edit is dropped with allowed=true
    // and nothing applied. A negative gap never counts as cooldown.
    if (last != null && now - last >= 0 && now - last < MIN_TICKS_BETWEEN) {
      reply(sender, payload.request(), true, new PanelEdits.Result(List.of(), List.of())); return;
    }
    // Stamped before applying, so even edits that turn out unreadable or empty start the cooldown.
    LAST_APPLY.put(sender.method_5667(), now);
    // No snapshot is sent here: SettingsSync's periodic check broadcasts the changed settings.
    PanelEdits.Result result = apply(sender.method_51469().method_8503(), payload.data());
    if (!result.applied().isEmpty()) {
      // Example: 25 applied paths log the first 20 and then " and 5 more".
      List<String> named = result.applied().subList(0, Math.min(LOGGED_IDS, result.applied().size()));
      int more = result.applied().size() - named.size();
      Fantasy.LOGGER.info("{} changed {} world settings in the World Settings panel: {}{}",
          Players.name(sender), result.applied().size(), String.join(", ", named),
          more > 0 ? " and " + more + " more" : "");
    }
    reply(sender, payload.request(), true, result);
  }

  /** Decode the edits against the panel's schemas, then apply them through the panel. */
  private static PanelEdits.Result apply(byte[] data) {
    List<SettingsSnapshot> files;
    try {
      // Uses the panel's schemas, not the synced-file schemas SettingsSync uses.
      files = SettingsSnapshot.decode(PanelEdits.schemas(FantasyConfigs.panel()), data);
    } catch (IllegalArgumentException e) {
      Fantasy.LOGGER.warn("Ignoring World Settings that can't be read: {}", e.getMessage());
      // Unreadable data applies nothing, and the reply reports an empty result.
      return new PanelEdits.Result(List.of(), List.of());
    }
    return PanelEdits.apply(FantasyConfigs.panel(), files, FantasyConfigs::world);
  }

  /** Apply encoded edits with the server's world files in place. */
  public static PanelEdits.Result apply(MinecraftServer server, byte[] data) {
    return WorldFiles.during(server, () -> apply(data));
  }

  /** Report this exchange's exact outcome. */
  private static void reply(class_3222 host, int request, boolean allowed, PanelEdits.Result result) {
    Services.PLATFORM.sendToPlayer(host, MountNetwork.WORLD_SETTINGS_RESULT,
        new MountNetwork.WorldSettingsResultPayload(request,
            allowed, result.applied(), result.refused()));
  }

  /** Drop a player's cooldown when they disconnect. */
  public static void onLogout(class_3222 player) {
    // Keyed by UUID, so a player who logs back in starts with no cooldown.
    LAST_APPLY.remove(player.method_5667());
  }
  /** Server stopped: the cooldown records die with the session. */
  public static void onServerStopped() {
    LAST_APPLY.clear();
  }
}
