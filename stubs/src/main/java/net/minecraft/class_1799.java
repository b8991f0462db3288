// Stand-in for Minecraft's item stack (intermediary class_1799): only what the mod uses. Not the real thing.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;

/**
 * Item stack imitation whose components sit in a plain map filled with the item's defaults on
 * creation; comments below mark where it acts unlike the game's stack.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);
    /** Saves a stack as {id, count, components}; of the components only the custom data and the dyed colour (an int rgb) are kept. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            Map<String, T> map = new java.util.LinkedHashMap<>();
            map.put("id", ops.createString(stack.method_7960() ? "minecraft:air" : String.valueOf(class_7923.field_41178.method_10221(stack.item))));
            map.put("count", ops.createInt(stack.method_7947()));
            Map<String, T> components = new java.util.LinkedHashMap<>();
            if (stack.components.get(class_9334.field_49628) instanceof class_9279 data)
                components.put("minecraft:custom_data", class_2487.field_25128.encodeStart(ops, data.method_57461()).getOrThrow());
            if (stack.components.get(class_9334.field_49644) instanceof class_9282 dyed) components.put("minecraft:dyed_color", ops.createInt(dyed.comp_2384()));
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }
        // Any count number is taken here, where the game's codec accepts only 1 to 99, and
        // unreadable custom data or colour is skipped rather than failing the parse.
        @Override public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                class_2960 id = map.get("id") == null ? null : ops.getStringValue(map.get("id")).result().map(class_2960::method_12829).orElse(null);
                class_1792 item = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
                if (item == null) return DataResult.error(() -> "Unknown item " + id);
                class_1799 stack = new class_1799(item, map.get("count") == null ? 1 : ops.getNumberValue(map.get("count")).result().orElse(1).intValue());
                T components = map.get("components");
                T data = components == null ? null : ops.getMap(components).result().map(c -> c.get("minecraft:custom_data")).orElse(null);
                if (data != null) class_2487.field_25128.parse(ops, data).result().ifPresent(tag ->
                        class_9279.method_57452(class_9334.field_49628, stack, copy -> tag.method_10541().forEach(key -> copy.method_10566(key, tag.method_10580(key)))));
                T dyed = components == null ? null : ops.getMap(components).result().map(c -> c.get("minecraft:dyed_color")).orElse(null);
                if (dyed != null) ops.getNumberValue(dyed).result().ifPresent(rgb -> stack.method_57379(class_9334.field_49644, new class_9282(rgb.intValue())));
                return DataResult.success(stack);
            });
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) { this.item = item == null ? null : item.method_8389(); this.count = count; if (this.item != null) components.putAll(this.item.components); }
    public class_1799(class_6880<class_1792> item) { this(item.comp_349(), 1); }

    /** Whether two stacks hold the same item, count and components. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || a.method_7960() && b.method_7960() || a.item == b.item && a.count == b.count && a.components.equals(b.components);
    }
    public class_1269 method_7913(class_1937 level, class_1657 player, class_1268 hand) { return item == null ? class_1269.field_5811 : item.method_7836(level, player, hand); }
    public boolean method_7960() { return this == field_8037 || item == null || count <= 0; }
    /**
     * Gives null for an empty stack, unlike the game, which returns the air item.
     */
    public class_1792 method_7909() { return method_7960() ? null : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { this.count = count; }
    public void method_7934(int amount) { this.count -= amount; }
    /**
     * Reads the item alone, not the stack's max stack size component as the game does.
     */
    public int method_7914() { return item == null ? 64 : item.maxCount(); }
    public boolean method_31574(class_1792 other) { return !method_7960() && item == other; }
    public boolean method_31573(class_6862<class_1792> tag) {
        return !method_7960() && class_7923.field_41178.method_10223(class_7923.field_41178.method_10221(item)).map(h -> h.method_40220(tag)).orElse(false);
    }
    /**
     * Ignores any custom name component and gives a literal "Air" without an item; the game's
     * hover name prefers the custom name.
     */
    public class_2561 method_7964() {
        return item == null ? class_2561.method_43470("Air") : item.method_7864(this);
    }
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }
    public class_1799 method_46651(int count) { class_1799 copy = method_7972(); if (!copy.method_7960()) copy.count = count; return copy; }
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, count);
        class_1799 split = method_46651(taken);
        count -= taken;
        return split;
    }
    public class_1269 method_7920(class_1657 player, class_1309 target, class_1268 hand) { return item == null ? class_1269.field_5811 : item.method_7847(this, player, target, hand); }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) { return (T) components.get(type); }
    @SuppressWarnings("unchecked")
    public <T> T method_58695(class_9331<? extends T> type, T fallback) { Object v = components.get(type); return v != null ? (T) v : fallback; }
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) { return (T) components.put(type, value); }
    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) { return (T) components.remove(type); }
    @Override public String toString() { return count + " " + item; }
}
