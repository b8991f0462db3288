package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.Fantasy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_156;

/** Opening OS-level folders from the game. */
public final class Folders {
    private Folders() {}

    /** Creates the folder if missing, then asks the OS to open it in a file manager. */
    public static void open(Path folder) {
        try {
            // A failure to create the folder is only logged, not thrown. The open request is still
            // made afterwards.
            Files.createDirectories(folder);
        } catch (IOException e) {
            Fantasy.LOGGER.warn("Couldn't make {}: {}", folder, e.toString());
        }
        class_156.method_668().method_60932(folder);
    }
}
