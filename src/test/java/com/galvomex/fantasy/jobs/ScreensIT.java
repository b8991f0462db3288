package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The camera, keys and text in screens, the HUD's drawing, sounds and the language. */
class ScreensIT {
    /** Board a mount with an empty-handed right-click (a stick: no food, no gear). */
    private static final String[] BOARD = {"give stick", "use-on", "tick 2"};

    private static String[] join(String[] first, String... rest) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(rest));
        return all.toArray(String[]::new);
    }

    private static String[] spawnAndBoard(String mount, String... then) {
        return join(join(new String[] {"/fantasy spawn " + mount}, BOARD), then);
    }

    /** Where a test data pack puts the unicorn's definition. */
    private static final String UNICORN = "world/datapacks/test/data/fantasy/fantasy_mount/unicorn.json";

    /** A plain unicorn definition with these more fields. */
    private static String unicorn(String more) {
        return "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, \"seats\": \"fantasy:unicorn\", "
                + "\"variants\": \"fantasy:unicorn\", \"visuals\": {}, " + more + "}";
    }

    /** The numbers the pattern's first group reads, in the order printed. */
    private static List<Double> numbers(String out, String regex) {
        List<Double> all = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(out); m.find(); ) all.add(Double.parseDouble(m.group(1)));
        return all;
    }

    /** The camera lines printed, in order. */
    private static List<String> cameras(String out) {
        return out.lines().filter(line -> line.startsWith("[camera] ")).toList();
    }

    @Test
    void j03LavaFogWhileRidingALavaMount() throws Exception {
        // A data pack lets the unicorn swim in lava; lava poured over it and its rider thins the fog to 20 blocks.
        for (String loader : List.of("fabric", "neoforge", "forge")) {
            List<String> camera = cameras(Play.play(loader, Play.gameDir(UNICORN, unicorn("\"movement\": {\"lava\": {\"mode\": \"swim\"}}")),
                    spawnAndBoard("unicorn", "/fill -3 62 -3 4 67 8 lava", "camera")));
            assertTrue(camera.size() == 1 && camera.get(0).endsWith(" fog 20.0"), loader + ": " + camera);
        }
    }

    @Test
    void j07CameraOnFabricShakeWallTightSpotAndBack() throws Exception {
        String out = Play.fabric(spawnAndBoard("unicorn", "key togglePerspective", "tick 1", "camera",
                "/fill -2 63 2 3 69 2 stone", "camera", "tick 1", "camera", // a wall just behind the rider
                "/fill -2 63 2 3 69 2 air", "tick 12", "camera", "key ability_1", "tick 2", "camera"));
        List<String> camera = cameras(out);
        assertTrue(camera.size() == 5 && camera.get(0).matches("\\[camera] third person: .* distance 4\\.00 .*"), out);
        assertTrue(camera.get(1).matches("\\[camera] third person: .* distance 0\\.\\d+ .*"), out); // kept out of the wall
        assertTrue(camera.get(2).startsWith("[camera] first person: "), out); // a tight spot
        assertTrue(camera.get(3).matches("\\[camera] third person: .* distance 4\\.00 .*"), out); // room again
        assertFalse(camera.get(4).contains("yaw 0.000 pitch 0.000 roll 0.000"), out); // the charge shakes it
    }

    @Test
    void j07RiderRollWhileTurningAndItsReduction() throws Exception {
        // Riding forward and turning right, the first-person camera leans with the rider; reduceMountCameraMotion keeps it level.
        String[] lines = spawnAndBoard("unicorn", "key forward down", "tick 10", "turn -160 0", "tick 1", "turn -140 0", "tick 1", "camera");
        List<String> camera = cameras(Play.fabric(lines));
        assertTrue(camera.size() == 1 && camera.get(0).matches("\\[camera] first person: .* roll [1-9]\\.\\d+ .*"), camera.toString());
        camera = cameras(Play.play("fabric", Play.gameDir("config/fantasy-client.toml", "[riding]\nreduceMountCameraMotion = true\n"), lines));
        assertTrue(camera.size() == 1 && camera.get(0).contains(" roll 0.000 "), camera.toString());
    }

    @Test
    void j07CameraOnNeoForgeAndForge() throws Exception {
        String[] lines = spawnAndBoard("unicorn", "key togglePerspective", "tick 1", "/fill -2 63 2 3 69 2 stone", "camera",
                "key ability_1", "tick 2", "camera");
        List<String> neoForge = cameras(Play.play("neoforge", Play.gameDir(), lines));
        List<String> forge = cameras(Play.play("forge", Play.gameDir(), lines));
        assertTrue(neoForge.get(0).matches(".* distance 0\\.\\d+ .*") && !neoForge.get(1).contains("yaw 0.000 pitch 0.000 roll 0.000"), neoForge.toString());
        // Forge has no camera distance event: its camera stays where the game puts it.
        assertTrue(forge.get(0).contains(" distance 4.00 ") && !forge.get(1).contains("yaw 0.000 pitch 0.000 roll 0.000"), forge.toString());
    }

    @Test
    void j07BigMountZoomOnFabricAndNeoForge() throws Exception {
        // A polar bear (1.4 blocks) at scale 2 is 2.8 blocks: 1.75 times the reference size, the camera 7 blocks behind;
        // with the zoom off it stays at 4.
        String[] lines = join(new String[] {"/fantasy spawn polar_bear", "/attribute @n[type=fantasy:polar_bear] minecraft:scale base set 2"},
                join(BOARD, "key togglePerspective", "tick 1", "camera"));
        for (String loader : List.of("fabric", "neoforge")) {
            List<String> camera = cameras(Play.play(loader, Play.gameDir(), lines));
            assertTrue(camera.size() == 1 && camera.get(0).matches("\\[camera] third person: .* distance 7\\.00 .*"), loader + ": " + camera);
        }
        List<String> off = cameras(Play.play("fabric", Play.gameDir("config/fantasy-client.toml", "[riding]\nbigMountCameraZoom = false\n"), lines));
        assertTrue(off.size() == 1 && off.get(0).matches("\\[camera] third person: .* distance 4\\.00 .*"), off.toString());
    }

    @Test
    void j07WebbedFieldOfViewOnEachLoader() throws Exception {
        // Ann's unicorn is given the web shot (R) by a data pack; the world lets it web players (on NeoForge the
        // world's settings are synced ones). The player stands beside Ann's unicorn and Ann turns to aim at it; webbed,
        // the view widens twofold.
        String pvp = "[abilities]\nwebShotPvP = true\n";
        for (String loader : List.of("fabric", "neoforge", "forge")) {
            List<String> camera = cameras(Play.play(loader, Play.gameDir(UNICORN, unicorn("\"abilities\": [{\"id\": \"web_shot\", \"key\": \"ability_1\"}]"),
                            "world/serverconfig/fantasy-server.toml", pvp, "world/syncedconfig/fantasy-server.toml", pvp),
                    "join Ann", "/op Ann", "as Ann /fantasy spawn unicorn", "as Ann give stick", "as Ann use-on", "tick 2", "/tp @s 3.5 64 3.2", "camera",
                    "as Ann turn -90 25", "as Ann key ability_1", "tick 20", "camera"));
            assertTrue(camera.size() == 2 && camera.get(0).contains(" fov 70.0 ") && camera.get(1).contains(" fov 140.0 "), loader + ": " + camera);
        }
    }

    @Test
    void j07ViewSlidersInOptionsTxt() throws Exception {
        // The FOV effect slider at half widens the webbed view half as much (70 to 105); screen effects off, the charge doesn't shake.
        String pvp = "[abilities]\nwebShotPvP = true\n";
        List<String> webbed = cameras(Play.play("fabric", Play.gameDir("options.txt", "fovEffectScale:0.5\n", UNICORN,
                        unicorn("\"abilities\": [{\"id\": \"web_shot\", \"key\": \"ability_1\"}]"), "world/serverconfig/fantasy-server.toml", pvp),
                "join Bob", "/op Bob", "as Bob /fantasy spawn unicorn", "as Bob give stick", "as Bob use-on", "tick 2", "as Bob key ability_1", "tick 20", "camera"));
        assertTrue(webbed.size() == 1 && webbed.get(0).contains(" fov 105.0 "), webbed.toString());
        List<String> charge = cameras(Play.play("fabric", Play.gameDir("options.txt", "screenEffectScale:0.0\n"), spawnAndBoard("unicorn", "key ability_1", "tick 2", "camera")));
        assertTrue(charge.size() == 1 && charge.get(0).matches(".* yaw -?\\d+\\.000 pitch 0\\.000 roll 0\\.000 .*"), charge.toString());
    }

    @Test
    void j18LearnTwoSkillsTakeOneBackRespecAndReset() throws Exception {
        Path dir = Play.gameDir("world/serverconfig/fantasy-server.toml", "[progression]\nrespecCooldownSeconds = 5\n");
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn", "give bond_crystal", "use-on", "key mount_profile", "tick 1",
                "key 2", "key right", "key enter", "key down", "key enter", "click Learn skills", "tick 2", "look", // two picked by keys, learned
                "key backspace", "click Save skills", "tick 2", "screen", "tick 100", "screen", // one taken back: a respec, then its wait
                "key escape", "give renewal_tonic", "use-on", "key mount_profile", "tick 1", "key 2", "click Reset", "tick 2");
        assertTrue(out.contains("[actionbar] Learned 2 skills"), out);
        assertTrue(out.contains("health 30.0/33.0") && out.contains("[Jade] Speed: 13.3"), out); // Vitality's and Swiftness's bonuses
        assertTrue(out.contains("[actionbar] Skills changed. The next change can come in 0:05"), out);
        String waiting = out.substring(out.indexOf("> screen"), out.lastIndexOf("> screen"));
        assertTrue(waiting.contains("Change in 0:0") && out.substring(out.lastIndexOf("> screen")).contains("Ready to change")
, out);
        assertTrue(out.contains("[actionbar] All skills reset; their points are free again"), out);
    }

    @Test
    void j22LetAFallenMountGoWithTheHoldButton() throws Exception {
        List<String> lines = new ArrayList<>(List.of("/fantasy spawn unicorn"));
        lines.addAll(java.util.Collections.nCopies(30, "attack"));
        // The memory comes into the hotbar's second slot; used in the air it opens the let-go screen. Tab to Hold, hold enter.
        lines.addAll(List.of("tick 260", "key escape", "key hotbar.2", "tick 1", "use", "key tab", "key enter down", "tick 30",
                "key enter up", "tick 1", "key enter down", "tick 70", "key enter up", "/fantasy revival list Player"));
        Path dir = Play.gameDir("world/serverconfig/fantasy-server.toml", "[revival.downed]\nseconds = 10\n[revival.spirit]\nappearsAt = \"OWNER\"\n");
        String out = Play.play("fabric", dir, lines.toArray(String[]::new));
        assertTrue(out.contains("(LetGoScreen)"), out);
        int letGo = out.indexOf("[actionbar] You let ");
        assertTrue(letGo > out.lastIndexOf("> tick 70"), out); // a broken hold starts again
        assertTrue(out.contains("[chat] Player has no fallen mounts"), out);
    }

    @Test
    void j38AHiddenObjectivesHintAppearsAfterItsWait() throws Exception {
        Path dir = Play.gameDir("world/datapacks/riddles/data/test/fantasy_quest/riddle.json", """
                {"stages": [{"id": "find", "objectives": [{"id": "it", "type": "discover", "mount": "polar_bear",
                  "hidden": true, "hint_after": 2}]}]}""");
        String out = Play.play("fabric", dir, "tick 1", "/fantasy quest complete @s fantasy:welcome",
                "/fantasy quest start @s test:riddle", "tick 1", "tick 30", "tick 20");
        assertTrue(out.contains("quest.test.riddle.objective.find.it.riddle"), out);
        int due = out.indexOf("quest.test.riddle.objective.find.it.hint");
        assertTrue(due > out.indexOf("> tick 20"), out); // the hint waits its two seconds of the client's clock
    }

    @Test
    void j43StaminaDrainsWhileFlyingAndTheAbilityKeyReadsR() throws Exception {
        String flying = Play.fabric(spawnAndBoard("phoenix", "tick 30", "key jump down", "tick 1", "key jump up", "tick 1",
                "key jump down", "tick 1", "key jump up", "tick 1", "key jump down", "tick 10", "tick 10"));
        // The stamina bar: its frame (182 wide) and its fill, which shrinks as the phoenix flies.
        List<Double> stamina = numbers(flying, "fill 182x5, fill (\\d+)x5");
        assertTrue(stamina.size() >= 2 && stamina.get(stamina.size() - 1) < stamina.get(0), flying);
        String riding = Play.fabric(spawnAndBoard("unicorn"));
        assertTrue(riding.matches("(?s).*\\[hud] [^\\n]*\\| R \\|.*"), riding);
        assertTrue(riding.contains("Press Left Shift to Dismount"), riding); // the game's text, with the sneak key's name
    }

    @Test
    void j44NudgeAHudPieceWithTheArrowKeys() throws Exception {
        Path dir = Play.gameDir();
        String out = Play.play("fabric", dir, "key edit_hud", "tick 1", "key tab", "key right", "click Level", "key right", "click Done");
        assertTrue(out.contains("(HudEditorScreen)"), out);
        String toml = Files.readString(dir.resolve("config/fantasy-client.toml"));
        assertTrue(toml.matches("(?s).*\\[hud\\.abilities][^\\[]*moved = true.*"), toml); // the tab ring's first piece
        assertTrue(toml.matches("(?s).*\\[hud\\.level][^\\[]*moved = true.*"), toml); // a piece clicked has the focus too
    }

    @Test
    void j46TheClashScreenNamesTheKeys() throws Exception {
        // The forward key's and the back key's: the second clash's suggested key is on the keypad.
        Path dir = Play.gameDir("options.txt", "key_key.fantasy.ability_1:key.keyboard.w\nkey_key.fantasy.ability_3:key.keyboard.s\n");
        String out = Play.play("fabric", dir, "tick 1", "screen");
        String screen = out.substring(out.lastIndexOf("> screen"));
        assertTrue(screen.contains("\n  W\n") && screen.contains("Walk Forward") && screen.contains("\n  Keypad 7\n"), out);
        assertFalse(screen.contains("key.keyboard"), out);
    }

    @Test
    void j47AWhistleAndAMountsCallPlayAtTheirFamiliesVolumes() throws Exception {
        // A data pack gives the unicorn an ambient call, which it makes now and then.
        String unicorn = Files.readString(Path.of("").toAbsolutePath().getParent().resolve("src/main/resources/data/fantasy/fantasy_mount/unicorn.json"));
        Path dir = Play.gameDir("config/fantasy-client.toml", "[audio]\nwhistle = 0.5\nmountCalls = 0.25\n",
                "world/datapacks/calls/data/fantasy/fantasy_mount/unicorn.json",
                unicorn.replaceFirst("\\{", "{\"sounds\": {\"ambient\": \"fantasy:revival.spirit\"},"));
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn", "give mount_whistle", "use-on", "use", "tick 300");
        assertTrue(out.contains("[sound] fantasy:whistle_come (client, volume 0.5)"), out);
        assertTrue(out.contains("[sound] fantasy:revival.spirit (client, volume 0.25)"), out);
    }

    @Test
    void j57AResourcePacksLanguageOverridesTheMods() throws Exception {
        Path dir = Play.gameDir("options.txt", "resourcePacks:[\"file/a\",\"file/b\"]\n",
                "resourcepacks/a/assets/fantasy/lang/en_us.json", "{\"entity.fantasy.unicorn\": \"Pony\"}",
                "resourcepacks/b/assets/fantasy/lang/en_us.json", "{\"entity.fantasy.unicorn\": \"Sparklehorn\"}");
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn");
        assertTrue(out.contains("[actionbar] New encyclopedia entry: Sparklehorn"), out); // the later pack wins
    }
}
