package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.expr.ExprType;
import com.galvomex.fantasy.core.anim.expr.Expression;
import com.galvomex.fantasy.core.anim.expr.ExpressionException;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The parsed form of one animation-controller definition.
 *
 * <p>Two layer groups: a <b>base</b> list chooses one clip for the whole pose (ordered,
 * first-match-wins, crossfading when it changes), and <b>overlays</b> blend their own clip onto a
 * bone subset, each with its own independent {@code when}.
 *
 * <p>Unknown keys are rejected by the reader.
 */
public record ControllerSpec(String source, String path, List<BaseEntry> base, List<OverlayEntry> overlays) {
    /** Default crossfade in ticks when {@code blend} is omitted. */
    public static final int DEFAULT_BLEND_TICKS = 4;

    /** Upper bound for {@code blend}. */
    public static final int MAX_BLEND_TICKS = 200;

    public ControllerSpec {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(path, "path");
        // Immutable copies; List.copyOf throws on a null list or a null element.
        base = List.copyOf(base);
        overlays = List.copyOf(overlays);
    }

    /** @param variables variable types; each expression is checked against the type it is read as */
    public static ControllerSpec read(JsonObjectReader reader, Map<String, ExprType> variables) {
        // A missing base gets its own message, separate from the empty-list error below.
        if (!reader.has("base")) {
            throw reader.error("base", "is required");
        }

        List<BaseEntry> base = reader.objectList("base", entry -> readBase(entry, variables));
        if (base.isEmpty()) {
            throw reader.error("base", "needs at least one entry");
        }
        // Only the last may omit 'when'; anything after a fallback could never play.
        for (int i = 0; i + 1 < base.size(); i++) {
            // The last entry is never checked here, so it may omit when. Nothing requires a
            // fallback, though, so selectBase can match nothing and return -1.
            if (base.get(i).when() == null) {
                throw new DefinitionException(reader.source(), base.get(i).path(),
                        "only the last base entry may omit 'when'; the entries after it could never play");
            }
        }

        List<OverlayEntry> overlays = reader.objectList("overlays", entry -> readOverlay(entry, variables));
        reader.finish();

        return new ControllerSpec(reader.source(), reader.path(), base, overlays);
    }

    private static BaseEntry readBase(JsonObjectReader entry, Map<String, ExprType> variables) {
        // An absent when yields null, which makes this the fallback entry; read allows that only
        // on the last entry.
        Expression when = entry.optionalString("when")
                .map(text -> expression(entry, "when", text, variables, ExprType.BOOLEAN))
                .orElse(null);
        String clip = clip(entry);
        // Bounded by 0 and MAX_BLEND_TICKS. The default of 4 ticks is 0.2 s at the 20Hz tick.
        int blend = entry.integer("blend", DEFAULT_BLEND_TICKS, 0, MAX_BLEND_TICKS);
        SpeedScale speedScale = speedScale(entry, variables);
        return new BaseEntry(entry.path(), when, clip, blend, speedScale);
    }

    private static OverlayEntry readOverlay(JsonObjectReader entry, Map<String, ExprType> variables) {
        // Overlays have no fallback form, and OverlayEntry rejects a null when.
        Expression when = expression(entry, "when", entry.string("when"), variables, ExprType.BOOLEAN);
        String clip = clip(entry);

        if (!entry.has("bones")) {
            throw entry.error("bones", "is required");
        }
        List<String> bones = entry.stringList("bones");
        if (bones.isEmpty()) {
            throw entry.error("bones", "needs at least one bone name");
        }
        // A duplicate name would blend that bone twice per frame and compound its weight: a weight
        // of 0.5 would act as 0.75.
        Set<String> seen = new HashSet<>();
        for (String bone : bones) {
            if (!seen.add(bone)) {
                throw entry.error("bones", "lists '" + bone + "' twice");
            }
        }

        int blend = entry.integer("blend", DEFAULT_BLEND_TICKS, 0, MAX_BLEND_TICKS);
        return new OverlayEntry(entry.path(), when, clip, bones, blend);
    }

    private static String clip(JsonObjectReader entry) {
        String clip = entry.string("clip");
        if (clip.isEmpty()) {
            throw entry.error("clip", "must not be empty");
        }
        return clip;
    }

    /**
     * {@code speed_scale}: a number in {@code [0, 10]}, or a string expression read as a number.
     * Absent or null means normal speed.
     */
    private static SpeedScale speedScale(JsonObjectReader entry, Map<String, ExprType> variables) {
        // The raw element is inspected to tell a string expression from a number before choosing
        // the typed getter.
        JsonElement raw = entry.raw().get("speed_scale");
        if (raw == null || raw.isJsonNull()) {
            // Marked as handled even when absent or an explicit null.
            entry.ignore("speed_scale");
            return SpeedScale.NORMAL;
        }
        // A string is always an expression, even if its text looks like a number.
        if (raw instanceof JsonPrimitive primitive && primitive.isString()) {
            String text = entry.string("speed_scale");
            return new SpeedScale(0d, expression(entry, "speed_scale", text, variables, ExprType.NUMBER));
        }
        // Anything else goes to the numeric reader with default 1 and bounds 0 and 10.
        return new SpeedScale(entry.number("speed_scale", 1d, 0d, 10d), null);
    }

    private static Expression expression(JsonObjectReader entry, String key, String text, Map<String, ExprType> variables, ExprType type) {
        try {
            return Expression.parse(text, variables, type);
        } catch (ExpressionException e) {
            // Parse errors are rethrown against this key so the message points at the entry's
            // location.
            throw entry.error(key, e.getMessage());
        }
    }
}
