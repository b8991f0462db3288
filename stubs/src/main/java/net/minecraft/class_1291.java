// Stand-in for Minecraft's mob effect (intermediary class_1291): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1291 {
    private final class_4081 category;
    private final int color;
    private final Map<class_6880<class_1320>, class_1322> modifiers = new LinkedHashMap<>();
    private String key;

    protected class_1291(class_4081 category, int color) { this.category = category; this.color = color; }
    public class_1291(String key) { this(null, 0); this.key = key; }

    public class_4081 method_18792() { return category; }
    public boolean method_5573() { return category != null && category.name().equals("field_18271"); }
    public class_2561 method_5560() { return class_2561.method_43471(key != null ? key : "effect." + getClass().getSimpleName()); }
    public class_1291 method_5566(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) {
        modifiers.put(attribute, new class_1322(id, amount, operation));
        return this;
    }
    public boolean method_5552(int duration, int amplifier) { return false; }
    public boolean method_5572(class_3218 level, class_1309 entity, int amplifier) { return true; }
    public void method_52520(class_1309 entity, int amplifier) {}

    /** Adds this effect's attribute modifiers to the entity (as the game does when the effect starts). */
    void addModifiers(class_1309 entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            class_1324 instance = entity.method_5996(attribute);
            if (instance != null) instance.method_26835(new class_1322(m.comp_2447(), m.comp_2449() * (amplifier + 1), m.comp_2450()));
        });
    }
    /** Takes this effect's attribute modifiers off again. */
    void removeModifiers(class_1309 entity) {
        modifiers.forEach((attribute, m) -> {
            class_1324 instance = entity.method_5996(attribute);
            if (instance != null) instance.method_6200(m.comp_2447());
        });
    }
}
