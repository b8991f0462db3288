/*
 * Holds a quest conversation: a fallback speaker, 1 to 32 lines and an auto-open flag. read builds
 * one from JSON, either parsing listed line objects with readLine or generating blank neutral
 * lines from a bare count. of generates lines in code. Every path ends in the compact
 * constructor's size check, and speakerOf resolves who says each line.
 */
package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record Conversation(Id speaker, List<Line> lines, boolean autoOpen) {

    /**
     * Enforced by read, which reports it against the lines field, and again by the constructor.
     */
    public static final int MAX_LINES = 32;
    public static final int MAX_MOOD_LENGTH = 24;
    public static final int ARGUMENTS = 6;

    public Conversation {
        Objects.requireNonNull(speaker, "speaker");
        // Copying makes the list unmodifiable and rejects null elements before the size check
        // runs.
        lines = List.copyOf(lines);
        if (lines.isEmpty() || lines.size() > MAX_LINES) {
            throw new IllegalArgumentException("a conversation has 1 to 32 lines");
        }
    }

    public record Line(Optional<String> key, String mood, Optional<Id> speaker) {

        public Line {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(mood, "mood");
            Objects.requireNonNull(speaker, "speaker");
        }
    }

    /** The entity speaking the line. */
    public Id speakerOf(int index) {
        // A line's own speaker overrides the conversation's. If only the second of two lines names
        // an entity, the speaker switches for that line alone.
        return lines.get(index).speaker().orElse(speaker);
    }

    static Conversation read(JsonObjectReader r, Optional<Id> narrator) {
        // Falls back to the narrator when no speaker is named.
        Optional<Id> named = r.optionalId("speaker", "fantasy");
        if (named.isEmpty() && narrator.isEmpty()) {
            throw r.error("speaker", "is required: no speaker narrates (a fantasy_quest_speaker with "
                    + "\"narrator\": true)");
        }
        // The narrator is unwrapped only when no speaker is named, and the check above has already
        // thrown if there is no narrator.
        Id speaker = named.orElseGet(narrator::orElseThrow);
        boolean autoOpen = r.bool("auto_open", false);

        List<Line> lines = new ArrayList<>();
        if (!r.has("lines")) {
            throw r.error("lines", "is required (a number of lines, or a list of them)");
        }
        JsonElement raw = r.raw().get("lines");
        // A bare number such as 3 yields three keyless neutral lines; anything else is read as a
        // list of line objects.
        if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber()) {
            int count = r.integer("lines", 1, 1, MAX_LINES);
            for (int i = 0; i < count; i++) {
                lines.add(new Line(Optional.empty(), "neutral", Optional.empty()));
            }
        } else {
            lines.addAll(r.objectList("lines", Conversation::readLine));
            // This check makes the error point at the lines field instead of surfacing as the
            // constructor's plain exception.
            if (lines.isEmpty() || lines.size() > MAX_LINES) {
                throw r.error("lines", "must hold 1 to 32 lines");
            }
        }
        r.finish();
        return new Conversation(speaker, lines, autoOpen);
    }

    private static Line readLine(JsonObjectReader r) {
        Optional<String> key = r.optionalString("key");
        if (key.isPresent() && (key.get().isEmpty() || key.get().length() > 256)) {
            throw r.error("key", "must be 1 to 256 characters");
        }
        String mood = r.string("mood", "neutral");
        if (!mood.matches("[a-z0-9_]{1,24}")) {
            throw r.error("mood", "must be 1 to 24 of a-z 0-9 _");
        }
        Optional<Id> speaker = r.optionalId("speaker", "fantasy");
        return new Line(key, mood, speaker);
    }

    /** Convenience: {@code count} generated lines by one speaker in the {@code neutral} mood. */
    public static Conversation of(Id speaker, int count) {
        List<Line> lines = new ArrayList<>();
        // A count of zero, a negative count or a count above 32 ends in the constructor's
        // exception.
        for (int i = 0; i < count; i++) {
            lines.add(new Line(Optional.empty(), "neutral", Optional.empty()));
        }
        return new Conversation(speaker, lines, false);
    }
}
