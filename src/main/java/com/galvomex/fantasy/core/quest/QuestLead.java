package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;

/**
 * A lead toward a quest objective: the biome and site where it can be found.
 */
public record QuestLead(Id quest,int stage,int objective,Id biome,QuestSite place){
    public QuestLead{
        Objects.requireNonNull(quest,"quest");Objects.requireNonNull(biome,"biome");Objects.requireNonNull(place,"place");
        // Stage and objective are indices from 0, as QuestDefinition.indexOf returns them.
        if(stage<0||objective<0)throw new IllegalArgumentException("a lead's stage and objective count from 0");
    }

    /** Whether this lead is for the given quest, stage and objective. */
    public boolean leadsTo(Id quest,int stage,int objective){
        // Biome and place are not compared, so leads to different sites match the same objective.
        return this.quest.equals(quest)&&this.stage==stage&&this.objective==objective;
    }
}
