package com.galvomex.fantasy.core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** Lays one JSON object over another. */
public final class JsonMerge {

    private JsonMerge() {
    }

    /**
     * A new object: {@code base} with {@code overlay} laid on top. Objects on both sides merge
     * key by key; any other overlay value (array, primitive, null) replaces the base value.
     * Neither input is changed or shared with the result.
     */
    public static JsonObject deepMerge(JsonObject base, JsonObject overlay) {
        JsonObject merged = base.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overlay.entrySet()) {
            JsonElement under = merged.get(entry.getKey());
            JsonElement over = entry.getValue();
            if (under != null && under.isJsonObject() && over.isJsonObject()) {
                merged.add(entry.getKey(), deepMerge(under.getAsJsonObject(), over.getAsJsonObject()));
            } else {
                merged.add(entry.getKey(), over.deepCopy());
            }
        }
        return merged;
    }
}
