package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The loaded themes, each resolved against its parent chain and the defaults, plus the reasons
 * for any theme that could not be resolved.
 */
public final class ThemeLibrary {

    private final Map<Id, ResolvedTheme> themes;
    private final Map<Id, String> problems;

    private ThemeLibrary(Map<Id, ResolvedTheme> themes, Map<Id, String> problems) {
        this.themes = themes;
        this.problems = problems;
    }

    /** The library before any file is known: only the built-in Vanilla. */
    public static ThemeLibrary vanillaOnly() {
        return build(Map.of(), Map.of());
    }

    /**
     * Resolves a parsed set.
     *
     * @param parsed        every theme file that parsed, by id
     * @param parseProblems ids whose own file failed to parse, with the reason
     */
    public static ThemeLibrary build(Map<Id, Theme> parsed, Map<Id, String> parseProblems) {
        // Copied so the caller's map is never changed, and chains resolve in the given order.
        // Results go into TreeMaps, so themes() and problems() iterate sorted by Id.
        Map<Id, Theme> files = new LinkedHashMap<>(parsed);
        // a parsed Vanilla wins over the built-in one
        boolean builtIn = files.putIfAbsent(Theme.VANILLA, builtInVanilla()) == null;
        Theme defaults = ThemeDefaults.theme();
        Map<Id, ResolvedTheme> themes = new TreeMap<>();
        // Starts from the parse problems, so a theme whose file failed stays reported even though
        // it is absent from files.
        Map<Id, String> problems = new TreeMap<>(parseProblems);

        for (Theme theme : files.values()) {
            List<Theme> rootFirst = new ArrayList<>();
            String problem = chain(theme, files, parseProblems, rootFirst);
            if (problem != null) {
                problems.put(theme.id(), problem);
                continue;
            }
            // chain fills the list self-first; adding the defaults last and reversing once gives
            // root-first. For example, B with parent A yields [B, A, defaults], then [defaults, A,
            // B].
            rootFirst.add(defaults);
            Collections.reverse(rootFirst);
            themes.put(theme.id(), new ResolvedTheme(theme, rootFirst));
        }

        // Reached when a parsed Vanilla's own chain failed. Adding the built-in one means
        // getOrVanilla never returns null.
        if (!themes.containsKey(Theme.VANILLA)) {
            themes.put(Theme.VANILLA, new ResolvedTheme(builtInVanilla(), List.of(defaults, builtInVanilla())));
            builtIn = true;
        }
        // When the built-in Vanilla stands in, say so on any problem reported for Vanilla.
        if (builtIn) {
            problems.computeIfPresent(Theme.VANILLA, (id, why) ->
                    why + " (the built-in Vanilla is used instead)");
        }
        return new ThemeLibrary(Collections.unmodifiableMap(themes), Collections.unmodifiableMap(problems));
    }

    /** Vanilla with nothing of its own: everything comes from the defaults. */
    private static Theme builtInVanilla() {
        return new Theme(Theme.VANILLA,
                "theme.fantasy.vanilla", "theme.fantasy.vanilla.desc",
                Optional.of(Id.of("minecraft", "book")), Optional.empty(),
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Walks {@code theme.parent} up to its root, appending self-first into {@code selfFirst} (so the
     * caller reverses once rather than shifting). Returns why the chain cannot be resolved, or null.
     */
    private static String chain(Theme theme, Map<Id, Theme> files, Map<Id, String> parseProblems,
                                List<Theme> selfFirst) {
        Set<Id> seen = new LinkedHashSet<>();
        Theme at = theme;
        // Each id is recorded before its parent is looked up, so a loop is caught on the first
        // repeat. A theme naming itself as parent reports "x -> x".
        while (true) {
            if (!seen.add(at.id())) {
                List<String> loop = seen.stream().map(Id::toString).toList();
                return "its parents go round in a loop: " + String.join(" -> ", loop) + " -> " + at.id();
            }
            selfFirst.add(at);
            if (at.parent().isEmpty()) {
                return null;
            }
            Id parent = at.parent().get();
            Theme next = files.get(parent);
            // A missing parent is reported by cause: its own file failed to parse, or it was never
            // found.
            if (next == null) {
                return parseProblems.containsKey(parent)
                        ? "its parent " + parent + " failed to load"
                        : "its parent " + parent + " isn't in any loaded resource pack";
            }
            at = next;
        }
    }

    public Map<Id, ResolvedTheme> themes() {
        return themes;
    }

    public Map<Id, String> problems() {
        return problems;
    }

    public Optional<ResolvedTheme> get(Id id) {
        return Optional.ofNullable(themes.get(id));
    }

    /** A wanted theme that is not loaded renders as Vanilla. */
    public ResolvedTheme getOrVanilla(Id wanted) {
        ResolvedTheme theme = themes.get(wanted);
        return theme != null ? theme : themes.get(Theme.VANILLA);
    }
}
