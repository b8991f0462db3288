package com.galvomex.fantasy.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * A config file's format history: the steps that carry a file written in an older format
 * forward to the current one, and the version stamp that records which format a file is in.
 */
public final class ConfigMigrations {

    public static final String VERSION_KEY = "configVersion";
    /**
     * checked() refuses this path, so no step can move or overwrite the version stamp.
     */
    public static final List<String> VERSION_PATH = List.of(VERSION_KEY);
    /** The first format of every versioned file. */
    public static final int BASELINE = 1;

    private static final String VERSION_COMMENT =
            "The format of this file. The mod keeps it up to date, carrying your settings over "
            + "when an update renames or moves one. Leave it as it is.";

    /** A file with no history at all: unversioned, and always current. */
    public static final ConfigMigrations NONE = new ConfigMigrations(List.of(), false);

    /**
     * info() tells a rename from a convert by identity with this instance, so a separately written
     * identity function is listed as a convert.
     */
    private static final UnaryOperator<Object> SAME = value -> value;

    private final List<Version> versions;
    private final boolean versioned;
    private final Setting.Int versionSetting;

    /**
     * Instances are never changed: version() returns a new one, so a caller must keep its result.
     */
    private ConfigMigrations(List<Version> versions, boolean versioned) {
        this.versions = List.copyOf(versions);
        this.versioned = versioned;
        // The setting's default is the current format, and values below BASELINE are out of range.
        this.versionSetting = versioned
                ? new Setting.Int(List.of(), VERSION_KEY, VERSION_COMMENT, current(), BASELINE, Integer.MAX_VALUE)
                : null;
    }

    /** A versioned file with no formats past the baseline yet. */
    public static ConfigMigrations baseline() {
        return new ConfigMigrations(List.of(), true);
    }

    /**
     * Records the next format. Numbers must follow on from the current one, each format needs a
     * summary and at least one step.
     */
    public ConfigMigrations version(int n, String summary, Consumer<Steps> steps) {
        if (!versioned)
            throw new IllegalStateException("An unversioned schema has no formats");
        // The first format after the baseline must be 2, and each later one the previous plus one.
        if (n != current() + 1)
            throw new IllegalArgumentException("Format " + n + " must follow format " + current());
        if (summary == null || summary.isBlank())
            throw new IllegalArgumentException("Format " + n + " needs a summary for the log");
        Steps recorded = new Steps();
        steps.accept(recorded);
        if (recorded.steps.isEmpty())
            throw new IllegalArgumentException("Format " + n + " has no steps: a change that only "
                    + "adds settings needs no new format");
        List<Version> next = new ArrayList<>(versions);
        next.add(new Version(n, summary, List.copyOf(recorded.steps)));
        return new ConfigMigrations(next, true);
    }

    public boolean versioned() {
        return versioned;
    }

    /** The setting that holds the format version, or {@code null} when unversioned. */
    public Setting.Int versionSetting() {
        return versionSetting;
    }

    /**
     * A baseline with two recorded formats gives 3.
     */
    public int current() {
        return BASELINE + versions.size();
    }

    /** Whether the file is already stamped with the current format (always true when unversioned). */
    public boolean isCurrent(ConfigDocument document) {
        // A missing or unusable stamp maps to -1, which never equals current() (at least 1), so
        // such a file is never current.
        return !versioned || storedVersion(document.get(VERSION_PATH)).orElse(-1) == current();
    }

