// Stand-in for Fabric Loader's ModMetadata (not the real loader): what fabric.mod.json says about a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();
    String getName();
    Version getVersion();
}
