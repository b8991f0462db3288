// Stand-in for Fabric Loader's ModContainer (not the real loader): a loaded mod and its files.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    ModMetadata getMetadata();

    /** A file or folder inside the mod's jar (or output folder), when present. */
    Optional<Path> findPath(String file);
}
