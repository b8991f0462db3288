package com.galvomex.fantasy.client.render;

import net.minecraft.class_10034;
import net.minecraft.class_2960;

/** Render state for a Quest NPC: vanilla's humanoid state plus the resolved skin texture.*/
public final class QuestNpcRenderState extends class_10034
{
    /**
     * Set on each extraction by QuestNpcRenderer and returned as the skin texture.
     */
    public class_2960 texture;
}
