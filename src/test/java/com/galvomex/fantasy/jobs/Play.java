package com.galvomex.fantasy.jobs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the built mod on the stand-in loader (as stubs/start does), plays console lines, and hands back what it printed. */
final class Play {
    private static final Path ROOT = Path.of("").toAbsolutePath().getParent();

    private Play() {}

    /** Plays the lines on Fabric in a new world. */
    static String fabric(String... lines) throws Exception {
        return play("fabric", Files.createTempDirectory("fantasy-run"), lines);
    }

    /** A new game folder with these files (path, text) written into it. */
    static Path gameDir(String... files) throws IOException {
        Path dir = Files.createTempDirectory("fantasy-run");
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        return dir;
    }

    /** Plays the lines on the loader, in the game folder given (a world already there is loaded). */
    static String play(String loader, Path gameDir, String... lines) throws Exception {
        return play(loader, gameDir, List.of(), lines);
    }

    /** Plays the lines on the loader in the game folder, the game started with these system properties ("name=value"). */
    static String play(String loader, Path gameDir, List<String> properties, String... lines) throws Exception {
        return play(loader, gameDir, properties, null, lines);
    }

    /** The same, running {@code started} (when given) once the server has started, before the lines are played. */
    static String play(String loader, Path gameDir, List<String> properties, Runnable started, String... lines) throws Exception {
        Path stubs = ROOT.resolve("stubs/target");
        String classPath = stubs.resolve("fantasymounts-stubs-1.0.0.jar") + java.io.File.pathSeparator
                + Files.readString(stubs.resolve("classpath.txt")).strip();
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--sun-misc-unsafe-memory-access=allow", "-Dstandin.run=" + gameDir));
        properties.forEach(property -> command.add("-D" + property));
        // No start asks the mod's own feed: unless the test gives its own, the check asks a closed port here.
        if (properties.stream().noneMatch(p -> p.startsWith("fantasy.updates.url="))) command.add("-Dfantasy.updates.url=http://127.0.0.1:9/");
        command.addAll(List.of("-cp", classPath, "standin.launch.Start", loader));
        Process game = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder before = new StringBuilder();
        if (started != null) {
            for (String line; (line = reader.readLine()) != null; ) {
                before.append(line).append('\n');
                if (line.startsWith("[server] started")) break;
            }
            started.run();
        }
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException exited) {
            // it stopped early; what it printed says why
        }
        String out = reader.lines().collect(java.util.stream.Collectors.joining("\n", "", "\n"));
        if (!game.waitFor(5, TimeUnit.MINUTES)) game.destroyForcibly();
        return before + out;
    }

    /** A copy of the built mod jar with these files (path, text) changed; a null text: the file as an older build had it. */
    static Path modCopy(String... files) throws IOException {
        Path built;
        try (var jars = Files.list(Path.of("target"))) {
            built = jars.filter(p -> p.getFileName().toString().matches("fantasymounts-[^-]+\\.jar")).findFirst().orElseThrow();
        }
        Path copy = Files.createTempDirectory("fantasy-jar").resolve("fantasymounts.jar");
        Files.copy(built, copy);
        try (FileSystem jar = FileSystems.newFileSystem(copy)) {
            for (int i = 0; i < files.length; i += 2) {
                Path file = jar.getPath(files[i]);
                String text = files[i + 1] != null ? files[i + 1] : Files.readString(file).replace("\"version\": \"1.0.0\"", "\"version\": \"0.9.0\"")
                        .replaceAll(",\\s*\\{\"id\": \"phoenix\"[^}]*}", "");
                Files.writeString(file, text);
            }
        }
        return copy;
    }
}
