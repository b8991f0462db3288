package com.galvomex.fantasy.core.quest;

/**
 * How much quest dialogue reaches the player.
 */
public enum QuestDialogue {
    ALL,NOTIFY_ONLY,NPCS_ONLY,OFF;

    /** @return whether letters are delivered to the player at all. */
    public boolean lettersCome(){return this==ALL||this==NOTIFY_ONLY;}

    /** @param autoOpen whether a letter may open itself under {@link #NOTIFY_ONLY}. */
    public boolean opensByItself(boolean autoOpen){return this==ALL||this==NOTIFY_ONLY&&autoOpen;}

    /** Whether NPCs speak; true for everything but {@link #OFF}. */
    public boolean npcsSpeak(){return this!=OFF;}

    /**
     * This cycles in declaration order, and OFF wraps to ALL; reordering the constants changes the
     * cycle.
     */
    public QuestDialogue next(){QuestDialogue[] v=values();return v[(ordinal()+1)%v.length];}
}
