// Stand-in for Forge's IForgeMenuType (not the real loader): menu types whose client side reads extra opening data.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType {
    static <T extends net.minecraft.class_1703> net.minecraft.class_3917<T> create(IContainerFactory<T> factory) {
        return new ExtendedMenuType<>(factory);
    }

    /** Makes the client's menu from the data the server wrote when opening it. */
    @FunctionalInterface
    interface IContainerFactory<T extends net.minecraft.class_1703> {
        T create(int windowId, net.minecraft.class_1661 inventory, net.minecraft.class_2540 data);
    }

    /** A menu type carrying its factory. */
    final class ExtendedMenuType<T extends net.minecraft.class_1703> extends net.minecraft.class_3917<T> {
        private final IContainerFactory<T> factory;

        ExtendedMenuType(IContainerFactory<T> factory) { this.factory = factory; }

        @Override public T clientMenu(int id, net.minecraft.class_1661 inventory, byte[] data) {
            return factory.create(id, inventory, new net.minecraft.class_2540(io.netty.buffer.Unpooled.wrappedBuffer(data)));
        }

    }
}
