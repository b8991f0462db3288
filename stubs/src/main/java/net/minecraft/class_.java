// Stand-in for Minecraft's  (intermediary class_): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_ extends class_1352 {
    public class_() {}

    @Override public boolean method_6264() { return false; }
}
