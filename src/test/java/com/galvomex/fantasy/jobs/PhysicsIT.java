package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The rider's controls and the world's physics: jumps, fluids, falls, seats by the mouse, the inventory key, the void. */
class PhysicsIT {
    /** Whether a [player] line shows the player riding a mount of that name at a height matching the pattern. */
    private static boolean riding(String out, String mount, String height) {
        return out.matches("(?s).*\\[player\\] at \\S+ " + height + " \\S+ riding [A-Za-z ]*" + mount + "\\R.*");
    }

    @Test
    void j01ChargedJump() throws Exception {
        // Jump held for a full charge, then released: the unicorn leaps (the rider sits at 65.1 on the ground) and lands.
        // Its 14- and 30-tick charged jumps land unhurt too; dropped 8 blocks, it is hurt only past its own jump's height
        // (4 blocks) and the first 3.
        String out = Play.fabric("/fantasy spawn unicorn", "use-on", "tick 2", "key jump down", "tick 10", "key jump up", "tick 4", "tick 40",
                "key jump down", "tick 14", "key jump up", "tick 40", "key jump down", "tick 30", "key jump up", "tick 40", "look",
                "key sneak down", "tick 1", "key sneak up", "/tp @n[type=fantasy:unicorn] ~ 72 ~", "tick 40", "look");
        assertTrue(riding(out, "Unicorn", "6[7-9]\\.\\d"), out);
        assertTrue(out.substring(out.indexOf("> tick 40")).matches("(?s).*\\[player\\] at \\S+ 65\\.1 \\S+ riding [A-Za-z ]*Unicorn\\R.*"), out);
        assertTrue(out.matches("(?s).*health 30\\.0/30\\.0\\R.*\\[look\\] [A-Za-z ]*Unicorn at \\S+ 64\\.0 \\S+, health 29\\.0/30\\.0\\R.*"), out);
    }

    @Test
    void j12InventoryKeyWhileRiding() throws Exception {
        String out = Play.fabric("/fantasy spawn polar_bear", "give stick", "use-on", "tick 2", "key inventory", "tick 1");
        assertTrue(out.matches("(?s).*> key inventory\\R.*\\[screen\\] [A-Za-z ]*Polar Bear \\(MountScreen\\).*"), out);
    }

