/*
 * Checks which layer FantasyConfigs reads a setting from, and the readers built on top. A test
 * override with a lifetime comes first while it lasts. Next is the copy synced from a host, which
 * is held only while the game runs as a remote client. Last is the game's own file. A running
 * server ignores incoming copies. tuningState changes whenever the effective values can change,
 * and derived readers such as progression rules, whistle distance, season spawns and today follow
 * the settings or the pinned date. The config system is static and shared, so each test clears
 * overrides, the synced copy and the date afterwards.
 */
package com.galvomex.fantasy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.progression.ProgressionRules;
import com.galvomex.fantasy.core.variant.Season;
import java.nio.file.Path;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which layer a setting is read from (test override, synced copy, own file) and the readers' own rules. */
class FantasyConfigsTest {

    /**
     * Points the game directory at a fresh folder, so config files are written there and not in a
     * real install.
     */
    @TempDir static Path game;

    private static final Setting.Bool LIGHT = FantasySettings.Server.MOUNT_LIGHT;

    /**
     * Config state is static across test classes, so bootstrap runs only while server() still
     * returns the DEFAULTS source. A second test class sharing this guard then does not bootstrap
     * twice.
     */
    @BeforeAll
    static void registerTheFiles() {
        if (FantasyConfigs.server() == com.galvomex.fantasy.core.config.SettingsSource.DEFAULTS) {
            FabricLoader.getInstance().setGameDir(game);
            FantasyConfigs.bootstrap();
        }
    }

    @AfterEach
    void clear() {
        // Clears all three layers, so an override, copy or pinned date set by one test cannot leak
        // into the next.
        FantasyConfigs.clearTestOverrides();
        FantasyConfigs.clearSynced();
        System.clearProperty(FantasyConfigs.TODAY_PROPERTY);
    }

    /** The host's snapshot with one server value changed. */
    private static List<SettingsSnapshot> syncedWith(Setting<?> setting, Object value) {
        // Index 0 is replaced with a snapshot of FantasySettings.Server.SCHEMA, so the first
        // captured file must be the server file. Copying the values keeps every other setting as
        // captured.
        List<SettingsSnapshot> files = new ArrayList<>(FantasyConfigs.captureSynced());
        Map<Setting<?>, Object> values = new HashMap<>(files.get(0).values());
        values.put(setting, value);
        files.set(0, SettingsSnapshot.of(FantasySettings.Server.SCHEMA, values));
        return files;
    }

    @Test
    void aRemoteClientReadsTheSyncedCopyAndTheHostItsOwnFile() {
        // Starting from the file's own value and syncing its negation makes it clear which layer a
        // read came from.
        boolean own = FantasyConfigs.server().get(LIGHT);
        byte[] hosts = SettingsSnapshot.encode(syncedWith(LIGHT, !own));
        // While this block runs the game counts as a remote client, so an accepted copy is held.
        // Leaving the block drops it, as the check just after shows.
        SettingsSync.asRemoteClientForTests(() -> {
            SettingsSync.accept(hosts);
            assertTrue(FantasyConfigs.remoteSettingsHeld());
            assertEquals(!own, FantasyConfigs.server().get(LIGHT));
            // Unreadable data is ignored and leaves the copy in place.
            SettingsSync.accept(new byte[] {1, 2, 3});
            assertEquals(!own, FantasyConfigs.server().get(LIGHT));
        });
        assertFalse(FantasyConfigs.remoteSettingsHeld());

        // A serving game ignores what arrives and reads its own file even while a copy is held.
        SettingsSync.onServerStarting();
        try {
            SettingsSync.accept(hosts);
            FantasyConfigs.applySynced(syncedWith(LIGHT, !own));
            assertFalse(FantasyConfigs.remoteSettingsHeld());
            assertEquals(own, FantasyConfigs.server().get(LIGHT));
        } finally {
            SettingsSync.onServerStopped();
        }
        // A list holding only the first two captured files is refused with
        // IllegalArgumentException, not partly applied.
        assertThrows(IllegalArgumentException.class,
                () -> FantasyConfigs.applySynced(FantasyConfigs.captureSynced().subList(0, 2)));
    }

    @Test
    void aTestOverrideBeatsTheSyncedCopyUntilItExpires() throws InterruptedException {
        boolean own = FantasyConfigs.server().get(LIGHT);
        SettingsSync.asRemoteClientForTests(() -> {
            FantasyConfigs.applySynced(syncedWith(LIGHT, !own));
            // The override sets the file's own value back, and it wins over the held copy until it
            // is cleared.
            FantasyConfigs.overrideForTests(Map.of(LIGHT, own), 60);
            assertEquals(own, FantasyConfigs.server().get(LIGHT));
            FantasyConfigs.clearTestOverrides();
            assertEquals(!own, FantasyConfigs.server().get(LIGHT));
        });
        // This runs outside the remote-client block, so the own file is the fallback. An override
        // with lifetime 0 has lapsed after the 2 ms sleep.
        FantasyConfigs.overrideForTests(Map.of(LIGHT, !own), 0);
        Thread.sleep(2);
        assertEquals(own, FantasyConfigs.server().get(LIGHT));
    }

