// Stand-in for Minecraft's clientbound move-vehicle packet (intermediary class_2692): only what the mod uses.
package net.minecraft;

/** Where the server puts the player's vehicle. */
public record class_2692(class_243 comp_3350, float comp_3351, float comp_3352) implements class_2596<class_2602> {
    public static class_2692 method_65305(class_1297 vehicle) { return new class_2692(vehicle.method_73189(), vehicle.method_36454(), vehicle.method_36455()); }
}
