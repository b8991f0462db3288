package com.galvomex.fantasy.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.effect.WebbedEffect;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who may hurt what a player guards (the player, its ride, its tame beasts), traced back to the player each actor answers for. */
class PlayerHarmTest {

    private final MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
    private final class_3218 level = new class_3218(server, class_1937.field_25181);
    private final class_1299<FantasyBeast> type = class_1299.class_1300.<FantasyBeast>method_5903(
            (t, l) -> new FantasyBeast(t, l, MountCatalog.all().get(0)), class_1311.field_6294).method_5905("harm_test");

    @TempDir static Path game;

    @BeforeAll
    static void settings() {
        if (FantasyConfigs.server() == com.galvomex.fantasy.core.config.SettingsSource.DEFAULTS) {
            FabricLoader.getInstance().setGameDir(game);
            FantasyConfigs.bootstrap();
        }
    }

    @AfterEach
    void clear() {
        FantasyConfigs.clearTestOverrides();
    }

    private class_3222 player(String name, boolean present) {
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), name));
        if (present) level.method_8649(player);
        return player;
    }

    private FantasyBeast beast(class_3222 owner) {
        FantasyBeast beast = type.method_5883(level, null);
        if (owner != null) beast.ownForTests(owner.method_5667());
        level.method_8649(beast);
        return beast;
    }

    @Test
    void nobodyHurtsWhatTheyGuardAndOthersOnlyWhenAllowed() {
        class_3222 alex = player("Alex", true), sam = player("Sam", true);
        FantasyBeast alexs = beast(alex), alexsOther = beast(alex), wild = beast(null);
        // Unguarded: anyone, allowed or not.
        assertTrue(PlayerHarm.mayHarm(alex, wild, false));
        // One's own beasts, and one's beasts each other, never, even when allowed.
        assertFalse(PlayerHarm.mayHarm(alex, alexs, true));
        assertFalse(PlayerHarm.mayHarm(alexsOther, alexs, true));
        class_1676 arrow = new class_1676(null, level) {};
        arrow.method_7432(alex);
        assertFalse(PlayerHarm.mayHarm(arrow, alexs, true));
        // Another player only when allowed; an ownerless arrow or a wild beast, when allowed too.
        assertFalse(PlayerHarm.mayHarm(sam, alexs, false));
        assertTrue(PlayerHarm.mayHarm(sam, alexs, true));
        assertTrue(PlayerHarm.mayHarm(new class_1676(null, level) {}, alexs, true));
        assertTrue(PlayerHarm.mayHarm(wild, alex, true));
        // A tame beast whose owner isn't here answers to nobody, and a tame beast may not harm then.
        FantasyBeast strays = beast(player("Away", false));
        assertFalse(PlayerHarm.mayHarm(strays, alexs, true));
        // A player whose guardian isn't in this level may not be harmed by another player.
        FantasyBeast absentsBeast = beast(player("Gone", false));
        assertFalse(PlayerHarm.mayHarm(sam, absentsBeast, true));
        // A creative player is never harmed.
        alex.method_31549().field_7477 = true;
        assertFalse(PlayerHarm.mayHarm(wild, alex, true));
        alex.method_31549().field_7477 = false;
        // A dead victim is not harmed, and not caught in a web either.
        alexsOther.method_31472();
        assertFalse(PlayerHarm.mayHarm(sam, alexsOther, true));
        assertFalse(WebbedEffect.mayCatch(alexsOther, sam, true));
        assertTrue(WebbedEffect.mayCatch(alexs, sam, true));
    }

    @Test
    void aRiderGuardsItsRideAndSidesFollowTheGuardians() {
        class_3222 alex = player("Alex", true), sam = player("Sam", true);
        FantasyBeast ridden = beast(null);
        alex.method_5873(ridden, true, false);
        assertFalse(PlayerHarm.mayHarmUnanswered(ridden));
        assertFalse(PlayerHarm.mayHarm(alex, ridden, true));
        FantasyBeast samsBeast = beast(sam);

        assertTrue(PlayerHarm.allied(alex, ridden));
        assertFalse(PlayerHarm.allied(alex, beast(null)));
        assertFalse(PlayerHarm.allied(beast(null), samsBeast), "no player behind the actor");
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.ALLOW_PVP, false), 60);
        assertTrue(PlayerHarm.allied(alex, samsBeast), "with pvp off, every guarded thing is on one side");
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.ALLOW_PVP, true), 60);
        assertFalse(PlayerHarm.allied(alex, samsBeast));
        samsBeast.method_31472();
        FantasyConfigs.overrideForTests(Map.of(FantasySettings.Server.ALLOW_PVP, false), 60);
        assertFalse(PlayerHarm.allied(alex, samsBeast), "the dead take no side");
    }
}
