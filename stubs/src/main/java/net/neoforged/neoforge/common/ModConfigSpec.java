// Stand-in for NeoForge's ModConfigSpec (not the real loader): a built set of config values with defaults, ranges and comments, read from the loaded file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;
import net.neoforged.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Builder gathers values with paths, defaults, validators and comments into an in-memory
 * layout. The built spec checks and repairs a loaded file against those values, and each value
 * reads that file through the spec bound to it at build.
 */
public class ModConfigSpec extends UnmodifiableConfigWrapper<UnmodifiableConfig> implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private ILoadedConfig loaded;

    private ModConfigSpec(Config layout, List<ConfigValue<?>> values) {
        super(layout);
        this.values = values;
    }

    public boolean isLoaded() { return loaded != null; }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.test(config.get(value.path))) return false;
        }
        return true;
    }

    /** Missing or invalid values are put back to their defaults; comments are written. */
    @Override
    public void correct(CommentedConfig config) {
        // Only values the spec defines are repaired; keys it does not define stay in the file,
        // while NeoForge removes them.
        for (ConfigValue<?> value : values) {
            if (!value.test(config.get(value.path))) config.set(value.path, value.storedDefault());
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loaded = config;
    }

    public static class Builder {
        private final Config layout = Config.inMemory();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String comment) { this.comment.add(comment); return this; }
        /**
         * The translation key is dropped, unlike NeoForge, which keeps it on the next value for
         * its config screen.
         */
        public Builder translation(String translationKey) { return this; }
        /**
         * Pending comments are cleared here, so a comment written before push is lost, unlike
         * NeoForge, which attaches it to the pushed section.
         */
        public Builder push(String name) { path.add(name); comment.clear(); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(key, defaultValue, type::isInstance);
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, key, defaultValue, validator));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(this, key, defaultValue, v -> v instanceof Number n && n.intValue() == n.doubleValue() && n.intValue() >= min && n.intValue() <= max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, key, defaultValue, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(this, key, defaultValue, type));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            layout.set(value.path, value.storedDefault());
            values.add(value);
            comment.clear();
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(layout, List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Predicate<Object> validator;
        ModConfigSpec spec;

        ConfigValue(Builder builder, String key, T defaultValue, Predicate<Object> validator) {
            List<String> full = new ArrayList<>(builder.path);
            full.add(key);
            this.path = List.copyOf(full);
            this.defaultValue = defaultValue;
            this.comment = builder.comment.isEmpty() ? null : String.join("\n", builder.comment);
            this.validator = validator;
        }

        boolean test(Object stored) { return stored != null && validator.test(stored); }
        Object stored(T value) { return value; }
        Object storedDefault() { return stored(defaultValue); }

        @SuppressWarnings("unchecked")
        T convert(Object stored) { return (T) stored; }

        /** The loaded value; throws while the config is not loaded. */
        public T get() {
            if (spec == null || spec.loaded == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            Object stored = spec.loaded.config().get(path);
            return test(stored) ? convert(stored) : defaultValue;
        }

        public void set(T value) {
            if (spec == null || spec.loaded == null) throw new IllegalStateException("Cannot set config value before config is loaded");
            spec.loaded.config().set(path, stored(value));
        }

        public void save() {
            if (spec != null && spec.loaded != null) spec.loaded.save();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String key, Integer defaultValue, Predicate<Object> validator) { super(builder, key, defaultValue, validator); }
        @Override Integer convert(Object stored) { return ((Number) stored).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String key, Double defaultValue, Predicate<Object> validator) { super(builder, key, defaultValue, validator); }
        @Override Double convert(Object stored) { return ((Number) stored).doubleValue(); }
    }

    /** Stored in the file by the constant's name. */
    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(Builder builder, String key, E defaultValue, Class<E> type) {
            super(builder, key, defaultValue, v -> v instanceof Enum<?> || v instanceof String s && constant(type, s) != null);
            this.type = type;
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name) {
            for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(name)) return e;
            return null;
        }

        @Override Object stored(E value) { return value.name(); }
        @Override E convert(Object stored) { return stored instanceof Enum<?> e ? type.cast(e) : constant(type, (String) stored); }
    }
}
