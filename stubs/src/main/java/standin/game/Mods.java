// Stand-in for FML's mod discovery (NeoForge and Forge): the mods.toml of the mod jar, the classes its annotation scan
// finds (@Mod, Jade's @WailaPlugin), WTHIT's plugin file, and the game's registries in the order they are filled.
package standin.game;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.class_2378;
import net.minecraft.class_7923;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class Mods {
    private Mods() {}

    /** The first [[mods]] entry of the jar's mods.toml. */
    static Config modInfo(String tomlFile) throws IOException {
        try (Reader in = new InputStreamReader(resource(tomlFile), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(in).get("mods");
            return mods.get(0);
        }
    }

    /** The jar's classes carrying the annotation, found by reading their bytes (as FML's scan does), not by loading them. */
    static List<Class<?>> annotated(Path modJar, Class<?> annotation) throws IOException, ClassNotFoundException {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        List<String> names = new ArrayList<>();
        try (FileSystem jar = FileSystems.newFileSystem(modJar); Stream<Path> files = Files.walk(jar.getPath("/"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;
                    @Override public void visit(int v, int access, String name, String sig, String sup, String[] itf) { this.name = name; }
                    @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (desc.equals(descriptor)) names.add(name.replace('/', '.'));
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String name : names) out.add(Class.forName(name, true, Mods.class.getClassLoader()));
        return out;
    }

    /** Jade's plugins (by their annotation) and WTHIT's (by its plugin file). */
    static List<Object> tooltipPlugins(Path modJar) throws Exception {
        List<Object> plugins = new ArrayList<>();
        for (Class<?> c : annotated(modJar, snownee.jade.api.WailaPlugin.class)) plugins.add(c.getDeclaredConstructor().newInstance());
        if (Mods.class.getClassLoader().getResource("waila_plugins.json") != null) {
            try (Reader in = new InputStreamReader(resource("waila_plugins.json"), StandardCharsets.UTF_8)) {
                for (var plugin : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    String className = plugin.getValue().getAsJsonObject().getAsJsonObject("entrypoints").get("client").getAsString();
                    plugins.add(Class.forName(className).getDeclaredConstructor().newInstance());
                }
            }
        }
        return plugins;
    }

    /** The game's built-in registries, in the order the game declares (and the loaders fill) them. */
    static List<class_2378<?>> registries() throws IllegalAccessException {
        List<class_2378<?>> out = new ArrayList<>();
        for (Field f : class_7923.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == class_2378.class) out.add((class_2378<?>) f.get(null));
        }
        return out;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Mods.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("The mod jar has no " + name);
        return in;
    }
}
