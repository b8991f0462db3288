// Stand-in for Minecraft's NBT ops (intermediary class_2509): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;

/** NBT as a DynamicOps format: compounds are maps, list tags are lists. */
public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() { }

    /**
     * This gives a new empty compound. Minecraft's NBT ops give the end tag as their empty value
     * instead.
     */
    @Override public class_2520 empty() { return new class_2487(); }
    @Override public class_2520 createNumeric(Number number) { return new class_2514(number); }
    @Override public class_2520 createString(String value) { return class_2519.method_23256(value); }
    @Override public class_2520 createMap(Map<String, class_2520> map) {
        class_2487 tag = new class_2487();
        map.forEach(tag::method_10566);
        return tag;
    }
    @Override public class_2520 createList(List<class_2520> list) {
        class_2499 tag = new class_2499();
        tag.addAll(list);
        return tag;
    }
    @Override public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.method_10702()) : DataResult.error(() -> "Not a number: " + input);
    }
    @Override public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.method_68658().orElse("")) : DataResult.error(() -> "Not a string: " + input);
    }
    @Override public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
        if (!(input instanceof class_2487 tag)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, class_2520> map = new java.util.LinkedHashMap<>();
        for (String key : tag.method_10541()) map.put(key, tag.method_10580(key));
        return DataResult.success(map);
    }
    @Override public DataResult<List<class_2520>> getList(class_2520 input) {
        if (input instanceof class_2499 list) return DataResult.success(List.copyOf(list));
        if (input instanceof class_2495 ints) return DataResult.success(java.util.Arrays.stream(ints.method_10588()).mapToObj(i -> (class_2520) new class_2514(i)).toList());
        return DataResult.error(() -> "Not a list: " + input);
    }
}
