package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.DialogueVoice;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.quest.Conversation;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.TextSpeed;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.ClientQuests;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * The quest talk window: a queue of conversations played line by line, each line typed in beside the
 * speaker's portrait.
 *
 * <p>Finishing a letter's talk marks it read and tells the server. {@code Esc} skips everything left in
 * the queue, and a second click outside the box within a short time puts the window away.
 */
public final class QuestDialogueScreen extends class_437 {

    /**
     * One queued conversation: the quest, the conversation's name within it, and whether it is a
     * letter. Only letter talks are marked read when finished, skipped or dismissed.
     */
    public record Talk(Id quest, String name, boolean letter) {}

    private static final int PORTRAIT = 64;
    private static final int PAD = 8;
    private static final int LINE_H = 10;
    private static final int TEXT_TOP = 17;
    private static final int MAX_WIDTH = 400;
    /** The most rows of text a line is shown with. */
    private static final int MAX_ROWS = 9;
    /** Past this line count the dots become a number. */
    private static final int MAX_PIPS = 16;
    /** How long after a click outside the box a second one puts the window away. */
    private static final int OUTSIDE_CLICK_TICKS = 60;

    /** A seven-by-seven glyph: {@code #} cells are painted. */
    static final String[] MINIMIZE_GLYPH = {
        "       ",
        "       ",
        "       ",
        "       ",
        "       ",
        "#######",
        "#######"
    };

    /**
     * Every talk this sitting will play, in order. It only ever shrinks: {@link #stillThere} drops the
     * talks whose conversations are gone.
     */
    private final List<Talk> queue;
    /** Where to go after the last word. */
    private final class_437 after;

    /** Which talk of the queue is showing. */
    private int talk;
    /** Which line of this talk is showing. */
    private int line;
    /** Sub-tick progress through the current line's type-in. */
    private double lineTicks;
    /** Ticks this screen has been up. */
    private int ticks;
    /** Partial-tick fraction of the last frame drawn. */
    private float partial;
    private List<String> wrapped = List.of();
    private String typed = "";
    private int length;

    /** The voice typing the current line, picked once per line in {@link #startLine}. */
    private DialogueVoice voice;

    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int textX;
    private int textW;

    private ThemedButton skip;
    private ThemedButton minimize;
    private final Tip tip = new Tip();

    /**
     * The tick of the last click outside the box: a second one soon after puts the window away.
     * {@code -1} when there is none.
     */
    private int outsideClick = -1;

    /**
     * The talk and line last handed to the narrator, so a line is narrated once as it comes up and not
     * again when paging back to it.
     */
    private int startedTalk = -1;
    private int startedLine = -1;

    /** Set once closing has been scheduled for an empty queue. */
    private boolean closing;
    /** Set once the window has closed. */
    private boolean ended;

    /**
     * Talks whose conversation is already missing are dropped here, so every talk in the queue
     * starts out showable.
     */
    public QuestDialogueScreen(List<Talk> queue, class_437 after) {
        super(class_2561.method_43471("fantasy.quest.dialogue.title"));
        this.queue = new ArrayList<>();
        for (var letter : queue) {
            if (conversation(letter).isPresent()) {
                this.queue.add(letter);
            } else {
                // A talk whose conversation is gone has nothing to show, but its letter is still dismissed.
                dismiss(letter);
            }
        }
        this.after = after;
    }

    /**
     * Marks one letter read without opening a window for it, and tells the server. Nothing is done when
     * the book is empty.
     */
    private static void dismiss(Talk letter) {
        // Talks that are not letters are never marked read.
        if (!letter.letter() || QuestText.book().isEmpty()) {
            return;
        }
        var payload = new QuestLog.Letter(letter.quest(), letter.name());
        // The server is told only when markRead reports true.
        if (ClientQuests.markRead(payload)) {
            Services.PLATFORM.sendToServer(
                    MountNetwork.QUEST_ACTION,
                    new MountNetwork.QuestActionPayload(MountNetwork.QuestAction.READ, letter.quest(), letter.name()));
        }
    }

