// Stand-in for the game's world storage: the flat overworld's ground, and its entities, saved data and player written
// to (and read back from) the world folder, as NBT turned into JSON files.
package standin.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

final class World {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final class_3218 level;
    private final Path dir;

    World(class_3218 level, Path dir) {
        this.level = level;
        this.dir = dir;
        // One flat overworld: grass over dirt, its top at y 63, as far as one goes.
        class_2680 grass = class_2246.field_10219.method_9564(), dirt = class_2246.field_10566.method_9564();
        // Only y 63 and y 62 hold blocks, and every other position gives null. The game instead
        // generates and stores full chunks of blocks at every height.
        level.ground = pos -> pos.method_10264() == 63 ? grass : pos.method_10264() == 62 ? dirt : null;
    }

    /** The saved entities and saved data, when the world was saved before. */
    void load() throws IOException {
        Path entities = dir.resolve("entities.json"), data = dir.resolve("data.json");
        if (Files.exists(data)) {
            Map<String, class_2520> saved = new LinkedHashMap<>();
            JsonParser.parseString(Files.readString(data)).getAsJsonObject().entrySet().forEach(e -> saved.put(e.getKey(), tag(e.getValue())));
            level.method_17983().restore(saved);
        }
        if (Files.exists(entities)) {
            for (JsonElement e : JsonParser.parseString(Files.readString(entities)).getAsJsonArray()) {
                class_1297 entity = class_1299.method_17842(class_11352.method_71417(null, level.method_30349(), (class_2487) tag(e)), level, class_3730.field_16459, loaded -> loaded);
                if (entity != null) level.method_8649(entity);
            }
        }
    }

    /** Where the player was, when the world was saved before (back on the vehicle it was saved riding); else the spawn. */
    void loadPlayer(class_3222 player) throws IOException {
        Path file = dir.resolve("player.json");
        player.method_5814(0.5, 64, 0.5);
        if (!Files.exists(file)) return;
        var saved = class_11352.method_71417(null, level.method_30349(), (class_2487) tag(JsonParser.parseString(Files.readString(file))));
        player.method_5651(saved);
        saved.method_71441("RootVehicle").map(id -> level.method_66347(java.util.UUID.fromString(id))).ifPresent(vehicle -> player.method_5873(vehicle, true, false));
    }

    void save(class_3222 player) throws IOException {
        Files.createDirectories(dir);
        JsonArray entities = new JsonArray();
        for (class_1297 e : level.allEntities()) {
            if (e == player || e.method_31481()) continue;
            class_11362 out = class_11362.method_71459(null, level.method_30349());
            if (!e.method_5786(out)) continue;
            entities.add(json(out.method_71475()));
        }
        // Entities go into one pretty-printed JSON array, with the player and saved data in JSON
        // files beside it. The game writes binary NBT into region files and .dat files instead.
        Files.writeString(dir.resolve("entities.json"), GSON.toJson(entities));
        class_11362 out = class_11362.method_71459(null, level.method_30349());
        player.method_5647(out);
        // The player riding a vehicle that carries no one else is saved riding it, as the game keeps them together.
        class_1297 root = player.method_5668();
        if (root != player && root.method_5817()) out.method_71469("RootVehicle", root.method_5845());
        Files.writeString(dir.resolve("player.json"), GSON.toJson(json(out.method_71475())));
        JsonObject data = new JsonObject();
        level.method_17983().saveAll().forEach((id, tag) -> data.add(id, json(tag)));
        Files.writeString(dir.resolve("data.json"), GSON.toJson(data));
    }

    private static JsonElement json(class_2520 tag) {
        if (tag instanceof class_2487 compound) {
            JsonObject out = new JsonObject();
            for (String key : compound.method_10541()) out.add(key, json(compound.method_10580(key)));
            return out;
        }
        if (tag instanceof class_2499 list) { JsonArray out = new JsonArray(); list.forEach(t -> out.add(json(t))); return out; }
        if (tag instanceof class_2495 ints) { JsonObject out = new JsonObject(); JsonArray a = new JsonArray(); for (int i : ints.method_10588()) a.add(i); out.add("@ints", a); return out; }
        // Every numeric tag becomes a plain JSON number, so byte, short, int and float types are
        // lost. tag() reads whole numbers without a decimal point back as long and all others as
        // double, whereas binary NBT keeps each tag's own type.
        if (tag instanceof class_2514 number) return new JsonPrimitive(number.method_10702());
        return new JsonPrimitive(((class_2519) tag).method_68658().orElse(""));
    }

    private static class_2520 tag(JsonElement json) {
        if (json.isJsonArray()) { class_2499 out = new class_2499(); json.getAsJsonArray().forEach(e -> out.add(tag(e))); return out; }
        if (json.isJsonObject() && json.getAsJsonObject().has("@ints")) {
            JsonArray a = json.getAsJsonObject().getAsJsonArray("@ints");
            int[] ints = new int[a.size()];
            for (int i = 0; i < ints.length; i++) ints[i] = a.get(i).getAsInt();
            return new class_2495(ints);
        }
        if (json.isJsonObject()) {
            class_2487 out = new class_2487();
            json.getAsJsonObject().entrySet().forEach(e -> out.method_10566(e.getKey(), tag(e.getValue())));
            return out;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (!p.isNumber()) return class_2519.method_23256(p.getAsString());
        double d = p.getAsDouble();
        return new class_2514(d == Math.rint(d) && !p.getAsString().contains(".") ? (Number) p.getAsLong() : (Number) d);
    }
}
