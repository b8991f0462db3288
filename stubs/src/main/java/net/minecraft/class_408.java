// Stand-in for Minecraft's chat screen (intermediary class_408): only what the mod uses.
package net.minecraft;

public class class_408 extends class_437 {
    private final String initial;

    public class_408(String initial) { super(class_2561.method_43471("chat_screen.title")); this.initial = initial; }

    /** Draws the chat screen (the mod's GiftCardChatMixin adds to its tail). */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {}
}
