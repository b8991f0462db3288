/*
 * Turns a schema into calls on a sink and collects the handle the sink returns for each setting.
 * It walks the sections in order, opening and closing nested path nodes so each setting is defined
 * under its section's path. The same handle map then backs a SettingsSource. Reads go through get
 * and fall back to the setting's default until ready reports true. Writes pass the writable checks
 * and then run put and save inside the hold wrapper, and setAll batches them, saving once per
 * attempt and checking each value by reading it back.
 */
package com.galvomex.fantasy.core.config;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Writes a {@link ConfigSchema} into a sink and hands back the typed handles as one map.
 */
public final class ConfigSchemaWriter {

    /** How many times {@code setAll} applies changes that did not read back as written. */
    static final int APPLY_ATTEMPTS = 3;

    private ConfigSchemaWriter() {}

    /**
     * Going from an open path [a, b] to [a, c] gives common = 1, pops once and pushes only c. A
     * later section with exactly the same path pushes nothing and reuses the node, so its own
     * section comment is never written.
     */
    public static <V> Map<Setting<?>, V> write(ConfigSchema schema, ConfigSpecSink<V> sink) {
        var handles = new LinkedHashMap<Setting<?>, V>();
        List<String> open = List.of();
        for (var section : schema.sections()) {
            // Only open what is not already open, so sections that share a path share a node.
            int common = 0;
            while (common < open.size() && common < section.path().size()
                    && open.get(common).equals(section.path().get(common))) common++;
            for (int i = open.size(); i > common; i--) sink.pop();
            for (int i = common; i < section.path().size(); i++) {
                // Only the deepest node of a section's path carries the section comment; the nodes
                // above it are pushed with null.
                String header = (i == section.path().size() - 1) ? section.comment() : null;
                sink.push(section.path().get(i), header);
            }
            open = section.path();
            for (var setting : section.settings()) {
                // describe has to come right before the define call, because the sink attaches it
                // to the value defined next.
                sink.describe(setting.comment(), setting.translationKey());
                handles.put(setting, define(sink, setting));
            }
        }
        // Closes whatever the last section left open, so every push is matched by a pop; an empty
        // schema pops nothing.
        for (int i = 0; i < open.size(); i++) sink.pop();
        return handles;
    }

    /**
     * Dispatches on the record type. A null setting matches no check and ends in the exception.
     */
    private static <V> V define(ConfigSpecSink<V> sink, Setting<?> any) {
        if (any instanceof Setting.Bool s) return sink.bool(s.key(), s.defaultValue());
        if (any instanceof Setting.Int s) return sink.integer(s.key(), s.defaultValue(), s.min(), s.max());
        if (any instanceof Setting.Decimal s) return sink.decimal(s.key(), s.defaultValue(), s.min(), s.max());
        if (any instanceof Setting.Choice<?> s) return choice(sink, s);
        if (any instanceof Setting.Text s) return sink.text(s.key(), s.defaultValue(), s.maxLength());
        if (any instanceof Setting.Strings s) return sink.strings(s.key(), s.defaultValue());
        throw new IllegalArgumentException("Unsupported setting " + any);
    }

    /**
     * A separate generic method binds the enum type E out of the wildcard Choice<?>, so that
     * sink.choice gets a typed default.
     */
    private static <V, E extends Enum<E>> V choice(ConfigSpecSink<V> sink, Setting.Choice<E> choice) {
        return sink.choice(choice.key(), choice.defaultValue());
    }

    /** A read-only source over the given handles. */
    public static <V> SettingsSource source(Map<Setting<?>, V> handles, BooleanSupplier ready, Function<V, Object> get) {
        return source(handles, ready, get, null);
    }

    public static <V> SettingsSource source(Map<Setting<?>, V> handles, BooleanSupplier ready,
                                             Function<V, Object> get, BiConsumer<V, Object> put) {
        return source(handles, ready, get, put, null);
    }

    /**
     * Adds the write-back half: {@code save} persists a handle after it has been set.
     */
    public static <V> SettingsSource source(Map<Setting<?>, V> handles, BooleanSupplier ready,
                                             Function<V, Object> get, BiConsumer<V, Object> put,
                                             Consumer<V> save) {
        return source(handles, ready, get, put, save, Runnable::run);
    }

    /** How one change is applied. */
    @FunctionalInterface
    public interface Writes {
        void run(Runnable change);
    }

