// Stand-in for Minecraft's fog data (intermediary class_7285): only what the mod uses.
package net.minecraft;

public class class_7285 {
    public float field_60582;
    public float field_60584;
    public float field_60585;
}
