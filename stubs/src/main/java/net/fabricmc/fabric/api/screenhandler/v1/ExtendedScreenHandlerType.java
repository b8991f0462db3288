// Stand-in for Fabric API's ExtendedScreenHandlerType (not the real library): a menu type whose client side gets opening data.
package net.fabricmc.fabric.api.screenhandler.v1;

public class ExtendedScreenHandlerType<T extends net.minecraft.class_1703, D> extends net.minecraft.class_3917<T> {
    private final ExtendedFactory<T, D> factory;
    private final net.minecraft.class_9139<? super net.minecraft.class_9129, D> packetCodec;

    public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, net.minecraft.class_9139<? super net.minecraft.class_9129, D> packetCodec) {
        this.factory = factory; this.packetCodec = packetCodec;
    }

    /** The opening data a factory gave, written by the codec, as it goes to the client. */
    @SuppressWarnings("unchecked")
    public byte[] write(Object data) {
        net.minecraft.class_9129 buffer = new net.minecraft.class_9129(io.netty.buffer.Unpooled.buffer(), null);
        packetCodec.encode(buffer, (D) data);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.method_52979(bytes);
        return bytes;
    }

    @Override public T clientMenu(int id, net.minecraft.class_1661 inventory, byte[] data) {
        return factory.create(id, inventory, packetCodec.decode(new net.minecraft.class_9129(io.netty.buffer.Unpooled.wrappedBuffer(data), null)));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends net.minecraft.class_1703, D> {
        T create(int syncId, net.minecraft.class_1661 inventory, D data);
    }
}
