// Stand-in for Minecraft's tag-backed value input (intermediary class_11352): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Optional;

public class class_11352 implements class_11368 {
    /**
     * This stub only passes problems on to child inputs. A value or list entry that fails to
     * decode just becomes empty or is dropped, whereas Minecraft's tag value input reports such
     * failures to this problem reporter.
     */
    private final class_8942 problems;
    private final class_7225.class_7874 registries;
    private final class_2487 field_60382;

    protected class_11352(class_8942 problems, class_7225.class_7874 registries, class_2487 tag) {
        this.problems = problems; this.registries = registries; this.field_60382 = tag;
    }

    public static class_11368 method_71417(class_8942 problems, class_7225.class_7874 registries, class_2487 tag) {
        return new class_11352(problems, registries, tag);
    }

    private Optional<Number> number(String key) {
        class_2520 value = field_60382.method_10580(key);
        return value == null ? Optional.empty() : class_2509.field_11560.getNumberValue(value).result();
    }

    @Override public class_7225.class_7874 method_71414() { return registries; }
    @Override public <T> Optional<T> method_71418(MapCodec<T> codec) {
        return codec.codec().parse(class_2509.field_11560, (class_2520) field_60382).result();
    }
    @Override public <T> Optional<T> method_71426(String key, Codec<T> codec) {
        class_2520 value = field_60382.method_10580(key);
        return value == null ? Optional.empty() : codec.parse(class_2509.field_11560, value).result();
    }
    @Override public Optional<class_11368> method_71420(String key) {
        return field_60382.method_10580(key) instanceof class_2487 child
                ? Optional.of(new class_11352(problems, registries, child)) : Optional.empty();
    }
    @Override public <T> Optional<Iterable<T>> method_71435(String key, Codec<T> codec) {
        class_2520 value = field_60382.method_10580(key);
        if (value == null) return Optional.empty();
        return class_2509.field_11560.getList(value).result().map(list -> list.stream()
                .map(entry -> codec.parse(class_2509.field_11560, entry).result())
                .flatMap(Optional::stream).toList());
    }
    @Override public Optional<String> method_71441(String key) {
        class_2520 value = field_60382.method_10580(key);
        return value == null ? Optional.empty() : class_2509.field_11560.getStringValue(value).result();
    }
    @Override public Optional<int[]> method_71442(String key) {
        return field_60382.method_10580(key) instanceof class_2495 ints ? Optional.of(ints.method_10588()) : Optional.empty();
    }
    @Override public int method_71424(String key, int fallback) { return number(key).map(Number::intValue).orElse(fallback); }
    @Override public long method_71425(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }
    @Override public float method_71423(String key, float fallback) { return number(key).map(Number::floatValue).orElse(fallback); }
    @Override public double method_71422(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }
    @Override public boolean method_71433(String key, boolean fallback) { return number(key).map(n -> n.intValue() != 0).orElse(fallback); }
}
