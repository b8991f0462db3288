// Stand-in for Minecraft's potion brewing (intermediary class_1845): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1845 {
    /** One mix: a potion plus an ingredient gives another potion. */
    public record Mix(class_1842 from, class_1792 ingredient, class_1842 to) {}

    /** Brewing builder. */
    public static class class_9665 {
        private final List<Mix> mixes = new ArrayList<>();
        public void method_59705(class_6880<class_1842> from, class_1792 ingredient, class_6880<class_1842> to) { mixes.add(new Mix(from.comp_349(), ingredient, to.comp_349())); }
        public class_1845 build() { class_1845 b = new class_1845(); b.mixes.addAll(mixes); return b; }
    }

    private static final List<Mix> EXTRA = new ArrayList<>();
    private final List<Mix> mixes = new ArrayList<>();

    /** Adds the default mixes to a builder (vanilla has none the stand-in knows). */
    public static void method_59699(class_9665 builder) {}
    private static void method_8074(class_1842 from, class_1792 ingredient, class_1842 to) { EXTRA.add(new Mix(from, ingredient, to)); }
    /** The mixes known to this brewing set. */
    public List<Mix> mixes() { List<Mix> all = new ArrayList<>(mixes); all.addAll(EXTRA); return all; }
}
