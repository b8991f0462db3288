// Stand-in for Minecraft's compound NBT tag (intermediary class_2487): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2487 implements class_2520 {
    /** Encodes a compound into any format and decodes one back. */
    public static final Codec<class_2487> field_25128 = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2487 input) { return DataResult.success(class_2509.field_11560.convertTo(ops, input)); }
        @Override public <T> DataResult<class_2487> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(class_2509.field_11560, input) instanceof class_2487 tag ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * Keys keep their insertion order here, so the key set and the printed form follow the order
     * of the puts. Minecraft's compound tag keeps its entries in a HashMap, which has no such
     * order.
     */
    private final Map<String, class_2520> values = new LinkedHashMap<>();

    public class_2487() { }

    public class_2520 method_10566(String key, class_2520 value) { return values.put(key, value); }
    public void method_10567(String key, byte value) { values.put(key, new class_2514(value)); }
    public void method_10569(String key, int value) { values.put(key, new class_2514(value)); }
    public void method_10544(String key, long value) { values.put(key, new class_2514(value)); }
    public void method_10548(String key, float value) { values.put(key, new class_2514(value)); }
    public void method_10549(String key, double value) { values.put(key, new class_2514(value)); }
    public void method_10556(String key, boolean value) { method_10567(key, (byte) (value ? 1 : 0)); }
    public void method_10582(String key, String value) { values.put(key, class_2519.method_23256(value)); }
    public void method_10539(String key, int[] value) { values.put(key, new class_2495(value)); }

    public class_2520 method_10580(String key) { return values.get(key); }
    public boolean method_10545(String key) { return values.containsKey(key); }
    public void method_10551(String key) { values.remove(key); }
    public Set<String> method_10541() { return values.keySet(); }

    public Optional<class_2487> method_10562(String key) { return values.get(key) instanceof class_2487 tag ? Optional.of(tag) : Optional.empty(); }
    public class_2487 method_68568(String key) { return method_10562(key).orElseGet(class_2487::new); }
    public String method_68564(String key, String fallback) { return values.get(key) instanceof class_2519 s ? s.method_68658().orElse(fallback) : fallback; }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, value.method_10707()));
        return copy;
    }
    @Override public class_2520 method_10707() { return method_10553(); }
    /** Copies every key of the other compound into this one (its values win); returns this. */
    public class_2487 merge(class_2487 other) { other.values.forEach((key, value) -> values.put(key, value.method_10707())); return this; }

    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> out.append(out.length() == 1 ? "" : ",")
                .append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.method_23256(key).toString()).append(':').append(value));
        return out.append('}').toString();
    }
}