    /**
     * Drops the talks whose conversations the client no longer has, and closes the window when none are
     * left.
     *
     * <p>Returns whether anything is left to show. Keeps the index on the same talk when one before it
     * goes, and moves the page back onto a line the talk still has if it lost lines.
     */
    private boolean stillThere() {
        // Walks backwards so removing an entry does not shift the ones still to be checked.
        boolean lost = false;
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (conversation(queue.get(i)).isEmpty()) {
                dismiss(queue.remove(i));
                if (i == talk) {
                    lost = true;
                }
                // When the current talk itself is removed, the index is left alone and now points
                // at the talk after it; the clamp below catches the case where it was the last.
                if (i < talk) {
                    talk--;            // keep pointing at the same talk
                }
            }
        }
        if (queue.isEmpty()) {
            // Close as a scheduled client task rather than in the middle of the current call.
            if (!closing) {
                closing = true;
                class_310.method_1551().execute(this::method_25419);
            }
            return false;
        }
        // For example, with three talks showing the third and that third removed, talk drops from
        // 2 to 1.
        talk = Math.min(talk, queue.size() - 1);
        if (lost) {
            // The talk now showing starts fresh.
            line = 0;
            startedTalk = -1;
            layout();
            return true;
        }
        int lines = conversation().lines().size();
        if (line >= lines) {
            line = lines - 1;
            startedLine = -1;          // narrate the line the page moved onto
            startLine();
        }
        return true;
    }

    /** A talk for every letter in the client's quest log. */
    public static List<Talk> letters() {
        List<Talk> letters = new ArrayList<>();
        for (var letter : ClientQuests.log().letters()) {
            letters.add(new Talk(letter.quest(), letter.conversation(), true));
        }
        return letters;
    }

    /** The letters whose conversations open by themselves. */
    public static List<Talk> lettersThatOpenThemselves() {
        List<Talk> letters = new ArrayList<>();
        for (var talk : letters()) {
            if (conversation(talk).map(Conversation::autoOpen).orElse(false)) {
                letters.add(talk);
            }
        }
        return letters;
    }

    /** Whether this screen has anything in it at all. */
    public boolean hasAnything() {
        return !queue.isEmpty();
    }

    private static Optional<QuestDefinition> quest(Talk talk) {
        return QuestText.book().get(talk.quest());
    }

    private static Optional<Conversation> conversation(Talk talk) {
        return quest(talk).flatMap(quest -> quest.conversation(talk.name()));
    }

    private Talk current() {
        return queue.get(talk);
    }

    private Conversation conversation() {
        return conversation(current()).orElseThrow();
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    @Override
    protected void method_25426() {
        // Cleared so layout builds fresh buttons for this init and a click outside from before
        // does not count.
        skip = null;
        minimize = null;
        outsideClick = -1;
        QuestDialogueIcon.release(this);
        layout();
    }

    /**
     * Sizes the box to fit the tallest line of the current talk, places the buttons, and starts the line.
     */
    private void layout() {
        if (!stillThere()) {
            return;
        }
        // A 16-pixel margin, capped at MAX_WIDTH. On a 300-wide screen: boxW 284, boxX 8.
        boxW = Math.min(field_22789 - 16, MAX_WIDTH);
        boxX = (field_22789 - boxW) / 2;
        // The portrait frame is PORTRAIT + 6 wide, then an 8-pixel gap. With boxX 8: textX = 8 + 8
        // + 64 + 6 + 8 = 94.
        textX = boxX + PAD + PORTRAIT + 6 + 8;
        textW = boxX + boxW - PAD - textX;

        // Fit the tallest line in the conversation, up to MAX_ROWS rows.
        int lines = 3;
        for (int i = 0; i < conversation().lines().size(); i++) {
            lines = Math.max(lines, wrap(lineText(i)).size());
        }
        // With 3 rows: 8 + 17 + 30 + 2 + 8 + 8 = 73, raised to the portrait's 86. With the full 9
        // rows: 133.
        int height = PAD + TEXT_TOP + Math.min(lines, MAX_ROWS) * LINE_H + 2 + PAD + 8;
        boxH = Math.max(PORTRAIT + PAD * 2 + 6, height);
        boxY = field_22790 - boxH - 12;

        int skipW = field_22793.method_27525(class_2561.method_43471("fantasy.quest.dialogue.skip")) + 12;
        // Buttons are made once per init; later layouts for the next talk only move them, because
        // the box height can change between talks.
        if (skip == null) {
            skip = ThemedButton.of(class_2561.method_43471("fantasy.quest.dialogue.skip"),
                    b -> skipAll(), boxX + boxW - PAD - skipW, boxY + 5, skipW, 13);
            minimize = ThemedButton.of(class_2561.method_43471("fantasy.quest.dialogue.minimize"),
                            b -> putAway(false),
                            boxX + boxW - PAD - skipW - 15, boxY + 5, 13, 13)
                    .glyph(MINIMIZE_GLYPH);
            method_37063(minimize.widget());
            method_37063(skip.widget());
        } else {
            skip.widget().method_46421(boxX + boxW - PAD - skipW);
            skip.widget().method_46419(boxY + 5);
            minimize.widget().method_46421(boxX + boxW - PAD - skipW - 15);
            minimize.widget().method_46419(boxY + 5);
        }
        startLine();
    }

    private class_2561 lineText(int index) {
        QuestDefinition quest = quest(current()).orElseThrow();
        var line = conversation().lines().get(index);
        Optional<QuestProgress> progress = ClientQuests.log().progress(quest.id());
        return class_2561.method_43469(
                QuestKeys.line(quest.id(), current().name(), index, line),
                QuestText.dialogueArguments(quest, progress));
    }

    private List<String> wrap(class_2561 text) {
        List<String> lines = new ArrayList<>();
        for (var line : field_22793.method_27527().method_27498(text.getString(), textW, class_2583.field_24360)) {
            lines.add(line.getString());
        }
        return lines;
    }

    private void startLine() {
        // typed joins the kept rows with no separator, so length counts exactly the characters
        // draw hands out row by row.
        wrapped = wrap(lineText(line));
        // Keep the box from spilling past MAX_ROWS rows of text.
        if (wrapped.size() > MAX_ROWS) {
            wrapped = List.copyOf(wrapped.subList(0, MAX_ROWS));
        }
        typed = String.join("", wrapped);
        length = typed.length();
        // A new line, not a new layout: paging back over a line that was already started comes through
        // here too, and must not restart or narrate it again.
        if (talk == startedTalk && line == startedLine) {
            return;
        }
        voice = DialogueVoice.of(conversation().speakerOf(line));
        startedTalk = talk;
        startedLine = line;
        // Reset only for a new line. Callers that set lineTicks after this call keep their value.
        lineTicks = 0;
        // Narrate who is talking together with the line, once per line.
        ClientState.narrateQueued(class_310.method_1551(),
                class_2561.method_43469(
                        "fantasy.quest.dialogue.narration",
                        QuestText.speakerName(conversation().speakerOf(line)),
                        lineText(line)));
    }

    private TextSpeed speed() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_TEXT_SPEED);
    }

    private boolean lineFinished() {
        // A line of zero length counts as finished at once.
        return speed().shown(lineTicks, length) >= length;
    }

    /** Who speaks the line showing, or {@link java.util.Optional#empty()} when there is nothing to show. */
    public java.util.Optional<Id> speaker() {
        if (queue.isEmpty()) {
            return java.util.Optional.empty();
        }
        // Clamps both indexes because this can be asked while they are out of step with the queue.
        // A conversation with no lines has no speaker.
        var from = conversation(queue.get(Math.min(talk, queue.size() - 1)));
        return from.filter(c -> !c.lines().isEmpty())
                .map(c -> c.speakerOf(Math.min(line, c.lines().size() - 1)));
    }

    /**
     * Puts the window away rather than ending the talk.
     *
     * @param fight whether combat put it away rather than the player
     */
    public void putAway(boolean fight) {
        putAway(fight ? QuestDialogueIcon.Reason.FIGHT : QuestDialogueIcon.Reason.PLAYER);
    }

    /** Puts the window away for the given reason, unless it has nothing left or has already ended. */
    public void putAway(QuestDialogueIcon.Reason reason) {
        // ended keeps a closed window from being put away again.
        if (queue.isEmpty() || ended) {
            return;
        }
        outsideClick = -1;
        QuestDialogueIcon.hold(this, reason);
    }

    /** Whether this window has closed, or has nothing to show. */
    public boolean ended() {
        return ended || queue.isEmpty();
    }

    /** The line showing right now. */
    public int lineOnShow() {
        return line;
    }

    /** Whether the current line is still being typed in. */
    public boolean typing() {
        return !queue.isEmpty() && !lineFinished();
    }

    /** What is showing right now: which talk, which line, how far typed. */
    public String describe() {
        if (queue.isEmpty()) {
            return "nothing to say";
        }
        return "talk " + (talk + 1) + "/" + queue.size()
                + ", line " + (line + 1) + "/" + conversation().lines().size()
                + ", shown " + speed().shown(lineTicks, length) + "/" + length;
    }

    private void advance() {
        if (!stillThere()) {
            return;
        }
        if (!lineFinished()) {
            // Far past any line length, yet with room below Double.MAX_VALUE, so the later
            // lineTicks++ and the partial tick added in draw stay finite.
            lineTicks = Double.MAX_VALUE / 4;   // finish typing rather than skipping ahead
            return;
        }
        if (line + 1 < conversation().lines().size()) {
            line++;
            pageTurn();
            startLine();
        } else {
            finishTalk();
        }
    }

    /** Pages back to the previous line, shown in full. */
    private void back() {
        if (!stillThere()) {
            return;
        }
        if (line > 0) {
            line--;
            pageTurn();
            startLine();
            // Must come after startLine, which would otherwise leave lineTicks where it was or set
            // it to 0.
            lineTicks = Double.MAX_VALUE / 4;   // show it fully, ready to re-read
        }
    }

    private void finishTalk() {
        Talk done = current();
        // The letter is marked read before moving on, so closing the window afterwards does not
        // lose it.
        if (done.letter()) {
            var payload = new QuestLog.Letter(done.quest(), done.name());
            if (ClientQuests.markRead(payload)) {
                Services.PLATFORM.sendToServer(
                        MountNetwork.QUEST_ACTION,
                        new MountNetwork.QuestActionPayload(MountNetwork.QuestAction.READ, done.quest(), done.name()));
            }
        }
        if (talk + 1 < queue.size()) {
            // layout checks the queue again before the next talk shows.
            talk++;
            line = 0;
            pageTurn();
            // layout runs stillThere again and resizes the box for the new talk's lines.
            layout();
            return;
        }
        method_25419();
    }

    /** Marks every remaining letter in the queue read, then closes. */
    private void skipAll() {
        EncyclopediaScreen.clickSound();
        // Only talks from the current one on are marked here; earlier ones were marked as they
        // finished.
        while (!queue.isEmpty() && talk < queue.size()) {
            Talk letter = current();
            if (letter.letter()) {
                var payload = new QuestLog.Letter(letter.quest(), letter.name());
                if (ClientQuests.markRead(payload)) {
                    Services.PLATFORM.sendToServer(
                            MountNetwork.QUEST_ACTION,
                            new MountNetwork.QuestActionPayload(MountNetwork.QuestAction.READ, letter.quest(), letter.name()));
                }
            }
            talk++;
        }
        // Pin the index back inside the queue before closing.
        talk = Math.max(0, queue.size() - 1);
        method_25419();
    }

    private static void pageTurn() {
        SoundVolumes.ui(class_3417.field_17481, 1.0F);
    }

    @Override
    public void method_25419() {
        // Set before switching screens so putAway and ended() see the window as closed.
        ended = true;
        ClientState.openScreen(class_310.method_1551(), after);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        ticks++;
        // The counts shown before and after this tick give the voice just the characters that
        // appeared during it.
        int before = speed().shown(lineTicks, length);
        lineTicks++;
        // voice stays null until a first line has started.
        if (voice != null && !queue.isEmpty()) {
            voice.typed(typed, before, speed().shown(lineTicks, length), ticks);
        }
    }

    private boolean clicked(double mx, double my, int button) {
        // With nothing to show, any click closes the window.
        if (queue.isEmpty()) {
            method_25419();
            return true;
        }
        if (!ThemePainter.inside(mx, my, boxX, boxY, boxW, boxH)) {
            // For example, a first click at tick 100 makes a second click up to tick 160 put the
            // window away. A click at tick 161 starts a new wait instead.
            if (outsideClick >= 0 && ticks - outsideClick <= OUTSIDE_CLICK_TICKS) {
                putAway(false);
            } else {
                outsideClick = ticks;
            }
            return true;                 // swallowed
        }
        // A click inside the box cancels a pending click outside.
        outsideClick = -1;
        // Right button pages back and left button goes on. Other buttons are not handled here.
        if (button == 1) {
            back();
            return true;
        }
        if (button == 0) {
            advance();
            return true;
        }
        return false;
    }

    private boolean key(int code, boolean journalKey) {
        // With a button focused, Enter, keypad Enter and Space go to that button instead of advancing.
        boolean buttonFocused = skip != null && skip.widget().method_25370()
                || minimize != null && minimize.widget().method_25370();
        if (buttonFocused && (code == 257 || code == 335 || code == 32)) {
            return false;
        }
        return switch (code) {
            // Enter, keypad Enter, Space, Right
            case 257, 335, 32, 262 -> {
                advance();
                yield true;
            }
            // Left
            case 263 -> {
                back();
                yield true;
            }
            // Escape
            case 256 -> {
                skipAll();
                yield true;
            }
            default -> {
                // The quest journal key also advances, like Enter.
                if (journalKey) {
                    advance();
                    yield true;
                }
                yield false;
            }
        };
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Widgets get the click first, so pressing skip or minimize inside the box does not also
        // advance.
        return super.method_25402(event, doubleClick)
                || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // The screen's own keys come before the default handling, so Esc runs skipAll.
        return key(event.comp_4795(), FantasyKeys.QUEST_JOURNAL.method_1417(event)) || super.method_25404(event);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
    }

    private void draw(GuiCanvas canvas, int mx, int my, float partialTick) {
        partial = partialTick;
        // Checked every frame, so a conversation that vanished between ticks is dropped before any
        // index is read.
        if (!stillThere()) {
            return;
        }
        ThemePainter p = new ThemePainter(canvas, field_22793);

        int shade = p.color("dim_overlay");
        // Fades from fully transparent 30 pixels above the box to the overlay colour at the
        // bottom.
        canvas.fillGradient(0, boxY - 30, field_22789, field_22790, shade & 0x00ffffff, shade);
        p.window(boxX, boxY, boxW, boxH);

        Conversation conversation = conversation();
        var now = conversation.lines().get(line);
        Id speaker = conversation.speakerOf(line);

        // The speaker's portrait, clipped to its frame.
        int px = boxX + PAD;
        int py = boxY + PAD;
        int frame = PORTRAIT + 6;
        p.portrait(px, py, frame, frame, false, () -> {
            canvas.clip(px + 1, py + 1, px + frame - 1, py + frame - 1);
            try {
                // Bottom-aligns the 64-pixel portrait in the 70-pixel frame: top at py + 5.
                QuestPortraits.draw(canvas, speaker, now.mood(), px + 3, py + frame - 1 - 64, 64);
            } finally {
                canvas.endClip();
            }
        });

        // The name and title have to end before the leftmost button.
        int skipLeft = minimize != null
                ? minimize.widget().method_46426()
                : (skip == null ? boxX + boxW - PAD : skip.widget().method_46426());

        // The name, and the title beside it when there is room.
        class_2561 name = QuestText.speakerName(speaker);
        p.text("heading", p.fit("heading", name, skipLeft - 6 - textX), textX, boxY + PAD);
        class_2561 title = QuestText.speakerTitle(speaker);
        int titleX = textX + p.width("heading", name) + 6;
        if (titleX + p.width("dim", title) < skipLeft - 4) {
            p.text("dim", title, titleX, boxY + PAD);
        }
        p.skin("divider", textX, boxY + PAD + 11, boxX + boxW - PAD - textX, 2);

        if (skip != null) {
            skip.draw(p);
        }
        if (minimize != null) {
            minimize.draw(p);
        }

        // The partial tick makes the type-in move smoothly between ticks.
        int shown = speed().shown(lineTicks + partialTick, length);
        int y = boxY + PAD + TEXT_TOP;
        // Characters still to hand out. For example, 25 shown over rows of 20 and 15: the first
        // row in full, then 5 of the second.
        int left = shown;
        for (String part : wrapped) {
            if (left <= 0) {
                break;
            }
            p.text("lore", class_2561.method_43470(part.substring(0, Math.min(part.length(), left))), textX, y);
            left -= part.length();
            y += LINE_H;
        }

        // Pips along the foot: one per line, the one being read picked. Past MAX_PIPS there is a number
        // where they would be.
        int footY = boxY + boxH - PAD - 8;
        int dotX = textX;
        int lines = conversation.lines().size();
        if (lines <= MAX_PIPS) {
            for (int i = 0; i < lines; i++) {
                String dot = i < line ? "pip.learned" : i == line ? "pip.picked" : "pip";
                p.skin(dot, dotX, footY + 2, 4, 4);
                dotX += 6;
            }
        } else {
            // Each text call's return value moves dotX on, so the talk counter lands after it.
            dotX += p.text("dim", class_2561.method_43470((line + 1) + " / " + lines), dotX, footY);
        }
        // Which talk of the queue is showing, when there is more than one.
        if (queue.size() > 1) {
            dotX += 4 + p.text("dim",
                    class_2561.method_43469("fantasy.quest.dialogue.letters", talk + 1, queue.size()),
                    dotX + 4, footY);
        }

        // After a click outside the box, ask for a second one to minimize; otherwise, once the line is
        // typed, show the prompt to go on.
        if (outsideClick >= 0 && ticks - outsideClick <= OUTSIDE_CLICK_TICKS) {
            class_2561 again = class_2561.method_43471("fantasy.quest.dialogue.minimize.again");
            p.textRight("dim", p.fit("dim", again, boxX + boxW - PAD - dotX - 8), boxX + boxW - PAD, footY);
        } else if (lineFinished()) {
            // The close label shows only on the last line of the last talk.
            boolean last = line + 1 >= conversation.lines().size() && talk + 1 >= queue.size();
            class_2561 next = class_2561.method_43471(
                    last ? "fantasy.quest.dialogue.close" : "fantasy.quest.dialogue.next");
            p.textRight("dim", next, boxX + boxW - PAD - 9, footY);
            int bob = (ticks / 6) % 2;   // two frames, six ticks each
            int arrow = boxX + boxW - PAD - 6;
            canvas.pixels(arrow, footY + 2 + bob, new String[]{
                "#####", " ### ", "  #  "}, p.color("pulse"));
        }

        // Tooltip for the minimize button.
        this.tip.clear();
        if (minimize != null && minimize.hovered(mx, my)) {
            this.tip.line(class_2561.method_43471("fantasy.quest.dialogue.minimize.tooltip"));
        }

        this.tip.draw(p, mx, my, field_22789, field_22790);
    }

}