    /** Carries the document forward to the current format, with one note per change made. */
    public Result migrate(ConfigDocument document) {
        int current = current();
        if (isCurrent(document)) return new Result(Outcome.CURRENT, current, current, List.of());

        Object raw = document.get(VERSION_PATH);
        OptionalInt stored = storedVersion(raw);
        // Only a file with no stamp and no settings counts as new; an empty file with an unusable
        // stamp goes through the upgrade path with a note.
        if (raw == null && document.isEmpty()) {
            // A new file: stamp it with the current format, nothing to carry over.
            document.set(VERSION_PATH, current);
            return new Result(Outcome.CREATED, current, current, List.of());
        }
        List<String> notes = new ArrayList<>();
        // A newer file is stamped down to this format without running any step, and the result
        // keeps the newer number as its from.
        if (stored.isPresent() && stored.getAsInt() > current) {
            notes.add("It was written by a newer version of the mod (format " + stored.getAsInt()
                    + "; this version reads format " + current + "). Settings this version doesn't "
                    + "know are reset to their defaults.");
            document.set(VERSION_PATH, current);
            return new Result(Outcome.NEWER, stored.getAsInt(), current, notes);
        }
        // A missing or unusable stamp is read as the baseline, so every recorded format runs.
        int from = stored.orElse(BASELINE);
        if (stored.isEmpty()) {
            // No usable format recorded: read it as the baseline.
            notes.add(raw == null ? "It had no format version, so it was read as format " + BASELINE + "."
                    : "configVersion = " + raw + " isn't a format version, so the file was read "
                            + "as format " + BASELINE + ".");
        }
        // version() keeps formats in ascending order, and steps run in recorded order, so each
        // step sees the changes of all earlier ones.
        for (Version version : versions) {
            if (version.number() > from) {
                notes.add("Format " + version.number() + ": " + version.summary());
                for (Step step : version.steps()) step.apply(document, notes);
            }
        }
        // The stamp is written only after every step has run.
        document.set(VERSION_PATH, current);
        return new Result(Outcome.UPGRADED, from, current, notes);
    }

    /** The paths that a format's rename, convert, remove and keep steps read. */
    List<List<String>> handledPaths(int number) {
        // Custom steps report no path, which is why hasCustomStep exists; an unknown format number
        // gives an empty list.
        return steps(number).stream()
                .map(step -> step instanceof Convert convert ? convert.from()
                        : step instanceof Remove remove ? remove.path()
                        : step instanceof Keep keep ? keep.path() : null)
                .filter(Objects::nonNull)
                .toList();
    }

    boolean hasCustomStep(int number) {
        return steps(number).stream().anyMatch(Custom.class::isInstance);
    }

    /** Every recorded format, described. */
    public List<FormatInfo> formats() {
        return versions.stream()
                .map(version -> new FormatInfo(version.number(), version.summary(),
                        version.steps().stream().map(Step::info).toList()))
                .toList();
    }

    private List<Step> steps(int number) {
        return versions.stream()
                .filter(v -> v.number() == number)
                .findFirst()
                .map(Version::steps)
                .orElse(List.of());
    }

    /**
     * A stored version as a whole number from the baseline up to {@code Integer.MAX_VALUE};
     * anything else (a string, a fraction, a number out of range) is none.
     */
    private static OptionalInt storedVersion(Object raw) {
        // Integer types are range-checked as long, so 3L gives 3, while 0 or a negative value
        // gives none.
        if (raw instanceof Integer
                || raw instanceof Long
                || raw instanceof Short
                || raw instanceof Byte) {
            long value = ((Number) raw).longValue();
            return value >= BASELINE && value <= Integer.MAX_VALUE ? OptionalInt.of((int) value) : OptionalInt.empty();
        }
        // Only whole values count: 2.0 gives 2, 2.5 gives none, NaN fails the rint test and
        // infinity fails the range test.
        if (raw instanceof Double || raw instanceof Float) {
            double value = ((Number) raw).doubleValue();
            return value == Math.rint(value) && value >= BASELINE && value <= Integer.MAX_VALUE
                    ? OptionalInt.of((int) value)
                    : OptionalInt.empty();
        }
        return OptionalInt.empty();
    }

    /** How migrating a file ended. */
    public enum Outcome {
        CURRENT,
        CREATED,
        UPGRADED,
        NEWER
    }

    public record Result(Outcome outcome, int from, int to, List<String> notes) {
        public Result {
            notes = List.copyOf(notes);
        }

        /** Whether migrating changed the document. */
        public boolean changed() {
            // CREATED, UPGRADED and NEWER all wrote the version stamp.
            return outcome != Outcome.CURRENT;
        }
    }

    private record Version(int number, String summary, List<Step> steps) {}

    /** Builder for one format's steps. */
    public static final class Steps {
        private final List<Step> steps = new ArrayList<>();

        private Steps() {}

        /** Move a setting to a new dotted path, e.g. {@code "server.quietDays"} → {@code "server.hush.days"}. */
        public Steps rename(String from, String to) {
            return rename(path(from), path(to));
        }

