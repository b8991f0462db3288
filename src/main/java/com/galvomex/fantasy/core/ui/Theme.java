package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A complete look for the menus: fonts, how text is dressed, colours, surface skins and sprites.
 *
 * <p>Every section may be absent. Every theme but {@link #VANILLA} has a parent, which is
 * Vanilla unless the theme names another.
 *
 * @param id          the theme's identity
 * @param name        what the menu shows
 * @param description a sentence for the same place
 * @param icon        an optional icon
 * @param parent      the theme this one inherits from; always present after parsing, except
 *                    for {@link #VANILLA}
 * @param fonts       category → font ({@link ThemeKeys#FONTS})
 * @param text        category → how its text looks ({@link ThemeKeys#TEXT})
 * @param colors      category → ARGB ({@link ThemeKeys#COLORS})
 * @param skins       surface → skin ({@link ThemeKeys#isSkinKey})
 * @param sprites     sprite → art ({@link ThemeKeys#SPRITES})
 */
public record Theme(Id id, String name, String description, Optional<Id> icon, Optional<Id> parent,
        Map<String, Id> fonts, Map<String, TextStyle> text, Map<String, Integer> colors,
        Map<String, Skin> skins, Map<String, ThemeSprite> sprites) {

    /** The schema revision this build reads. */
    public static final int SCHEMA = 1;

    /** The root theme, and the only theme that has no parent. */
    public static final Id VANILLA = Id.fantasy("vanilla");

    /** Defensive copies. */
    public Theme {
        // Map.copyOf refuses null keys and values and does not keep the insertion order of the
        // LinkedHashMaps, so section order is not preserved.
        fonts = Map.copyOf(fonts);
        text = Map.copyOf(text);
        colors = Map.copyOf(colors);
        skins = Map.copyOf(skins);
        sprites = Map.copyOf(sprites);
    }

    /**
     * Parse a theme document. Documents of a newer schema than {@link #SCHEMA} are refused.
     *
     * @param id   the theme's identity
     * @param json the document
     * @throws DefinitionException naming this theme and the offending path
     */
    public static Theme parse(Id id, JsonElement json) {
        // Every error names the theme by its id.
        String source = id.toString();
        JsonObjectReader r = JsonObjectReader.root(json, source);

        // A missing schema counts as this one. Older schemas are read; newer ones are refused
        // below.
        int schema = r.integer("schema", SCHEMA, 1, 1000);
        if (schema > SCHEMA) {
            throw r.error("schema", "this theme needs a newer Fantasy Mounts (schema " + schema
                    + ", this version reads " + SCHEMA + ")");
        }
        String name = r.string("name");
        String description = r.string("description", "");
        // A bare icon id is taken in the minecraft namespace, and a bare parent in fantasy.
        Optional<Id> icon = r.optionalId("icon", "minecraft");
        // Every theme but Vanilla has a parent, Vanilla by default, so inheritance always ends
        // at Vanilla.
        Optional<Id> parent = r.optionalId("parent", "fantasy");
        // Order matters here. The default parent is added only for non-Vanilla themes, so the next
        // check fires only when Vanilla names a parent itself.
        if (parent.isEmpty() && !id.equals(VANILLA)) {
            parent = Optional.of(VANILLA);
        }
        if (parent.isPresent() && id.equals(VANILLA)) {
            throw r.error("parent", "Vanilla is the root of every theme and can't have a parent");
        }
        if (parent.isPresent() && parent.get().equals(id)) {
            throw r.error("parent", "a theme can't be its own parent");
        }

        Map<String, Id> fonts = new LinkedHashMap<>();
        entries(r, "fonts", ThemeKeys.FONTS, (key, value, path) -> {
            // A font must be a string naming an id, and a bare id is taken in the minecraft
            // namespace. Id.parse failures become DefinitionExceptions carrying the entry's path.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new DefinitionException(source, path,
                        "expected a font id but got " + value);
            }
            try {
                fonts.put(key, Id.parse(value.getAsString(), "minecraft"));
            } catch (IllegalArgumentException e) {
                throw new DefinitionException(source, path, "not a font id: " + e.getMessage());
            }
        });

        Map<String, TextStyle> text = new LinkedHashMap<>();
        entries(r, "text", ThemeKeys.TEXT, (key, value, path) ->
                text.put(key, TextStyle.parse(value, source, path)));

        Map<String, Integer> colors = new LinkedHashMap<>();
        entries(r, "colors", ThemeKeys.COLORS, (key, value, path) ->
                colors.put(key, Skin.colour(value, source, path)));

        Map<String, Skin> skins = new LinkedHashMap<>();
        // Skin keys may carry a state after a dot, so they are checked with isSkinKey rather
        // than against a fixed key list.
        entries(r, "skins", null, (key, value, path) -> {
            // entries lets skin keys through unchecked because allowed is null, so each is checked
            // here. The error lists the known skins and states, sorted for reading.
            if (!ThemeKeys.isSkinKey(key)) {
                throw new DefinitionException(source, path,
                        "not a skin this version paints (check the spelling: skins are "
                                + ThemeKeys.SKINS.stream().sorted().toList() + ", states after a dot are "
                                + ThemeKeys.STATES.stream().sorted().toList() + ")");
            }
            skins.put(key, Skin.parse(value, source, path));
        });

        Map<String, ThemeSprite> sprites = new LinkedHashMap<>();
        if (r.has("sprites")) {
            Map<String, ThemeSprite> read = r.objectMap("sprites", ThemeSprite::parse);
            // Sprite keys are checked only after objectMap returns, and the error path is built by
            // hand as sprites.<key>.
            for (Map.Entry<String, ThemeSprite> entry : read.entrySet()) {
                if (!ThemeKeys.SPRITES.contains(entry.getKey())) {
                    throw new DefinitionException(source, "sprites." + entry.getKey(),
                            "not a sprite this version draws (sprites are "
                                    + ThemeKeys.SPRITES.stream().sorted().toList() + ")");
                }
                sprites.put(entry.getKey(), entry.getValue());
            }
        } else {
            // An absent section is marked read, as entries does.
            r.ignore("sprites");
        }
        // finish runs last, after every section has been read.
        r.finish();
        return new Theme(id, name, description, icon, parent, fonts, text, colors, skins, sprites);
    }

    /**
     * Read the optional object {@code key}, rejecting entry keys outside {@code allowed}
     * ({@code null} allows any) and handing each entry to {@code entry}.
     */
    private static void entries(JsonObjectReader r, String key, Set<String> allowed, Entry entry) {
        // An absent section is marked read and adds nothing.
        if (!r.has(key)) {
            r.ignore(key);
            return;
        }
        JsonObjectReader object = r.object(key);
        for (Map.Entry<String, JsonElement> e : object.raw().entrySet()) {
            String path = object.childPath(e.getKey());
            // A null allowed set lets every key through to the entry callback.
            if (allowed != null && !allowed.contains(e.getKey())) {
                throw new DefinitionException(r.source(), path, "unknown " + key + " key (known: "
                        + allowed.stream().sorted().toList() + ")");
            }
            // Mark the entry as read before handing it on.
            object.ignore(e.getKey());
            entry.accept(e.getKey(), e.getValue(), path);
        }
        // Finished only after each entry has been marked read above.
        object.finish();
    }

    @FunctionalInterface
    private interface Entry {
        void accept(String key, JsonElement value, String path);
    }
}
