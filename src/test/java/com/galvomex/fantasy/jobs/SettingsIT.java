/*
 * Drives scripted game sessions through Play and checks settings behaviour against the printed
 * transcript and the files left in the game directory. Most tests build a directory with
 * Play.gameDir from path and content pairs. They then run Play.play with a loader name, optional
 * property strings and input steps, or Play.fabric with steps alone. Assertions look for tagged
 * lines such as [screen], [sound] or [chat] in the returned text, or read back options.txt and the
 * TOML configs. One test also serves an update feed from a local HttpServer, which has to be
 * started before the run and stopped afterwards.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class SettingsIT {
    /**
     * (?s) lets .* cross line breaks; the match needs "riding", then only letters and spaces, then
     * "Unicorn" ending its line. For example, "riding Halloween Unicorn" followed by a newline
     * matches, but "riding Unicorn's saddle" does not.
     */
    private static final String RIDING_UNICORN = "(?s).*riding [A-Za-z ]*Unicorn\\R.*";

    @Test
    void j46ResolveKeyConflicts() throws Exception {
        // Two clashes are set up: ability_1 sits on the forward key, and ability_3 shares the
        // apostrophe with chat.
        Path dir = Play.gameDir("options.txt", "key_key.fantasy.ability_1:key.keyboard.87\n" // W, the forward key's
                + "key_key.fantasy.ability_3:key.keyboard.apostrophe\nkey_key.chat:key.keyboard.apostrophe\n");
        // Escape is pressed on the Controls screen while the clashes still stand, so the following
        // Apply is clicked on whatever screen that opens.
        String out = Play.play("fabric", dir, "tick 1", "click '", "click Controls", "key escape", "click Apply");
        // The Key Conflicts screen has to be printed right after the escape step, with nothing in
        // between.
        assertTrue(out.contains("[screen] Controls (class_6599)\n> key escape\n[screen] Key Conflicts (KeyClashScreen)"), out);
        assertFalse(Files.readString(dir.resolve("config/fantasy-client.toml")).contains("checkAtLaunch = false"), out); // ' is the second row's key cap, not the Don't check box
        // The prefix is enough here, because the test does not fix which key ability_1 ends up on.
        assertTrue(out.contains("Rebound [key.fantasy.ability_1 to "), out);
        // Saving the new binding has to remove the old 87 value from options.txt.
        assertFalse(Files.readString(dir.resolve("options.txt")).contains("ability_1:key.keyboard.87"), out);
    }

    @Test
    void j46ARowKeptOnItsKeyIsFreeOnceTheRowsSharingItMoveOff() throws Exception {
        // K is the mount profile's key too; both other rows are offered new keys, and Ability 2 records K again.
        Path dir = Play.gameDir("options.txt", "key_key.fantasy.ability_1:key.keyboard.k\nkey_key.fantasy.ability_2:key.keyboard.k\n");
        // Two presses of down then enter pick a row to rebind, and pressing K sets it; the final
        // screen step prints the result.
        String out = Play.play("fabric", dir, "tick 1", "key down", "key down", "key enter", "key k", "screen");
        // Only the text after the last screen dump is searched, so "K is free" printed earlier
        // does not pass the test.
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("K is free"), out);
    }

    @Test
    void j47SetSoundVolumesPerFamily() throws Exception {
        // A data pack gives the unicorn the roar on its first key: the game's own sound (volume 1.5), at the mounts' volume.
        Path dir = Play.gameDir("config/fantasy-client.toml", "[audio]\ndialogue = 0.25\nmountSounds = 0.5\n",
                "world/datapacks/roar/data/fantasy/fantasy_mount/unicorn.json", """
                {"stats": {"max_health": 30, "movement_speed": 0.25, "jump_strength": 0.5}, "seats": "fantasy:unicorn",
                 "variants": "fantasy:unicorn", "visuals": {}, "abilities": [{"id": "roar", "key": "ability_1"}]}""");
        // The journal is opened and closed first so that dialogue plays before the unicorn is
        // spawned, mounted and made to roar.
        String out = Play.play("fabric", dir, "tick 1", "key quest_journal", "tick 20", "key escape",
                "/fantasy spawn unicorn", "use-on", "tick 2", "key ability_1", "tick 20");
        // Dialogue plays at exactly the configured 0.25.
        assertTrue(out.contains("[sound] fantasy:dialogue.voice (client, volume 0.25)"), out);
        // 0.75 is the sound's own 1.5 multiplied by mountSounds 0.5.
        assertTrue(out.contains("[sound] minecraft:entity.ravager.roar (client, volume 0.75)"), out);
    }

    @Test
    void j48ConfigureTheModThroughFiles() throws Exception {
        // The client file turns off the launch-time key check, and the server file places
        // allowWhistle under a [Whistle] section.
        Path dir = Play.gameDir("config/fantasy-client.toml", "[keys]\ncheckAtLaunch = false\n",
                "config/fantasy-server.toml", "[Whistle]\nallowWhistle = false\n"); // an older version's server file
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn", "give mount_whistle", "use-on", "tick 1");
        assertTrue(out.contains("keys.checkAtLaunch is off in fantasy-client.toml"), out);
        // One setting, allowWhistle, has to be carried over from the old server file.
        assertTrue(out.contains("Carried 1 settings from"), out);
        // With allowWhistle carried as false, using the whistle on the unicorn must not register
        // it.
        assertFalse(out.contains("Whistle registered"), out);
        // The old server file is left under a .old name.
        assertTrue(Files.exists(dir.resolve("config/fantasy-server.toml.old")), out);
        String world = Files.readString(dir.resolve("world/serverconfig/fantasy-server.toml"));
        // The carried setting in the world's serverconfig file must sit on the line after a #
        // comment, with only whitespace allowed before it.
        assertTrue(world.matches("(?s).*#[^\\n]+\\R\\s*allowWhistle = false.*"), world);
    }

    @Test
    void j51OpenTheConfigHubFromTheModList() throws Exception {
        String out = Play.fabric("config", "click Theme");
        // Both the hub and the Theme screen it opens must be printed by their class names.
        assertTrue(out.contains("(ConfigHubScreen)"), out);
        assertTrue(out.contains("(ThemeScreen)"), out);
    }

    @Test
    void j53HearAboutUpdates() throws Exception {
        // Port 0 has the system choose a free port, and backlog 0 leaves the queue length at its
        // default.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request returns the same one-release feed, with a version far above the running
        // 1.0.0.
        feed.createContext("/feed.json", exchange -> {
            byte[] body = "{\"releases\": [{\"version\": \"99.0.0\", \"channel\": \"release\"}]}".getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count of the body, which is ASCII here, so it equals
            // the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        try {
            // The port is read only after start, because the system assigned it at bind time.
            String url = "fantasy.updates.url=http://127.0.0.1:" + feed.getAddress().getPort() + "/feed.json";
            // Five steps of 1000 ticks give the client 5000 ticks to fetch the feed and report it.
            String out = Play.play("fabric", Play.gameDir(), List.of(url), "tick 1000", "tick 1000", "tick 1000", "tick 1000", "tick 1000");
            // [^\n]* keeps the version on the same line as the [toast] tag, and the same holds for
            // [chat] below.
            assertTrue(out.matches("(?s).*\\[toast] [^\\n]*99\\.0\\.0.*"), out);
            assertTrue(out.matches("(?s).*\\[chat] [^\\n]*99\\.0\\.0.*"), out);
            String server = Play.play("fabric", Play.gameDir(), List.of("standin.dedicated=true", url), "tick 20", "wait 5");
            assertTrue(server.contains("Fantasy Mounts 99.0.0 is out (this server runs 1.0.0)"), server); // a dedicated server logs it
        } finally {
            // Stopping in finally frees the port even when an assertion fails; the 0 means no
            // grace period.
            feed.stop(0);
        }
    }

    @Test
    void j54LoadOldAndForeignSavesSafely() throws Exception {
        // The unicorn is in an older layout, with an int Variant, a Tame flag, an OwnerUUID string
        // and a Count field. The dragon is an id the test expects to be kept, and the player holds
        // a golden_whistle.
        Path dir = Play.gameDir("world/entities.json", """
                [{"id": "fantasy:unicorn", "PosX": 0.5, "PosY": 64.0, "PosZ": 3.5, "Variant": 513, "Tame": 1,
                  "OwnerUUID": "a01e3843-e521-3998-958a-f459800e4d11", "SaddleItem": {"id": "minecraft:saddle", "Count": 1}},
                 {"id": "fantasy:dragon", "PosX": 5.5, "PosY": 64.0, "PosZ": 0.5, "UUID": {"@ints": [1, 2, 3, 4]}}]""",
                "world/player.json", """
                {"PosX": 0.5, "PosY": 64.0, "PosZ": 0.5, "Inventory": {"0": {"id": "fantasy:golden_whistle", "count": 1}}}""");
        String out = Play.play("fabric", dir, "tick 1", "look", "save");
        assertTrue(out.contains("Converted an old fantasy:unicorn save"), out);
        assertTrue(out.contains("[Jade] Owner: You"), out);
        assertTrue(out.contains("Keeping fantasy:dragon"), out);
        // After save, the dragon's entry must still be in entities.json.
        assertTrue(Files.readString(dir.resolve("world/entities.json")).contains("\"fantasy:dragon\""), out);
        // The saved inventory must now name mount_whistle in place of golden_whistle.
        assertTrue(Files.readString(dir.resolve("world/player.json")).contains("\"fantasy:mount_whistle\""), out);
    }

    @Test
    void j56ChangeMountsAndQuestsWithDataPacks() throws Exception {
        String pack = "world/datapacks/more/";
        // The spawn spec gives weight as the word "lots" rather than a number, which the run must
        // report as an error.
        Path dir = Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"more\"}}",
                pack + "data/fantasy/fantasy_quest/second_welcome.json",
                "{\"trigger\": {\"type\": \"join\"}, \"stages\": [{\"id\": \"meet\", \"objectives\": [{\"id\": \"see\", \"type\": \"discover\", \"mount\": \"any\"}]}]}",
                pack + "data/fantasy/fantasy_spawn/unicorn.json", "{\"biomes\": \"#fantasy:spawns/unicorn\", \"weight\": \"lots\"}");
        String out = Play.play("fabric", dir, "tick 1");
        assertTrue(out.contains("Mount data error in fantasy:unicorn: weight"), out);
        // [^\n]* allows other counts between mount definitions and spawn specs on the same log
        // line.
        assertTrue(out.matches("(?s).*\\[client] Loaded 3 mount definitions, [^\\n]*2 spawn specs, 5 quests.*"), out);
        assertTrue(out.contains("[actionbar] New quest: quest.fantasy.second_welcome"), out);
    }

    @Test
    void j57ReSkinWithResourcePacks() throws Exception {
        String pack = "resourcepacks/ember/";
        // options.txt enables the ember pack. Its ash theme is cut off mid-string, and its unicorn
        // geo file holds only a format_version.
        Path dir = Play.gameDir("options.txt", "resourcePacks:[\"vanilla\",\"file/ember\"]\n",
                pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 46, \"description\": \"ember\"}}",
                pack + "assets/fantasy/fantasy_themes/ember.json", "{\"name\": \"Ember\"}",
                pack + "assets/fantasy/fantasy_themes/ash.json", "{\"name\": \"As",
                pack + "assets/fantasy/geo/unicorn.geo.json", "{\"format_version\": \"1.12.0\"}");
        String out = Play.play("fabric", dir, "tick 5", "/fantasy spawn unicorn", "use-on", "key forward down", "tick 20");
        // fantasy:ember may appear anywhere inside the bracketed list on that line.
        assertTrue(out.matches("(?s).*Interface themes: \\[[^\\n]*fantasy:ember.*"), out);
        assertTrue(out.contains("Skipping fantasy:ash from file/ember: not valid JSON"), out);
        assertTrue(out.contains("Mount art fantasy:unicorn failed to load"), out);
        // The run must still ride the unicorn after its art fails to load.
        assertTrue(out.matches(RIDING_UNICORN), out);
    }

    @Test
    void j59DeveloperAndTestSwitches() throws Exception {
        Path dir = Play.gameDir("world/serverconfig/fantasy-server.toml", "[seasonal.halloween]\nodds = 1\n"); // in season: always the look
        // today takes ISO month-day form, so --10-31 means 31 October.
        String out = Play.play("fabric", dir, List.of("fantasy.launchMounts=polar_bear,unicorn", "fantasy.today=--10-31"),
                "/fantasy spawn launch");
        // The count of 2 matches the two ids in launchMounts.
        assertTrue(out.contains("Spawned 2 mounts (the launch roster)"), out);
        assertTrue(out.contains("Halloween Unicorn"), out);
    }
}
