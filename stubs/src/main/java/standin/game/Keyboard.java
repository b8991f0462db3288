// Stand-in for the game's keyboard handler while a screen is open: a key goes to the screen as the game sends it
// (pressed, repeated at each client tick while held down, released), and typed text goes to it character by character.
package standin.game;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_437;

final class Keyboard {
    private final Set<class_3675.class_306> held = new LinkedHashSet<>();

    /** A key by its name ("left", "enter", "tab", "r"), else the key a binding is on; null if neither. */
    static class_3675.class_306 key(String name) {
        class_3675.class_306 key = class_3675.method_15981("key.keyboard." + name);
        if (!key.equals(class_3675.field_16237)) return key;
        class_304 binding = binding(name);
        return binding == null ? null : binding.getKey();
    }

    /** A binding by its id ("key.fantasy.mount_profile"), or the part after "key." or "key.fantasy."; null if none. */
    static class_304 binding(String name) {
        for (class_304 binding : class_304.all()) {
            String id = binding.method_1431();
            if (id.equals(name) || id.equals("key." + name) || id.equals("key.fantasy." + name)) return binding;
        }
        return null;
    }

    /** The key, pressed ("down"), released ("up") or both, to the open screen; with none, to the bindings on it. */
    void press(class_437 screen, String name, String how) {
        class_3675.class_306 key = key(name);
        if (key == null) { System.out.println("[key] no key " + name); return; }
        if (screen == null) {
            held.remove(key);
            for (class_304 binding : class_304.all()) {
                if (!binding.getKey().equals(key)) continue;
                if (!how.equals("up")) binding.press();
                if (!how.equals("down")) binding.release();
            }
            return;
        }
        // A binding named and held keeps its state under the screen (the stand-in lets a walk go on; no press is counted).
        class_304 named = binding(name);
        if (named != null && !how.equals("click")) named.method_23481(how.equals("down"));
        class_11908 event = new class_11908(key.method_1444(), 0, 0);
        screen.method_25394(new net.minecraft.class_332(screen.field_22789, screen.field_22790), -1, -1, 0); // the frame seen before
        if (!how.equals("up")) { screen.method_25404(event); if (how.equals("down")) held.add(key); }
        if (!how.equals("down")) { held.remove(key); class_304.method_1416(key, false); screen.method_16803(event); }
    }

    /** At each client tick the keys held down repeat to the open screen. */
    void repeat(class_437 screen) {
        if (screen != null) for (class_3675.class_306 key : held) screen.method_25404(new class_11908(key.method_1444(), 0, 0));
    }

    void type(class_437 screen, String text) {
        if (screen == null) { System.out.println("[type] no screen open"); return; }
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }
}
