// Stand-in for NeoForge's HandlerThread (not the real loader): which thread payload handlers run on.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
