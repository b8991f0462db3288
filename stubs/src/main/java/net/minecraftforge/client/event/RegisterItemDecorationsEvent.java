// Stand-in for Forge's RegisterItemDecorationsEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterItemDecorationsEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<net.minecraft.class_1792, java.util.List<IItemDecorator>> decorators = new java.util.LinkedHashMap<>();

    public void register(net.minecraft.class_1792 item, IItemDecorator decorator) { decorators.computeIfAbsent(item, i -> new java.util.ArrayList<>()).add(decorator); }

    /** Draws over an item in a slot; true when it drew something. */
    @FunctionalInterface
    public interface IItemDecorator {
        boolean render(net.minecraft.class_332 graphics, net.minecraft.class_327 font, net.minecraft.class_1799 stack, int x, int y);
    }
}
