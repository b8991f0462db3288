/*
 * Drives the World Settings panel on a server whose owner profile is HOST, with real players and
 * server ticks. An edit is encoded as one snapshot per panel schema, and only the first snapshot
 * carries values. WorldSettings.receive applies an edit only from the host, and only once the
 * per-sender cooldown counted in server ticks is over. An unreadable edit from the host still
 * starts that cooldown, while logging out or stopping the server forgets it. The world, players
 * and the chosen panel row are built once and shared by the test.
 */
package com.galvomex.fantasy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.SettingsSource;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.panel.PanelEdits;
import com.galvomex.fantasy.core.config.panel.PanelFile;
import com.galvomex.fantasy.core.config.panel.PanelRow;
import com.galvomex.fantasy.network.MountNetwork;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The World Settings panel on the server: only the host may edit, edits are spaced by a cooldown, and even an unreadable edit starts the cooldown. */
class WorldSettingsTest {

    /**
     * Separate from the game folder in FantasyConfigsTest, yet bootstrap is still guarded, since
     * the config state is shared.
     */
    @TempDir static Path game;

    private static final GameProfile HOST = new GameProfile(new UUID(1, 1), "Host");
    private static final GameProfile GUEST = new GameProfile(new UUID(2, 2), "Guest");

    private static MinecraftServer server;
    private static class_3222 host;
    private static class_3222 guest;
    private static PanelRow row;

    @BeforeAll
    static void world() {
        // Same guard as in FantasyConfigsTest: bootstrap runs only if no earlier test class has
        // done it.
        if (FantasyConfigs.server() == SettingsSource.DEFAULTS) {
            FabricLoader.getInstance().setGameDir(game);
            FantasyConfigs.bootstrap();
        }
        // The payload type used below comes from the network setup.
        MountNetwork.bootstrap();
        // The host's part as a world starts: the server files load from the world's folder.
        ModConfigs.loadConfigs(ModConfig.Type.SERVER, game.resolve("world/serverconfig"));
        // Not dedicated and owned by HOST, so the player built from HOST counts as the host and
        // GUEST does not.
        server = new MinecraftServer(game.resolve("world"), false, HOST);
        class_3218 level = new class_3218(server, class_1937.field_25181);
        server.addLevel(level);
        host = new class_3222(server, level, HOST);
        guest = new class_3222(server, level, GUEST);
        // The first on/off switch of the server file the panel shows.
        row = FantasyConfigs.panel().rows().stream()
                .filter(r -> r.file() == PanelFile.SERVER && r.setting() instanceof Setting.Bool)
                .findFirst().orElseThrow();
    }

    @AfterAll
    static void stop() {
        // Unloads the world's server files so later test classes read without them.
        ModConfigs.loadConfigs(ModConfig.Type.SERVER, null);
    }

    @AfterEach
    void forget() {
        // Clears the cooldowns after each test, so the next one starts with none.
        WorldSettings.onServerStopped();
    }

    private static boolean current() {
        return (Boolean) FantasyConfigs.server().get(row.setting());
    }

    /** An edit of the panel's files holding only the given server-file values. */
    private static byte[] edit(Map<Setting<?>, Object> serverValues) {
        // Only the first schema gets the values, so it must be the server file's. The others get
        // empty snapshots, so the edit covers every panel file.
        List<SettingsSnapshot> files = new ArrayList<>();
        for (var schema : PanelEdits.schemas(FantasyConfigs.panel())) {
            files.add(SettingsSnapshot.of(schema, files.isEmpty() ? serverValues : Map.of()));
        }
        return SettingsSnapshot.encode(files);
    }

    private static void send(class_3222 sender, boolean value) {
        WorldSettings.receive(sender, new MountNetwork.WorldSettingsPayload(1, edit(Map.of(row.setting(), value))));
    }

    private static void ticks(int n) {
        // Each call advances the server one tick, and the cooldown is counted in these ticks.
        for (int i = 0; i < n; i++) server.tick();
    }

    @Test
    void onlyTheHostChangesSettingsAndNotTwiceWithinTheCooldown() {
        boolean before = current();
        send(guest, !before);
        assertEquals(before, current(), "a guest is refused");

        send(host, !before);
        assertEquals(!before, current());
        // One tick short of MIN_TICKS_BETWEEN since the accepted edit, so the next edit is
        // refused.
        ticks(WorldSettings.MIN_TICKS_BETWEEN - 1);
        send(host, before);
        assertEquals(!before, current(), "inside the cooldown");
        ticks(1);
        // One more tick ends the cooldown. The refused edit just before did not restart it.
        send(host, before);
        assertEquals(before, current(), "cooldown over");

        // Logging out forgets the cooldown; an unreadable edit still starts it.
        WorldSettings.onLogout(host);
        WorldSettings.receive(host, new MountNetwork.WorldSettingsPayload(2, new byte[] {9, 9, 9}));
        // Refused because the unreadable edit just before started a fresh cooldown.
        send(host, !before);
        assertEquals(before, current(), "the unreadable edit started the cooldown");
        WorldSettings.onLogout(host);
        // After the second logout the edit is accepted again. It sends the value already set, so
        // the setting reads the same.
        send(host, before);
        assertEquals(before, current());
    }
}
