package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;

/**
 * One quest moment worth telling a player about, in the order it happened. The server names the moments
 * and sends them with a sync.
 */
public record QuestEvent(Kind kind, Id quest, int stage, int objective, long amount) {

    /** A moment worth a line. */
    public enum Kind {
        /** The quest began. */
        STARTED,
        /** Objective {@code objective} of {@code stage} reached {@code amount}. */
        PROGRESS,
        /** The stage rose to {@code stage}. */
        STAGE,
        /** The quest finished. */
        COMPLETED,
        /** A mount bonded. */
        BOND,
    }

    /**
     * Only kind and quest are required. stage, objective and amount are not checked, whatever the
     * kind.
     */
    public QuestEvent {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(quest, "quest");
    }
}
