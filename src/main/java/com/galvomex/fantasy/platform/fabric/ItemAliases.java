package com.galvomex.fantasy.platform.fabric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/** Old item ids and the ids of the items they now name. */
public final class ItemAliases {

    /**
     * One target per old id; adding the same old id again replaces the earlier target.
     */
    private static final Map<class_2960, class_2960> ALIASES = new ConcurrentHashMap<>();

    private ItemAliases() {}

    static void add(class_2960 oldId, class_2960 target) {
        ALIASES.put(oldId, target);
    }

    /** The id the old id was renamed to, or the id itself. */
    public static class_2960 resolve(class_2960 id) {
        // A null id stays null and an id without an alias comes back unchanged. The lookup is done
        // only once: with a→b and b→c, resolve(a) gives b.
        return id == null ? null : ALIASES.getOrDefault(id, id);
    }

    public static class_5321<class_1792> resolve(class_5321<class_1792> key) {
        // A null key is returned as is. An aliased key is rebuilt in the item registry under the
        // target id.
        class_2960 target = key == null ? null : ALIASES.get(id(key));
        return target == null ? key : class_5321.method_29179(class_7924.field_41197, target);
    }

    public static class_2960 id(class_5321<?> key) { return key.method_29177(); }

    public static boolean isEmpty() { return ALIASES.isEmpty(); }
}
