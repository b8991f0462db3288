// Stand-in for the game's biomes on the flat levels: plains everywhere, but where the start setting
// -Dstandin.biomes=ID@x>=N[,ID@z<N…] gives an area another biome (the first area that holds a position wins). Biome tags
// come from the data packs (every pack's copy joined, with #tag entries); a tag of the game's own that they name is the
// stand-in's data (its resources data/minecraft/tags/worldgen/biome, listing the stand-in's biomes), before their copies.
// The biomes known here (plains, those the setting and those the data's and the game's tags name) make the biome registry
// that the server's and the client's registry access serve, their tags bound. The spawns and features that the loaders'
// biome modifications add are recorded on the biomes they select.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_5483;
import net.minecraft.class_6010;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

final class Biomes {
    private Biomes() {}

    private record Area(class_6880.class_6883<class_1959> biome, char axis, boolean atLeast, int bound) {
        boolean holds(class_2338 pos) { int at = axis == 'x' ? pos.method_10263() : pos.method_10260(); return atLeast ? at >= bound : at < bound; }
    }

    private static final Map<class_2960, class_6880.class_6883<class_1959>> BIOMES = new LinkedHashMap<>();
    /** The biome registry that the server's and the client's registry access serve: the biomes known here. */
    private static final net.minecraft.class_2370<class_1959> REGISTRY = new net.minecraft.class_2370<>(class_7924.field_41236);
    static { net.minecraft.class_5455.WORLD.put(class_7924.field_41236, REGISTRY); }
    private static final class_6880.class_6883<class_1959> PLAINS = biome("minecraft:plains");
    private static final List<Area> AREAS = areas(System.getProperty("standin.biomes", ""));
    /** The placed features added to each biome. */
    private static final Map<class_6880<class_1959>, List<String>> FEATURES = new HashMap<>();
    /** The NeoForge or Forge folder of biome modifiers the running loader reads ("neoforge/biome_modifier"), or null. */
    static String modifierFolder;

    private static class_6880.class_6883<class_1959> biome(String id) {
        return BIOMES.computeIfAbsent(class_2960.method_12829(id), key -> REGISTRY.addEntry(class_5321.method_29179(class_7924.field_41236, key), new class_1959(new class_5483())));
    }

    private static List<Area> areas(String setting) {
        List<Area> out = new ArrayList<>();
        for (String part : setting.split(",")) {
            if (part.isBlank()) continue;
            var m = java.util.regex.Pattern.compile("([a-z0-9_.:/-]+)@([xz])(>=|<)(-?\\d+)").matcher(part.strip());
            if (!m.matches()) throw new IllegalArgumentException("standin.biomes: " + part + " is not ID@x>=N, ID@x<N, ID@z>=N or ID@z<N");
            out.add(new Area(biome(m.group(1)), m.group(2).charAt(0), m.group(3).equals(">="), Integer.parseInt(m.group(4))));
        }
        return out;
    }

    /** The biome at a position. */
    static class_6880<class_1959> at(class_2338 pos) {
        for (Area area : AREAS) if (area.holds(pos)) return area.biome;
        return PLAINS;
    }

    /** The data's biome tags (and the game's own they name) are bound to the biomes they list, now known, as tag loading does. */
    static void load(class_3300 data) {
        Map<String, List<String>> tags = new HashMap<>();
        data.method_14488("tags/worldgen/biome", id -> id.method_12832().endsWith(".json")).keySet().forEach(file -> {
            String path = file.method_12832(), tag = file.method_12836() + ":" + path.substring("tags/worldgen/biome/".length(), path.length() - 5);
            tags.put(tag, Resources.tagValues(data, file, new ArrayList<>(gameTag(tag))));
        });
        for (java.util.Deque<String> named = new java.util.ArrayDeque<>(tags.keySet()); !named.isEmpty(); )
            for (String value : tags.get(named.pop())) if (value.startsWith("#") && tags.putIfAbsent(value.substring(1), gameTag(value.substring(1))) == null) named.add(value.substring(1));
        tags.values().forEach(values -> values.stream().filter(v -> !v.startsWith("#")).forEach(Biomes::biome));
        for (var entry : BIOMES.entrySet()) {
            entry.getValue().unbindTags();
            for (String tag : tags.keySet()) if (lists(tags, tag, entry.getKey().toString(), new java.util.HashSet<>()))
                entry.getValue().bindTag(class_6862.method_40092(class_7924.field_41236, class_2960.method_12829(tag)));
        }
        if (modifierFolder != null) applyModifiers(data);
    }

