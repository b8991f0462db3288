package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Jobs of two players: a second player joins from another game ({@code join}) and plays ({@code as}). */
class PlayersIT {
    @Test
    void j04SecondRiderBoardsAFreeSeat() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "use-on", "join Bob", "as Bob use-on", "join Cy", "as Cy use-on", "tick 1", "as Cy look");
        assertTrue(out.matches("(?s).*\\[Bob\\] \\[player\\] at [-0-9. ]+ riding [A-Za-z ]*Unicorn\\R.*"), out);
        assertFalse(out.matches("(?s).*\\[Cy\\] \\[player\\] at [-0-9. ]+ riding.*"), out); // two seats, both taken
        assertTrue(out.contains("[Cy] [Jade] Riders: 2 / 2"), out); // as Cy's client tracks the mount and its riders
    }

    @Test
    void j08RidersOfAMountKilledInTheAirLandSoftly() throws Exception {
        // A data pack gives the phoenix a passenger seat: Bob rides along as the player flies it up, and /kill takes it
        // from under them; they slow-fall to the ground and Bob's health is as it was (a fall from there would hurt him).
        String out = Play.play("fabric", Play.gameDir("world/datapacks/seats/pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"seats\"}}",
                        "world/datapacks/seats/data/fantasy/fantasy_seat_layout/phoenix.json", "{\"seats\": [{\"id\": \"front\", \"pos\": [0, 1.2, 0], "
                                + "\"role\": \"driver\"}, {\"id\": \"back\", \"pos\": [0, 1.2, -0.6], \"role\": \"passenger\"}]}"),
                "/fantasy spawn phoenix", "give stick", "use-on", "join Bob", "as Bob use-on", "tick 32", "key jump down", "tick 1", "key jump up",
                "tick 1", "key jump down", "tick 1", "key jump up", "tick 1", "key jump down", "tick 25", "key jump up", "/kill @e[type=fantasy:phoenix]", "tick 40");
        assertTrue(out.matches("(?s).*\\[Bob\\] \\[player\\] at \\S+ (6[89]|7\\d)\\.\\d \\S+ riding [A-Za-z ]*Phoenix\\R.*"), out);
        String off = out.substring(out.indexOf("> /kill"));
        assertTrue(off.substring(off.indexOf("> tick 40")).matches("(?s).*\\[Bob\\] \\[player\\] at \\S+ 64\\.0 \\S+\\R.*"), out);
        assertFalse(off.contains("[Bob] [health]"), out);
    }

    @Test
    void j14TrustAnotherPlayerWithAMount() throws Exception {
        // Only the owner and trusted players drive: Bob takes the passenger seat; trusted (the owner's panel still open),
        // the driver's, and drives it; the trust taken back, he loses the reins and his keys steer it no more.
        String out = Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-server.toml", "[riding]\nriderPermission = \"TRUSTED\"\n"),
                "/fantasy spawn unicorn", "join Bob", "tick 20", "as Bob use-on", "/fantasy debug seats", "as Bob key sneak down", "tick 1", "as Bob key sneak up",
                "give stick", "key sneak down", "use-on", "key sneak up", "click Trusted Players", "click Player name", "type Bob", "click +", "tick 1",
                "as Bob use-on", "/fantasy debug seats", "as Bob key forward down", "tick 20", "click ×", "tick 20", "as Bob key forward up", "/fantasy debug seats");
        assertTrue(out.contains("[actionbar] Bob is now trusted with this mount"), out);
        String[] seats = out.split("> /fantasy debug seats");
        assertTrue(seats[1].contains("back [passenger] Bob") && seats[2].contains("front [driver] Bob") && seats[3].contains("back [passenger] Bob"), out);
        String drove = out.substring(out.indexOf("> as Bob key forward down"), out.indexOf("> click ×")), after = out.substring(out.indexOf("> click ×"));
        assertTrue(drove.matches("(?s).*\\[Bob\\] \\[player\\] at \\S+ \\S+ -\\d\\.\\d riding.*"), out); // from z 3.2, the way it faces
        assertTrue(after.contains("[Bob] [actionbar] You may no longer steer this mount"), out);
        assertFalse(after.matches("(?s).*\\[Bob\\] \\[player\\] at \\S+ \\S+ -[3-9]\\.\\d riding.*"), out);
    }

    /** The player offers its mount to Bob from the mount screen's trust panel. */
    private static final String[] OFFER = {"give stick", "key sneak down", "use-on", "key sneak up", "click Trusted Players", "click Give", "click Offer", "key escape", "tick 1"};

    @Test
    void j15GiveAMountToAnotherPlayer() throws Exception {
        // Offered when 40 blocks off, then (back close by) declined from the chat's [Decline], then from the gift card's
        // Decline over the chat screen, then accepted from the card's Accept: on NeoForge, whose mouse-button event brings
        // the clicks to the card. The card takes clicks once it has slid in, 220 ms of real time (System.nanoTime) after the
        // check (each fifth tick) that found the offer; the stand-in's ticks take no set time, so Bob waits a second before clicking.
        String[] card = {"tick 5", "wait 1", "as Bob key chat"};
        String out = Play.play("neoforge", Files.createTempDirectory("fantasy-run"), lines(new String[] {"/fantasy spawn unicorn", "join Bob", "tick 20",
                        "as Bob key forward down", "tick 200", "as Bob key forward up", "key escape"}, OFFER, new String[] {"as Bob key back down", "tick 200", "as Bob key back up"},
                OFFER, new String[] {"as Bob click Decline", "tick 40"}, OFFER, card, new String[] {"as Bob click Decline", "as Bob key escape", "tick 40"},
                OFFER, card, new String[] {"as Bob click Accept", "as Bob key escape", "tick 1", "as Bob use-on", "/fantasy debug seats"}));
        assertTrue(out.contains("[actionbar] Bob must be within 32 blocks of the mount"), out);
        assertTrue(out.contains("[Bob] [click] [Decline]") && out.contains("[actionbar] Bob declined "), out);
        assertTrue(out.matches("(?s).*> as Bob click Decline\\R\\[Bob\\] \\[click\\] Decline\\R[^>]*\\[actionbar\\] Bob declined .*"), out); // the card's
        assertTrue(out.matches("(?s).*\\[actionbar\\] You gave [A-Za-z ]*Unicorn to Bob\\R.*"), out);
        assertTrue(out.matches("(?s).*> as Bob click Accept\\R\\[Bob\\] \\[click\\] Accept\\R[^>]*\\[Bob\\] \\[actionbar\\] [A-Za-z ]*Unicorn is yours now, a gift from Player\\R.*"), out);
        assertTrue(out.contains("front [driver] Bob"), out); // only its owner drives it now
    }

    @Test
    void j15RecipientsGiftCardComeCloserAndExpiry() throws Exception {
        // Bob's game draws the gift card, with its Accept and Decline over the chat screen that his chat key opens;
        // he walks 40 blocks off and accepts from there, then the offer runs out.
        String out = Play.fabric(lines(new String[] {"/fantasy spawn unicorn", "join Bob", "tick 20"}, OFFER,
                new String[] {"tick 5", "as Bob key chat", "as Bob screen", "as Bob key escape", "as Bob key forward down", "tick 200", "as Bob key forward up", "as Bob click Accept", "tick 1000"}));
        assertTrue(out.matches("(?s).*\\[Bob\\] \\[hud\\] [^\\n]*Player offers you[^\\n]*\\| 60s \\| Press T to answer\\R.*"), out);
        assertTrue(out.matches("(?s).*> as Bob screen\\R\\[Bob\\] \\[screen\\] Chat screen \\(class_408\\)\\R(\\[Bob\\] [^\\n]*\\R)*\\[Bob\\]   Accept\\R\\[Bob\\]   Decline\\R.*"), out);
        assertTrue(out.matches("(?s).*> as Bob key escape\\R\\[Bob\\] \\[screen\\] closed\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[Bob\\] \\[chat\\] To accept [A-Za-z ]*Unicorn, come within 32 blocks of it\\R.*"), out);
        assertTrue(out.contains("[actionbar] Bob didn't answer in time") && out.contains("[Bob] [chat] The offer of "), out);
        String expired = out.substring(out.lastIndexOf("> tick 1000"));
        assertTrue(expired.contains("[Bob] [hud] ") && !expired.contains("offers you"), out); // the card is gone
    }

    private static String[] lines(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    @Test
    void j33BobsLookAtThePlayersPolarBearReadsAsThePlayers() throws Exception {
        // Bob's client has the bear's attributes as the server's: its health, speed and jump read as on the player's.
        String out = Play.fabric("/fantasy spawn polar_bear", "join Bob", "tick 1", "look", "as Bob look");
        String mine = out.substring(out.indexOf("> look"), out.indexOf("> as Bob look")), bobs = out.substring(out.indexOf("> as Bob look"));
        assertTrue(bobs.matches("(?s).*\\[Bob\\] \\[look\\] [A-Za-z ]*Polar Bear at [^\\n]*, health 40\\.0/40\\.0\\R.*"), out);
        for (String stat : new String[] {"[Jade] Speed: ", "[Jade] Jump: "})
            assertTrue(bobs.contains("[Bob] " + mine.lines().filter(l -> l.startsWith(stat)).findFirst().orElseThrow()), out);
    }

    @Test
    void j01BobDrivesHisOwnUnicornAtItsSpeedAndJumpHeight() throws Exception {
        // Each drives his own unicorn forward a second, then leaps on a half charge: Bob's game moves his as the player's does.
        String[] ride = {"use-on", "tick 2", "key forward down", "tick 20", "key forward up", "key jump down", "tick 10", "key jump up", "tick 4", "tick 40"};
        String out = Play.fabric(lines(new String[] {"/fantasy spawn unicorn"}, ride, new String[] {"join Bob", "/op Bob", "as Bob /fantasy spawn unicorn"},
                java.util.Arrays.stream(ride).map(l -> "as Bob " + l).toArray(String[]::new)));
        List<String> mine = rode(out, "");
        assertTrue(mine.size() > 3, out);
        assertEquals(mine, rode(out, "[Bob] "), out);
    }

    /** Each place he rode to: its height, and how far along z it lies from the one before. */
    private static List<String> rode(String out, String who) {
        List<String> places = new ArrayList<>();
        double z = Double.NaN;
        for (Matcher m = Pattern.compile("(?m)^" + Pattern.quote(who) + "\\[player\\] at \\S+ (\\S+) (\\S+) riding").matcher(out); m.find(); z = Double.parseDouble(m.group(2)))
            places.add(m.group(1) + " " + String.format("%.1f", Math.abs(Double.parseDouble(m.group(2)) - z)));
        return places;
    }

    @Test
    void j31TonicOnSomeoneElsesMountIsRefused() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "join Bob", "as Bob give renewal_tonic", "as Bob use-on");
        assertTrue(out.contains("[Bob] [actionbar] Only the owner can feed this to the mount"), out);
    }

    @Test
    void j55NonOperatorsFantasyCommandIsRefused() throws Exception {
        String out = Play.fabric("join Bob", "as Bob /fantasy spawn unicorn", "/op Bob", "as Bob /fantasy spawn unicorn");
        assertTrue(out.contains("[Bob] [chat] Unknown command"), out);
        assertTrue(out.matches("(?s).*\\[Bob\\] \\[chat\\] Spawned 1 mount \\([A-Za-z ]*Unicorn\\), tame to you.*"), out);
        assertFalse(out.contains("[error]"), out);
    }

    @Test
    void j49NonHostSeesWorldSettingsReadOnly() throws Exception {
        String out = Play.fabric("join Bob", "as Bob /fantasysettings", "tick 1", "as Bob click Advanced", "as Bob screen", "as Bob click +");
        assertTrue(out.contains("[Bob] [screen] World Settings (WorldSettingsScreen)"), out);
        assertFalse(out.contains("[Bob]   [Apply]"), out);
        assertTrue(out.contains("[Bob] [click] nothing reads \"+\""), out);
    }

    @Test
    void j50JoinedClientFollowsTheServersSettings() throws Exception {
        Path dir = Play.gameDir("world/serverconfig/fantasy-server.toml", "[flight]\nmaxSpeed = 2.5\n");
        String out = Play.play("fabric", dir, "join Bob", "as Bob /fantasysettings", "tick 20", "as Bob screen",
                "/fantasysettings", "tick 1", "click +", "click Apply", "tick 20", "as Bob key escape", "as Bob /fantasysettings", "tick 1", "as Bob screen");
        assertTrue(out.contains("[Bob]   Max speed\n[Bob]   2.5\n"), out);
        assertTrue(out.contains("[Bob]   Max speed\n[Bob]   2.6\n"), out);
    }

    @Test
    void j50JoinedClientDropsTheLevelLineOnceProgressionIsOff() throws Exception {
        // The host turns levelling off in the world settings; Bob's game, polling the synced rules on its clock, follows.
        String out = Play.fabric("/fantasy spawn unicorn", "join Bob", "tick 20", "as Bob look", "/fantasysettings", "tick 1", "click Levelling",
                "click Off", "click Apply", "tick 1", "key escape", "tick 120", "as Bob look");
        String[] looks = out.split("> as Bob look");
        assertTrue(looks[1].contains("[Bob] [Jade] Level 1"), out);
        assertTrue(looks[2].contains("[Bob] [Jade] Owner: ") && !looks[2].contains("Level "), out);
    }

    @Test
    void j12JoinedPlayersSneakClickOpensHisMountsInventory() throws Exception {
        // The server opens the menu; Bob's game makes its own from the data each loader sends with it, and shows its screen.
        for (String loader : List.of("fabric", "neoforge", "forge")) {
            String out = Play.play(loader, Play.gameDir(), "join Bob", "/op Bob", "as Bob /fantasy spawn unicorn", "as Bob key sneak down", "tick 1",
                    "as Bob use-on", "as Bob screen");
            String screen = out.substring(out.indexOf("> as Bob screen"));
            assertTrue(screen.matches("(?s).*\\[Bob\\] \\[screen\\] [A-Za-z ]*Unicorn \\(MountScreen\\)\\R.*") && screen.contains("[Bob]   Inventory"), loader + ": " + out);
        }
    }

    @Test
    void j32StunOnBobsMountShowsOnBobsHud() throws Exception {
        // A data pack gives the unicorn the stomp (R); the player's stomp lands on Bob's unicorn beside it, whose stun's time shows under Bob's HUD.
        String unicorn = Files.readString(Path.of("../src/main/resources/data/fantasy/fantasy_mount/unicorn.json")).replace("\"id\": \"charge\"", "\"id\": \"stomp\"");
        String out = Play.play("fabric", Play.gameDir("world/datapacks/stomp/data/fantasy/fantasy_mount/unicorn.json", unicorn,
                        "world/serverconfig/fantasy-server.toml", "[abilities]\nallowPvP = true\n"),
                "join Bob", "/op Bob", "as Bob /fantasy spawn unicorn", "as Bob give stick", "as Bob use-on", "/fantasy spawn unicorn", "give stick", "use-on",
                "tick 2", "key ability_1", "tick 20");
        assertTrue(out.substring(out.indexOf("> key ability_1")).matches("(?s).*\\[Bob\\] \\[hud\\] [^\\n]*\\| 0:0[1-3] \\|.*"), out);
    }

    @Test
    void j52RefuseMismatchedClientsGreetBetaPlayers() throws Exception {
        Path beta = Play.modCopy("fantasy-release.json", "{\"edition\": \"beta\"}");
        Path older = Play.modCopy("fabric.mod.json", null, "fantasy/catalog.json", null); // 0.9.0 without the phoenix
        String out = Play.play("fabric", Files.createTempDirectory("fantasy-run"), List.of("standin.mod=" + beta),
                "join Ann none", "join Cy " + older, "join Bob");
        assertTrue(out.contains("[Ann] [disconnected] Fantasy Mounts 1.0.0 is required to join this server."), out);
        assertTrue(out.contains("[Cy] [disconnected] This server runs Fantasy Mounts 1.0.0 with 3 mounts; you have 0.9.0 with 2 mounts."), out);
        assertTrue(out.contains("[Bob] [chat] This is a beta of Fantasy Mounts"), out);
        assertFalse(out.contains("[server] Bob lost connection"), out);
    }

    @Test
    void j52J55TwoPlayersOnNeoForgeAndForge() throws Exception {
        // Each loader's own handshake refuses a game without the mod or with other mounts; /fantasy opens to Bob once an operator.
        Path older = Play.modCopy("fantasy/catalog.json", null); // without the phoenix
        for (String loader : List.of("neoforge", "forge")) {
            String out = Play.play(loader, Files.createTempDirectory("fantasy-run"), "join Ann none", "join Cy " + older, "join Bob",
                    "as Bob /fantasy spawn unicorn", "/op Bob", "as Bob /fantasy spawn unicorn");
            assertTrue(out.contains("[Ann] [disconnected] " + (loader.equals("forge") ? "Mod rejections: fantasy:main" : "The server's channels are missing on the client: fantasy:")), out);
            assertTrue(out.contains("[Cy] [disconnected] This server runs Fantasy Mounts 1.0.0 with 3 mounts; you have 1.0.0 with 2 mounts."), out);
            assertTrue(out.contains("[Bob] [chat] Unknown command"), out);
            assertTrue(out.matches("(?s).*\\[Bob\\] \\[chat\\] Spawned 1 mount \\([A-Za-z ]*Unicorn\\), tame to you.*"), out);
        }
    }

    @Test
    void j58MountAbilityAgainstAnotherPlayerObeysPvpSettings() throws Exception {
        // A data pack gives the unicorn the web shot (R) beside its charge (V); Bob stands where the rider aims.
        String unicorn = Files.readString(Path.of("../src/main/resources/data/fantasy/fantasy_mount/unicorn.json"))
                .replace("\"key\": \"ability_1\"", "\"key\": \"ability_2\"").replace("\"id\": \"glow\"", "\"id\": \"web_shot\", \"key\": \"ability_1\"");
        String[] lines = {"/fantasy spawn unicorn", "join Bob", "give stick", "use-on", "tick 2", "key ability_1", "tick 20", "key ability_2", "tick 20"};
        String pvp = Play.play("fabric", Play.gameDir("world/datapacks/pvp/data/fantasy/fantasy_mount/unicorn.json", unicorn,
                "world/serverconfig/fantasy-server.toml", "[abilities]\nallowPvP = true\nwebShotPvP = false\n"), lines);
        assertFalse(pvp.substring(pvp.indexOf("> key ability_1"), pvp.indexOf("> key ability_2")).contains("[Bob] [health] "), pvp);
        assertTrue(pvp.substring(pvp.indexOf("> key ability_2")).contains("[Bob] [health] "), pvp);
        String webOnly = Play.play("fabric", Play.gameDir("world/datapacks/pvp/data/fantasy/fantasy_mount/unicorn.json", unicorn,
                "world/serverconfig/fantasy-server.toml", "[abilities]\nallowPvP = false\nwebShotPvP = true\n"), lines);
        assertTrue(webOnly.substring(webOnly.indexOf("> key ability_1"), webOnly.indexOf("> key ability_2")).contains("[Bob] [health] 18.0"), webOnly);
        assertFalse(webOnly.substring(webOnly.indexOf("> key ability_2")).contains("[Bob] [health] "), webOnly);
    }
}
