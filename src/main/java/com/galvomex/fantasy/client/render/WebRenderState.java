package com.galvomex.fantasy.client.render;

import net.minecraft.class_10017;

/** Everything a web draw needs, copied from the entity when the state is extracted.*/
public final class WebRenderState extends class_10017
{
    /**
     * Fields a renderer does not fill keep their defaults; the spray renderer sets only yaw,
     * pitch, length and halfAngle.
     */
    public boolean visible;

    public double offsetX;

    public double offsetY;

    public double offsetZ;

    public float yaw;

    public float pitch;

    public float width;

    public float height;

    public float length;

    public float halfAngle;

    public float age;

    public float ticksLeft;

    public int seed;
}
