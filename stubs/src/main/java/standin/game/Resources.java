// Stand-in for the game's resource manager and resource reload: server data come from the mod jar's data/ folder (with
// the world's data packs over it; a tag's copies in every pack are joined), client assets from assets/ (with the resource
// packs over them), and the English language files (the game's own, the mod's, the packs') put the translations in use.
package standin.game;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3302;

final class Resources implements class_3300 {
    private final Path root;
    /** The folders of the world's data packs laid over the jar's (a later one wins). */
    private final List<Path> packs;

    private Resources(Path root) { this(root, List.of()); }
    private Resources(Path root, List<Path> packs) { this.root = root; this.packs = packs; }

    private List<Path> roots() { List<Path> all = new ArrayList<>(List.of(root)); all.addAll(packs); return all; }

    private static FileSystem jar;

    static void open(Path modJar) throws IOException { jar = FileSystems.newFileSystem(modJar); }

    /** The jar's data/ or assets/ folder as a resource manager. */
    static class_3300 of(String folder) { return new Resources(jar.getPath(folder)); }

    /** Runs the reload listeners over the jar's data/ or assets/ folder. */
    static void reload(List<class_3302> listeners, String folder) { reload(listeners, folder, List.of()); }

    /** The packs in a folder (each a folder holding data/ or assets/), as a world's datapacks folder holds them. */
    static List<Path> packsIn(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> all = Files.list(dir)) { return all.filter(Files::isDirectory).sorted().toList(); }
    }

    /** The same, with these packs (folders) laid over the jar, in order. */
    static void reload(List<class_3302> listeners, String folder, List<Path> packs) {
        Resources resources = new Resources(jar.getPath(folder), packs.stream().map(pack -> pack.resolve(folder)).toList());
        if (folder.equals("data")) { bindItemTags(resources); Biomes.load(resources); data = resources; }
        if (folder.equals("assets")) {
            try { loadLanguage(packs); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        }
        for (class_3302 listener : listeners) listener.reload(resources, new net.minecraft.class_3695() {});
    }

    /** The data's item tags ("values": item ids) are bound to the items, as the game's tag loading does. */
    private static void bindItemTags(Resources data) {
        data.method_14488("tags/item", id -> id.method_12832().endsWith(".json")).keySet().forEach(file -> {
            String path = file.method_12832();
            var tag = net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41197, class_2960.method_60655(file.method_12836(), path.substring("tags/item/".length(), path.length() - 5)));
            tagValues(data, file, new ArrayList<>()).forEach(v ->
                    ((net.minecraft.class_2370<net.minecraft.class_1792>) net.minecraft.class_7923.field_41178).bindTag(class_2960.method_12829(v), tag));
        });
    }

    /** A tag file's "values" from every pack's copy of it, in pack order, after those given (the game's own), as the game's
     *  tag loading joins them: a copy with "replace": true starts the list over. */
    static List<String> tagValues(class_3300 data, class_2960 file, List<String> values) {
        for (class_3298 copy : data.method_14489(file)) {
            try (Reader in = copy.method_43039()) {
                var tag = JsonParser.parseReader(in).getAsJsonObject();
                if (tag.has("replace") && tag.get("replace").getAsBoolean()) values.clear();
                values.addAll(Biomes.values(tag));
            } catch (IOException e) { throw new RuntimeException(e); }
        }
        return values;
    }

    /** The server's data as last loaded (the loot tables and data maps are read from it). */
    static class_3300 data;

    /** Puts the jar's en_us translations in use, over the game's own. */
    static void loadLanguage() throws IOException { loadLanguage(List.of()); }

    /** The same, with the resource packs' (folders) laid over the jar's in pack order, as the game's language reload does. */
    static void loadLanguage(List<Path> packs) throws IOException {
        Map<String, String> translations = new HashMap<>();
        try (Reader in = new java.io.InputStreamReader(Resources.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"), java.nio.charset.StandardCharsets.UTF_8)) {
            read(in, translations);
        }
        Resources assets = new Resources(jar.getPath("assets"), packs.stream().map(pack -> pack.resolve("assets")).toList());
        for (Path root : assets.roots()) for (String ns : assets.method_14487()) {
            Path lang = root.resolve(ns).resolve("lang").resolve("en_us.json");
            if (!Files.exists(lang)) continue;
            try (Reader in = Files.newBufferedReader(lang)) { read(in, translations); }
        }
        class_2477.setInstance(new class_2477(translations));
    }

    private static void read(Reader in, Map<String, String> translations) {
        JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
    }

    @Override public Set<String> method_14487() {
        Set<String> out = new LinkedHashSet<>();
        for (Path root : roots()) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> dirs = Files.list(root)) { dirs.forEach(d -> out.add(d.getFileName().toString().replace("/", ""))); }
            catch (IOException e) { throw new RuntimeException(e); }
        }
        return out;
    }

    @Override public List<class_3298> method_14489(class_2960 id) {
        return roots().stream().filter(root -> Files.exists(root.resolve(id.method_12836()).resolve(id.method_12832())))
                .map(root -> resource(root, root.resolve(id.method_12836()).resolve(id.method_12832()))).toList();
    }

    @Override public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> out = new TreeMap<>(java.util.Comparator.comparing(class_2960::toString));
        for (Path root : roots()) for (String ns : method_14487()) {
            Path base = root.resolve(ns);
            Path dir = base.resolve(folder);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(dir)) { walk.filter(Files::isRegularFile).forEach(files::add); }
            catch (IOException e) { throw new RuntimeException(e); }
            for (Path file : files) {
                class_2960 id = class_2960.method_60655(ns, base.relativize(file).toString());
                if (filter.test(id)) out.put(id, resource(root, file));
            }
        }
        return out;
    }

    /** A file of one of the roots: the jar's come from the pack {@code mod}, a pack folder's from {@code file/NAME}. */
    private class_3298 resource(Path root, Path file) {
        return new class_3298(root == this.root ? "mod" : "file/" + root.getParent().getFileName(), () -> Files.newInputStream(file));
    }
}
