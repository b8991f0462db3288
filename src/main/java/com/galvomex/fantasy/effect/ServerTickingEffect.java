package com.galvomex.fantasy.effect;

import net.minecraft.class_1291;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_4081;

/**
 * Base for the status effects that act on their host every tick on the server.
 *
 * <p>Each subclass does its work in {@link #serverTick}.
 */
abstract class ServerTickingEffect extends class_1291 {
    ServerTickingEffect(class_4081 category, int color) {
        super(category, color);
    }

    /** Run every tick on the server, for as long as the effect holds. */
    protected abstract void serverTick(class_1309 entity, int amplifier);

    /**
     * Always true, so serverTick runs on every tick regardless of remaining duration or amplifier.
     */
    @Override
    public boolean method_5552(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean method_5572(class_3218 level, class_1309 entity, int amplifier) {
        serverTick(entity, amplifier);
        // Returning true keeps the effect on the host until its duration runs out.
        return true;
    }
}
