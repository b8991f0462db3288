package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.quest.ClientQuests;

import java.util.ArrayDeque;
import java.util.Optional;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_408;

/**
 * Quest dialogues the player stepped away from: each is parked here instead of being discarded, and
 * the oldest is shown as a pulsing speaker portrait beside the quest tracker. A click on it while chat
 * is open reopens that dialogue.
 */
public final class QuestDialogueIcon {

    static final int SIZE = 30;
    private static final int GAP = 7;
    private static final int SPREAD = 5;
    private static final long PULSE_NANOS = 1_600_000_000L;

    /** Why the page is away. Decides the words - and whether it comes back by itself. */
    public enum Reason {
        /**
         * PLAYER is the only reason that never returns by itself.
         */
        PLAYER(false), FIGHT(true), DANGER(true), INTERRUPTED(true);

        private final boolean comesBack;

        Reason(boolean comesBack) {
            this.comesBack = comesBack;
        }

        /** Whether the page re-presents itself by itself. */
        public boolean comesBack() {
            return this.comesBack;
        }
    }

    /** Paused dialogues, oldest first. Bounded: the oldest is dropped once {@link #MAX_HELD} are held. */
    private static final ArrayDeque<Held> HELD = new ArrayDeque<>();
    static final int MAX_HELD = 8;
    /** The icon's rect: set by the last pass that drew it, null when it is not up. Click handling
     * reads THIS rather than re-deriving placement, so the rect that is drawn and the rect that is
     * clickable are one number. */
    private static int[] drawn;

    private QuestDialogueIcon() {}

    /** The page rides out with why it left: which words it speaks, and whether it comes back by itself. */
    private record Held(QuestDialogueScreen dialogue, Reason reason) {}

    /** Parks the dialogue and closes it if it is the open screen. An interruption is parked silently;
     * every other reason plays a sound and tells the player why the dialogue went away. */
    public static void hold(QuestDialogueScreen dialogue, Reason why) {
        class_310 client = class_310.method_1551();
        // Removing any earlier entry first keeps one entry per dialogue, so parking the same
        // dialogue again moves it to the newest end instead of duplicating it.
        release(dialogue);
        // At MAX_HELD the oldest is dropped, so at most 8 entries are ever held and the ninth park
        // evicts the first.
        if (HELD.size() >= MAX_HELD) HELD.pollFirst();
        HELD.addLast(new Held(dialogue, why));
        if (ClientState.screen(client) == dialogue) ClientState.openScreen(client, null);
        if (why == Reason.INTERRUPTED) return;
        SoundVolumes.ui(class_3417.field_17482, 1.0f);
        class_2561 name = dialogue.speaker().map(QuestText::speakerName).orElse(class_2561.method_43473());
        // the nudge names the cause, and how to get back when the journal key is bound
        class_2561 nudge;
        // INTERRUPTED has returned already, so the final branches only ever serve PLAYER.
        if (why == Reason.FIGHT) nudge = class_2561.method_43469("fantasy.quest.dialogue.away.fight", name);
        else if (why == Reason.DANGER) nudge = class_2561.method_43469("fantasy.quest.dialogue.away.danger", name);
        else if (FantasyKeys.QUEST_JOURNAL.method_1415())
            nudge = class_2561.method_43469("fantasy.quest.dialogue.away.chat", name);
        else nudge = class_2561.method_43469("fantasy.quest.dialogue.away", name, FantasyKeys.QUEST_JOURNAL.method_16007());
        ClientState.overlayMessage(client, nudge);
        // the overlay is eyes-only, so the same message is queued for narration
        ClientState.narrateQueued(client, nudge);
    }

    /** Whether any dialogue is parked. */
    public static boolean held() {
        return !HELD.isEmpty();
    }

    /** Whether THIS screen is parked here. */
    public static boolean holds(QuestDialogueScreen dialogue) {
        return HELD.stream().anyMatch(held -> held.dialogue() == dialogue);
    }

    /** Whether the oldest parked dialogue left for a reason that comes back by itself. */
    public static boolean comesBackByItself() {
        // Only the oldest counts, since it is the one shown and restored.
        Held parked = HELD.peekFirst();
        return parked != null && parked.reason().comesBack();
    }

    /** Reopens the oldest held dialogue. Returns whether there was one. */
    public static boolean restore(class_310 client) {
        // Polled before opening, so holds() is already false for the reopened screen.
        Held parked = HELD.pollFirst();
        if (parked == null) return false;
        // Dropping the rect means a second press before the next render cannot restore the next
        // dialogue in line.
        drawn = null;
        SoundVolumes.ui(class_3417.field_17481, 1.0f);
        ClientState.openScreen(client, parked.dialogue());
        return true;
    }

    /** Forgets {@code dialogue} parked WITHOUT reopening it. */
    public static void release(QuestDialogueScreen dialogue) {
        HELD.removeIf(held -> held.dialogue() == dialogue);
    }

    /** Drops every parked dialogue and the icon's rect. */
    public static void clear() {
        HELD.clear();
        drawn = null;
    }

    /** Clears everything while quests are disabled; otherwise forgets dialogues whose speaker stopped
     * resolving, since there is nothing to return to. */
    public static void tick() {
        if (!ClientQuests.enabled()) {
            clear();
            return;
        }
        // A dialogue whose speaker no longer resolves cannot be drawn or resumed, so it is
        // forgotten.
        HELD.removeIf(held -> held.dialogue().speaker().isEmpty());
    }

