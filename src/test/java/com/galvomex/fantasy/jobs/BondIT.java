package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Saddlebags, trust and gifts, progression, and a mount's falls: downed, spirit, immortal, rebirth. */
class BondIT {
    /** The lines, with "N x a|b" played as a, b repeated N times (the console has one action per line). */
    private static String[] lines(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String[] times = line.split(" x ", 2);
            if (times.length == 2 && times[0].matches("\\d+")) for (String each : Collections.nCopies(Integer.parseInt(times[0]), times[1])) out.addAll(List.of(each.split("\\|")));
            else out.add(line);
        }
        return out.toArray(String[]::new);
    }

    /** Plays on Fabric in a new world whose operator set these server settings first (fantasy-server.toml). */
    private static String withSettings(String toml, String... lines) throws Exception {
        return Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-server.toml", toml), lines(lines));
    }

    private static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void j13FitAHarnessThenTwoBags() throws Exception {
        Path game = Play.gameDir();
        String out = Play.play("fabric", game, "/fantasy spawn unicorn", "give dirt", "key sneak down", "use-on", "key sneak up", "slot 150", "slot 2",
                "key escape", "give chest", "use-on", "give saddlebag_harness", "use-on", "give chest 3", "use-on", "use-on", "use-on",
                "key sneak down", "use-on", "click Right", "slot 150 shift", "screen", "give iron_ingot", "slot 150 shift",
                "give gold_ingot", "slot 150 shift", "save");
        assertTrue(out.contains("[slot] 2 now empty, carrying 1 x item.minecraft.dirt"), out); // the harness slot takes only a harness
        assertTrue(out.contains("[actionbar] It needs a saddlebag harness first"), out);
        assertEquals(1, count(out, "[actionbar] No room for another saddlebag; a heavy harness carries more\n"), out);
        assertTrue(out.contains("slot 34: 1 x item.minecraft.chest"), out); // the Right tab shows that side, whose bag a shift-click fills
        assertFalse(out.contains("[error]"), out);
        // After a restart the iron and gold are still in the right bags (slots 35, 36), and aimed at them the right side opens.
        String again = Play.play("fabric", game, "/tp @s 1.5 64 0.5", "turn 9.6 12", "key sneak down", "give iron_ingot", "use-on",
                "slot 150 shift", "screen");
        assertTrue(again.contains("slot 36: 1 x item.minecraft.gold_ingot") && again.contains("slot 37: 1 x item.minecraft.iron_ingot"), again);
    }

    @Test
    void j14OpenTheTrustPanel() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give stick", "key sneak down", "use-on", "key sneak up",
                "click Trusted Players", "screen");
        String panel = out.substring(out.lastIndexOf("(MountScreen)"));
        assertTrue(panel.contains("Trusted players may") && panel.contains("Nobody trusted yet") && panel.contains("[Player name]"), out);
    }

    @Test
    void j15AnswerAGiftThatIsNoLongerOffered() throws Exception {
        String out = Play.fabric("/mountgift accept 00000000-0000-0000-0000-000000000001");
        assertTrue(out.contains("[chat] This offer is no longer open"), out);
    }

    @Test
    void j17RidingLevelsTheMountUp() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give stick", "use-on", "key forward down", "tick 2000");
        assertTrue(out.matches("(?s).*\\[chat] [A-Za-z ]*Unicorn reached level 2! .*"), out);
        assertTrue(out.matches("(?s).*\\[toast] [A-Za-z ]*Unicorn[^\\n]*\\| Reached level 2.*"), out); // a long name is cut short
    }

    @Test
    void j18SkillPointsAndARenewalTonicWithNothingToReset() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give bond_crystal", "use-on", "key mount_profile", "tick 1",
                "click 3", "screen", "key escape", "give renewal_tonic", "use-on");
        String skills = out.substring(out.lastIndexOf("> screen"));
        assertTrue(skills.contains("3 points") && skills.contains("[Learn skills]"), out);
        assertTrue(out.contains("[actionbar] This mount has no skills to reset"), out);
    }

    @Test
    void j19FeedABondShard() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give bond_shard", "use-on");
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn gained 250 XP\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[chat] [A-Za-z ]*Unicorn reached level 2! .*"), out);
    }

    @Test
    void j21HelpADownedMountUp() throws Exception {
        String out = Play.fabric(lines("/fantasy spawn unicorn", "30 x attack", "tick 60", "use-on", "key sneak down",
                "16 x use-on|tick 4", "key sneak up", "look"));  // use held: the game repeats it every 4 ticks
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn is down! Help it up within 5:00\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[actionbar] You helped [A-Za-z ]*Unicorn back up\\R.*"), out);
        assertTrue(out.contains(" up, sneak (Left Shift) and hold Right Button\n"), out); // the keys' names, as the game shows them
        assertTrue(out.contains("health 15.0/30.0"), out);
    }

    @Test
    void j22BringAFallenMountBackFromItsSpirit() throws Exception {
        Path game = Play.gameDir("world/serverconfig/fantasy-server.toml", "[revival.downed]\nseconds = 10\n[revival.spirit]\nappearsAt = \"OWNER\"\n");
        String out = Play.play("fabric", game, lines("/fantasy spawn unicorn", "give mount_whistle", "use-on", "30 x attack", "tick 260", "use-on",
                "tick 100", "look", "save"));
        assertTrue(out.matches("(?s).*\\[actionbar] A memory of [A-Za-z ]*Unicorn came to you: use it on its spirit to bring it back\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn has come back!\\R.*"), out);
        assertTrue(out.substring(out.lastIndexOf("> look")).contains("[Jade] Owner: You"), out);
        assertTrue(out.contains("[Jade] Speed: 8.9 blocks a second"), out); // sick: 30% slower than its 12.6
        // After a restart it is still sick for the 175 s it had left, and as slow; ridden, its HUD shows the time.
        String again = Play.play("fabric", game, "look", "key hotbar.9", "use-on");
        assertTrue(again.contains("[Jade] Speed: 8.9 blocks a second"), again);
        assertTrue(again.matches("(?s).*\\[hud] [^\\n]*\\b2:55\\b.*"), again);
    }

    @Test
    void j23ImmortalTamedMountsTakeNoHarm() throws Exception {
        // Attacked, then dropped from high above the ground (its top at 64), an immortal tamed unicorn is unhurt.
        String out = withSettings("[taming]\nimmortal = true\n", "/fantasy spawn unicorn", "30 x attack", "look",
                "/tp @n[type=fantasy:unicorn] ~ 200 ~", "tick 150", "look");
        assertTrue(out.substring(out.lastIndexOf("> look")).matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at \\S+ 64\\.0 \\S+, health 30\\.0/30\\.0.*"), out);
        assertFalse(out.contains("is down"), out);
        // A mortal one dropped 20 blocks takes the fall less its own jump's height.
        out = Play.fabric("/fantasy spawn unicorn", "/tp @n[type=fantasy:unicorn] ~ 84 ~", "tick 60", "look");
        assertTrue(out.contains("health 18.0/30.0"), out);
    }

    @Test
    void j24AFallenPhoenixIsReborn() throws Exception {
        String out = Play.fabric(lines("/fantasy spawn phoenix", "30 x attack", "tick 5", "look"));
        assertTrue(out.contains("[actionbar] Your phoenix has turned back into an egg"), out);
        assertTrue(out.contains("[look] no mount within reach"), out);
        assertFalse(out.contains("[error]"), out);
    }
}
