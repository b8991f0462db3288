// Stand-in for Minecraft's entity type (intermediary class_1299): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

public class class_1299<T extends class_1297> {
    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> { T create(class_1299<T> type, class_1937 level); }

    public static final class_1299<class_1538> field_6112 = new class_1300<class_1538>(class_1538::new, class_1311.field_17715).method_17687(0.0F, 0.0F).method_5905("lightning_bolt");

    private final class_4049<T> factory;
    private final class_1311 group;
    final float width, height;
    private final boolean fireImmune, summonable;
    private final Object key;

    private class_1299(class_4049<T> factory, class_1311 group, float width, float height, boolean fireImmune, boolean summonable, Object key) {
        this.factory = factory; this.group = group; this.width = width; this.height = height;
        this.fireImmune = fireImmune; this.summonable = summonable; this.key = key;
    }

    public T method_5883(class_1937 level, class_3730 reason) { return factory.create(this, level); }
    public float method_17685() { return width; }
    public class_1311 method_5891() { return group; }
    public boolean method_5896() { return summonable; }
    public class_238 method_58629(double x, double y, double z) { double w = width / 2.0; return new class_238(x - w, y, z - w, x + w, y + height, z + w); }
    @SuppressWarnings("unchecked")
    public class_6880.class_6883<class_1299<?>> method_40124() {
        return new class_6880.class_6883<>(class_5321.method_29179(class_7924.field_41266, method_5890(this)), this);
    }
    boolean fireImmune() { return fireImmune; }
    public class_2561 method_5897() {
        class_2960 id = method_5890(this);
        return class_2561.method_43471(id == null ? "entity." + key : "entity." + id.method_12836() + "." + id.method_12832());
    }
    @Override public String toString() { return String.valueOf(key); }

    public static class_2960 method_5890(class_1299<?> type) { return class_7923.field_41177.method_10221(type); }

    /** Builds the entity a saved input names under "id", with its saved state read in. */
    public static Optional<class_1297> method_17848(class_11368 input, class_1937 level, class_3730 reason) {
        Optional<class_1299<?>> type = input.method_71441("id").map(class_2960::method_12829).flatMap(class_7923.field_41177::method_17966);
        return type.isEmpty() ? Optional.empty() : method_72384(type.get(), input, level, reason);
    }
    public static Optional<class_1297> method_72384(class_1299<?> type, class_11368 input, class_1937 level, class_3730 reason) {
        class_1297 entity = type.method_5883(level, reason);
        if (entity == null) return Optional.empty();
        entity.method_5651(input);
        return Optional.of(entity);
    }
    public static class_1297 method_17842(class_11368 input, class_1937 level, class_3730 reason, Function<class_1297, class_1297> loaded) {
        return method_17848(input, level, reason).map(loaded).orElse(null);
    }

    /** Entity type builder. */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 group;
        private float width = 0.6F, height = 1.8F;
        private boolean fireImmune, summonable = true;

        private class_1300(class_4049<T> factory, class_1311 group) { this.factory = factory; this.group = group; }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 group) { return new class_1300<>(factory, group); }
        public class_1300<T> method_17687(float width, float height) { this.width = width; this.height = height; return this; }
        /**
         * Ignores the range and returns the builder unchanged, whereas the game's builder stores
         * it as the built type's tracking range.
         */
        public class_1300<T> method_27299(int range) { return this; }
        /**
         * Also ignored here, while the game's builder keeps it as the type's tracking update
         * interval.
         */
        public class_1300<T> method_27300(int interval) { return this; }
        public class_1300<T> method_19947() { fireImmune = true; return this; }
        public class_1300<T> method_5904() { summonable = false; return this; }
        public class_1300<T> method_5901() { return this; }
        public class_1299<T> method_5905(class_5321<class_1299<?>> key) { return new class_1299<>(factory, group, width, height, fireImmune, summonable, key); }
        public class_1299<T> method_5905(String key) { return new class_1299<>(factory, group, width, height, fireImmune, summonable, key); }
    }
}
