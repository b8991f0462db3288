// Stand-in for Fabric Loader's Version (not the real loader): a mod's version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
