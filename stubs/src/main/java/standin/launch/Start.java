// Stand-in for the loaders' launchers (Fabric Loader's Knot, FML's launcher): finds the mod jar, applies its mixin
// configs through the transforming class loader and hands over to the stand-in game session on that loader.
package standin.launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Start {
    private Start() {}

    /** {@code Start [fabric|neoforge|forge] [server]}: the game folder is {@code -Dstandin.run} (default stubs/target/run), the
     *  mod jar {@code -Dstandin.mod} (default the one built in mod/target); {@code server} starts a dedicated server (as
     *  {@code -Dstandin.dedicated=true} does). */
    public static void main(String[] args) throws Exception {
        String loaderName = args.length > 0 ? args[0] : "fabric";
        if (args.length > 1 && args[1].equals("server")) System.setProperty("standin.dedicated", "true");
        if (!List.of("fabric", "neoforge", "forge").contains(loaderName)) throw new IllegalArgumentException("Unknown loader " + loaderName + ": fabric, neoforge or forge");
        Path stubs = Path.of(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = stubs.getParent().getParent().getParent(); // <root>/stubs/target/<jar or classes>
        Path modJar = System.getProperty("standin.mod") == null ? null : Path.of(System.getProperty("standin.mod")).toAbsolutePath();
        if (modJar == null) try (Stream<Path> jars = Files.list(root.resolve("mod/target"))) {
            modJar = jars.filter(p -> p.getFileName().toString().matches("fantasymounts-[^-]+(-SNAPSHOT)?\\.jar")).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No built mod jar in " + root.resolve("mod/target")));
        }
        // The event bus logs through log4j's API; the game would bring its back end, the stand-in uses the API's simple one.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path gameDir = Path.of(System.getProperty("standin.run", root.resolve("stubs/target/run").toString())).toAbsolutePath();
        Files.createDirectories(gameDir);

        GameClassLoader loader = new GameClassLoader(new URL[] {stubs.toUri().toURL(), modJar.toUri().toURL()}, Start.class.getClassLoader());
        loader.platform("com.galvomex.fantasy.platform." + loaderName + ".");
        List<String> configs = mixinConfigs(loader, loaderName);
        System.out.println("[start] " + loaderName + ": " + modJar.getFileName() + ", mixin configs " + configs + ", game folder " + gameDir);
        Mixing.start(loader, configs, !Boolean.getBoolean("standin.dedicated")); // a dedicated server applies no client mixins

        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("standin.game.Session", true, loader)
                .getMethod("run", String.class, Path.class, Path.class)
                .invoke(null, loaderName, modJar, gameDir);
    }

    /** The mixin configs the loader's metadata file names. */
    static List<String> mixinConfigs(GameClassLoader loader, String loaderName) throws IOException {
        List<String> configs = new ArrayList<>();
        if (loaderName.equals("fabric")) {
            try (Reader in = reader(loader, "fabric.mod.json")) {
                JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("mixins").forEach(e -> configs.add(e.getAsString()));
            }
        } else {
            try (Reader in = reader(loader, loaderName.equals("neoforge") ? "META-INF/neoforge.mods.toml" : "META-INF/mods.toml")) {
                List<Config> mixins = new TomlParser().parse(in).get("mixins");
                if (mixins != null) mixins.forEach(m -> configs.add(m.get("config")));
            }
        }
        configs.add("standin.patches.mixins.json"); // the loader's (on Fabric: Fabric API's) own patches to the game, which post its events
        return configs;
    }

    private static Reader reader(GameClassLoader loader, String name) throws IOException {
        var in = loader.getResourceAsStream(name);
        if (in == null) throw new IOException("The mod jar has no " + name);
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
