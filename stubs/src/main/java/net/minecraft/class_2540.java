// Stand-in for Minecraft's friendly byte buffer (intermediary class_2540): only what the mod uses.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Writes to and reads from the wrapped netty buffer. */
public class class_2540 {
    /**
     * The game's class is itself a ByteBuf; this one only wraps one and forwards to it.
     */
    private final ByteBuf source;

    public class_2540(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public class_2540 method_52997(int value) { source.writeByte(value); return this; }
    public byte readByte() { return source.readByte(); }
    public class_2540 method_52964(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public class_2540 method_53002(int value) { source.writeInt(value); return this; }
    public int readInt() { return source.readInt(); }
    public class_2540 method_52974(long value) { source.writeLong(value); return this; }
    public long readLong() { return source.readLong(); }
    public class_2540 method_52940(double value) { source.writeDouble(value); return this; }
    public double readDouble() { return source.readDouble(); }
    public class_2540 method_52983(byte[] bytes) { source.writeBytes(bytes); return this; }
    public class_2540 method_52979(byte[] into) { source.readBytes(into); return this; }

    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) { source.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        source.writeByte((int) value);
        return this;
    }
    public long method_10792() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public class_2540 method_10804(int value) { return method_10791(value & 0xFFFFFFFFL); }
    /**
     * Reads up to ten bytes as a VarLong and then truncates, where the game's VarInt reader throws
     * after five bytes.
     */
    public int method_10816() { return (int) method_10792(); }

    public class_2540 method_10813(byte[] bytes) { method_10804(bytes.length); return method_52983(bytes); }
    public byte[] method_10803(int max) {
        int length = method_10816();
        if (length > max) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }
    public class_2540 method_10788(String value, int max) {
        if (value.length() > max) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + max + ")");
        return method_10813(value.getBytes(StandardCharsets.UTF_8));
    }
    public String method_10800(int max) {
        // Size errors here are IllegalStateException, where the game throws DecoderException.
        String value = new String(method_10803(max * 3), StandardCharsets.UTF_8);
        if (value.length() > max) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + max + ")");
        return value;
    }
    public class_2540 method_10797(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID method_10790() { return new UUID(source.readLong(), source.readLong()); }
    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); }
    public <T extends Enum<T>> T method_10818(Class<T> type) { return type.getEnumConstants()[method_10816()]; }
}
