// Stand-in for Forge's FMLEnvironment (not the real loader): the side the game runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before mods are constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
