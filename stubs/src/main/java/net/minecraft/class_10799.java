// Stand-in for Minecraft's render pipelines (intermediary class_10799): only what the mod uses; the stand-in draws nothing.
package net.minecraft;

public final class class_10799 {
    private class_10799() {}

    /** A named way of drawing. */
    public record Pipeline(String name) {}

    public static final Pipeline field_56883 = new Pipeline("field_56883");
}
