// Stand-in for Fabric Loader's Knot class loader: loads the game stand-ins and the mod child-first and hands each
// class's bytes to the Mixin transformer before defining it. The mod's service files list all three loaders'
// platforms; as each loader's jar would carry only its own, the running loader's lines are the ones read.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiFunction;

public final class GameClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    private final URLClassLoader game;
    private volatile BiFunction<String, byte[], byte[]> transformer = (name, bytes) -> bytes;
    private String platform = "";

    public GameClassLoader(URL[] gameJars, ClassLoader parent) {
        super("game", parent);
        this.game = new URLClassLoader(gameJars, null);
    }

    /** The running loader's platform package: the mod's platform service files keep only its lines. */
    void platform(String packagePrefix) { this.platform = packagePrefix; }

    void transformer(BiFunction<String, byte[], byte[]> transformer) { this.transformer = transformer; }

    /** The untransformed bytes of a class of the game or the mod, or null when it is a library class. */
    byte[] classBytes(String name) throws IOException {
        URL url = game.findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("standin.launch.")) {
                byte[] bytes;
                try { bytes = classBytes(name); } catch (IOException e) { throw new ClassNotFoundException(name, e); }
                if (bytes != null) {
                    byte[] out = transformer.apply(name, bytes);
                    c = defineClass(name, out, 0, out.length);
                }
            }
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override public URL getResource(String name) {
        URL url = game.findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override public Enumeration<URL> getResources(String name) throws IOException {
        if (name.startsWith("META-INF/services/com.galvomex.fantasy.platform.") && game.findResource(name) != null) {
            Path kept = Files.createTempFile("services", ".txt");
            kept.toFile().deleteOnExit();
            try (InputStream in = game.findResource(name).openStream()) {
                List<String> lines = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).lines().filter(l -> l.trim().startsWith(platform)).toList();
                Files.write(kept, lines);
            }
            return Collections.enumeration(List.of(kept.toUri().toURL()));
        }
        return game.findResources(name).hasMoreElements() ? game.findResources(name) : super.getResources(name);
    }
}
