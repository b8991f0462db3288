// Stand-in for Minecraft's configuration task (intermediary class_8605): only what the mod uses.
package net.minecraft;

import java.util.function.Consumer;

public interface class_8605 {
    void method_52376(Consumer<class_2596<?>> sender);
    class_8606 method_52375();

    /** A task type, by id. */
    record class_8606(String id) {
    }
}
