// Stand-in for Minecraft's fluid state (intermediary class_3610): only what the mod uses.
package net.minecraft;

/** A fluid state: the fluid tag it belongs to (water or lava), whether it is a source, and its height. */
public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610(null, false, 0.0F);

    private final class_6862<class_3611> tag;
    private final boolean source;
    private final float height;

    public class_3610(class_6862<class_3611> tag, boolean source, float height) { this.tag = tag; this.source = source; this.height = height; }

    public boolean method_15767(class_6862<class_3611> tag) { return this.tag != null && this.tag.equals(tag); }
    public boolean method_15769() { return tag == null; }
    public boolean method_15771() { return source; }
    public float method_15763(class_1922 level, class_2338 pos) { return height; }
}
