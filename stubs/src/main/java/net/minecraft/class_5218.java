// Stand-in for Minecraft's level resource (intermediary class_5218): only what the mod uses.
package net.minecraft;

/** A path inside the world folder. */
public record class_5218(String id) {
    public static final class_5218 field_24188 = new class_5218(".");
}
