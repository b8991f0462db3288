// Stand-in for Minecraft's spawn placements (intermediary class_1317): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1317 {
    private class_1317() {}

    /** Whether a mob of a type may spawn at a spot. */
    @FunctionalInterface
    public interface class_4306<T extends class_1297> { boolean test(class_1299<T> type, class_5425 level, class_3730 reason, class_2338 pos, class_5819 random); }

    private static final Map<class_1299<?>, class_4306<?>> PREDICATES = new HashMap<>();
    private static final Map<class_1299<?>, class_9168> PLACEMENTS = new HashMap<>();

    public static <T extends class_1308> void method_20637(class_1299<T> type, class_9168 location, class_2902.class_2903 heightmap, class_4306<T> predicate) { PREDICATES.put(type, predicate); PLACEMENTS.put(type, location); }
    @SuppressWarnings("unchecked")
    public static <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 level, class_3730 reason, class_2338 pos, class_5819 random) {
        class_4306<T> predicate = (class_4306<T>) PREDICATES.get(type);
        return predicate == null || predicate.test(type, level, reason, pos, random);
    }
    /** Whether the spot suits the placement type the mob's type was registered with (any spot when it has none). */
    public static boolean method_56558(class_1299<?> type, class_4538 level, class_2338 pos) { return PLACEMENTS.getOrDefault(type, class_9169.field_48742).isSpawnPositionOk(level, pos); }
}
