// Stand-in for Minecraft's attribute instance (intermediary class_1324): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    private final class_6880<class_1320> attribute;
    private double base;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

    public class_1324(class_6880<class_1320> attribute, double base) { this.attribute = attribute; this.base = base; }

    public class_6880<class_1320> method_6198() { return attribute; }
    public double method_6201() { return base; }
    public void method_6192(double base) { this.base = base; }
    public class_1322 method_6199(class_2960 id) { return modifiers.get(id); }
    public boolean method_6200(class_2960 id) { return modifiers.remove(id) != null; }
    public void method_26835(class_1322 modifier) { modifiers.put(modifier.comp_2447(), modifier); }
    /** Host side: the modifiers (the stand-in start sends them to a joined player's client). */
    public java.util.Collection<class_1322> modifiers() { return modifiers.values(); }
    /** Takes on another instance's base value and modifiers (the client's copy, from the server's). */
    public void takeFrom(class_1324 other) { base = other.base; modifiers.clear(); modifiers.putAll(other.modifiers); }

    /** Base, plus flat modifiers, times (1 + sum of base-scaled ones), times each total-scaled one. */
    public double method_6194() {
        double v = base;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6328) v += m.comp_2449();
        double r = v;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6330) r += v * m.comp_2449();
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6331) r *= 1.0 + m.comp_2449();
        return attribute.comp_349().method_6165(r);
    }
}
