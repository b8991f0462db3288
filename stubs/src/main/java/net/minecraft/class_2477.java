// Stand-in for Minecraft's language (intermediary class_2477): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The translations in use; the stand-in game fills them from the language files it loads. */
public class class_2477 {
    private static volatile class_2477 instance = new class_2477(Map.of());

    private final Map<String, String> translations;

    public class_2477(Map<String, String> translations) { this.translations = new HashMap<>(translations); }

    public static class_2477 method_10517() { return instance; }
    /** Puts a language in use (as the game does when resources load). */
    public static void setInstance(class_2477 language) { instance = language; }

    public String get(String key, String fallback) { return translations.getOrDefault(key, fallback); }
}
