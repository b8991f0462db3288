/*
 * Freezes the values of one schema's settings into an immutable map in schema order, and turns a
 * list of such snapshots into a compact binary message and back. capture and of coerce in-memory
 * values into the exact types the wire format knows. encode writes a file count, then for each
 * file an entry count and, per entry, the setting's full path and a type-tagged value. decode
 * pairs each file with the schema at the same position, looks settings up by path and checks each
 * value with accept. Both directions enforce the same caps on files, entries, list sizes and total
 * bytes.
 */
package com.galvomex.fantasy.core.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One consistent set of values for a group of setting files, small enough to send over a
 * connection.
 */
public final class SettingsSnapshot implements SettingsSource {

    /** Largest snapshot a sync message may carry, in bytes. */
    public static final int MAX_BYTES = 256 * 1024;
    /**
     * Eight files fit the single byte encode writes and decode reads unsigned.
     */
    static final int MAX_FILES = 8;
    /**
     * Fits the unsigned short each file's entry count is written as.
     */
    static final int MAX_VALUES = 8192;
    /**
     * Caps a string list both when normalising for encode and when reading a LIST tag.
     */
    static final int MAX_LIST_SIZE = 1024;

    /**
     * Wire type tags. Enum choices and plain text share TEXT, so only the setting passed to accept
     * decides whether a name becomes a constant.
     */
    private static final byte BOOL = 0;
    private static final byte INT = 1;
    private static final byte DECIMAL = 2;
    private static final byte TEXT = 3;
    private static final byte LIST = 4;

    private final Map<Setting<?>, Object> values;

