// Stand-in for the game's keyboard handler: a key goes to the open screen as the game sends it (pressed, repeated at each
// client tick while held down, released), then to the bindings on it; typed text goes to the screen character by character.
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

    /**
     * The key, pressed ("down"), released ("up") or both: to the open screen first; a press the screen leaves (and no
     * text field takes) goes on to the bindings on that key, as does every release.
     */
    void press(class_437 screen, String name, String how) {
        class_3675.class_306 key = key(name);
        if (key == null) { System.out.println("[key] no key " + name); return; }
        // An unbound binding is on no key: only it is pressed.
        java.util.List<class_304> on = key.equals(class_3675.field_16237) ? java.util.List.of(binding(name)) : bindings(key);
        class_11908 event = new class_11908(key.method_1444(), 0, 0);
        if (screen != null) screen.method_25394(new net.minecraft.class_332(screen.field_22789, screen.field_22790), -1, -1, 0); // the frame seen before
        if (!how.equals("up")) {
            boolean taken = screen != null && (screen.method_25404(event) || screen.method_25399() instanceof net.minecraft.class_342);
            if (screen != null && how.equals("down")) held.add(key);
            if (!taken) for (class_304 binding : on) binding.press();
        }
        if (!how.equals("down")) {
            held.remove(key);
            for (class_304 binding : on) binding.release();
            if (screen != null) screen.method_16803(event);
        }
    }

    private static java.util.List<class_304> bindings(class_3675.class_306 key) {
        return java.util.Arrays.stream(class_304.all()).filter(binding -> binding.getKey().equals(key)).toList();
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
