// Stand-in for Minecraft's item attribute modifiers component (intermediary class_9285): only what the mod uses.
package net.minecraft;

import java.util.List;

public record class_9285(List<class_9287> comp_2393) {
    public static final class_9285 field_49326 = new class_9285(List.of());

    /** One modifier: the attribute it changes, the modifier, and the slot group it applies in. */
    public record class_9287(class_6880<class_1320> comp_2395, class_1322 comp_2396, class_9274 comp_2397) {
    }
}
