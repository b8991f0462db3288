// Stand-in for Minecraft's toast (intermediary class_368): only what the mod uses.
package net.minecraft;

/** A small notice in the screen corner, shown while its visibility says so. */
public interface class_368 {
    class_369 method_61988();
    void method_61989(class_374 manager, long visibleTime);
    void method_1986(class_332 graphics, class_327 font, long visibleTime);
    default int method_29049() { return 160; }
    default int method_29050() { return 32; }

    /** Whether a toast is still showing. */
    enum class_369 {
        field_2210, field_2209
    }
}
