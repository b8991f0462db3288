package com.galvomex.fantasy.client.render;

import net.minecraft.class_10017;

/** Everything a spirit light column draw needs, computed when the state is extracted.*/
public final class SpiritLightRenderState extends class_10017
{
    /** The horizontal direction across the column as seen from the viewer.*/
    public float rightX;

    /**
     * Z part of the across direction from SpiritColumnMesh.across.
     */
    public float rightZ;

    /** Distance from the viewer's eye to the light.*/
    public double distance;

    /** Animation time in seconds.*/
    public float time;

    /** Whether the light marks a downed spirit.*/
    public boolean downed;

    /** How close a downed spirit's time is to running out, 0-1.*/
    public float urgency;
}
