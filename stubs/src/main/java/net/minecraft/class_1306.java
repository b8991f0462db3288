// Stand-in for Minecraft's main arm side (intermediary class_1306): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1306 { field_6182, field_6183;
    public class_1306 method_5928() { return this == field_6182 ? field_6183 : field_6182; }
}
