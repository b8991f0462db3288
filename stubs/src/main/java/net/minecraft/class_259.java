// Stand-in for Minecraft's shapes helper (intermediary class_259): only what the mod uses.
package net.minecraft;

import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() { }

    public static class_265 method_1073() { return EMPTY; }
    static class_265 full() { return FULL; }
}
