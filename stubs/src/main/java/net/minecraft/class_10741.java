// Stand-in for Minecraft's saved data type (intermediary class_10741): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

/** How one kind of saved data is named, made fresh and (de)serialized; the last part (data fixing) is unused here. */
public record class_10741<T extends class_18>(String id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
