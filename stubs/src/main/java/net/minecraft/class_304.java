// Stand-in for Minecraft's key mapping (intermediary class_304): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    /** Every binding by its id, and the binding each key drives (rebuilt by method_1426). */
    private static final Map<String, class_304> ALL = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, class_304> field_1658 = new HashMap<>();

    private final String name;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 key;
    private Object modifier;
    private boolean down;
    private int clicks;

    public class_304(String name, int keyCode, class_11900 category) { this(name, class_3675.class_307.field_1668, keyCode, category); }

    /** A binding on a key or mouse button (the options' vanilla bindings). */
    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.defaultKey = this.key = type.method_1447(code);
        this.category = category;
        ALL.put(name, this);
        field_1658.put(key, this);
    }

    /** The stand-in start's movement keys, with a category given by its id. */
    public class_304(String name, int keyCode, String category) { this(name, keyCode, new class_11900(class_2960.method_60656(category))); }

    public String method_1431() { return name; }
    public class_11900 method_1423() { return category; }
    public class_2561 method_16007() { return key.method_27445(); }
    public boolean method_1415() { return key.equals(class_3675.field_16237); }
    public boolean method_1434() { return down; }
    public void method_23481(boolean down) { this.down = down; }
    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
    public void method_1422(class_3675.class_306 key) { this.key = key; }
    public boolean method_1417(class_11908 event) { return !method_1415() && key.equals(class_3675.method_15985(event)); }
    public int method_1430(class_304 other) { return name.compareTo(other.name); }

    /** Rebuilds which binding each key drives. */
    public static void method_1426() {
        field_1658.clear();
        for (class_304 mapping : ALL.values()) field_1658.put(mapping.key, mapping);
    }

    /** A key went down or up: the binding on it follows (on NeoForge and Forge, every binding on it). */
    public static void method_1416(class_3675.class_306 key, boolean down) {
        if (standin.patch.Patches.current.everyBindingOnAKey()) { ALL.values().stream().filter(m -> m.key.equals(key)).forEach(m -> m.method_23481(down)); return; }
        class_304 mapping = field_1658.get(key);
        if (mapping != null) mapping.method_23481(down);
    }

    /** Every binding made so far, in the order made. */
    public static class_304[] all() { return ALL.values().toArray(new class_304[0]); }

    /** The stand-in start presses and releases a binding by hand. */
    public void press() { method_1416(key, true); if (!down) down = true; clicks++; }
    public void release() { method_1416(key, false); down = false; }

    // Forge/NeoForge extensions, named as the Mojang-named platform files call them.
    public class_3675.class_306 getKey() { return key; }
    @SuppressWarnings("unchecked")
    public <M> M getKeyModifier() { return (M) modifier; }
    public void setKeyModifierAndCode(Object modifier, class_3675.class_306 key) { this.modifier = modifier; this.key = key; }
    public boolean hasKeyModifierConflict(class_304 other) { return false; }
    public boolean same(class_304 other) { return key.equals(other.key); }
    public boolean m_90850_(class_304 other) { return same(other); }

    /** A binding category. */
    public record class_11900(class_2960 comp_4879) {
        public static final class_11900 field_63465 = new class_11900(class_2960.method_60656("debug"));

        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
        public class_2561 method_74697() { return class_2561.method_43471("key.category." + comp_4879.method_12836() + "." + comp_4879.method_12832()); }
    }
}
