// Stand-in for Minecraft's custom data component (intermediary class_9279): only what the mod uses.
package net.minecraft;

import java.util.function.Consumer;

/** An item stack's custom data: a compound that is copied on the way in and out. */
public final class class_9279 {
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    private final class_2487 tag;

    private class_9279(class_2487 tag) { this.tag = tag; }

    public class_2487 method_57461() { return tag.method_10553(); }

    /** Copies the stack's custom data, lets {@code change} edit the copy and stores it back. */
    public static void method_57452(class_9331<class_9279> type, class_1799 stack, Consumer<class_2487> change) {
        class_2487 copy = stack.method_58695(type, field_49302).method_57461();
        change.accept(copy);
        stack.method_57379(type, new class_9279(copy));
    }
}
