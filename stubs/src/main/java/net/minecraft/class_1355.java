// Stand-in for Minecraft's goal selector (intermediary class_1355): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class class_1355 {
    private final Set<class_4135> goals = new LinkedHashSet<>();

    public void method_6277(int priority, class_1352 goal) { goals.add(new class_4135(priority, goal)); }
    public void method_35113(Predicate<class_1352> filter) {
        for (class_4135 wrapped : new ArrayList<>(goals)) {
            if (filter.test(wrapped.method_19058())) { if (wrapped.method_19056()) wrapped.method_6270(); goals.remove(wrapped); }
        }
    }
    public Set<class_4135> method_35115() { return goals; }

    /** One selector tick: stop what can't go on, start what can, tick what runs. */
    void tickGoals() {
        for (class_4135 wrapped : new ArrayList<>(goals)) {
            if (wrapped.method_19056() && !wrapped.method_6266()) wrapped.method_6270();
        }
        for (class_4135 wrapped : new ArrayList<>(goals)) {
            if (!wrapped.method_19056() && wrapped.method_6264()) wrapped.method_6269();
        }
        for (class_4135 wrapped : new ArrayList<>(goals)) {
            if (wrapped.method_19056()) wrapped.method_6268();
        }
    }
}
