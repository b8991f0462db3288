// Stand-in for Minecraft's UUID helpers (intermediary class_4844): only what the mod uses.
package net.minecraft;

import java.util.UUID;

public final class class_4844 {
    private class_4844() {}

    public static int[] method_26275(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID method_26276(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }
}
