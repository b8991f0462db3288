package com.galvomex.fantasy.core.json;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Strict, path-tracking access to one JSON object. A reader is created per
 * object, consumed field by field, and finished; whatever it never touched is
 * an error, so a misspelled key fails instead of silently falling back to a
 * default.
 *
 * <p>Errors throw {@link DefinitionException} carrying the source file and the
 * dotted field path; nested readers extend the path, list elements index it.
 */
public final class JsonObjectReader {

    private final JsonObject object;
    private final String source;
    private final String path;
    /**
     * Holds keys marked read, including ones absent from the object. finish only compares against
     * keys actually present, so extras are harmless.
     */
    private final Set<String> consumed = new LinkedHashSet<>();
    /**
     * Null means numbers are not logged.
     */
    private Map<String, NumberParam> numberLog;

    public JsonObjectReader(JsonObject object, String source, String path) {
        this.object = object;
        this.source = source;
        this.path = path;
    }

    /** The root reader for a whole document, which must be an object. */
    public static JsonObjectReader root(JsonElement element, String source) {
        // A JSON null, array or primitive at the top level is rejected here too.
        if (element == null || !element.isJsonObject()) {
            throw new DefinitionException(source, "", "expected a JSON object at the top level");
        }
        // The root path is empty, so child paths start without a leading dot.
        return new JsonObjectReader(element.getAsJsonObject(), source, "");
    }

    public String source() {
        return source;
    }

    public String path() {
        return path;
    }

    /**
     * The backing JsonObject, for handing a sub-tree to a sub-parser that does
     * its own reading. Reading through this directly bypasses the consumption
     * tracking, so use it only once this reader has marked the sub-tree consumed.
     */
    public JsonObject raw() {
        return object;
    }

    /**
     * One number as it was read: the value, the allowed {@code min}/{@code max}
     * range, and whether it must be a whole number.
     */
    public record NumberParam(double value, double min, double max, boolean integer) {
        /** Scale the base value by {@code factor}, keeping integer-ness and the clamp. */
        public double scaled(double factor) {
            // E.g. value 3, factor 1.5, integer: rint(4.5) gives 4 (ties round to even), then the
            // result is clamped to [min, max].
            double scaled = value * factor;
            if (integer) scaled = Math.rint(scaled);
            return Math.max(min, Math.min(max, scaled));
        }
    }

    /**
     * Start recording every {@link #number} / {@link #integer} this reader reads
     * into {@code log}, keyed by field name, returning the same reader so it
     * chains onto a reader expression. The map is the caller's to inspect afterwards.
     */
    public JsonObjectReader logNumbers(Map<String, NumberParam> log) {
        // Replaces any earlier log; passing null stops logging. Only the reference is held, and
        // entries are written into the caller's map.
        this.numberLog = log;
        return this;
    }

