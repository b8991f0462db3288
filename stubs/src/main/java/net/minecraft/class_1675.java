// Stand-in for Minecraft's projectile helpers (intermediary class_1675): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {}

    /** The nearest entity in the box that the filter accepts (no ray test), or null. */
    public static class_3966 method_18075(class_1297 from, class_243 start, class_243 end, class_238 box, Predicate<class_1297> filter, double maxDistanceSq) {
        class_1297 best = null;
        double bestDistance = maxDistanceSq;
        for (class_1297 e : from.method_73183().method_8333(from, box, filter)) {
            double d = start.method_1025(e.method_73189());
            if (d <= bestDistance) { bestDistance = d; best = e; }
        }
        return best == null ? null : new class_3966(best, best.method_73189());
    }
}
