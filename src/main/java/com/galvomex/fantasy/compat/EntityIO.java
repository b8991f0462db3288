package com.galvomex.fantasy.compat;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
import net.minecraft.class_8942;

/** Saving and restoring whole entities to NBT. */
public final class EntityIO {
    private EntityIO() {}

    /** Snapshot an entity plus its registry {@code id}. */
    public static class_2487 save(class_1297 entity) {
        class_11362 output = class_11362.method_71459(class_8942.field_60348, entity.method_56673());
        entity.method_5647(output);
        class_2487 tag = output.method_71475();
        // The id is written after saving so that load() can resolve the entity type from the tag.
        // Without it, load() returns empty.
        tag.method_10582("id", class_1299.method_5890(entity.method_5864()).toString());
        return tag;
    }

    /** Recreate an entity and its passengers, handing each one to {@code loaded}. */
    public static class_1297 loadRecursive(class_2487 tag, class_3218 level, Consumer<class_1297> loaded) {
        return class_1299.method_17842(
                class_11352.method_71417(class_8942.field_60348, level.method_30349(), tag), level, class_3730.field_52444, entity -> {
                    loaded.accept(entity);
                    return entity;
                });
    }

    /** Recreate an entity from a saved tag; empty when its {@code id} names no known type. */
    public static Optional<class_1297> load(class_2487 tag, class_3218 level) {
        // Text that does not parse as an identifier yields null, which ends in an empty result,
        // just like an unregistered type.
        class_2960 id = class_2960.method_12829(tag.method_68564("id", ""));
        Optional<class_1299<?>> type = id == null ? Optional.empty() : class_7923.field_41177.method_17966(id);
        if (type.isEmpty()) return Optional.empty();
        // Even with a known type, the result can still be empty if creating the entity from the
        // tag yields nothing.
        return class_1299.method_72384(type.get(),
                class_11352.method_71417(class_8942.field_60348, level.method_30349(), tag),
                level, class_3730.field_52444);
    }
}
