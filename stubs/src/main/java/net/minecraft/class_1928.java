// Stand-in for Minecraft's game rules (intermediary class_1928): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    /** A rule key with its default value. */
    public static final class class_4313<T> {
        private final String name;
        private final T defaultValue;
        class_4313(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }
        @Override public String toString() { return name; }
    }

    public static final class_4313<Boolean> field_19388 = new class_4313<>("mobGriefing", true);
    public static final class_4313<Boolean> field_19390 = new class_4313<>("doMobSpawning", true);
    public static final class_4313<Integer> field_19399 = new class_4313<>("randomTickSpeed", 3);
    public static final class_4313<Boolean> field_19406 = new class_4313<>("doWeatherCycle", true);

    private final Map<class_4313<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T method_76185(class_4313<T> rule) { return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue; }
    public <T> void method_76186(class_4313<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
