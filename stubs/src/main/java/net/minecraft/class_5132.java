// Stand-in for Minecraft's attribute supplier (intermediary class_5132): only what the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The base values an entity type's attributes start at. */
public class class_5132 {
    private final Map<class_6880<class_1320>, Double> baseValues;

    class_5132(Map<class_6880<class_1320>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    /** The base values, for the stand-in game to give a new entity. */
    public Map<class_6880<class_1320>, Double> baseValues() { return baseValues; }

    public static class class_5133 {
        private final Map<class_6880<class_1320>, Double> values = new LinkedHashMap<>();

        public class_5133 method_26868(class_6880<class_1320> attribute, double base) { values.put(attribute, base); return this; }
        public class_5132 method_26866() { return new class_5132(values); }
    }
}
