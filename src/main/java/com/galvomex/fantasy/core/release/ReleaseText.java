package com.galvomex.fantasy.core.release;

import java.util.List;

/**
 * A text to show a player: its translation key, the English template used when the key is
 * missing, and its arguments (which may be further ReleaseTexts).
 */
public record ReleaseText(String key, String template, List<Object> args) {

    public ReleaseText {
        args = List.copyOf(args);
    }
}
