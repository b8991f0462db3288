// Stand-in for Minecraft's composter block (intermediary class_3962): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3962 {
    private class_3962() {}
    /** The chance each item fills the composter by one layer. */
    public static final Map<class_1935, Float> field_17566 = new HashMap<>();
}
