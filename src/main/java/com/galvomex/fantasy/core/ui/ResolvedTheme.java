package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A theme resolved against its ancestors: each key takes the value from the nearest theme
 * that sets it.
 */
public final class ResolvedTheme {

    private final Theme theme;
    private final List<Id> chain;
    private final Map<String, Id> fonts;
    private final Map<String, TextStyle> text;
    private final Map<String, Integer> colors;
    private final Map<String, Skin> skins;
    private final Map<String, ThemeSprite> sprites;

    /**
     * @param rootFirst theme and its ancestors, most distant first
     */
    ResolvedTheme(Theme theme, List<Theme> rootFirst) {
        this.theme = theme;
        // rootFirst must hold at least the root. The chain leaves out the root and lists the rest
        // nearest first, with this theme leading.
        List<Id> chain = new ArrayList<>(rootFirst.subList(1, rootFirst.size()).stream()
                .map(Theme::id)
                .toList());
        Collections.reverse(chain);
        this.chain = List.copyOf(chain);

        Map<String, Id> fonts = new HashMap<>();
        Map<String, TextStyle> text = new HashMap<>();
        Map<String, Integer> colors = new HashMap<>();
        Map<String, Skin> skins = new HashMap<>();
        Map<String, ThemeSprite> sprites = new HashMap<>();
        // Root first, so each nearer theme's putAll overwrites its ancestors' keys.
        for (Theme level : rootFirst) {
            fonts.putAll(level.fonts());
            text.putAll(level.text());
            colors.putAll(level.colors());
            skins.putAll(level.skins());
            sprites.putAll(level.sprites());
        }

        // A variant skin still taken from the root is dropped when its base skin was
        // overridden, so the variant falls back to that overridden base.
        Map<String, Skin> fallback = rootFirst.get(0).skins();
        // Compared by identity: a skin counts as the root's only if it is the very object the root
        // holds. If the root sets a base and its variant and a descendant overrides only the base,
        // the variant is removed, so skin() returns the new base.
        skins.keySet().removeIf(key -> {
            String base = ThemeKeys.baseOf(key);
            return base != null
                    && skins.get(key) == fallback.get(key)
                    && skins.get(base) != fallback.get(base);
        });

        // Map.copyOf throws on a null key or value, and its results are unmodifiable.
        this.fonts = Map.copyOf(fonts);
        this.text = Map.copyOf(text);
        this.colors = Map.copyOf(colors);
        this.skins = Map.copyOf(skins);
        this.sprites = Map.copyOf(sprites);
    }

    public Id id() {
        return theme.id();
    }

    public String name() {
        return theme.name();
    }

    public String description() {
        return theme.description();
    }

    public Optional<Id> icon() {
        return theme.icon();
    }

    public List<Id> chain() {
        return chain;
    }

    /** The font assigned to a role, if anything in the family assigns one. */
    public Optional<Id> font(String role) {
        // Unlike text() and color(), a missing font is not an error.
        return Optional.ofNullable(fonts.get(role));
    }

    /** The look assigned to a role. */
    public TextStyle text(String role) {
        TextStyle style = text.get(role);
        if (style == null) {
            throw new IllegalArgumentException("unknown text role " + role);
        }
        return style;
    }

    /** The colour assigned to a key. */
    public int color(String key) {
        Integer color = colors.get(key);
        if (color == null) {
            throw new IllegalArgumentException("unknown theme colour " + key);
        }
        return color;
    }

    /**
     * A skin by name, falling back to the skin of the key's base when the key itself has none.
     *
     * @throws IllegalArgumentException naming no skin at all
     */
    public Skin skin(String key) {
        Skin skin = skins.get(key);
        if (skin != null) {
            return skin;
        }
        String base = ThemeKeys.baseOf(key);
        // Falls back one level only; the base's own base is not tried.
        skin = base == null ? null : skins.get(base);
        if (skin == null) {
            throw new IllegalArgumentException("unknown skin " + key);
        }
        return skin;
    }

    /** Whether anything in this family sets exactly this skin key. */
    public boolean paints(String key) {
        // Exact: false for a key that skin() would still answer from its base.
        return skins.containsKey(key);
    }

    /** The sprite for a key, if the family draws one. */
    public Optional<ThemeSprite> sprite(String key) {
        return Optional.ofNullable(sprites.get(key));
    }

    @Override
    public String toString() {
        return "ResolvedTheme[" + theme.id() + "]";
    }
}
