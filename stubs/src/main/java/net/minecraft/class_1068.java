// Stand-in for Minecraft's default player skins (intermediary class_1068): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private class_1068() {}

    public static class_8685 method_4648(UUID player) { return null; }
}
