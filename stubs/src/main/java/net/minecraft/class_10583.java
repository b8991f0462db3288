// Stand-in for Minecraft's entity reference (intermediary class_10583): only what the mod uses.
package net.minecraft;

import java.util.UUID;

/** A reference to an entity by its UUID. */
public record class_10583<T>(UUID uuid) {
    public UUID method_66263() { return uuid; }
}
