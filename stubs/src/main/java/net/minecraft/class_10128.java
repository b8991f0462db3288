// Stand-in for Minecraft's consumables (intermediary class_10128): only what the mod uses.
package net.minecraft;

public final class class_10128 {
    private class_10128() {}

    /** A builder for the default consumable of food. */
    public static class_10124.class_10125 method_62858() { return new class_10124.class_10125(); }
}
