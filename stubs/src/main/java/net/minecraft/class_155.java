// Stand-in for Minecraft's shared constants (intermediary class_155): only what the mod uses.
package net.minecraft;

public final class class_155 {
    private static final Version VERSION = new Version(new DataVersion(4440));

    private class_155() { }

    /** The running game's version. */
    public static Version method_16673() { return VERSION; }

    /** A game version and its save-data version. */
    public record Version(DataVersion comp_4026) { }
    /** A save-data version number. */
    public record DataVersion(int comp_4038) { }
}
