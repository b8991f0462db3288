package com.galvomex.fantasy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The shipped resources give the game what the code asks of it. */
class ResourcesTest {

    static JsonObject json(String path) {
        var in = ResourcesTest.class.getResourceAsStream("/" + path);
        assertTrue(in != null, path + " is missing");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void theWhistleTakesDyeAndHasADyedLook() {
        assertTrue(json("data/minecraft/tags/item/dyeable.json").getAsJsonArray("values").contains(new JsonPrimitive("fantasy:mount_whistle")));
        JsonObject dyed = json("assets/fantasy/items/mount_whistle.json").getAsJsonObject("model").getAsJsonObject("on_true");
        assertEquals("fantasy:item/mount_whistle_dyed", dyed.get("model").getAsString());
        assertEquals("minecraft:dye", dyed.getAsJsonArray("tints").get(1).getAsJsonObject().get("type").getAsString());
        // Forge picks the dyed model by WhistleDisplay.DYED_PREDICATE and tints its layer 1 (WhistleDisplay.tint)
        JsonObject override = json("assets/fantasy/models/item/mount_whistle.json").getAsJsonArray("overrides").get(0).getAsJsonObject();
        assertEquals(1, override.getAsJsonObject("predicate").get("fantasy:dyed").getAsInt());
        String model = override.get("model").getAsString();
        assertTrue(json("assets/fantasy/models/" + model.substring("fantasy:".length()) + ".json").getAsJsonObject("textures").has("layer1"));
    }

    @Test
    void aBrokenRipeBushDropsBerries() {
        String table = json("data/fantasy/loot_table/blocks/blossom_berry_bush.json").toString();
        assertTrue(table.contains("\"fantasy:blossom_berries\""), table);
    }
}
