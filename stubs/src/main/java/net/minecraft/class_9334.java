// Stand-in for Minecraft's data component types (intermediary class_9334): only what the mod uses.
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    public static final class_9331<class_9285> field_49636 = new class_9331<>("attribute_modifiers");
    public static final class_9331<class_9282> field_49644 = new class_9331<>("dyed_color");
    public static final class_9331<class_1844> field_49651 = new class_9331<>("potion_contents");
}
