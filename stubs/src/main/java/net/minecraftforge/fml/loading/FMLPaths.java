// Stand-in for Forge's FMLPaths (not the real loader): the game folder and the folders in it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }

    /** Host side: where the game runs. */
    public static void setGameDir(Path dir) { gameDir = dir; }
}
