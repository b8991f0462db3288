// Stand-in for Fabric API's ExtendedScreenHandlerType (not the real library): a menu type whose client side gets opening data.
package net.fabricmc.fabric.api.screenhandler.v1;

public class ExtendedScreenHandlerType<T extends net.minecraft.class_1703, D> extends net.minecraft.class_3917<T> {
    public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, net.minecraft.class_9139<? super net.minecraft.class_9129, D> packetCodec) {
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends net.minecraft.class_1703, D> {
        T create(int syncId, net.minecraft.class_1661 inventory, D data);
    }
}