        /** As {@link #rename(String, String)} — for the rare setting whose segments contain a dot. */
        public Steps rename(List<String> from, List<String> to) {
            // Paths are compared as copies, so a null segment throws here; a rename onto its own
            // path is rejected.
            if (List.copyOf(from).equals(List.copyOf(to)))
                throw new IllegalArgumentException("A rename needs a new path: " + from);
            return convert(from, to, SAME);
        }

        /**
         * Rewrite a value in place. If the conversion fails or gives {@code null}, the setting is
         * reset to its default, with a note.
         */
        public Steps convert(String path, UnaryOperator<Object> how) {
            return convert(path(path), path(path), how);
        }

        /** {@link #convert(String, UnaryOperator)} plus a move to a new path. */
        public Steps convert(String from, String to, UnaryOperator<Object> how) {
            return convert(path(from), path(to), how);
        }

        /** As {@link #convert(String, String, UnaryOperator)} — for the rare setting whose segments contain a dot. */
        public Steps convert(List<String> from, List<String> to, UnaryOperator<Object> how) {
            steps.add(new Convert(checked(from), checked(to), Objects.requireNonNull(how, "how")));
            return this;
        }

        /**
         * A setting whose meaning changed under the same name: its value is kept, and a value
         * other than the shipped default gets a note saying what it means now.
         */
        public Steps keep(String path, Object shippedDefault, String meaning) {
            steps.add(new Keep(checked(path(path)), Objects.requireNonNull(shippedDefault, "shippedDefault"),
                    Objects.requireNonNull(meaning, "meaning")));
            return this;
        }

        /** Replaces a value still at the old default with the new default; other values stay. */
        public Steps replaceDefault(String path, Object oldDefault, Object newDefault) {
            Objects.requireNonNull(oldDefault, "oldDefault");
            Objects.requireNonNull(newDefault, "newDefault");
            // A value equal to the old default (by same()) becomes the new default; since convert
            // adds no note for an unchanged value in place, only replaced values are noted.
            return convert(path, old -> same(old, oldDefault) ? newDefault : old);
        }

        /** Removes a setting, with a note saying why if it was present. */
        public Steps remove(String path, String why) {
            return remove(path(path), why);
        }

        /** As {@link #remove(String, String)} — for the rare setting whose segments contain a dot. */
        public Steps remove(List<String> path, String why) {
            steps.add(new Remove(checked(path), Objects.requireNonNull(why, "why")));
            return this;
        }

        /**
         * A change the other steps can't express, run against the document in order with the
         * rest; {@code what} is its note.
         */
        public Steps custom(String what, Consumer<ConfigDocument> how) {
            steps.add(new Custom(Objects.requireNonNull(what, "what"), Objects.requireNonNull(how, "how")));
            return this;
        }

        /** Numbers compare by value whatever their type, enums by their name, anything else by equals. */
        private static boolean same(Object a, Object b) {
            // Numbers compare by double value, so 1 and 1.0 match.
            if (a instanceof Number x && b instanceof Number y) {
                return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
            }
            // An enum matches the name of its constant.
            if (a instanceof Enum<?> enumA) a = enumA.name();
            if (b instanceof Enum<?> enumB) b = enumB.name();
            // a is never null here, because Keep and Convert return early on an absent value.
            return a.equals(b);
        }

        private static List<String> path(String dotted) {
            // The -1 limit keeps trailing empty segments, so "a." becomes ["a", ""], which
            // checked() rejects.
            return List.of(dotted.split("\\.", -1));
        }

        private static List<String> checked(List<String> path) {
            List<String> copy = List.copyOf(path);
            // Paths must be non-empty, have no empty segment, and not be the version path.
            if (copy.isEmpty() || copy.stream().anyMatch(String::isEmpty) || copy.equals(VERSION_PATH))
                throw new IllegalArgumentException("Not a setting's path: " + path);
            return copy;
        }
    }

    private sealed interface Step
            permits Convert, Remove, Custom, Keep {
        void apply(ConfigDocument document, List<String> notes);
        StepInfo info();
    }

    private record Convert(List<String> from, List<String> to, UnaryOperator<Object> how) implements Step {

