package com.galvomex.fantasy.core.variant;

import java.time.MonthDay;
import java.util.Locale;
import java.util.Optional;

/**
 * The seasonal looks every creature can wear, each with a bone prefix, a
 * default date window and default odds. The mode decides when they spawn:
 * <ul>
 *   <li>{@link Mode#SEASONAL} — while the date is inside the window.
 *   <li>{@link Mode#ALWAYS} — all year.
 *   <li>{@link Mode#OFF} — never.
 * </ul>
 */
public enum Season {
    HALLOWEEN("halloween", SeasonWindow.of(10, 25, 11, 8), 4),
    CHRISTMAS("christmas", SeasonWindow.of(12, 1, 1, 6), 4);

    public enum Mode { SEASONAL, ALWAYS, OFF }

    private final String id;
    private final SeasonWindow defaultWindow;
    private final int defaultOdds;

    /**
     * Declaration order is the order of the seasons in Look.bonePrefixes().
     */
    Season(String id, SeasonWindow defaultWindow, int defaultOdds) {
        this.id = id;
        this.defaultWindow = defaultWindow;
        this.defaultOdds = defaultOdds;
    }

    /** The season's name. */
    public String id() {
        return id;
    }

    /** The bone-name prefix of the season's looks. */
    public String bonePrefix() {
        // For example "halloween_". It must stay distinct from the shiny, plain and escort
        // prefixes.
        return id + "_";
    }

    /** The date window used when none is configured. */
    public SeasonWindow defaultWindow() {
        return defaultWindow;
    }

    /** The odds used when none are configured. */
    public int defaultOdds() {
        return defaultOdds;
    }

    public static Optional<Season> byId(String id) {
        // Lower-cased with the root locale, so lookup ignores case under any default locale. Ids
        // must therefore be lower case. A null id throws.
        String key = id.toLowerCase(Locale.ROOT);
        for (Season season : values()) {
            if (season.id.equals(key)) {
                return Optional.of(season);
            }
        }
        return Optional.empty();
    }

    /** Whether a season is on for this day, by its mode and window. */
    public static boolean spawns(
            Mode mode, SeasonWindow window, MonthDay today) {
        // An exhaustive switch, so a new mode fails to compile until handled here.
        return switch (mode) {
            case SEASONAL -> window.contains(today);
            case ALWAYS -> true;
            case OFF -> false;
        };
    }
}
