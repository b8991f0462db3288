package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.update.UpdateChannel;
import com.galvomex.fantasy.core.update.UpdateCheck;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

/**
 * The nudge that a newer Fantasy exists: a themed toast dropped in the vanilla corner.
 */
public final class UpdateToast implements class_368 {

    /** How long a toast rides before the manager retires it. */
    private static final long SHOW_MS = 8_000;
    /** Critical toasts linger — there is something to read. */
    private static final long CRITICAL_SHOW_MS = 15_000;
    private static final int MIN_WIDTH = 160;
    private static final int MAX_WIDTH = 260;
    /** Left edge of the text column, past the icon. */
    private static final int TEXT_X = 30;
    /** The whistle, on the toast's left edge. */
    private static final Icon WHISTLE = Icon.item(Id.fantasy("mount_whistle"));

    private final class_2561 title;
    private final class_2561 line;
    private final boolean critical;
    private final int width;
    /**
     * Starts in the state method_61989 keeps until the display time runs out.
     */
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    private UpdateToast(class_2561 title, class_2561 line, boolean critical, int width) {
        this.title = title;
        this.line = line;
        this.critical = critical;
        this.width = width;
    }

    /**
     * Queue the toast in {@code minecraft}'s corner.
     *
     * @param minecraft the shared client
     * @param notice    the newer release to point at
     */
    public static void show(class_310 minecraft, UpdateCheck.UpdateNotice notice) {
        class_2561 title;
        class_2561 line;
        if (notice.critical()) {
            // A critical gets its own title and words, with the feed's reason folded in as the why.
            title = class_2561.method_43471("fantasy.update.toast.critical_title");
            line = class_2561.method_43469("fantasy.update.toast.critical", notice.version(), reason(notice));
        } else {
            title = class_2561.method_43471("fantasy.update.toast.title");
            line = class_2561.method_43469(notice.channel() == UpdateChannel.BETA
                    ? "fantasy.update.toast.beta" : "fantasy.update.toast.release", notice.version());
        }
        // The width must be measured with the same styles draw uses, alert for critical titles, or
        // the text would not fit the toast.
        int text = Math.max(ThemePainter.width(minecraft.field_1772, notice.critical() ? "toast_alert" : "toast_title", title),
                ThemePainter.width(minecraft.field_1772, "toast", line));
        UpdateToast toast = new UpdateToast(
                title, line, notice.critical(),
                Math.max(MIN_WIDTH, Math.min(TEXT_X + text + 8, MAX_WIDTH)));
        minecraft.method_1566().method_1999(toast);
    }

    /**
     * The human-facing reason line for a notice — a translation key per reason kind, or
     * {@code other} when the notice names none.
     */
    public static class_2561 reason(UpdateCheck.UpdateNotice notice) {
        // Hyphens become underscores to form the key: a reason id "a-b" reads
        // fantasy.update.reason.a_b.
        String id = notice.criticalReason().map(r -> r.id().replace('-', '_')).orElse("other");
        return class_2561.method_43471("fantasy.update.reason." + id);
    }

    @Override
    public int method_29049() {
        return width;
    }

    private long showMs() {
        return critical ? CRITICAL_SHOW_MS : SHOW_MS;
    }

    /**
     * Static, so the count spans every toast shown this session and is never reset here.
     */
    private static int framesDrawn;

    /** Frames the toast has actually painted so far. */
    public static int framesDrawn() {
        return framesDrawn;
    }

    private void draw(GuiCanvas g, class_327 font) {
        framesDrawn++;
        ThemePainter t = new ThemePainter(g, font);
        int w = method_29049();
        t.skin(critical ? "toast.bad" : "toast", 0, 0, w, method_29050());
        WHISTLE.draw(t, 8, 8);
        String titleStyle = critical ? "toast_alert" : "toast_title";
        // The text stops 6px short of the right edge.
        t.text(titleStyle, t.fit(titleStyle, title, w - TEXT_X - 6), TEXT_X, 7);
        t.text("toast", t.fit("toast", line, w - TEXT_X - 6), TEXT_X, 18);
    }

    // --- class_368 ---

    @Override
    public class_368.class_369 method_61988() {
        return visibility;
    }

    @Override
    public void method_61989(class_374 manager, long fullyVisibleForMs) {
        // Display time is scaled by the manager's factor: at 2.0 a normal toast holds 16000 ms and
        // a critical one 30000 ms.
        visibility = fullyVisibleForMs >= showMs() * manager.method_48221()
                ? class_368.class_369.field_2209
                : class_368.class_369.field_2210;
    }

    @Override
    public void method_1986(class_332 context, class_327 font, long fullyVisibleForMs) {
        draw(new GuiCanvas(context), font);
    }
}
