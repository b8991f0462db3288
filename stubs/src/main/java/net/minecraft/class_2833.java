// Stand-in for Minecraft's serverbound move-vehicle packet (intermediary class_2833): only what the mod uses.
package net.minecraft;

/** Where the client says its vehicle now is. */
public record class_2833(class_243 comp_3350, float comp_3351, float comp_3352, boolean comp_3353) {
    public static class_2833 method_65307(class_1297 vehicle) {
        return new class_2833(vehicle.method_73189(), vehicle.method_36454(), vehicle.method_36455(), vehicle.method_24828());
    }
}
