package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Where the world's server files are written. Edits made for a server land in that world's own
 * config folder, even when the loader read the file from somewhere else.
 */
public final class WorldFiles {

    /** The server whose files are in place for edits on this thread, or null outside {@link #during}. */
    private static final ThreadLocal<MinecraftServer> SERVER = new ThreadLocal<>();

    private WorldFiles() {}

    /** Runs the action with {@code server}'s world files as the place edits are saved to. */
    public static <R> R during(MinecraftServer server, Supplier<R> action) {
        MinecraftServer outer = SERVER.get();
        SERVER.set(server);
        try {
            return action.get();
        } finally {
            // Restored rather than cleared, so a nested call leaves the outer server in place.
            if (outer == null) SERVER.remove(); else SERVER.set(outer);
        }
    }

    /**
     * Saves one changed value of a server file. The loader writes it where it read the file; during an edit
     * for a server whose own file is elsewhere (and files aren't shared), the whole loaded file is also
     * written there, so the world keeps the change.
     *
     * @param loadedPath the file the loader read, or null while it isn't loaded
     * @param writeTo    writes the whole loaded file to the given path
     */
    public static void save(String fileName, Runnable saveValue, Supplier<Path> loadedPath, Consumer<Path> writeTo) {
        saveValue.run();
        MinecraftServer server = SERVER.get();
        if (server == null || Services.PLATFORM.worldFilesShared()) return;
        Path loaded = loadedPath.get();
        // Nothing loaded, nothing to copy: the writer needs the loaded file.
        if (loaded == null) return;
        Path own = Services.PLATFORM.worldConfigDir(server).resolve(fileName);
        if (own.toAbsolutePath().normalize().equals(loaded.toAbsolutePath().normalize())) return;
        try {
            Files.createDirectories(own.getParent());
            writeTo.accept(own);
        } catch (IOException | RuntimeException e) {
            Fantasy.LOGGER.error("Couldn't write {}; the change was saved to {} only", own, loaded, e);
        }
    }
}
