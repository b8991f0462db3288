/*
 * Encodes a set of quest gates as an earn-letter name, decodes such names, and builds the
 * earn-letter conversation. name writes the gates in enum declaration order, lower-cased and
 * joined by plus signs after the prefix. gates accepts only a name that name would produce for the
 * same set, so each set has exactly one name.
 */
package com.galvomex.fantasy.core.quest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class EarnLetter {

    public static final String PREFIX = "earn/";

    public static final String KEY = "fantasy.quest.earn.letter.";

    private EarnLetter() {}

    public static String name(Set<QuestGate> opening) {
        if (opening.isEmpty()) {
            throw new IllegalArgumentException("an earn letter covers at least one gate");
        }
        List<String> parts = new ArrayList<>();
        // Copying into an EnumSet puts the gates in declaration order, whatever order the caller's
        // set iterates in.
        for (QuestGate gate : EnumSet.copyOf(opening)) {
            parts.add(gate.name().toLowerCase(Locale.ROOT));
        }
        return PREFIX + String.join("+", parts);
    }

    public static Optional<Set<QuestGate>> gates(String name) {
        if (!name.startsWith(PREFIX) || name.length() == PREFIX.length()) {
            return Optional.empty();
        }
        Set<QuestGate> gates = EnumSet.noneOf(QuestGate.class);
        // The -1 limit keeps trailing empty parts, so a name ending in a plus sign yields an empty
        // part that matches no gate.
        for (String part : name.substring(PREFIX.length()).split("\\+", -1)) {
            Optional<QuestGate> gate = gate(part);
            if (gate.isEmpty() || !gates.add(gate.get())) {
                return Optional.empty();
            }
        }
        // Rebuilding rejects gates written out of declaration order, and so does a repeated gate.
        return name(gates).equals(name) ? Optional.of(gates) : Optional.empty();
    }

    private static Optional<QuestGate> gate(String part) {
        for (QuestGate gate : QuestGate.values()) {
            if (gate.name().toLowerCase(Locale.ROOT).equals(part)) {
                return Optional.of(gate);
            }
        }
        return Optional.empty();
    }

    /** The earn-letter conversation, or nothing when nobody gives the quest or it has no start conversation. */
    static Optional<Conversation> conversation(QuestDefinition quest, Set<QuestGate> opening) {
        if (quest.giver().isEmpty()) {
            return Optional.empty();
        }
        return quest.ownConversation("start").map(start -> {
            List<Conversation.Line> lines = new ArrayList<>();
            // With two gates the lines are tamed, trust, the two gates and then journal, five in
            // all. None names a speaker, so the start conversation's speaker says them all.
            lines.add(line("tamed", "delighted"));
            lines.add(line("trust", "grave"));
            for (QuestGate gate : EnumSet.copyOf(opening)) {
                lines.add(line(gate.name().toLowerCase(Locale.ROOT), "neutral"));
            }
            lines.add(line("journal", "curious"));
            return new Conversation(start.speaker(), lines, false);
        });
    }

    private static Conversation.Line line(String key, String mood) {
        return new Conversation.Line(Optional.of(KEY + key), mood, Optional.empty());
    }
}
