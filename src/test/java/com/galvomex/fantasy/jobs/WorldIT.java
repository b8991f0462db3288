package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class WorldIT {
    @Test
    void j25ShinyAndSeasonalLooksShowInTheName() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "/fantasy shiny", "/fantasy look halloween", "look",
                "/fantasy look none", "/fantasy shiny false", "look");
        assertTrue(out.contains("[look] Shiny Halloween Unicorn at"), out);
        assertTrue(out.contains("[look] Unicorn at"), out);
    }

    @Test
    void j26AWildMountGrazesAndTheHabitIsNoted() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "tick 1200");
        assertTrue(out.contains("[actionbar] Note: Unicorn Grazing"), out);
    }

    @Test
    void j27AUnicornSpawnsNaturallyWhereItsBiomeTagAllows() throws Exception {
        Path game = Play.gameDir("world/serverconfig/fantasy-balance.toml", "[spawning]\nchance = 1000.0\n",
                "world/serverconfig/fantasy-server.toml", "[encyclopedia]\ndiscoveryRange = 24\n");
        Path tag = game.resolve("world/datapacks/plains/data/fantasy/tags/worldgen/biome/spawns/unicorn.json");
        Files.createDirectories(tag.getParent());
        assertFalse(Play.play("fabric", game, "tick 420").contains("Discovered: Unicorn"));
        Files.writeString(tag, "{\"values\": [\"minecraft:plains\"]}");
        String out = Play.play("fabric", game, "tick 420");
        assertTrue(out.contains("[actionbar] Discovered: Unicorn"), out);
    }

    @Test
    void j30GoldenCarrotStewOutlinesAGlowingMount() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "look", "give golden_carrot_stew", "use", "tick 1", "look");
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z: ]*Unicorn at [^\\n]*30\\.0\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z: ]*Unicorn at [^\\n]*, outlined\\R.*"), out);
    }

    @Test
    void j31SimpleItemsDescribeThemselvesAndTheTonicIsATonic() throws Exception {
        String out = Play.fabric("give diamond_carrot", "give blossom_berries", "/fantasy spawn unicorn",
                "give renewal_tonic", "use-on");
        assertTrue(out.contains("[tooltip] A treat some mounts love."), out);
        assertTrue(out.contains("[tooltip] Sweet berries that grow in forests."), out);
        assertTrue(out.contains("[tooltip] Resets a mount's skills."), out);
        assertTrue(out.contains("[actionbar] This mount has no skills to reset"), out);
    }

    @Test
    void j32AMountBroughtBackIsSickAndItsRiderSeesIt() throws Exception {
        Path game = Play.gameDir("world/serverconfig/fantasy-server.toml",
                "[revival.downed]\nenabled = false\n[revival.spirit]\nappearsAt = \"OWNER\"\nsicknessSeconds = 180\n");
        List<String> lines = new ArrayList<>(List.of("/fantasy spawn unicorn", "give mount_whistle", "use-on"));
        lines.addAll(Collections.nCopies(40, "attack"));
        lines.addAll(List.of("tick 20", "use-on", "give carrot", "use-on", "tick 5"));
        String out = Play.play("fabric", game, lines.toArray(String[]::new));
        assertTrue(out.contains(" has come back!\n"), out);
        assertTrue(out.matches("(?s).*riding [A-Za-z: ]*Unicorn\\R.*\\[hud] [^\\n]*\\b3:00\\b.*"), out);
    }

    @Test
    void j33LookShowsMountInfoInJadeAndWthit() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "look");
        for (String mod : new String[] {"Jade", "WTHIT"}) {
            assertTrue(out.contains("[" + mod + "] Owner: You"), out);
            assertTrue(out.contains("[" + mod + "] Level 1"), out);
            assertTrue(out.contains("[" + mod + "] Speed: "), out);
        }
        assertFalse(out.contains("[error]"), out);
    }
}
