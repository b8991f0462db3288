package com.galvomex.fantasy.core.quest;

public enum ObjectiveType {

    DISCOVER(false),
    TAME(false),
    KILL(true),
    COLLECT(true),
    DELIVER(true),
    VISIT(false),
    RESCUE(false),
    BOSS(false),
    WITNESS(false),
    RIDE(true),
    LEVEL(false);

    private final boolean counted;

    ObjectiveType(boolean counted) {
        this.counted = counted;
    }

    /** Whether progress on this objective is counted. */
    public boolean counted() {
        return counted;
    }

    /**
     * Whether this objective places an encounter: rescues, bosses, and deliveries to an NPC.
     */
    public boolean placesEncounter(QuestObjective objective) {
        // For DELIVER only, an NPC is needed; the objective is read only in that case.
        return this == RESCUE || this == BOSS || (this == DELIVER && objective.npc().isPresent());
    }
}
