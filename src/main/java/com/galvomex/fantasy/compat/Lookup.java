/*
 * Converts between the mod's Id values and registry identifiers, then uses them to look up sounds,
 * items, particle types, item tag membership and the biomes in a biome tag. Unknown names give an
 * Optional or an empty list.
 */
package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2394;
import net.minecraft.class_2400;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_5455;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Resolving names and tags to live registry objects. */
public final class Lookup {
    private Lookup() {}

    public static class_2960 identifier(Id id) {
        return identifier(id.namespace(), id.path());
    }

    /** An identifier from namespace & path. */
    public static class_2960 identifier(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    /** A Minecraft-namespaced identifier. */
    public static class_2960 vanilla(String path) {
        return identifier("minecraft", path);
    }

    public static Id id(class_2960 identifier) {
        // Builds the Id from the identifier's namespace and path, the reverse of identifier(Id).
        return Id.of(identifier.method_12836(), identifier.method_12832());
    }

    public static Optional<class_3414> sound(Id id) {
        return class_7923.field_41172.method_17966(identifier(id));
    }

    public static Optional<class_1792> item(Id id) {
        return class_7923.field_41178.method_17966(identifier(id));
    }

    /** Always true. */
    public static boolean canMakeStack(class_1792 item) {
        return true;
    }

    /** The particle type, when the id names a simple one. */
    public static Optional<class_2394> particle(Id id) {
        // Only registered types that are class_2400 instances pass the filter; any other particle
        // type under the id also gives empty.
        return class_7923.field_41180.method_17966(identifier(id))
                .filter(class_2400.class::isInstance)
                .map(class_2400.class::cast);
    }

    public static Id itemId(class_1799 stack) {
        return itemId(stack.method_7909());
    }

    public static Id itemId(class_1792 item) {
        return id(class_7923.field_41178.method_10221(item));
    }

    public static boolean itemIn(class_1799 stack, Id tag) {
        // The Id becomes a tag key on the item registry key, so this checks tag membership, not
        // the item's own id.
        return stack.method_31573(class_6862.method_40092(class_7924.field_41197, identifier(tag)));
    }

    public static List<class_1792> itemsIn(Id tag) {
        List<class_1792> items = new ArrayList<>();
        // Each holder in the tag adds its value in the order the registry gives them; a tag with
        // no entries gives an empty list.
        for (var holder : class_7923.field_41178.method_40286(class_6862.method_40092(class_7924.field_41197, identifier(tag)))) {
            items.add(holder.comp_349());
        }
        return items;
    }

    public static List<Id> biomesIn(class_5455 access, Id tag) {
        // The biome registry is read from the given access; when that access holds none, the list
        // stays empty.
        Optional<class_2378<class_1959>> registry = access.method_46759(class_7924.field_41236);
        List<Id> biomes = new ArrayList<>();
        registry.ifPresent(biomeRegistry -> {
            for (var holder : biomeRegistry.method_40286(class_6862.method_40092(class_7924.field_41236, identifier(tag)))) {
                // Holders without a registry key are skipped, so only keyed biomes reach the list,
                // each converted through Levels.keyId.
                holder.method_40230().ifPresent(key -> biomes.add(id(Levels.keyId(key))));
            }
        });
        return biomes;
    }
}