    /** Resumes on a left press inside the icon. Returns whether the press was consumed. */
    public static boolean click(class_310 client, int button, int action) {
        // Button 0 is the left button and action 1 a press, so releases and other buttons pass
        // through unconsumed.
        if (HELD.isEmpty() || drawn == null || button != 0 || action != 1) return false;
        // only while chat is open, the one screen the icon is clickable under
        if (ClientState.screen(client) instanceof class_408) {
            double[] cursor = mouse(client);
            if (!ThemePainter.inside(cursor[0], cursor[1], drawn[0], drawn[1], drawn[2], drawn[3])) return false;
            return restore(client);
        }
        return false;
    }

    /** The cursor in scaled GUI coordinates: the mouse reports physical pixels, so they are divided
     * down by the ratio of scaled to physical window size. */
    private static double[] mouse(class_310 client) {
        class_1041 win = client.method_22683();
        // A zero physical size maps the cursor to 0 instead of dividing by zero.
        double sx = win.method_4480() == 0 ? 0.0 : (double) win.method_4486() / win.method_4480();
        double sy = win.method_4507() == 0 ? 0.0 : (double) win.method_4502() / win.method_4507();
        return new double[] {client.field_1729.method_1603() * sx, client.field_1729.method_1604() * sy};
    }

    public static void render(GuiCanvas canvas) {
        // Cleared before any early return, so a frame that skips drawing leaves no clickable rect
        // and click() refuses.
        drawn = null;
        class_310 client = class_310.method_1551();
        Held parked = HELD.peekFirst();
        if (parked == null || client.field_1724 == null || ClientState.hudHidden(client)) return;
        // skip this frame when the speaker no longer resolves; tick() drops such a dialogue
        Optional<Id> speaker = parked.dialogue().speaker();
        if (speaker.isEmpty()) return;
        int[] at = place(client, canvas.width(), canvas.height());
        int x = at[0];
        int y = at[1];
        ThemePainter p = new ThemePainter(canvas, client.field_1772);

        // the icon only hovers while the chat screen gives the player a cursor
        boolean hover = false;
        boolean chat = ClientState.screen(client) instanceof class_408;
        double[] cursor = chat ? mouse(client) : null;
        if (chat) {
            hover = ThemePainter.inside(cursor[0], cursor[1], x, y, SIZE, SIZE);
        }

        // the halo fades and widens on a loop
        int pulse = p.color("pulse");
        // Phase runs from 0 up to, but never reaching, 1 over 1.6 s; 0.8 s into a cycle gives 0.5,
        // a spread of 1 + round(2.0) = 3 and an alpha factor of 0.9 * 0.5 = 0.45.
        double phase = (double) (System.nanoTime() % PULSE_NANOS) / PULSE_NANOS;
        // Spread stays within 1..5, matching SPREAD.
        int spread = 1 + (int) Math.round(phase * 4.0);
        canvas.outline(x - spread, y - spread, SIZE + spread * 2, SIZE + spread * 2,
            Argb.fade(pulse, 0.9 * (1.0 - phase)));

        p.portrait(x, y, SIZE, SIZE, false, () -> {
            int inset = 1;
            canvas.clip(x + inset, y + inset, x + SIZE - inset, y + SIZE - inset);
            // The clip is ended in finally so a failing face draw cannot leave it active for later
            // drawing.
            try {
                QuestPortraits.drawFace(canvas, speaker.get(), "neutral", x + inset, y + inset, SIZE - inset * 2);
            } finally {
                canvas.endClip();
            }
        });
        if (hover) {
            canvas.outline(x - 1, y - 1, SIZE + 2, SIZE + 2, pulse);
        }

        if (!FantasyKeys.QUEST_JOURNAL.method_1415()) {
            class_2561 key = class_2561.method_43470(MountHud.shortKeyName(FantasyKeys.QUEST_JOURNAL));
            boolean keycap = !p.theme().skin("key").isEmpty();
            String role = keycap ? "key" : "hud_title";
            // At least 9 wide; the badge sticks 3 px past the icon's right edge and, being 10 tall
            // at y + 23, 3 px below its bottom.
            int width = Math.max(9, p.width(role, key) + 4);
            int bx = x + SIZE - width + 3;
            int by = y + SIZE - 7;
            canvas.inFrontOfItem(() -> {
                p.skin(keycap ? "key" : "hud_tile", bx, by, width, 10);
                // A text 5 wide in a badge of 9 is offset (9 - 5 + 1) / 2 = 2.
                p.text(role, key, bx + (width - p.width(role, key) + 1) / 2, by + 1);
            });
        }

        if (chat) {
            class_2561 label = class_2561.method_43471("fantasy.quest.dialogue.resume");
            int lw = p.width("hud_title", label) + 8;
            boolean right = QuestTrackerHud.anchor().horizontal() == HudAnchor.Side.END;
            // The label goes left of the icon when the tracker is anchored at the end side, and is
            // clamped to keep a 2 px margin from both screen edges.
            int lx = Math.max(2, Math.min(canvas.width() - lw - 2, right ? x - GAP - lw : x + SIZE + GAP));
            // 9 + 12 / 2 = 15, centring the 12-tall label on the 30-tall icon.
            int ly = y + 9;
            p.skin("hud_tile", lx, ly, lw, 12);
            p.text(hover ? "hud_title" : "hud", label, lx + 4, ly + 2);
        }

        // Set only after a full draw: the clickable rect is exactly the 30x30 icon, not the halo,
        // badge or label.
        drawn = new int[] {x, y, SIZE, SIZE};
    }

    /** The icon's position beside the quest tracker, as placed by {@link HudAnchor#beside}. */
    static int[] place(class_310 client, int screenW, int screenH) {
        HudAnchor anchor = QuestTrackerHud.anchor();
        int[] tracker = QuestTrackerHud.onScreen(client, screenW, screenH).orElse(null);
        return anchor.beside(tracker, FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_X),
            FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_Y), SIZE, GAP, SPREAD, screenW, screenH);
    }
}