    @Test
    void tuningStateMovesWithEveryChangeButARepeatedClear() {
        // Each step is compared with the one before. The only call expected to leave the state
        // unchanged is a second clearSynced when nothing is held.
        int before = FantasyConfigs.tuningState();
        FantasyConfigs.overrideForTests(Map.of(LIGHT, true), 60);
        int overridden = FantasyConfigs.tuningState();
        assertNotEquals(before, overridden);
        FantasyConfigs.applySynced(FantasyConfigs.captureSynced());
        int synced = FantasyConfigs.tuningState();
        assertNotEquals(overridden, synced);
        FantasyConfigs.clearSynced();
        int cleared = FantasyConfigs.tuningState();
        assertNotEquals(synced, cleared);
        FantasyConfigs.clearSynced();
        assertEquals(cleared, FantasyConfigs.tuningState());

        // A value written to a loaded world file moves it too.
        ModConfigs.loadConfigs(ModConfig.Type.SERVER, game.resolve("world/serverconfig"));
        try {
            int loaded = FantasyConfigs.tuningState();
            assertTrue(FantasyConfigs.balance().set(FantasySettings.Balance.TAMING_SPEED, 2.0));
            assertNotEquals(loaded, FantasyConfigs.tuningState());
        } finally {
            ModConfigs.loadConfigs(ModConfig.Type.SERVER, null);
        }
    }

    @Test
    void progressionRulesDropOnlyABadAbilityIdAndRebuildOnChange() {
        // Uses the first catalogued mount type, so this test needs at least one type in the
        // catalog.
        MountType type = MountCatalog.all().get(0);
        Setting.Strings disabledSetting = FantasySettings.Server.mount(type).disabledAbilities();
        FantasyConfigs.overrideForTests(Map.of(disabledSetting, List.of("fly", "Not An Id!", "other:dash")), 60);
        ProgressionRules rules = FantasyConfigs.progressionRules(type);
        // A bare entry such as "fly" takes the fantasy namespace, a namespaced one is kept as
        // written, and "Not An Id!" is dropped alone without voiding the list.
        assertEquals(Set.of(Id.fantasy("fly"), Id.of("other", "dash")), rules.disabledAbilities());
        // With unchanged settings the same rules object is returned, not rebuilt.
        assertSame(rules, FantasyConfigs.progressionRules(type));

        FantasyConfigs.overrideForTests(Map.of(disabledSetting, List.of("fly")), 60);
        assertEquals(Set.of(Id.fantasy("fly")), FantasyConfigs.progressionRules(type).disabledAbilities());
        FantasyConfigs.overrideForTests(Map.of(disabledSetting, List.of("fly"),
                FantasySettings.Server.PROGRESSION_ENABLED, !rules.enabled()), 60);
        assertEquals(!rules.enabled(), FantasyConfigs.progressionRules(type).enabled());
    }

    @Test
    void switchesThatOverruleTheBalanceFile() {
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.WHISTLE_TELEPORT, false,
                FantasySettings.Balance.WHISTLE_TELEPORT_DISTANCE, 40), 60);
        // With the teleport switch off, the distance reads 0 whatever the balance file says.
        assertEquals(0, FantasyConfigs.whistleTeleportDistance());
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.WHISTLE_TELEPORT, true,
                FantasySettings.Balance.WHISTLE_TELEPORT_DISTANCE, 40), 60);
        assertEquals(40, FantasyConfigs.whistleTeleportDistance());

        // Outside seasonal mode the date doesn't matter.
        Season season = Season.values()[0];
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.season(season).mode(), Season.Mode.ALWAYS), 60);
        assertTrue(FantasyConfigs.seasonSpawns(season));
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.season(season).mode(), Season.Mode.OFF), 60);
        assertFalse(FantasyConfigs.seasonSpawns(season));
    }

    @Test
    void todayFollowsAValidPinnedDateAndIgnoresABadOne() {
        // "--10-31" is the text form that MonthDay.parse accepts.
        System.setProperty(FantasyConfigs.TODAY_PROPERTY, "--10-31");
        assertEquals(MonthDay.of(10, 31), FantasyConfigs.RULES.today());
        System.setProperty(FantasyConfigs.TODAY_PROPERTY, "October 31st");
        // A date that cannot be parsed gives the same result as no pinned date at all.
        MonthDay fallback = FantasyConfigs.RULES.today();
        System.clearProperty(FantasyConfigs.TODAY_PROPERTY);
        assertEquals(FantasyConfigs.RULES.today(), fallback);
    }
}
