package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.quest.ClientQuests;

import net.minecraft.class_1297;

/** Whether an entity glows as a revealed quest target.*/
public final class QuestTargetGlow
{
    /** The glow colour.*/
    public static final int COLOR = 0xF0C040;

    private QuestTargetGlow()
    {
    }

    /** True for a living entity in a client world whose id the client quests have revealed.*/
    public static boolean glows(class_1297 entity)
    {
        // The client-world check comes first, so entities outside a client world never consult
        // ClientQuests.
        return entity.method_73183().method_8608() && entity.method_5805()
            && ClientQuests.revealed(entity.method_5667());
    }
}
