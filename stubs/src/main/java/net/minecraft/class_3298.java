// Stand-in for Minecraft's resource (intermediary class_3298): only what the mod uses.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One resource file: the pack it comes from and a way to open it. */
public class class_3298 {
    /** Opens the resource's bytes. */
    @FunctionalInterface
    public interface Opener { InputStream open() throws IOException; }

    private final String packId;
    private final Opener opener;

    public class_3298(String packId, Opener opener) { this.packId = packId; this.opener = opener; }

    public String method_14480() { return packId; }
    public InputStream method_14482() throws IOException { return opener.open(); }
    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8));
    }
}
