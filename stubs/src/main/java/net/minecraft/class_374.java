// Stand-in for Minecraft's toast manager (intermediary class_374): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The toasts showing, in the order they came. */
public class class_374 {
    private final List<class_368> toasts = new ArrayList<>();

    public void method_1999(class_368 toast) { toasts.add(toast); }
    /** How long toasts stay: a multiple of their own time. */
    public double method_48221() { return 1.0; }
    public List<class_368> toasts() { return toasts; }
}
