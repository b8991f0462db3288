// Stand-in for Minecraft's component utils (intermediary class_2564): only what the mod uses.
package net.minecraft;

import java.util.Collection;

public final class class_2564 {
    private class_2564() { }

    /** The texts one after another, with the separator between each two. */
    public static class_5250 method_37112(Collection<? extends class_2561> texts, class_2561 separator) {
        class_5250 out = class_2561.method_43473();
        boolean first = true;
        for (class_2561 text : texts) {
            if (!first) out.method_10852(separator);
            out.method_10852(text);
            first = false;
        }
        return out;
    }
}
