// Stand-in for Minecraft's util (intermediary class_156): only what the mod uses.
package net.minecraft;

import java.nio.file.Path;

public final class class_156 {
    private static final OperatingSystem OS = new OperatingSystem();

    private class_156() { }

    public static OperatingSystem method_668() { return OS; }

    /** Opens files and folders in the desktop's own programs; the stand-in prints what it would open. */
    public static final class OperatingSystem {
        public void method_60932(Path path) { System.out.println("[open] " + path); }
    }
}
