// Stand-in for Minecraft's in-game HUD (intermediary class_329): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_329 {
    /** What the HUD was asked to show, in order, for the stand-in start to print ("[actionbar] ...", "[title] ..."). */
    private final List<String> shown = new ArrayList<>();
    private class_2561 title, subtitle, overlay;

    public void method_1758(class_2561 message, boolean animate) { overlay = message; shown.add("[actionbar] " + message.getString()); }
    public void method_34001(int fadeIn, int stay, int fadeOut) {}
    public void method_34002(class_2561 subtitle) { this.subtitle = subtitle; shown.add("[subtitle] " + subtitle.getString()); }
    public void method_34004(class_2561 title) { this.title = title; shown.add("[title] " + title.getString()); }

    /** The sprite id of an effect's HUD icon. */
    public static class_2960 method_71644(class_6880<class_1291> effect) {
        return effect.method_40230().map(key -> class_2960.method_60655(key.method_29177().method_12836(), "mob_effect/" + key.method_29177().method_12832())).orElse(class_2960.method_60656("missing"));
    }

    /** Host side: a chat line arrived (the mod only reads chat through the gift-card screen). */
    public void chat(class_2561 message) { shown.add("[chat] " + message.getString()); }
    /** Host side: the HUD lines shown since the last call. */
    public List<String> drain() { List<String> out = new ArrayList<>(shown); shown.clear(); return out; }
}
