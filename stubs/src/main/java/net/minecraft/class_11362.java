// Stand-in for Minecraft's tag-backed value output (intermediary class_11362): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;

public class class_11362 implements class_11372 {
    private final class_8942 problems;
    private final class_7225.class_7874 registries;
    private final class_2487 tag;

    protected class_11362(class_8942 problems, class_7225.class_7874 registries, class_2487 tag) {
        this.problems = problems; this.registries = registries; this.tag = tag;
    }

    public static class_11362 method_71459(class_8942 problems, class_7225.class_7874 registries) {
        return new class_11362(problems, registries, new class_2487());
    }

    public class_2487 method_71475() { return tag; }

    @Override public void method_71469(String key, String value) { tag.method_10582(key, value); }
    @Override public void method_71465(String key, int value) { tag.method_10569(key, value); }
    @Override public void method_71466(String key, long value) { tag.method_10544(key, value); }
    @Override public void method_71464(String key, float value) { tag.method_10548(key, value); }
    @Override public void method_71463(String key, double value) { tag.method_10549(key, value); }
    @Override public void method_71472(String key, boolean value) { tag.method_10556(key, value); }
    @Override public void method_71473(String key, int[] value) { tag.method_10539(key, value); }
    @Override public class_11372 method_71461(String key) {
        class_2487 child = new class_2487();
        tag.method_10566(key, child);
        return new class_11362(problems, registries, child);
    }
    @Override public <T> class_11373<T> method_71467(String key, Codec<T> codec) {
        class_2499 list = new class_2499();
        tag.method_10566(key, list);
        // Both encoders here use plain NBT ops, leaving registries unused, and silently drop a
        // value that fails to encode; Minecraft uses registry-aware ops and reports such failures
        // to problems.
        return value -> codec.encodeStart(class_2509.field_11560, value).result().ifPresent(list::add);
    }
    @Override public <T> void method_71468(String key, Codec<T> codec, T value) {
        codec.encodeStart(class_2509.field_11560, value).result().ifPresent(encoded -> tag.method_10566(key, encoded));
    }
}
