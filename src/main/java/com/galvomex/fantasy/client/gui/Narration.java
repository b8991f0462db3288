package com.galvomex.fantasy.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Sends text straight to the game's narrator. */
public final class Narration {

    private Narration() {}

    /** Speak a line now. */
    public static void say(class_2561 words) {
        // The game instance is fetched on every call; nothing is cached.
        class_310.method_1551().method_44713().method_37015(words);
    }
}