        @Override
        public void apply(ConfigDocument document, List<String> notes) {
            Object value = document.get(from);
            // The conversion never runs on an absent value, even one it could have filled in.
            if (value == null) return; // absent: nothing to carry over
            boolean moves = !from.equals(to);
            Object converted;
            String failure = null;
            try {
                converted = how.apply(value);
            } catch (RuntimeException e) {
                converted = null; // a failed conversion resets the setting
                failure = e.getMessage();
            }
            // A converted value equal to the old one in place needs no write and no note; a null
            // result never counts as equal.
            if (!moves && value.equals(converted)) return; // unchanged in place: nothing to note
            if (moves) {
                // The old path always goes, even when the new one is already set.
                document.remove(from);
                // An existing value at the new path wins, and the carried value, converted or not,
                // is dropped with a note.
                if (document.contains(to)) {
                    notes.add(dotted(from) + " and " + dotted(to) + " were both set: kept "
                            + dotted(to) + " = " + shown(document.get(to)) + " and dropped "
                            + shown(value) + ".");
                    return;
                }
            }
            if (converted == null) {
                // Removing rather than writing null leaves the path absent, so contains() treats
                // it as unset.
                document.remove(to); // so the default applies
                notes.add(dotted(from) + " = " + shown(value) + " couldn't be carried over"
                        + (failure != null ? " (" + failure + ")" : "") + ", so "
                        + dotted(to) + " is back to its default.");
                return;
            }
            document.set(to, converted);
            if (moves) {
                notes.add(dotted(from) + " is now " + dotted(to) + " = " + shown(converted) + ".");
            } else {
                notes.add(dotted(from) + " = " + shown(value) + " is now " + shown(converted) + ".");
            }
        }

        @Override
        public StepInfo info() {
            // Compared by reference, as described for SAME.
            return how == SAME
                    ? new StepInfo("rename", dotted(from), dotted(to), null)
                    : new StepInfo("convert", dotted(from), dotted(to), null);
        }
    }

    /** A setting kept as it is; a value other than the shipped default gets a note. */
    private record Keep(List<String> path, Object shippedDefault, String meaning) implements Step {
        @Override
        public void apply(ConfigDocument document, List<String> notes) {
            Object value = document.get(path);
            // Keep never changes the document; it only adds a note.
            if (value == null || Steps.same(value, shippedDefault)) return; // absent, or still the default
            notes.add(dotted(path) + " = " + shown(value) + " is kept: " + meaning);
        }

        @Override
        public StepInfo info() {
            return new StepInfo("keep", dotted(path), null, meaning);
        }
    }
    /** One step, described: its kind, the paths it moves between, and its explanation. */
    public record StepInfo(String kind, String from, String to, String what) {}
    /** One format, described: its number, summary, and its steps. */
    public record FormatInfo(int number, String summary, List<StepInfo> steps) {
        public FormatInfo { steps = List.copyOf(steps); }
    }

    private record Remove(List<String> path, String why) implements Step {
        @Override
        public void apply(ConfigDocument document, List<String> notes) {
            // An absent setting is removed silently, without a note.
            if (!document.contains(path)) return;
            document.remove(path);
            notes.add(dotted(path) + " was removed: " + why);
        }

        @Override
        public StepInfo info() {
            return new StepInfo("remove", dotted(path), null, why);
        }
    }

    private record Custom(String what, Consumer<ConfigDocument> how) implements Step {
        @Override
        public void apply(ConfigDocument document, List<String> notes) {
            // A failure is only noted: later steps still run, and whatever the step had changed
            // before throwing stays in the document.
            try {
                how.accept(document);
                notes.add(what);
            } catch (RuntimeException e) {
                notes.add(what + " failed (" + e.getMessage() + "); the loader resets any value it left wrong.");
            }
        }

        @Override
        public StepInfo info() {
            return new StepInfo("custom", null, null, what);
        }
    }

    private static String dotted(List<String> path) {
        return String.join(".", path);
    }

    private static String shown(Object value) {
        if (value instanceof String s) return "\"" + s + "\"";
        if (value instanceof Boolean || value instanceof Number || value instanceof List<?>) return String.valueOf(value);
        // Anything other than a string, boolean, number or list, such as a nested section, is
        // shown as "(its settings)".
        return "(its settings)";
    }
}
