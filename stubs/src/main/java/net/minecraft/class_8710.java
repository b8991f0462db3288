// Stand-in for Minecraft's custom packet payload (intermediary class_8710): only what the mod uses.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** A payload type: its channel id. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