    /** Whether the tag lists the biome, directly or through a #tag it lists. */
    private static boolean lists(Map<String, List<String>> tags, String tag, String biome, Set<String> seen) {
        if (!seen.add(tag)) return false;
        for (String value : tags.getOrDefault(tag, List.of()))
            if (value.startsWith("#") ? lists(tags, value.substring(1), biome, seen) : value.equals(biome)) return true;
        return false;
    }

    /** A tag file's "values" (ids, or {"id": …} entries). */
    static List<String> values(JsonObject tag) {
        List<String> values = new ArrayList<>();
        tag.getAsJsonArray("values").forEach(v -> values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString()));
        return values;
    }

    /** A tag of the game's own: the stand-in's data file, or none. */
    private static List<String> gameTag(String tag) {
        String[] id = tag.split(":", 2);
        var file = Biomes.class.getResourceAsStream("/data/" + id[0] + "/tags/worldgen/biome/" + id[1] + ".json");
        if (file == null) return List.of();
        try (Reader in = new java.io.InputStreamReader(file, java.nio.charset.StandardCharsets.UTF_8)) { return values(JsonParser.parseReader(in).getAsJsonObject()); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    private static JsonObject read(net.minecraft.class_3298 resource) {
        try (Reader in = resource.method_43039()) { return JsonParser.parseReader(in).getAsJsonObject(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    /** A spawn added to the biomes the selector picks (Fabric's BiomeModifications, NeoForge's and Forge's add_spawns). */
    static void addSpawn(Predicate<class_6880.class_6883<class_1959>> selects, class_1311 group, class_1299<?> type, int weight, int min, int max) {
        for (var biome : BIOMES.values()) if (selects.test(biome))
            biome.comp_349().method_30966().method_31004(group).method_34994().add(new class_6010<>(new class_5483.class_1964(type, min, max), weight));
    }

    /** A placed feature added to the biomes the selector picks. */
    static void addFeature(Predicate<class_6880.class_6883<class_1959>> selects, String feature) {
        for (var biome : BIOMES.values()) if (selects.test(biome)) FEATURES.computeIfAbsent(biome, b -> new ArrayList<>()).add(feature);
    }

    /** NeoForge and Forge: the data's biome modifiers (add_spawns, add_features), applied as those loaders do. */
    private static void applyModifiers(class_3300 data) {
        BIOMES.values().forEach(b -> b.comp_349().method_30966().method_31004(class_1311.field_6294).method_34994().clear());
        FEATURES.clear();
        data.method_14488(modifierFolder, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            JsonObject modifier = read(resource);
            String type = modifier.get("type").getAsString();
            Predicate<class_6880.class_6883<class_1959>> biomes = selector(modifier.get("biomes"));
            if (type.endsWith(":add_spawns")) {
                JsonElement spawners = modifier.get("spawners");
                for (JsonElement s : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
                    JsonObject spawner = s.getAsJsonObject();
                    class_1299<?> entity = class_7923.field_41177.method_63535(class_2960.method_12829(spawner.get("type").getAsString()));
                    addSpawn(biomes, class_1311.field_6294, entity, spawner.get("weight").getAsInt(), spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt());
                }
            } else if (type.endsWith(":add_features")) {
                JsonElement features = modifier.get("features");
                for (JsonElement f : features.isJsonArray() ? features.getAsJsonArray() : List.of(features)) addFeature(biomes, f.getAsString());
            }
        });
    }

    /** A modifier's "biomes": a #tag, a biome id, or a list of ids. */
    private static Predicate<class_6880.class_6883<class_1959>> selector(JsonElement biomes) {
        if (biomes.isJsonArray()) {
            List<String> ids = new ArrayList<>();
            biomes.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
            return biome -> ids.contains(biome.method_40237().method_29177().toString());
        }
        String value = biomes.getAsString();
        if (!value.startsWith("#")) return biome -> biome.method_40237().method_29177().toString().equals(value);
        class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, class_2960.method_12829(value.substring(1)));
        return biome -> biome.method_40220(tag);
    }

    /** What the `biome` verb prints: the biome at a position, with the spawns and features added to it. */
    static String describe(class_2338 pos) {
        class_6880<class_1959> biome = at(pos);
        List<String> spawns = new ArrayList<>();
        biome.comp_349().method_30966().method_31004(class_1311.field_6294).method_34994().forEach(e -> spawns.add(String.valueOf(class_1299.method_5890(e.comp_2542().comp_3488()))));
        return biome.method_40230().orElseThrow().method_29177() + ": spawns " + spawns + ", features " + FEATURES.getOrDefault(biome, List.of());
    }
}
