// Stand-in for Minecraft's problem reporter (intermediary class_8942): only what the mod uses.
package net.minecraft;

public interface class_8942 {
    /** The reporter that drops every problem. */
    class_8942 field_60348 = new class_8942() {};
}
