// Stand-in for Minecraft's registry-aware byte buffer (intermediary class_9129): only what the mod uses.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    private final class_5455 registries;

    public class_9129(ByteBuf buffer, class_5455 registries) { super(buffer); this.registries = registries; }
}
