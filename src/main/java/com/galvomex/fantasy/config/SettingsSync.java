package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.QuestService;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3222;

/**
 * Sending the host's config values to every player's client.
 *
 * <p>The wire codec lives in fantasy-core; this class only decides WHEN a snapshot is sent
 * (on join, and when the host's settings change) and WHAT it means on the receiving side.
 */
public final class SettingsSync {
  /** Change check period, in ticks. */
  public static final int CHECK_TICKS = 20;

  /** What was last BROADCAST, so checks that find nothing changed never tell anyone anything. */
  private static List<SettingsSnapshot> broadcast;

  /** The snapshot most recently built, and its encoding. Joining players get what the host is
   *  running RIGHT NOW, not the last broadcast. */
  private static List<SettingsSnapshot> cached;
  /**
   * Always belongs to cached, and is null when that snapshot failed to encode.
   */
  private static byte[] encoded;
  /** Broadcasts sent this session. */
  private static int changes;
  /** Whether SERVER settings are in play. While set, this game is the host's and synced values
   *  from elsewhere are not applied. */
  private static volatile boolean serving;
  private SettingsSync() {}

  /** The joining player always gets the current snapshot. */
  public static void send(class_3222 player) {
    // Uses the live snapshot, so a player joining between checks still gets the latest values.
    send(player, current());
  }

  private static void send(class_3222 player, byte[] data) {
    // With no encodable snapshot, nothing is sent and the player keeps reading their own files.
    if (data != null) Services.PLATFORM.sendToPlayer(player, MountNetwork.SETTINGS,
        new MountNetwork.SettingsPayload(data));
  }

  /** Called each server tick: most ticks return after a counter check. Every second, rebuild
   *  the snapshot and, if its values changed, broadcast it to every player. */
  public static void onServerTick(MinecraftServer server) {
    // Runs on ticks that are multiples of 20, about once a second.
    if (server.method_3780() % CHECK_TICKS != 0) return;
    // Must be read before current() replaces cached. The first check of a session has no before,
    // so it only records a baseline and broadcasts nothing.
    List<SettingsSnapshot> before = broadcast;
    byte[] data = current();
    broadcast = cached;
    if (before != null && !before.equals(broadcast)) {
      changes++;
      for (class_3222 player : server.method_3760().method_14571()) {
        send(player, data);
        // The shared settings just changed, so everyone is resent their knowledge as well.
        Discovery.sync(player, Optional.empty());
      }
      // Called once per change, after every player has been resent.
      QuestService.onSettingsChanged(server);
    }
  }

  /** A new host session begins: the previous server's synced overlay must not seed this one. */
  public static void onServerStarting() { serving = true; FantasyConfigs.clearSynced(); }

  /** Whether a server's settings are in play. Once true, this game is the host's: their own
   *  values are the settings. Cleared when the server stops. */
  public static boolean serving() { return serving; }

  /** Run {@code work} as if no server had started in this game. Tests only: afterwards the
   *  synced values are cleared and the previous serving state is restored. */
  public static void asRemoteClientForTests(Runnable work) {
    boolean was = serving;
    serving = false;
    try {
      work.run();
    } finally {
      // In finally, so the synced values are cleared and serving restored even if work throws.
      FantasyConfigs.clearSynced();
      serving = was;
    }
  }

  /** The server stopped: forget the broadcast state, the cached snapshot and the change count. */
  public static void onServerStopped() {
    // With broadcast cleared, the next session's first check starts a new baseline instead of
    // comparing against the old server.
    broadcast = null; cached = null; encoded = null; changes = 0; serving = false;
  }

  /** The captured values of all synced files right now, and their encoding into payload bytes.
   *  Cached against the last build: the encoding is only redone when the captured values
   *  differ from the cached ones. Null if the snapshot can't be encoded. */
  private static byte[] current() {
    serving = true; // any snapshot request means a server is up, even if the start hook was missed
    List<SettingsSnapshot> now = FantasyConfigs.captureSynced();
    // Equal values reuse the stored bytes, including a null from a failed encode. Encoding is only
    // retried once the values change.
    if (now.equals(cached)) return encoded;
    cached = now;
    try {
      encoded = SettingsSnapshot.encode(now);
    } catch (IllegalArgumentException e) {
      encoded = null;
      Fantasy.LOGGER.error("The server's settings can't be sent to players ({}): players online "
          + "go on with what they were sent before, and players joining read their own files "
          + "until the settings fit again", e.getMessage());
    }
    return encoded;
  }

  /** Changes broadcast this session. */
  public static int changes() { return changes; }

  /** What a joining player gets. */
  public static byte[] encoded() { return current(); }

  /** Receiving side (client): the host's values are decoded against this client's synced
   *  schemas and applied. Unreadable data is logged and ignored. */
  public static void accept(byte[] data) {
    if (serving) return; // the host's file IS this game's configuration
    try {
      // Decoded against this client's own synced schemas.
      FantasyConfigs.applySynced(SettingsSnapshot.decode(FantasyConfigs.syncedSchemas(), data));
    }
    catch (IllegalArgumentException e) {
      Fantasy.LOGGER.error("Ignoring the server's settings", e);
    }
  }
}
