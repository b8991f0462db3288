package com.galvomex.fantasy.core.variant;

import java.time.DateTimeException;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The days a {@link Season} covers, as inclusive {@code MM-DD} bounds. A window may wrap past the
 * end of the year, so a southern-hemisphere summer ({@code 12-01..02-28}) is an ordinary window.
 */
public record SeasonWindow(MonthDay start, MonthDay end) {

    /**
     * One or two digits per part, so "3-7" and "03-07" both parse and parseInt can never overflow.
     */
    private static final Pattern DAY = Pattern.compile("(\\d{1,2})-(\\d{1,2})");

    /** The zone id used when none is configured. */
    public static final String DEFAULT_ZONE = "America/New_York";

    /** Zone id that stands for the system's own zone. */
    public static final String LOCAL_ZONE = "local";

    /**
     * Both bounds are required; contains would throw on a null bound.
     */
    public SeasonWindow {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
    }

    /** The window from {@code startMonth-startDay} to {@code endMonth-endDay}. */
    public static SeasonWindow of(int startMonth, int startDay, int endMonth, int endDay) {
        return new SeasonWindow(MonthDay.of(startMonth, startDay), MonthDay.of(endMonth, endDay));
    }

    /** Whether {@code day} falls inside the window (inclusive, wrapping past the year's end). */
    public boolean contains(MonthDay day) {
        // Non-wrapping when end is on or after start; equal bounds make a one-day window.
        if (!end.isBefore(start)) {
            return !day.isBefore(start) && !day.isAfter(end);
        }
        // A wrapped window contains a day on or after start, or on or before end. For
        // 12-01..02-28, 12-20 and 01-15 are inside and 06-01 is outside.
        return !day.isBefore(start) || !day.isAfter(end); // the wrapping season
    }

    /** Parses {@code M-D} or {@code MM-DD}; empty when malformed or not a real day. */
    public static Optional<MonthDay> parseDay(String text) {
        // matches() needs the whole trimmed text to fit the pattern. A null text throws.
        Matcher m = DAY.matcher(text.trim());
        if (!m.matches()) return Optional.empty();
        try {
            // MonthDay.of rejects impossible days such as 13-01 or 04-31, but it accepts 02-29.
            return Optional.of(MonthDay.of(
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2))));
        } catch (DateTimeException e) {
            return Optional.empty();
        }
    }

    /** Resolves a zone id, {@link #LOCAL_ZONE} meaning {@code system}; empty when unknown. */
    public static Optional<ZoneId> zone(String text, ZoneId system) {
        String id = text.trim();
        // "local" matches in any case, after trimming.
        if (id.equalsIgnoreCase(LOCAL_ZONE)) return Optional.of(system);
        try {
            // ZoneId.of signals malformed and unknown ids through DateTimeException subclasses, so
            // both come back empty.
            return Optional.of(ZoneId.of(id));
        } catch (DateTimeException e) {
            return Optional.empty();
        }
    }

    public static String format(MonthDay day) {
        // Zero-padded and locale-independent, so the output always parses back: March 7 gives
        // "03-07".
        return String.format(Locale.ROOT, "%02d-%02d", day.getMonthValue(), day.getDayOfMonth());
    }
}
