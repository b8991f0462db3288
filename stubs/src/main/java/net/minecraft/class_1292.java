// Stand-in for Minecraft's mob effect helpers (intermediary class_1292): only what the mod uses. Not the real thing.
package net.minecraft;

public final class class_1292 {
    private class_1292() {}

    /** The time left as m:ss (or "**:**" for an infinite effect). */
    public static class_2561 method_5577(class_1293 effect, float scale, float tickRate) {
        if (effect.method_48559()) return class_2561.method_43470("**:**");
        int seconds = (int) (effect.method_5584() * scale / tickRate);
        return class_2561.method_43470(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
