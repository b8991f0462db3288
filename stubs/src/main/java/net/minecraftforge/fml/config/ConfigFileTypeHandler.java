// Stand-in for Forge's ConfigFileTypeHandler (not the real loader): backs up a config file before it is rewritten.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ConfigFileTypeHandler {
    /** Copies the file beside itself as {@code <name>.bak}. */
    public static void backUpConfig(CommentedFileConfig config) {
        Path file = config.getNioPath();
        if (!Files.exists(file)) return;
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
