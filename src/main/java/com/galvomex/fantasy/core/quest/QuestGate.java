package com.galvomex.fantasy.core.quest;

/**
 * What a letter demands of the player besides the letter itself.
 */
public enum QuestGate{RIDING,BREEDING,BOND_ITEMS}
