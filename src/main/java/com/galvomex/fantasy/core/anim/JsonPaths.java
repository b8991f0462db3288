package com.galvomex.fantasy.core.anim;

import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.regex.Pattern;

/**
 * Error messages in this package carry a <i>path</i> to the offending element.
 * These helpers build the path while a parser walks the tree.
 *
 * <p>The path uses JSONPath-flavoured syntax: {@code bones[7].cubes[2].size}.
 */
public final class JsonPaths {

    /**
     * Keys matching this pattern are written with a dot. The pattern allows ':' and '-' after the
     * first character, so "a-b" is plain but "1x" is bracketed.
     */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_:\\-]*");

    private JsonPaths() {
    }

    /** Appends an object key to a path. */
    public static String child(final String parent, final String key) {
        if (PLAIN_KEY.matcher(key).matches()) {
            // An empty parent means the top level, so no leading dot is added. child("", "bones")
            // gives "bones", and child("bones[7]", "cubes") gives "bones[7].cubes".
            return parent.isEmpty() ? key : parent + "." + key;
        }
        // Keys that are not plain identifiers are written in quoted bracket form.
        return parent + "[\"" + key + "\"]";
    }

    /** Appends an array index to a path. */
    public static String index(final String parent, final int index) {
        return parent + "[" + index + "]";
    }

    /**
     * Parses text as JSON, turning Gson's exception into a
     * {@link DefinitionException} that carries the source.
     *
     * @param text   the JSON text
     * @param source the file it came from, for error messages
     */
    public static JsonElement parse(final String text, final String source) {
        try {
            return JsonParser.parseString(text);
        } catch (final JsonParseException e) {
            // The path is empty because a syntax error has no tree position. Gson's message and
            // the kept cause say where the failure was.
            throw new DefinitionException(source, "", "invalid JSON: " + e.getMessage(), e);
        }
    }
}
