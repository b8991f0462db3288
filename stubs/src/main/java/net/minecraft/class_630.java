// Stand-in for Minecraft's model part (intermediary class_630): only what the mod uses.
package net.minecraft;

import java.util.Map;
import java.util.NoSuchElementException;

/** A part's pose, scale, visibility and named children; draws nothing. */
public final class class_630 {
    public float field_3657, field_3656, field_3655;
    public float field_3654, field_3675, field_3674;
    public float field_37938 = 1.0F, field_37939 = 1.0F, field_37940 = 1.0F;
    public boolean field_3665 = true;
    private final Map<String, class_630> children;

    public class_630(Map<String, class_630> children) { this.children = children; }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
}