    private SettingsSnapshot(Map<Setting<?>, Object> values) {
        // The copy keeps the caller's insertion order (schema order) and stops later changes to
        // the caller's map from showing through.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Captures every setting value the source answers; values that fit no setting type are left out. */
    public static SettingsSnapshot capture(ConfigSchema schema, SettingsSource source) {
        Map<Setting<?>, Object> values = new LinkedHashMap<>();
        for (ConfigSchema.Section section : schema.sections()) {
            for (Setting<?> setting : section.settings()) {
                // A value that fits no type normalises to null and is omitted, so get later falls
                // back to the default.
                Object value = normalise(setting, source.get(setting));
                if (value != null) values.put(setting, value);
            }
        }
        return new SettingsSnapshot(values);
    }

    /** Freezes explicit values against a schema, normalised as in {@link #capture}; a setting the schema lacks is an error. */
    public static SettingsSnapshot of(ConfigSchema schema, Map<Setting<?>, ?> values) {
        Map<Setting<?>, Object> ordered = new LinkedHashMap<>();
        // Records every schema setting so keys outside the schema can be rejected after the
        // ordered pass.
        Set<Setting<?>> declared = new HashSet<>();
        for (ConfigSchema.Section section : schema.sections()) {
            for (Setting<?> setting : section.settings()) {
                declared.add(setting);
                // A key present but mapped to a value of the wrong type is dropped here rather
                // than rejected.
                if (values.containsKey(setting)) {
                    Object value = normalise(setting, values.get(setting));
                    if (value != null) ordered.put(setting, value);
                }
            }
        }
        for (Setting<?> setting : values.keySet()) {
            if (!declared.contains(setting)) {
                throw new IllegalArgumentException(setting.fullPath() + " is not a setting of this file");
            }
        }
        return new SettingsSnapshot(ordered);
    }

    /** The captured values, in schema order. */
    public Map<Setting<?>, Object> values() {
        return values;
    }

    /** The captured value, or the setting's own default if it was not in the snapshot. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Setting<T> setting) {
        Object value = values.get(setting);
        // Stored values are never null, so null here means the setting was absent from the
        // snapshot.
        return value != null ? (T) value : setting.defaultValue();
    }

    public int size() {
        return values.size();
    }

    @Override
    public boolean equals(Object other) {
        // Map equality ignores iteration order, so two snapshots with the same entries are equal
        // whichever order built them.
        return other instanceof SettingsSnapshot that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** Encodes snapshots for sending. */
    public static byte[] encode(List<SettingsSnapshot> files) {
        // Checked before writing because the count goes out as a single byte.
        if (files.size() > MAX_FILES) {
            throw new IllegalArgumentException(files.size() + " files, more than " + MAX_FILES);
        }
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(files.size());
            for (SettingsSnapshot file : files) {
                if (file.values.size() > MAX_VALUES) {
                    throw new IllegalArgumentException(file.values.size() + " settings in one file");
                }
                out.writeShort(file.values.size());
                for (var entry : file.values.entrySet()) {
                    // A path longer than writeUTF allows raises UTFDataFormatException, which
                    // surfaces as UncheckedIOException.
                    out.writeUTF(entry.getKey().fullPath());
                    write(out, entry.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The byte limit can only be judged once everything is written. For example, eight files
        // at the value cap can pass every count check and still exceed 256 KiB.
        if (bytes.size() > MAX_BYTES) {
            throw new IllegalArgumentException("settings take " + bytes.size() + " bytes, more than "
                    + MAX_BYTES);
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes snapshots against the schemas they belong to, dropping every value that is no
     * longer a setting or does not fit its range.
     */
    public static List<SettingsSnapshot> decode(List<ConfigSchema> schemas, byte[] data) {
        if (data.length > MAX_BYTES) {
            throw new IllegalArgumentException("settings of " + data.length + " bytes, more than "
                    + MAX_BYTES);
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Read unsigned so that a count byte of 200 is seen as 200 and rejected, not read as a
            // negative number.
            int fileCount = in.readUnsignedByte();
            if (fileCount > MAX_FILES) {
                throw new IllegalArgumentException(fileCount + " settings files");
            }
            List<SettingsSnapshot> files = new ArrayList<>();
            for (int f = 0; f < fileCount; f++) {
                // File f pairs with schema f. Files past the last schema get an empty lookup, so
                // their entries are still read and discarded to keep the stream aligned.
                Map<String, Setting<?>> settings = f < schemas.size() ? byPath(schemas.get(f)) : Map.of();
                int count = in.readUnsignedShort();
                if (count > MAX_VALUES) {
                    throw new IllegalArgumentException(count + " settings in one file");
                }
                Map<Setting<?>, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    Setting<?> setting = settings.get(in.readUTF());
                    // read runs exactly once per entry, so an unknown path still consumes its
                    // value bytes.
                    Object value = setting != null ? accept(setting, read(in)) : read(in);
                    if (setting != null && value != null) values.put(setting, value);
                }
                // Files with no matching schema are parsed for alignment but not returned.
                if (f < schemas.size()) files.add(new SettingsSnapshot(values));
            }
            // On a byte array stream this is exactly the unread remainder, so trailing bytes make
            // the whole message invalid.
            if (in.available() > 0) {
                throw new IllegalArgumentException(in.available() + " bytes left over");
            }
            // Schemas the data carries no file for get an empty snapshot.
            while (files.size() < schemas.size()) {
                files.add(new SettingsSnapshot(Map.of()));
            }
            return List.copyOf(files);
        } catch (IOException e) {
            // Truncated data ends in EOFException and is reported like every other rejection.
            // IllegalArgumentExceptions thrown inside pass through this catch unchanged.
            throw new IllegalArgumentException("Corrupt settings", e);
        }
    }

    /**
     * If two settings share a full path, the last one declared wins the lookup.
     */
    private static Map<String, Setting<?>> byPath(ConfigSchema schema) {
        Map<String, Setting<?>> settings = new HashMap<>();
        for (ConfigSchema.Section section : schema.sections()) {
            for (Setting<?> setting : section.settings()) {
                settings.put(setting.fullPath(), setting);
            }
        }
        return settings;
    }

    /**
     * Only the types normalise produces reach here. Enum is tested before String so a choice
     * travels as its constant name.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Boolean bool) {
            out.writeByte(BOOL);
            out.writeBoolean(bool);
        } else if (value instanceof Integer number) {
            out.writeByte(INT);
            out.writeInt(number);
        } else if (value instanceof Double decimal) {
            out.writeByte(DECIMAL);
            out.writeDouble(decimal);
        } else if (value instanceof Enum<?> choice) {
            out.writeByte(TEXT);
            out.writeUTF(choice.name());
        } else if (value instanceof String text) {
            out.writeByte(TEXT);
            out.writeUTF(text);
        } else if (value instanceof List<?> list) {
            out.writeByte(LIST);
            out.writeShort(list.size());
            // The cast relies on normalise having already kept only lists made wholly of strings.
            for (Object element : list) out.writeUTF((String) element);
        } else {
            throw new IllegalArgumentException("Can't send a setting of " + value.getClass());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte type = in.readByte();
        return switch (type) {
            case BOOL -> in.readBoolean();
            case INT -> in.readInt();
            case DECIMAL -> in.readDouble();
            case TEXT -> in.readUTF();
            case LIST -> {
                // The size is read unsigned and checked before allocating, so a hostile size
                // cannot force a 65535-slot list.
                int size = in.readUnsignedShort();
                if (size > MAX_LIST_SIZE) {
                    throw new IllegalArgumentException("a list of " + size + " strings");
                }
                List<String> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(in.readUTF());
                yield List.copyOf(list);
            }
            default -> throw new IllegalArgumentException("unknown setting type " + type);
        };
    }

    /** Coerces an in-memory value into the exact JVM type its setting reads back, or null when it fits nothing. */
    private static Object normalise(Setting<?> setting, Object value) {
        if (setting instanceof Setting.Bool) {
            return value instanceof Boolean ? value : null;
        } else if (setting instanceof Setting.Int) {
            // Any Number is truncated by intValue, so 2.7 becomes 2. Min and max are not checked
            // here; ranges are enforced only by accept on decode.
            return value instanceof Number number ? number.intValue() : null;
        } else if (setting instanceof Setting.Decimal) {
            return value instanceof Number number ? number.doubleValue() : null;
        } else if (setting instanceof Setting.Choice<?> choice) {
            return choice.type().isInstance(value) ? value : null;
        } else if (setting instanceof Setting.Text) {
            return value instanceof String text && fits(text) ? text : null;
        } else if (setting instanceof Setting.Strings && value instanceof List<?> list
                && list.size() <= MAX_LIST_SIZE) {
            List<String> strings = new ArrayList<>(list.size());
            for (Object element : list) {
                // One non-string or over-long element rejects the whole list rather than just that
                // element.
                if (element instanceof String text && fits(text)) strings.add(text);
                else return null;
            }
            return List.copyOf(strings);
        }
        return null;
    }

    /** DataOutputStream.writeUTF carries at most 0xFFFF bytes of modified UTF-8, where a char takes at most 3 bytes, so 21845 chars always fit; anything longer is dropped rather than sent truncated. */
    private static boolean fits(String text) {
        return text.length() <= 21845;
    }

    /** Checks a decoded wire value against its setting's type and range, or null when it fits nothing. */
    private static Object accept(Setting<?> setting, Object value) {
        // Requires the exact wire type: a DECIMAL value sent for an Int setting is dropped, not
        // converted.
        if (setting instanceof Setting.Bool) return value instanceof Boolean ? value : null;
        if (setting instanceof Setting.Int number) {
            return value instanceof Integer read && read >= number.min() && read <= number.max()
                    ? read : null;
        }
        if (setting instanceof Setting.Decimal decimal) {
            // NaN fails both comparisons, so it is always dropped.
            return value instanceof Double read && read >= decimal.min() && read <= decimal.max()
                    ? read : null;
        }
        if (setting instanceof Setting.Text text) {
            return value instanceof String read && read.length() <= text.maxLength() ? read : null;
        }
        // No further check is needed here, because read already capped the size and built an
        // immutable list of strings.
        if (setting instanceof Setting.Strings) return value instanceof List<?> ? value : null;
        // The name must match a constant exactly. An unknown or renamed constant yields null, and
        // get then falls back to the default.
        if (setting instanceof Setting.Choice<?> choice && value instanceof String name) {
            for (Enum<?> constant : choice.type().getEnumConstants()) {
                if (constant.name().equals(name)) return constant;
            }
        }
        return null;
    }
}