    @Test
    void j23ImmortalMountRescuedFromTheVoid() throws Exception {
        // Dropped below the world's floor, the tamed immortal unicorn is brought back to its owner's side, unhurt.
        String out = Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-server.toml", "[taming]\nimmortal = true\n"),
                "/fantasy spawn unicorn", "/tp @n[type=fantasy:unicorn] ~ -100 ~", "tick 40", "look");
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at -?[0-3]\\.\\d 64\\.0 -?[0-3]\\.\\d, health 30\\.0/30\\.0.*"), out);
        assertFalse(out.contains("Spirit") || out.contains("spirit has left"), out);
    }

    @Test
    void j04SeatByClickPointAndSeatScrolling() throws Exception {
        // A layout of two passenger seats: the one nearest the point clicked is taken. From above and behind the
        // unicorn's middle (it faces the player), the click lands on its back half.
        String pack = "world/datapacks/seats/";
        String[] seats = {pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"seats\"}}",
                pack + "data/fantasy/fantasy_seat_layout/unicorn.json", "{\"seats\": [{\"id\": \"front\", \"pos\": [0, 1.1, 0.1], \"role\": \"passenger\"}, "
                        + "{\"id\": \"back\", \"pos\": [0, 1.1, -0.5], \"role\": \"passenger\"}]}"};
        String out = Play.play("fabric", Play.gameDir(seats), "/fantasy spawn unicorn", "/tp @s 0.5 66 0.5", "turn 0 33", "use-on", "tick 2", "/fantasy debug seats");
        assertTrue(out.contains("back [passenger] Player"), out);
        // So is a joined player's, by where he looks.
        out = Play.play("fabric", Play.gameDir(seats), "/fantasy spawn unicorn", "join Bob", "/tp Bob 0.5 66 0.5", "as Bob turn 0 33", "as Bob use-on", "tick 2", "/fantasy debug seats");
        assertTrue(out.contains("back [passenger] Bob"), out);
        // With the seat-scroll key held (unbound: Sprint's), the wheel steps to the next seat (NeoForge and Forge: by their scroll event).
        for (String loader : java.util.List.of("fabric", "neoforge", "forge")) {
            out = Play.play(loader, Play.gameDir(), "/fantasy spawn unicorn", "use-on", "tick 2", "key sprint down", "scroll -1", "tick 2", "/fantasy debug seats");
            assertTrue(out.contains("[actionbar] Moved to the Back seat") && out.contains("back [passenger] Player"), loader + ": " + out);
        }
    }

    @Test
    void j13OpenOneSaddlebagByLookingAtIt() throws Exception {
        // Two bags on the unicorn's left: a sneaking click that looks past them opens the inventory without a bag, one
        // that looks at them opens that bag (its chest sound).
        String out = Play.fabric("/fantasy spawn unicorn", "give saddlebag_harness", "use-on", "give chest 2", "use-on", "use-on",
                "key sneak down", "use-on", "key escape", "turn 8.5 17", "use-on");
        String past = out.substring(out.indexOf("> key sneak down"), out.indexOf("> turn")), at = out.substring(out.indexOf("> turn"));
        assertTrue(past.contains("(MountScreen)") && !past.contains("[sound] minecraft:field_14982"), out);
        assertTrue(at.contains("[sound] minecraft:field_14982") && at.contains("(MountScreen)"), out);
    }

    @Test
    void j03SwimCrossLavaAndClimbAWall() throws Exception {
        // A polar bear put at the bottom of a pool swims up to its surface (the water's top is 64).
        String out = Play.fabric("/fill -3 58 2 4 63 9 water", "/fantasy spawn polar_bear", "/tp @n[type=fantasy:polar_bear] 0.5 58 5.5", "tick 60", "look");
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Polar Bear at 0\\.5 6[1-3]\\.\\d 5\\.5.*"), out);
        // A unicorn that a data pack lets walk on lava and crawl up walls crosses a lava pool on its surface (the rider
        // sits 0.6 lower than on the ground) and goes up and over a wall three blocks high (the rider above 68). Not
        // fire-immune, it burns.
        String pack = "world/datapacks/lava/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"lava\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, "
                        + "\"movement\": {\"lava\": {\"mode\": \"walk\"}, \"climb\": {\"enabled\": true, \"style\": \"surface\"}}}"),
                "/fill -3 61 -1 4 63 -8 lava", "/fill -3 64 -12 4 66 -12 stone", "/fantasy spawn unicorn", "use-on", "tick 2", "key forward down",
                "tick 20", "tick 10", "tick 10", "tick 10", "tick 10", "tick 10", "tick 10", "tick 10", "look");
        assertTrue(riding(out, "Unicorn", "64\\.6"), out);
        assertTrue(riding(out, "Unicorn", "(6[89]|7\\d)\\.\\d"), out);
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at .*, health [12]?\\d\\.\\d/30\\.0\\R.*"), out);
        // One that a data pack lets swim in lava, ridden forward (jump held) across a lava pool dug into the ground, climbs
        // out onto the far bank's top (64) and goes on past it.
        pack = "world/datapacks/lavaswim/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"lavaswim\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, "
                        + "\"movement\": {\"swim\": {\"mode\": \"underwater\"}, \"lava\": {\"mode\": \"swim\"}}}"),
                "/fill -3 58 -1 4 63 -8 lava", "/fantasy spawn unicorn", "use-on", "tick 2", "key forward down", "key jump down", "tick 70", "look");
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at \\S+ 64\\.0 -(9|1\\d)\\.\\d, health .*"), out);
        // A polar bear that crawls up a wall onto a ceiling (its back at 68), backs off the wall and lets go (jump) drops
        // 2.6 blocks unhurt.
        pack = "world/datapacks/climb/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"climb\"}}",
                pack + "data/fantasy/fantasy_mount/polar_bear.json", "{\"stats\": {\"max_health\": 40, \"movement_speed\": 0.25, \"jump_strength\": 0.5}, "
                        + "\"seats\": \"fantasy:polar_bear\", \"variants\": \"fantasy:polar_bear\", \"visuals\": {}, "
                        + "\"movement\": {\"climb\": {\"enabled\": true, \"style\": \"surface\"}}}"),
                "/fill -3 64 -5 4 67 -5 stone", "/fill -3 68 -5 4 68 0 stone", "/fantasy spawn polar_bear", "use-on", "tick 2", "key forward down",
                "tick 50", "key forward up", "key back down", "tick 8", "key back up", "tick 10", "look", "key jump down", "tick 2", "key jump up",
                "tick 40", "look");
        assertTrue(out.matches("(?s).*Polar Bear at \\S+ 66\\.6 \\S+, health 40\\.0/40\\.0\\R.*Polar Bear at \\S+ 64\\.0 \\S+, health 40\\.0/40\\.0\\R.*"), out);
    }

    @Test
    void j03AFireImmuneMountCrossesLavaUnharmedAndAFireBreathBurns() throws Exception {
        // The phoenix, fire-immune, is ridden across a strip of lava and comes out unharmed.
        String out = Play.fabric("/fill -3 63 -1 4 63 -8 lava", "/fantasy spawn phoenix", "give stick", "use-on", "tick 2", "key forward down",
                "tick 80", "look");
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Phoenix at \\S+ 64\\.0 -1\\d\\.\\d, health 25\\.0/25\\.0\\R.*"), out);
        // A data pack gives the unicorn a fire breath (R), and the server lets abilities change blocks: breathed at the ground
        // it lights a fire there; the wild bear behind it, breathed on, burns on once the breath is over.
        String pack = "world/datapacks/fire/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"fire\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, "
                        + "\"abilities\": [{\"id\": \"fire_breath\", \"key\": \"ability_1\"}]}",
                "world/serverconfig/fantasy-server.toml", "[abilities]\nallowBlockDamage = true\n"),
                "/fantasy spawn unicorn", "give stick", "use-on", "tick 2", "turn 180 30", "key ability_1", "tick 120", "block 0 64 -2",
                "/fantasy spawn polar_bear wild", "turn 180 10", "key ability_1", "tick 45", "look", "tick 60", "look");
        assertTrue(out.contains("[block] 0, 64, -2: minecraft:fire"), out);
        List<Double> health = Pattern.compile("\\[look\\] [A-Za-z ]*Polar Bear at .*, health (\\d+\\.\\d)/40\\.0").matcher(out).results()
                .map(found -> Double.parseDouble(found.group(1))).toList();
        assertTrue(health.size() == 2 && health.get(0) < 40 && health.get(1) < health.get(0), out);
    }

    @Test
    void j03RiddenIntoDeepWaterTheRiderGetsOffUnlessTheMountKeepsThem() throws Exception {
        // A shipped unicorn ridden into a pool (its floor at 56, its top 64) sets its rider off once their eyes are under
        // water, and floats up; one whose data pack keeps riders under water sinks to the floor with its rider.
        String[] lines = {"/fill -3 55 -2 4 55 -12 stone", "/fill -3 56 -2 4 63 -12 water", "/fantasy spawn unicorn", "use-on", "tick 2",
                "key forward down", "tick 50", "key forward up", "tick 40", "look"};
        String out = Play.fabric(lines);
        assertTrue(out.substring(out.indexOf("> key forward up")).matches("(?s).*\\[player\\] at \\S+ \\S+ \\S+\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at \\S+ 6[23]\\.\\d .*"), out);
        String pack = "world/datapacks/swim/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"swim\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, \"movement\": {\"swim\": {\"dismount_underwater\": false}}}"),
                lines);
        assertTrue(riding(out.substring(out.indexOf("> key forward up")), "Unicorn", "5[67]\\.\\d"), out);
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at \\S+ 56\\.\\d .*"), out);
    }

    @Test
    void j08GetOffInTheAirAndKeepTheHeadOutOfACeiling() throws Exception {
        // Riding toward a ceiling, the rider sits at 65.1 under the open sky and sinks under the ceiling until the head clears it.
        String out = Play.fabric("/fantasy spawn unicorn", "use-on", "tick 2", "/fill -3 66 -12 4 66 -20 stone", "key forward down", "tick 40", "tick 20");
        assertTrue(riding(out.substring(out.indexOf("> tick 40"), out.lastIndexOf("> tick 20")), "Unicorn", "65\\.1"), out);
        assertTrue(riding(out.substring(out.lastIndexOf("> tick 20")), "Unicorn", "64\\.[0-4]"), out);
        // Off a phoenix high in the air, the rider is set down beside it and falls to the ground.
        out = Play.fabric("/fantasy spawn phoenix", "give stick", "use-on", "tick 32", "key jump down", "tick 1", "key jump up", "tick 1",
                "key jump down", "tick 1", "key jump up", "tick 1", "key jump down", "tick 25", "key jump up", "key sneak down", "tick 1", "key sneak up", "tick 40");
        String off = out.substring(out.indexOf("> key sneak down"));
        assertTrue(off.matches("(?s).*\\[player\\] at \\S+ (6[89]|7\\d)\\.\\d \\S+\\R.*"), out);
        assertTrue(off.substring(off.indexOf("> tick 40")).matches("(?s).*\\[player\\] at \\S+ 64\\.0 \\S+\\R.*"), out);
    }

    @Test
    void j09TameByRidingUnderwater() throws Exception {
        // A data pack tames the unicorn by riding it underwater for 3 seconds (and keeps its riders under water); one put
        // at the bottom of a pool is boarded.
        String pack = "world/datapacks/dive/";
        String out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"dive\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, "
                        + "\"taming\": {\"method\": \"ride_underwater\", \"ride_underwater\": {\"seconds\": 3}}, \"movement\": {\"swim\": {\"dismount_underwater\": false}}}"),
                "/fill -3 56 2 4 63 9 water", "/fantasy spawn unicorn wild", "/tp @n[type=fantasy:unicorn] 0.5 57 5.5", "give stick", "use-on",
                "tick 100", "look");
        assertTrue(out.contains("[actionbar] Hold on underwater: 1 s left"), out);
        assertTrue(out.substring(out.lastIndexOf("> look")).contains("[Jade] Owner: You"), out);
    }

    @Test
    void j04BackInTheSaddleAfterQuittingAndStartingAgain() throws Exception {
        // Quitting while riding alone saves the world after the player left, riding; the next start seats them again.
        java.nio.file.Path dir = Play.gameDir();
        Play.play("fabric", dir, "/fantasy spawn unicorn", "use-on", "tick 2");
        String out = Play.play("fabric", dir, "tick 2", "/fantasy debug seats");
        assertTrue(out.contains("front [driver] Player"), out);
        // Quitting while Bob rides too, the owner is set down and their seat reserved: saved so, given back at the next start.
        dir = Play.gameDir();
        Play.play("fabric", dir, "/fantasy spawn unicorn", "use-on", "join Bob", "as Bob use-on", "tick 2");
        out = Play.play("fabric", dir, "tick 2", "/fantasy debug seats");
        assertTrue(out.contains("front [driver] Player"), out);
    }
}
