// Stand-in for Forge's KeyModifier (not the real loader): the modifier key a binding needs.
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