    /**
     * Every write runs through {@code hold}. {@code setAll} applies all changes, saves once and
     * verifies each value by reading it back, retrying up to {@link #APPLY_ATTEMPTS} times; if a
     * step throws, the previous values are put back and nothing is reported as written.
     */
    public static <V> SettingsSource source(Map<Setting<?>, V> handles, BooleanSupplier ready,
                                             Function<V, Object> get, BiConsumer<V, Object> put, Consumer<V> save,
                                             Writes hold) {
        // Later changes to the caller's map do not change which settings this source serves.
        // Map.copyOf throws on null keys or values.
        var owned = Map.copyOf(handles);
        return new SettingsSource() {
            @Override public boolean loaded() { return ready.getAsBoolean(); }

            /** Returns the handle if this value may be written, without changing anything. */
            private V writable(Setting<?> setting, Object value) {
                var handle = owned.get(setting);
                // A missing handle means the setting is not in this source, and a null put makes
                // the source read-only. Nothing is written before ready reports true.
                if (put == null || handle == null || !ready.getAsBoolean()) return null;
                // Over-long text is refused rather than cut short; a value that is not a String
                // skips this check.
                if (setting instanceof Setting.Text text && value instanceof String s && s.length() > text.maxLength()) {
                    return null;
                }
                return handle;
            }

            @Override
            public <T> boolean set(Setting<T> setting, T value) {
                var handle = writable(setting, value);
                if (handle == null) return false;
                // put and save run together inside one hold call. Returning true means the write
                // was admitted, not that it read back equal.
                hold.run(() -> {
                    put.accept(handle, value);
                    if (save != null) save.accept(handle);
                });
                return true;
            }

            @Override
            public Set<Setting<?>> setAll(Map<Setting<?>, ?> wanted) {
                // Without a save step, the batch is left to the interface's default setAll.
                if (save == null) return SettingsSource.super.setAll(wanted);
                var admitted = new LinkedHashMap<Setting<?>, V>();
                var apply = new LinkedHashMap<V, Object>();
                for (var entry : wanted.entrySet()) {
                    var handle = writable(entry.getKey(), entry.getValue());
                    if (handle != null) {
                        admitted.put(entry.getKey(), handle);
                        apply.put(handle, entry.getValue());
                    }
                }
                if (apply.isEmpty()) return Set.of();
                // save is called once per attempt, with one admitted handle, rather than once for
                // each handle.
                var anyHandle = apply.keySet().iterator().next();
                // The values being replaced, read before anything is touched, to undo a partial write.
                var undo = new LinkedHashMap<V, Object>();
                var failed = new HashSet<V>();
                try {
                    hold.run(() -> {
                        // The previous values are read inside hold, before the first put, so undo
                        // holds what the writes replace.
                        apply.keySet().forEach(handle -> undo.put(handle, get.apply(handle)));
                        try {
                            // A value that reads back differently on all three passes is still in
                            // failed after the loop. The lambda then returns normally, and that
                            // setting keeps its last put value but is left out of the result.
                            for (int attempt = 1; attempt <= APPLY_ATTEMPTS; attempt++) {
                                apply.forEach(put);
                                save.accept(anyHandle);
                                failed.clear();
                                apply.forEach((handle, value) -> {
                                    if (!Objects.equals(get.apply(handle), value)) failed.add(handle);
                                });
                                if (failed.isEmpty()) return;
                            }
                        } catch (RuntimeException failure) {
                            try {
                                // Restoring only calls put, without a save. A failure while
                                // restoring is attached to the original exception instead of
                                // replacing it.
                                undo.forEach(put);
                            } catch (RuntimeException undoFailed) {
                                failure.addSuppressed(undoFailed);
                            }
                            throw failure;
                        }
                    });
                } catch (RuntimeException e) {
                    // Any runtime failure, including one thrown by hold itself, reports nothing as
                    // written.
                    return Set.of();
                }
                var written = new LinkedHashSet<Setting<?>>();
                // Follows the order of wanted. If two settings share a handle, apply keeps only
                // the later value, yet both are reported when that handle checks out.
                admitted.forEach((setting, handle) -> {
                    if (!failed.contains(handle)) written.add(setting);
                });
                return written;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Setting<T> setting) {
                var handle = owned.get(setting);
                // The cast is unchecked, so the value behind the handle must really be a T.
                return handle == null || !ready.getAsBoolean() ? setting.defaultValue() : (T) get.apply(handle);
            }
        };
    }
}
