/*
 * Checks the shipped JSON resources against what the code expects of them: the whistle is dyeable
 * and has a dyed model on both model systems, the berry bush's loot table drops berries, and the
 * English lang file has every key the code formats, with the right number of %s placeholders. Each
 * test loads its files through json, which fails with the path when a file is absent.
 */
package com.galvomex.fantasy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.encyclopedia.MountFacts;
import com.galvomex.fantasy.core.release.ReleaseCheck;
import com.galvomex.fantasy.core.update.UpdateFeed;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The shipped resources give the game what the code asks of it. */
class ResourcesTest {

    /**
     * Loads a classpath resource as a JSON object; the leading slash makes the path start at the
     * classpath root instead of at this class's package.
     */
    static JsonObject json(String path) {
        var in = ResourcesTest.class.getResourceAsStream("/" + path);
        // A missing file fails here with its path rather than later as a null stream in the
        // parser.
        assertTrue(in != null, path + " is missing");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void theWhistleTakesDyeAndHasADyedLook() {
        assertTrue(json("data/minecraft/tags/item/dyeable.json").getAsJsonArray("values").contains(new JsonPrimitive("fantasy:mount_whistle")));
        JsonObject dyed = json("assets/fantasy/items/mount_whistle.json").getAsJsonObject("model").getAsJsonObject("on_true");
        assertEquals("fantasy:item/mount_whistle_dyed", dyed.get("model").getAsString());
        // Index 1 is the second tint entry, the one that must take the dye colour.
        assertEquals("minecraft:dye", dyed.getAsJsonArray("tints").get(1).getAsJsonObject().get("type").getAsString());
        // Forge picks the dyed model by WhistleDisplay.DYED_PREDICATE and tints its layer 1 (WhistleDisplay.tint)
        JsonObject override = json("assets/fantasy/models/item/mount_whistle.json").getAsJsonArray("overrides").get(0).getAsJsonObject();
        // Only the first override is checked, and it must select the dyed model when fantasy:dyed
        // is 1.
        assertEquals(1, override.getAsJsonObject("predicate").get("fantasy:dyed").getAsInt());
        String model = override.get("model").getAsString();
        // The model id maps to its file by dropping the namespace, so
        // fantasy:item/mount_whistle_dyed is read from
        // assets/fantasy/models/item/mount_whistle_dyed.json, which must have a layer1 texture to
        // tint.
        assertTrue(json("assets/fantasy/models/" + model.substring("fantasy:".length()) + ".json").getAsJsonObject("textures").has("layer1"));
    }

    @Test
    void aBrokenRipeBushDropsBerries() {
        String table = json("data/fantasy/loot_table/blocks/blossom_berry_bush.json").toString();
        // Searching the whole table's text with the quotes kept matches the exact item id wherever
        // the table names it.
        assertTrue(table.contains("\"fantasy:blossom_berries\""), table);
    }

    @Test
    void theLangTakesWhatTheCodeHandsIt() {
        JsonObject lang = json("assets/fantasy/lang/en_us.json");
        // keys with the arguments their callers pass, in order
        Map.of("fantasy.mount.onboard", 2, "fantasy.update.chat.critical", 3, "fantasy.update.chat.release", 2,
                "fantasy.mount_info.riders", 2, "fantasy.quest.foe_of", 2, "fantasy.world_settings.value.minutes_seconds", 2,
                "fantasy.world_settings.search", 1, "theme.fantasy.vanilla", 0, "theme.fantasy.vanilla.desc", 0).forEach((key, args) -> {
            assertTrue(lang.has(key), key);
            // The -1 limit keeps trailing empty pieces, so placeholders equal pieces minus one: "a
            // %s b %s" splits into "a ", " b " and "", giving 2, where a plain split would drop
            // the last piece and count 1.
            assertEquals(args, lang.get(key).getAsString().split("%s", -1).length - 1, key);
        });
        // A reason id's hyphens become underscores in its key, so data-loss needs
        // fantasy.update.reason.data_loss.
        for (UpdateFeed.Reason reason : UpdateFeed.Reason.values()) assertTrue(lang.has("fantasy.update.reason." + reason.id().replace('-', '_')));
        for (MountFacts.Trait trait : MountFacts.Trait.values()) assertTrue(lang.has("fantasy.encyclopedia.trait." + trait.name().toLowerCase(Locale.ROOT)));
        // the code's own English shows only while the file has no word for it
        assertFalse(lang.has(ReleaseCheck.betaNotice().key()));
    }
}
