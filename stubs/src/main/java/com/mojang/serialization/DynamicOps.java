// Stand-in for DataFixerUpper's DynamicOps (not the real library): how a codec reads and writes one data format.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A format (NBT, JSON...) as numbers, strings, string-keyed maps and lists. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number number);
    T createString(String value);
    T createMap(Map<String, T> map);
    T createList(List<T> list);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Map<String, T>> getMap(T input);
    DataResult<List<T>> getList(T input);

    default T createInt(int value) { return createNumeric(value); }

    /** The same data in another format; within one format the value is handed back as it is. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (outOps == (Object) this) return (U) input;
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> out = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> out.put(key, convertTo(outOps, value)));
            return outOps.createMap(out);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) return outOps.createList(list.getOrThrow().stream().map(v -> convertTo(outOps, v)).toList());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return outOps.createNumeric(number.getOrThrow());
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return outOps.createString(string.getOrThrow());
        return outOps.empty();
    }
}
