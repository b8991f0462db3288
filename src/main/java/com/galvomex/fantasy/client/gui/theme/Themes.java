package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.ui.ResolvedTheme;
import com.galvomex.fantasy.core.ui.Theme;
import com.galvomex.fantasy.core.ui.ThemeLibrary;
import com.galvomex.fantasy.data.JsonResources;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;

/// Loads every theme file (`fantasy_themes/**/*.json`) on resource reload
/// and publishes the parsed [ThemeLibrary] snapshot.
///
/// The chosen theme is the `ui.theme` client option
/// ([FantasySettings.Client#THEME]) in `fantasy-client.toml`.
///
/// [#preview] shows one of the library's themes without touching the saved
/// config; [#choose] saves it.
public final class Themes extends class_4080<ThemeLibrary> {

    public static final class_2960 ID = Fantasy.id("themes");
    public static final Themes INSTANCE = new Themes();
    private static volatile int reloads;

    /// Folder the theme json files are read from.
    public static final String FOLDER = "fantasy_themes";

    /// The built-in theme's id — the `ui.theme` default, derived from the
    /// option definition.
    public static final Id DEFAULT = Id.parse(FantasySettings.Client.THEME.defaultValue(), "fantasy");

    /**
     * Starts as the vanilla-only library so current() can resolve a theme before the first reload
     * has applied.
     */
    private static volatile ThemeLibrary library = ThemeLibrary.vanillaOnly();

    /// The theme shown without saving; `null` when not previewing.
    /// [#current] reads this first.
    private static volatile Id preview;

    /// The last missing theme warned about; de-duplicates the warning.
    private static volatile String lastWarned = "";

    private record Chosen(String text, Id id) {}

    /// The parsed `ui.theme` value, keyed by the raw config text so edits are
    /// picked up without re-parsing on every call.
    private static volatile Chosen chosen = new Chosen("", Theme.VANILLA);

    private Themes() {}

    // ─── Loading ────────────────────────────────────────────────────────

    @Override
    protected ThemeLibrary method_18789(class_3300 resources, class_3695 profiler) {
        // Insertion order follows the order files were read, so logged ids and problems keep that
        // order.
        var parsed = new LinkedHashMap<Id, Theme>();
        var problems = new LinkedHashMap<Id, String>();
        for (var file : JsonResources.read(resources, FOLDER, ".json").entrySet()) {
            try {
                parsed.put(file.getKey(), Theme.parse(file.getKey(), file.getValue()));
            } catch (DefinitionException e) {
                // A definition error is recorded against its file and the file is skipped; other
                // themes still load.
                problems.put(file.getKey(), e.getMessage());
            } catch (RuntimeException e) {
                // Any other runtime failure is also kept per file, so one unreadable file never
                // aborts the whole reload.
                problems.put(file.getKey(), "couldn't be read: " + e);
            }
        }
        return ThemeLibrary.build(parsed, problems);
    }

    @Override
    protected void method_18788(
        ThemeLibrary loaded,
        class_3300 resources,
        class_3695 profiler
    ) {
        // The whole snapshot is swapped in one write, so readers see either the old library or the
        // new one.
        library = loaded;
        reloads++;
        // Clearing this lets a theme that is still missing warn again after the reload.
        lastWarned = ""; // a reload may have (re)introduced the theme
        loaded.problems().forEach((id, problem) ->
            Fantasy.LOGGER.warn("Interface theme {} not loaded: {}", id, problem));
        Fantasy.LOGGER.info("Interface themes: {}", loaded.themes().keySet());
    }

    // ─── Access ─────────────────────────────────────────────────────────

    public static ThemeLibrary library() {
        return library;
    }

    /// How many reloads have applied themes.
    public static int reloads() {
        return reloads;
    }

    /// The theme the `ui.theme` client option names. A malformed value warns
    /// and falls back to the built-in theme.
    public static Id chosen() {
        String text = FantasyConfigs.client().get(FantasySettings.Client.THEME);
        // Read once so the text compared and the id returned come from the same record.
        Chosen last = chosen;
        // Unchanged config text returns the cached id, so parsing and the malformed-value warning
        // happen once per edit, not every frame.
        if (last.text().equals(text)) {
            return last.id();
        }
        Id id;
        try {
            // Surrounding whitespace is ignored and a bare name gets the "fantasy" namespace.
            id = Id.parse(text.trim(), "fantasy");
        } catch (IllegalArgumentException e) {
            Fantasy.LOGGER.warn(
                "ui.theme in fantasy-client.toml isn't a theme id ({}); using {}",
                e.getMessage(), Theme.VANILLA
            );
            id = Theme.VANILLA;
        }
        // Keyed by the untrimmed text, so a whitespace-only edit reparses but yields the same id.
        chosen = new Chosen(text, id);
        return id;
    }

    /// The theme to paint with right now: the preview when one is being
    /// shown, else the saved `ui.theme` choice. A named-but-missing theme
    /// warns once and resolves to the built-in.
    public static ResolvedTheme current() {
        Id wanted = preview != null ? preview : chosen();
        ResolvedTheme theme = library.getOrVanilla(wanted);
        // getOrVanilla hands back another id when the wanted one is missing. The warning is keyed
        // by the id's text, so it repeats only for a different id or after a reload.
        if (!theme.id().equals(wanted) && !wanted.toString().equals(lastWarned)) {
            lastWarned = wanted.toString();
            Fantasy.LOGGER.warn(
                "Interface theme {} isn't loaded (see ui.theme in fantasy-client.toml); using {}",
                wanted, theme.id()
            );
        }
        return theme;
    }

    /// Shows `id` without writing the config.
    public static void preview(Id id) {
        preview = id;
    }

    /// Drops the preview without a save.
    public static void endPreview() {
        preview = null;
    }

    public static boolean previewing() {
        return preview != null;
    }

    /// Ends any preview and stores `id` as `ui.theme`; `false` when the save
    /// failed.
    public static boolean choose(Id id) {
        // Cleared before saving, so the preview ends even when the save fails.
        preview = null;
        try {
            return FantasyConfigs.client().set(FantasySettings.Client.THEME, id.toString());
        } catch (RuntimeException e) {
            Fantasy.LOGGER.warn("Couldn't save ui.theme to fantasy-client.toml", e);
            return false;
        }
    }
}
