// Stand-in for Minecraft's mob effect instance (intermediary class_1293): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1293 implements Comparable<class_1293> {
    private final class_6880<class_1291> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    public class_1293(class_6880<class_1291> effect, int duration) { this(effect, duration, 0); }

    public class_6880<class_1291> method_5579() { return effect; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    public boolean method_48559() { return duration == -1; }
    public boolean method_5591() { return ambient; }
    public boolean method_5592() { return showIcon; }
    public String method_5586() { return effect.comp_349().method_5560().getString(); }

    /** Longer effects sort later; equal lengths by amplifier. */
    @Override public int compareTo(class_1293 other) {
        int c = Integer.compare(duration, other.duration);
        return c != 0 ? c : Integer.compare(amplifier, other.amplifier);
    }

    /** Its save: the effect's id, the time left, the amplifier and the flags. */
    class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10582("id", effect.method_40230().map(key -> key.method_29177().toString()).orElse(""));
        tag.method_10569("duration", duration);
        tag.method_10567("amplifier", (byte) amplifier);
        tag.method_10556("ambient", ambient);
        tag.method_10556("show_particles", visible);
        tag.method_10556("show_icon", showIcon);
        return tag;
    }
    /** An effect back from its save; none when no effect is registered under its id. */
    static java.util.Optional<class_1293> load(class_2487 tag) {
        class_11368 in = class_11352.method_71417(null, null, tag);
        return in.method_71441("id").flatMap(id -> class_7923.field_41174.method_10223(class_2960.method_12829(id))).map(effect -> new class_1293(effect,
                in.method_71424("duration", 0), in.method_71424("amplifier", 0), in.method_71433("ambient", false), in.method_71433("show_particles", true), in.method_71433("show_icon", true)));
    }

    /** One tick of the effect on its entity; false once it has run out. */
    boolean tick(class_1309 entity) {
        if (duration == 0) return false;
        if (entity.method_73183() instanceof class_3218 level && effect.comp_349().method_5552(duration, amplifier)
                && !effect.comp_349().method_5572(level, entity, amplifier)) return false;
        if (duration > 0) duration--;
        return duration != 0;
    }
}
