// Stand-in for Minecraft's camera type (intermediary class_5498): only what the mod uses.
package net.minecraft;

/** First person, third person from behind, third person from the front (mirrored); the perspective key cycles them. */
public enum class_5498 {
    field_26664(true, false),
    field_26665(false, false),
    field_26666(false, true);

    private final boolean firstPerson, mirrored;

    class_5498(boolean firstPerson, boolean mirrored) { this.firstPerson = firstPerson; this.mirrored = mirrored; }

    public boolean method_31034() { return firstPerson; }
    public boolean method_31035() { return mirrored; }
    /** The next camera type, as the perspective key steps through them. */
    public class_5498 next() { return values()[(ordinal() + 1) % values().length]; }
}
