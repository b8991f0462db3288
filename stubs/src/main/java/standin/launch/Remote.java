// Stand-in for a second game process, as another player's computer runs it: its own launcher over the same stand-ins
// (its own Mixin and class loaders) and a mod jar of its own, or none; what it shares with this one is JDK types only.
package standin.launch;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public final class Remote {
    private Remote() {}

    /** Starts the other game and connects it to this one's server ({@code server} takes what it sends); hands back
     *  what takes what this side sends to it. */
    @SuppressWarnings("unchecked")
    public static BiFunction<String, Object, Object> start(String loaderName, Path modJar, Path gameDir, String name,
                                                           BiFunction<String, Object, Object> server) throws Exception {
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) classPath.add(Path.of(entry).toUri().toURL());
        ClassLoader process = new URLClassLoader("process " + name, classPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        return (BiFunction<String, Object, Object>) Class.forName(Remote.class.getName(), true, process)
                .getMethod("boot", String.class, Path.class, Path.class, String.class, BiFunction.class)
                .invoke(null, loaderName, modJar, gameDir, name, server);
    }

    /** In the other process: the game's class loader with the mod's mixins (none without a mod), then the game. */
    public static Object boot(String loaderName, Path modJar, Path gameDir, String name, BiFunction<String, Object, Object> server) throws Exception {
        Path stubs = Path.of(Remote.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        URL[] jars = modJar == null ? new URL[] {stubs.toUri().toURL()} : new URL[] {stubs.toUri().toURL(), modJar.toUri().toURL()};
        GameClassLoader loader = new GameClassLoader(jars, Remote.class.getClassLoader());
        loader.platform("com.galvomex.fantasy.platform." + loaderName + ".");
        List<String> configs = modJar == null ? List.of("standin.patches.mixins.json") : Start.mixinConfigs(loader, loaderName);
        Mixing.start(loader, configs, true);
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return Class.forName("standin.game.Guest", true, loader)
                    .getMethod("start", String.class, Path.class, Path.class, String.class, BiFunction.class)
                    .invoke(null, loaderName, modJar, gameDir, name, server);
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
