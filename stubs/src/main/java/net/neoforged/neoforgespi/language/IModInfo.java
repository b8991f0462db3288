// Stand-in for NeoForge's IModInfo (not the real loader): what neoforge.mods.toml says about a mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
    String getDisplayName();
    /** The version; callers use its text. */
    Object getVersion();
}
