// Stand-in for what the player sees of and does to the game's blocks from the console: the block at a position, using the
// held item on a block (the block's own use first, then the item's), breaking a block (its loot table's drops), and the
// data the game reads for blocks (loot tables; NeoForge's compostables data map).
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

final class Blocks {
    private Blocks() { }

    static class_2338 pos(String[] w, int from) {
        return new class_2338(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** The block at a position, with its block entity if it has one (and a container's slots that hold something). */
    static void print(class_1937 level, class_2338 pos) {
        class_2586 entity = level.method_8321(pos);
        System.out.println("[block] " + pos.method_23854() + ": " + GameCommands.describe(level.method_8320(pos))
                + (entity == null ? "" : " with block entity " + class_7923.field_41181.method_10221(entity.method_11017())));
        if (entity instanceof class_1263 container) for (int slot = 0; slot < container.method_5439(); slot++)
            if (!container.method_5438(slot).method_7960()) System.out.println("  slot " + slot + ": " + Hands.describe(container.method_5438(slot)));
    }

    /** The player uses the main hand on a block's face: the block's use with the item (skipped while sneaking with one),
     *  then its use without one, then the item's use on the block. */
    static void useOn(class_1937 level, class_1657 player, class_2338 pos, String faceName) {
        class_2350 face = class_2350.valueOf(switch (faceName.toLowerCase(Locale.ROOT)) {
            case "down" -> "field_11033"; case "up" -> "field_11036"; case "north" -> "field_11043";
            case "south" -> "field_11035"; case "west" -> "field_11039"; case "east" -> "field_11034";
            default -> throw new IllegalArgumentException("No face " + faceName + "; faces: up, down, north, south, west, east");
        });
        class_2680 state = level.method_8320(pos);
        class_3965 hit = new class_3965(class_243.method_24953(pos), face, pos, false);
        class_1799 stack = player.method_6047();
        class_1269 result = class_1269.field_5811;
        if (!stack.method_7960() && !player.method_5715()) result = state.method_55780(stack, level, player, class_1268.field_5808, hit);
        if (!result.method_23665() && !(player.method_5715() && !stack.method_7960())) result = state.method_55781(level, player, hit);
        if (!result.method_23665() && !stack.method_7960())
            result = stack.method_7909().method_7884(new class_1838(level, player, class_1268.field_5808, stack, pos, face));
        System.out.println("[use-on-block] " + GameCommands.describe(state) + " at " + pos.method_23854() + ": " + result);
    }

    /** The player breaks a block: the block hears of it, it goes, and (but in creative) its loot table's drops pop out. */
    static void breakBlock(class_1937 level, class_1657 player, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) { System.out.println("[break] nothing at " + pos.method_23854()); return; }
        class_2680 broken = state.method_26204().method_9576(level, pos, state, player);
        if (!level.method_8652(pos, class_2246.field_10124.method_9564(), 3)) return;
        state.method_26204().method_9585(level, pos, broken);
        System.out.println("[break] " + GameCommands.describe(state) + " at " + pos.method_23854());
        if (!player.method_68878()) for (class_1799 drop : drops(state, level.method_8409())) class_2248.method_9577(level, pos, drop);
    }

    /** What the block's loot table (loot_table/blocks/ID.json) gives: each pool's rolls pick among its entries by weight;
     *  items with their entry's and pool's set_count; the conditions a bare hand meets (block_state_property is checked;
     *  match_tool fails). */
    private static List<class_1799> drops(class_2680 state, class_5819 random) {
        class_2960 block = class_7923.field_41175.method_10221(state.method_26204());
        List<class_1799> out = new ArrayList<>();
        JsonObject table = json(class_2960.method_60655(block.method_12836(), "loot_table/blocks/" + block.method_12832() + ".json"));
        if (table == null || !table.has("pools")) return out;
        for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!met(pool, state)) continue;
            for (int roll = number(pool.get("rolls"), random); roll > 0; roll--) {
                List<JsonObject> entries = new ArrayList<>();
                int total = 0;
                for (JsonElement e : pool.getAsJsonArray("entries")) if (met(e.getAsJsonObject(), state)) { entries.add(e.getAsJsonObject()); total += weight(e.getAsJsonObject()); }
                if (total == 0) continue;
                int pick = random.method_43048(total);
                JsonObject entry = entries.get(0);
                for (JsonObject e : entries) { entry = e; if ((pick -= weight(e)) < 0) break; }
                if (!entry.get("type").getAsString().equals("minecraft:item")) continue;
                class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_12829(entry.get("name").getAsString())));
                setCount(entry, stack, state, random);
                setCount(pool, stack, state, random);
                if (!stack.method_7960()) out.add(stack);
            }
        }
        return out;
    }

    /** The entry's or pool's set_count functions, when their conditions are met. */
    private static void setCount(JsonObject owner, class_1799 stack, class_2680 state, class_5819 random) {
        if (owner.has("functions")) for (JsonElement f : owner.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            if (function.get("function").getAsString().equals("minecraft:set_count") && met(function, state)) stack.method_7939(number(function.get("count"), random));
        }
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    /** A number as loot tables give it: a constant, or uniform between min and max (whole, both included). */
    private static int number(JsonElement n, class_5819 random) {
        if (n == null) return 1;
        if (n.isJsonPrimitive()) return Math.round(n.getAsFloat());
        int min = Math.round(n.getAsJsonObject().get("min").getAsFloat()), max = Math.round(n.getAsJsonObject().get("max").getAsFloat());
        return min + random.method_43048(max - min + 1);
    }

    private static boolean met(JsonObject owner, class_2680 state) {
        if (!owner.has("conditions")) return true;
        for (JsonElement c : owner.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            switch (condition.get("condition").getAsString()) {
                case "minecraft:match_tool" -> { return false; }
                case "minecraft:block_state_property" -> {
                    if (!condition.has("properties")) continue;
                    for (var property : condition.getAsJsonObject("properties").entrySet()) {
                        var p = state.method_26204().method_9595().method_11663(property.getKey());
                        if (p == null || !String.valueOf(state.method_11656().get(p)).equals(property.getValue().getAsString())) return false;
                    }
                }
                default -> { }
            }
        }
        return true;
    }

    /** NeoForge's composter: the item's chance in the neoforge:compostables data map (a later pack wins), or none. */
    static double compostChance(class_1792 item) {
        JsonObject map = json(class_2960.method_60655("neoforge", "data_maps/item/compostables.json"));
        class_2960 id = class_7923.field_41178.method_10221(item);
        if (map == null || id == null || !map.getAsJsonObject("values").has(id.toString())) return 0;
        return map.getAsJsonObject("values").getAsJsonObject(id.toString()).get("chance").getAsDouble();
    }

    /** A data file from the server's data (the last pack that has it), or null. */
    private static JsonObject json(class_2960 file) {
        List<class_3298> found = Resources.data.method_14489(file);
        if (found.isEmpty()) return null;
        try (Reader in = found.get(found.size() - 1).method_43039()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
