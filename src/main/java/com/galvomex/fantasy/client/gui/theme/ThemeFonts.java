package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Applies fonts to text by {@link Id}.
 */
public final class ThemeFonts {

    private static final Id DEFAULT = Id.of("minecraft", "default");

    private ThemeFonts() {
    }

    /** A copy of {@code text} in the font behind {@code id}, left unstyled when the id is the vanilla default. */
    public static class_5250 withFont(class_2561 text, Id id) {
        // Working on a copy leaves the caller's text and its style unchanged.
        class_5250 copy = text.method_27661();
        // The default id returns the copy with its existing style, including any font it already
        // had.
        if (id.equals(DEFAULT)) return copy;
        class_11719 font = new class_11719.class_11721(Lookup.identifier(id));
        return copy.method_27694(style -> style.method_27704(font));
    }
}
