// Stand-in for Minecraft's sound manager (intermediary class_1144): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1113> played = new ArrayList<>();

    /** The registered sound set for an id; the stand-in knows none. */
    public Object method_4869(class_2960 id) { return null; }
    private final class_1140 engine = new class_1140();

    public void method_4873(class_1113 sound) { played.add(sound); engine.play(sound); }
}
