package com.galvomex.fantasy.entity;

import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2945;

/**
 * An inert light entity that is always rendered and does nothing on its own; it only carries the
 * mount it belongs to, a downed flag and a time.
 */
public final class SpiritLight extends WebEntity {

    /** The mount this light belongs to. */
    public UUID mount;

    /**
     * Nothing in this class reads or changes these fields; whoever spawns the light sets them.
     */
    public boolean downed;

    /** Game time this light lasts until. */
    public long until;

    public SpiritLight(class_1299<? extends SpiritLight> type, class_1937 level) {
        super(type, level);
    }

    /**
     * No synced data is registered, so the three fields exist only on the side that sets them.
     * They are not saved either.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {}

    @Override
    public void method_5773() {}

    /**
     * true for every distance, so the light is rendered however far away it is.
     */
    @Override
    public boolean method_5640(double distance) {
        return true;
    }
}