    /** Whether the field exists and is not JSON null; marks no consumption. */
    public boolean has(String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    /** Marks the field consumed without reading it. */
    public void ignore(String key) {
        consumed.add(key);
    }

    /** The nested path of a field, for producing downstream definition errors. */
    public String childPath(String key) {
        // E.g. "" plus "stats" gives "stats"; "stats" plus "speed" gives "stats.speed".
        return path.isEmpty() ? key : path + "." + key;
    }

    /** An error pointing at a field of this object (or the object, for key == null). */
    public DefinitionException error(String key, String detail) {
        return new DefinitionException(source, key == null ? path : childPath(key), detail);
    }

    private JsonElement take(String key) {
        // Marked before the null check, so an explicit JSON null counts as read and is then
        // treated like an absent field.
        consumed.add(key);
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private JsonElement require(String key) {
        JsonElement element = take(key);
        if (element == null) {
            throw error(key, "is required");
        }
        return element;
    }

    // --- scalars ---

    public String string(String key) {
        return asString(require(key), key);
    }

    public String string(String key, String fallback) {
        JsonElement value = take(key);
        // The fallback covers only absent or null values; a present non-string still throws.
        return value == null ? fallback : asString(value, key);
    }

    public Optional<String> optionalString(String key) {
        JsonElement value = take(key);
        return value == null ? Optional.empty() : Optional.of(asString(value, key));
    }

    public boolean bool(String key, boolean fallback) {
        JsonElement value = take(key);
        if (value == null) {
            return fallback;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        // Strings such as "true" and numbers such as 1 are rejected.
        throw error(key, "expected true or false but got " + value);
    }

    public double number(String key) {
        double value = asNumber(require(key), key);
        // Logged with an unbounded range; a bounded overload overwrites this entry afterwards.
        log(key, value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
        return value;
    }

    public double number(String key, double fallback) {
        JsonElement value = take(key);
        double resolved = value == null ? fallback : asNumber(value, key);
        // An absent field logs its fallback, so the log holds every value the reader handed out.
        log(key, resolved, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
        return resolved;
    }

    public double number(String key, double fallback, double min, double max) {
        // The fallback is range-checked too. An out-of-range fallback throws even when the field
        // is absent.
        double value = number(key, fallback);
        if (value < min || value > max) {
            throw error(key, "must be between " + min + " and " + max + " but was " + value);
        }
        // Replaces the unbounded entry just logged with the real range.
        log(key, value, min, max, false);
        return value;
    }

    public int integer(String key, int fallback) {
        JsonElement value = take(key);
        int resolved = value == null ? fallback : asInteger(value, key);
        // Logged as a double with the int range as its bounds and integer set.
        log(key, resolved, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
        return resolved;
    }

    public int integer(String key, int fallback, int min, int max) {
        int value = integer(key, fallback);
        if (value < min || value > max) {
            throw error(key, "must be between " + min + " and " + max + " but was " + value);
        }
        log(key, value, min, max, true);
        return value;
    }

    private void log(String key, double value, double min, double max, boolean integer) {
        if (numberLog != null) {
            // A second read of the same key replaces its entry.
            numberLog.put(key, new NumberParam(value, min, max, integer));
        }
    }

    // --- identity and enums ---

    public Id id(String key, String defaultNamespace) {
        String raw = string(key);
        return parseId(key, raw, defaultNamespace);
    }

    public Optional<Id> optionalId(String key, String defaultNamespace) {
        return optionalString(key).map(raw -> parseId(key, raw, defaultNamespace));
    }

    /** A required field parsed as an {@link IdRef}. */
    public IdRef idRef(String key) {
        String raw = string(key);
        try {
            return IdRef.parse(raw);
        } catch (IllegalArgumentException e) {
            throw error(key, e.getMessage());
        }
    }

    public Optional<IdRef> optionalIdRef(String key) {
        return optionalString(key).map(raw -> {
            try {
                return IdRef.parse(raw);
            } catch (IllegalArgumentException e) {
                throw error(key, e.getMessage());
            }
        });
    }

    private Id parseId(String key, String raw, String defaultNamespace) {
        try {
            return Id.parse(raw, defaultNamespace);
        } catch (IllegalArgumentException e) {
            throw error(key, e.getMessage());
        }
    }

    public <E extends Enum<E>> E enumValue(String key, Class<E> type, E fallback) {
        JsonElement value = take(key);
        if (value == null) {
            return fallback;
        }
        String raw = asString(value, key);
        for (E constant : type.getEnumConstants()) {
            // Exact match against the lowercased constant name, so "HORSE" or " horse" fails.
            if (constant.name().toLowerCase(Locale.ROOT).equals(raw)) {
                return constant;
            }
        }
        // The error lists every accepted spelling in declaration order.
        List<String> allowed = new ArrayList<>();
        for (E constant : type.getEnumConstants()) {
            allowed.add(constant.name().toLowerCase(Locale.ROOT));
        }
        throw error(key, "unknown value \"" + raw + "\" (allowed: " + String.join(", ", allowed) + ")");
    }

    // --- vectors ---

    /** A required {@code [x, y, z]} array. */
    public Vec3 vec3(String key) {
        // array() requires the field and marks it consumed.
        JsonArray array = array(key);
        return asVec3(array, childPath(key));
    }

    public Vec3 vec3(String key, Vec3 fallback) {
        // Absent or null still marks the key consumed before returning the fallback.
        return has(key) ? vec3(key) : markAndReturn(key, fallback);
    }

    /** An optional array of {@code [x, y, z]} triples; absent reads as empty. */
    public List<Vec3> vec3List(String key) {
        if (!has(key)) {
            consumed.add(key);
            return List.of();
        }
        JsonArray array = array(key);
        List<Vec3> out = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            // E.g. "points[2]", built from this object's path.
            String elementPath = childPath(key) + "[" + i + "]";
            if (!array.get(i).isJsonArray()) {
                throw new DefinitionException(source, elementPath,
                        "expected [x, y, z] but got " + array.get(i));
            }
            out.add(asVec3(array.get(i).getAsJsonArray(), elementPath));
        }
        return List.copyOf(out);
    }

    private <T> T markAndReturn(String key, T value) {
        consumed.add(key);
        return value;
    }

    // --- structure ---

    public JsonObjectReader object(String key) {
        JsonElement value = require(key);
        if (!value.isJsonObject()) {
            throw error(key, "expected a JSON object but got " + value);
        }
        return new JsonObjectReader(value.getAsJsonObject(), source, childPath(key));
    }

    public Optional<JsonObjectReader> optionalObject(String key) {
        // Absent or null marks the key consumed; ofNullable(null) gives an empty Optional.
        return has(key) ? Optional.of(object(key)) : Optional.ofNullable(markAndReturn(key, null));
    }

    public JsonArray array(String key) {
        JsonElement value = require(key);
        if (!value.isJsonArray()) {
            throw error(key, "expected a JSON array but got " + value);
        }
        return value.getAsJsonArray();
    }

    /**
     * An optional array of objects, each read with its own strict reader; absent
     * fields read as empty.
     */
    public <T> List<T> objectList(String key, Function<JsonObjectReader, T> reader) {
        if (!has(key)) {
            consumed.add(key);
            return List.of();
        }
        JsonArray array = array(key);
        List<T> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            String elementPath = childPath(key) + "[" + i + "]";
            if (!element.isJsonObject()) {
                throw new DefinitionException(source, elementPath, "expected a JSON object but got " + element);
            }
            JsonObjectReader child = new JsonObjectReader(element.getAsJsonObject(), source, elementPath);
            // Finished right after its reader function, so stray keys in an entry fail with that
            // entry's indexed path. The function need not call finish itself.
            result.add(reader.apply(child));
            child.finish();
        }
        return List.copyOf(result);
    }

    public List<String> stringList(String key) {
        if (!has(key)) {
            consumed.add(key);
            return List.of();
        }
        JsonArray array = array(key);
        List<String> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            // The indexed key goes through error(), which prefixes this object's path. A null
            // element fails as "expected a string".
            result.add(asString(array.get(i), key + "[" + i + "]"));
        }
        return List.copyOf(result);
    }

    /**
     * Reads an optional object whose keys map to object values, one strict
     * reader per entry; absent fields read as empty.
     */
    public <T> Map<String, T> objectMap(String key, Function<JsonObjectReader, T> reader) {
        if (!has(key)) {
            consumed.add(key);
            return Map.of();
        }
        JsonObjectReader map = object(key);
        Map<String, T> result = new LinkedHashMap<>();
        // Keys are marked on the nested reader, so every map key counts as read. The LinkedHashMap
        // keeps the order the object iterates them.
        for (Map.Entry<String, JsonElement> entry : map.object.entrySet()) {
            map.consumed.add(entry.getKey());
            String entryPath = map.childPath(entry.getKey());
            if (!entry.getValue().isJsonObject()) {
                throw new DefinitionException(source, entryPath,
                        "expected a JSON object but got " + entry.getValue());
            }
            JsonObjectReader child = new JsonObjectReader(entry.getValue().getAsJsonObject(), source, entryPath);
            result.put(entry.getKey(), reader.apply(child));
            child.finish();
        }
        return result;
    }

    // --- completeness ---

    /**
     * Fails when any field was never read. Call it once the definition has been
     * fully consumed; the error lists every stray key at once.
     */
    public void finish() {
        // Sorted so the message is stable, e.g. "unknown fields [foo, spedd]".
        Set<String> unknown = new TreeSet<>(object.keySet());
        unknown.removeAll(consumed);
        if (!unknown.isEmpty()) {
            throw new DefinitionException(source, path,
                    "unknown field" + (unknown.size() > 1 ? "s " : " ") + unknown
                            + " (check the spelling; see docs/content/MOUNT_DEFINITION_GUIDE.md, or QUEST_GUIDE.md for quests)");
        }
    }

    // --- element coercion ---

    private String asString(JsonElement element, String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        throw error(key, "expected a string but got " + element);
    }

    private double asNumber(JsonElement element, String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double value = element.getAsDouble();
            // E.g. 1e400 reads as infinity and is rejected here.
            if (!Double.isFinite(value)) {
                throw error(key, "must be a finite number");
            }
            return value;
        }
        throw error(key, "expected a number but got " + element);
    }

    private int asInteger(JsonElement element, String key) {
        double value = asNumber(element, key);
        // E.g. 2.5 is rejected and 3.0 becomes 3. Values outside the int range throw rather than
        // saturating in the cast.
        if (value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw error(key, "expected a whole number but got " + element);
        }
        return (int) value;
    }

    private Vec3 asVec3(JsonArray array, String arrayPath) {
        // Exactly three elements, with no padding or truncation.
        if (array.size() != 3) {
            throw new DefinitionException(source, arrayPath,
                    "expected [x, y, z] but got " + array);
        }
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            JsonElement element = array.get(i);
            if (!(element instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                // The path indexes the bad component, e.g. "offset[1]".
                throw new DefinitionException(source, arrayPath + "[" + i + "]",
                        "expected a number but got " + element);
            }
            out[i] = element.getAsDouble();
        }
        return new Vec3(out[0], out[1], out[2]);
    }
}
