package com.galvomex.fantasy.core.input;

/**
 * Free-key candidates the key suggester hands out, mouse buttons included.
 * Declaration order is not significant; the suggestion tables set the priority.
 */
public enum SpareKey {
    /**
     * A new constant is only suggested once it is listed in KeySuggestions' tables.
     */
    GRAVE,
    SEMICOLON,
    APOSTROPHE,
    COMMA,
    PERIOD,
    NUMPAD_7,
    NUMPAD_8,
    NUMPAD_9,
    INSERT,
    HOME,
    END,
    MOUSE_4,
    MOUSE_5
}
