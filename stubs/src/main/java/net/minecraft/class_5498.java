// Stand-in for Minecraft's camera type (intermediary class_5498): only what the mod uses.
package net.minecraft;

public enum class_5498 {
    /** First person (the options' default). */
    FIRST_PERSON(true),
    field_26664(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) { this.firstPerson = firstPerson; }

    public boolean method_31034() { return firstPerson; }
    public boolean method_31035() { return false; }
}
