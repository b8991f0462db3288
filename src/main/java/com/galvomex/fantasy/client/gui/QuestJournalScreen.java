/*
 * Shows the player's quests as a scrolling list on the left and the selected quest's page on the
 * right, with footer buttons for tracking, setting aside, letters, dialogue mode and the tracker
 * editor. rebuild reads the client quest log and quest book into divider and quest rows, and each
 * tick re-runs it when the log or mount-data revision moves. State changes are never made locally:
 * track, set aside and deliver are sent to the server, and the log update that comes back triggers
 * the rebuild. Each frame the page layout records clickable Hit boxes and tooltip lines, which
 * later clicks and the final tooltip pass consume. The selection survives closing through the
 * static lastSelected.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.QuestClient;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestReward;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.core.quest.QuestWhere;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.quest.LevelPlace;
import com.galvomex.fantasy.quest.QuestMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/**
 * The quest journal: every quest you've taken, split into what you're on, what you've
 * set aside, and what you've finished — with each quest's story, objectives, rewards,
 * and the letters it has sent you.
 *
 * <p>The quest list on the left, the selected quest's page on the right.</p>
 */
public final class QuestJournalScreen extends class_437 {

    /** The sections of the list. */
    private enum Section { ACTIVE, ASIDE, DONE }
    /** One row of the list: a quest, or a section divider. */
    private record Row(Section section, Optional<QuestDefinition> quest) {}

    /**
     * Pixel height of a quest row; SECTION_H is the height of a divider row. listContentH,
     * revealSelected, clicked and drawList each sum row heights with this same pair, so a change
     * to either must keep them in step.
     */
    private static final int ROW_H = 20;
    private static final int SECTION_H = 12;
    /**
     * Vertical step for each wrapped text line, used by lines() and by the empty-list and
     * empty-page messages.
     */
    private static final int LINE_H = 10;

    /** Clickable spans — re-read chips, hand-in buttons — recorded as the page is laid out. */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Tooltip gathered while a frame is drawn: method_25394 clears it before calling super and
     * finish draws it afterwards, so only lines added during that call are shown.
     */
    private final Tip tip = new Tip();
    /**
     * Filled afresh each frame by drawQuest and drawObjective after drawPage clears it. clicked
     * walks a copy, so an action that clears or refills this list cannot disturb the loop.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** The quest shown the last time this was open. */
    private static Id lastSelected;

    /**
     * May be null; method_25419 returns here when set, otherwise falls back to the inherited
     * close.
     */
    private final class_437 parent;
    /**
     * Flat display order of divider rows (empty quest) and quest rows, replaced as a whole by
     * rebuild.
     */
    private List<Row> rows = List.of();
    /**
     * May be null when there is nothing to show, and may briefly name a quest that is no longer
     * listed until rebuild picks another.
     */
    private Id selected;
    /**
     * Revisions seen at the last rebuild, -1 before the first one; method_25393 compares them
     * against the live values.
     */
    private int logRevision = -1;
    private int dataRevision = -1;
    /**
     * Both scroll offsets are in pixels and kept by clamp within zero and content height minus
     * view height.
     */
    private double listScroll;
    private double pageScroll;
    /**
     * Height of the page as measured on the last draw, so scrollPage, scrolled and scrollPageTo
     * limit against the previous frame's content.
     */
    private int pageHeight;
    /**
     * Tick counter that drives the pulse of the unread-letter marker in drawRow.
     */
    private int ticks;
    /**
     * Set when a press lands on a scrollbar strip, so drags keep scrolling even off the strip;
     * both are cleared on any release.
     */
    private boolean draggingList;
    private boolean draggingPage;

    // === Layout ===
    private ThemedButton track, aside, read, tracker, dialogue, catalog;
    private class_4185 themeButton;
    private int left, top, panelW, panelH;
    private int listX, listW, listTop, listBottom;
    private int detailX, detailW, pageTop, pageBottom;
    private int footerY;

    /**
     * Opens with no parent, so closing goes through the inherited close.
     */
    public QuestJournalScreen(Optional<Id> select) { this(select, null); }

    /**
     * A journal opened from another screen goes back there when closed, rather than
     * to the world.
     */
    public QuestJournalScreen(Optional<Id> select, class_437 parent) {
        super(class_2561.method_43471("fantasy.quest.journal.title"));
        // An explicit quest wins; otherwise the quest from the last journal, which rebuild
        // replaces if it is no longer listed.
        this.selected = select.orElse(lastSelected);
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        if (parent != null) ClientState.openScreen(class_310.method_1551(), parent);
        else super.method_25419();
    }

    /** Where the dialogue button sits: x, y, width, height. */
    public int[] dialogueButtonBox() {
        // Only valid after method_25426 has run, since dialogue is null before then;
        // trackerButtonBox has the same precondition.
        class_4185 b = dialogue.widget();
        return new int[] {b.method_46426(), b.method_46427(), b.method_25368(), b.method_25364()};
    }

    /** Where the tracker button sits: x, y, width, height. */
    public int[] trackerButtonBox() {
        class_4185 b = tracker.widget();
        return new int[] {b.method_46426(), b.method_46427(), b.method_25368(), b.method_25364()};
    }

    /** The quest the journal is standing on. */
    public Id shownQuest() { return selected; }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    @SuppressWarnings("this-escape")
    protected void method_25426() {
        // Width lies between 320 and 520, leaving 4 px each side where possible: a 400 px window
        // gives min(392, 520) = 392, while a 300 px window gives 320, wider than the window, so
        // left becomes -10.
        panelW = Math.max(320, Math.min(this.field_22789 - 8, 520));
        // Height follows the same rule between 220 and 320.
        panelH = Math.max(220, Math.min(this.field_22790 - 8, 320));
        left = (this.field_22789 - panelW) / 2;
        top = (this.field_22790 - panelH) / 2;

        // The body starts 26 px below the top, under the header divider drawn at top + 20.
        int bodyTop = top + 26;
        footerY = top + panelH - 24;

        int pad = 8;
        listX = left + pad;
        // The list takes 34 percent of the panel, held between 120 and 170: a 392 px panel gives
        // 392 * 34 / 100 = 133.
        listW = Math.max(120, Math.min(170, panelW * 34 / 100));
        listTop = bodyTop;
        listBottom = footerY - 24; // room for the dialogue and tracker buttons below the list

        detailX = listX + listW + pad;
        // The page takes all remaining width up to the right padding.
        detailW = left + panelW - pad - detailX;
        pageTop = bodyTop;
        // The page runs down to just above the footer divider drawn at footerY - 3.
        pageBottom = footerY - 4;

        // --- Footer -----------------------------------------------------------------

        tracker = ThemedButton.of(
                class_2561.method_43471("fantasy.quest.journal.tracker"),
                btn -> ClientState.openScreen(class_310.method_1551(), new HudEditorScreen(this, HudPiece.TRACKER)),
                listX, footerY, listW, 16);

        // Cycles the dialogue mode; its tooltip describes the current one.
        dialogue = ThemedButton.of(dialogueLabel(QuestClient.dialogue()),
                btn -> cycleDialogue(), listX, footerY - 20, listW, 16,
                () -> dialogueText(QuestClient.dialogue()));

        // Three buttons share the page width with 4 px gaps, capped at 96: a detailW of 235 gives
        // (235 - 8) / 3 = 75.
        int buttonW = Math.min(96, (detailW - 8) / 3);
        // Track and aside start with empty labels; refreshButtons fills them in and sets their
        // visibility.
        track = ThemedButton.of(class_2561.method_43473(), b -> toggleTrack(),
                detailX, footerY, buttonW, 16).primary(true);
        aside = ThemedButton.of(class_2561.method_43473(), b -> toggleAside(),
                detailX + buttonW + 4, footerY, buttonW, 16);
        read = ThemedButton.of(class_2561.method_43471("fantasy.quest.journal.read"),
                b -> openLetters(), left + panelW - pad - buttonW, footerY, buttonW, 16);

        // Sits at the header's right edge; drawHeader counts leftward from its x when it is
        // visible.
        catalog = ThemedButton.of(class_2561.method_43471("fantasy.quest.journal.catalog"),
                b -> ClientState.openScreen(class_310.method_1551(),
                        new com.galvomex.fantasy.client.gui.QuestCatalogScreen(this, Optional.ofNullable(selected))),
                left + panelW - pad - 70, top + 5, 70, 14);

        // Each widget goes to method_37063, as the theme button below does, while the painting is
        // done by ThemedButton.draw in draw.
        for (ThemedButton b : List.of(dialogue, tracker, track, aside, read, catalog)) this.method_37063(b.widget());

        // The theme button in the header. The widget itself is invisible; drawHeader paints it.
        this.themeButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43473(), b -> ClientState.openScreen(class_310.method_1551(), new ThemeScreen(this)))
                .method_46434(left + panelW / 2, top + 3, 16, 16)
                .method_46435(c -> class_4185.method_32602(class_2561.method_43471("fantasy.theme.title")))
                .method_46431());
        this.themeButton.method_25350(0f);

        // Runs last so that the buttons refreshButtons touches already exist.
        rebuild();
    }

    private void rebuild() {
        // Builds the three sections from the log and the book, restores or picks a selection, then
        // re-syncs scroll and buttons.
        QuestLog log = ClientQuests.log();
        QuestBook book = QuestText.book();

        List<Row> built = new ArrayList<>();
        List<QuestDefinition> mine = new ArrayList<>();
        List<QuestDefinition> aside = new ArrayList<>();
        for (QuestProgress progress : log.active()) {
            // A quest id with no definition in the book is dropped from the list without notice.
            book.get(progress.quest()).ifPresent(q -> (progress.setAside() ? aside : mine).add(q));
        }
        List<QuestDefinition> done = new ArrayList<>();
        for (Id id : log.completed().keySet()) book.get(id).ifPresent(done::add);
        Collections.reverse(done); // completed quests listed in reverse order of the log

        // addSection adds nothing for an empty list, so an empty section gets no divider either.
        addSection(built, Section.ACTIVE, mine);
        addSection(built, Section.ASIDE, aside);
        addSection(built, Section.DONE, done);

        rows = built;
        logRevision = ClientQuests.revision();
        dataRevision = MountData.revision(true);
        // The list may have shrunk, so the old offset is pulled back within the new content
        // height.
        listScroll = clamp(listScroll, listContentH() - listViewH());

        // A selection is kept only if it is still a listed quest; otherwise the tracked quest,
        // then the first listed quest, then null is chosen, and the page scroll resets.
        boolean stillThere = selected != null && rows.stream()
                .anyMatch(r -> r.quest().map(q -> q.id().equals(selected)).orElse(false));
        if (!stillThere) {
            selected = log.tracked().orElseGet(() -> rows.stream().flatMap(r -> r.quest().stream())
                    .map(QuestDefinition::id).findFirst().orElse(null));
            pageScroll = 0;
        }
        revealSelected();
        refreshButtons();
    }

    /** Scroll the list until the chosen quest is on screen. */
    private void revealSelected() {
        // Walks the rows summing heights to find the selected row's offset, then scrolls the least
        // amount that brings it fully into view. With a 150 px view at scroll 0, a row at y = 160
        // gives 180 > 150, so the scroll becomes 30; an unlisted selection leaves the scroll
        // unchanged.
        int y = 0;
        for (Row row : rows) {
            int h = row.quest().isPresent() ? ROW_H : SECTION_H;
            if (row.quest().map(q -> q.id().equals(selected)).orElse(false)) {
                if (y < listScroll) listScroll = y;
                else if (y + h > listScroll + listViewH()) listScroll = y + h - listViewH();
                listScroll = clamp(listScroll, listContentH() - listViewH());
                return;
            }
            y += h;
        }
    }

    /** Scroll the page by the given amount. */
    public void scrollPage(double amount) {
        // Limits against the page height measured on the last draw.
        pageScroll = clamp(pageScroll + amount, pageHeight - (pageBottom - pageTop));
    }

    /**
     * Forget which quest was shown, so the next journal opens on the tracked quest or
     * the first quest on the list.
     */
    public static void forgetSelection() {
        lastSelected = null;
    }

    private static void addSection(List<Row> out, Section section, List<QuestDefinition> quests) {
        // Empty sections produce no rows at all; otherwise one divider followed by one row per
        // quest.
        if (quests.isEmpty()) return;
        out.add(new Row(section, Optional.empty()));
        for (QuestDefinition q : quests) out.add(new Row(section, Optional.of(q)));
    }

    private Optional<QuestDefinition> selectedQuest() {
        // Empty when nothing is selected or the book has no definition for the id.
        return selected == null ? Optional.empty() : QuestText.book().get(selected);
    }

    private void refreshButtons() {
        // Called from rebuild and select, which can run before the buttons exist.
        if (track == null) return;

        // Progress exists only for quests in the active log, so finished or unknown quests hide
        // both toggles.
        Optional<QuestProgress> prog = selected == null ? Optional.empty() : ClientQuests.log().progress(selected);
        boolean hasProgress = prog.isPresent();
        boolean setAside = prog.map(QuestProgress::setAside).orElse(false);

        boolean tracked = ClientQuests.log().tracked().filter(id -> id.equals(selected)).isPresent();
        // Tracking is offered only for quests in progress and not set aside.
        track.widget().field_22764 = hasProgress && !setAside;
        track.label(class_2561.method_43471(tracked ? "fantasy.quest.journal.untrack" : "fantasy.quest.journal.track"));
        track.primary(!tracked);

        // Aside shows for any quest in progress, labelled resume when it is already set aside.
        aside.widget().field_22764 = hasProgress;
        aside.label(class_2561.method_43471(setAside ? "fantasy.quest.journal.resume" : "fantasy.quest.journal.set_aside"));

        // The letter count comes from QuestText.showableLetters and does not depend on the
        // selected quest.
        int letters = QuestText.showableLetters().size();
        read.widget().field_22764 = letters > 0;
        read.label(class_2561.method_43469("fantasy.quest.journal.read_count", letters));

        // The catalog is offered to operators only.
        catalog.widget().field_22764 = class_310.method_1551().field_1724 != null
                && Players.operator(class_310.method_1551().field_1724);
    }

    private void send(MountNetwork.QuestAction action, Id quest, String detail) {
        // Every player action in the journal goes through this single payload; the screen learns
        // the outcome only through the quest log revision checked each tick.
        Services.PLATFORM.sendToServer(MountNetwork.QUEST_ACTION, new MountNetwork.QuestActionPayload(action, quest, detail));
    }

    private void toggleTrack() {
        if (selected == null) return;
        // Decides between TRACK and UNTRACK from the log as it stands now, so two quick clicks
        // before the server answers both send the same action.
        boolean tracked = ClientQuests.log().tracked().filter(selected::equals).isPresent();
        send(tracked ? MountNetwork.QuestAction.UNTRACK : MountNetwork.QuestAction.TRACK, selected, "");
    }

    private void toggleAside() {
        if (selected == null) return;
        boolean isAside = ClientQuests.log().progress(selected).map(QuestProgress::setAside).orElse(false);
        send(isAside ? MountNetwork.QuestAction.RESUME : MountNetwork.QuestAction.SET_ASIDE, selected, "");
    }

    /** Opens the letters dialogue, if there is anything to read. */
    private void openLetters() {
        // The screen is built first and opened only if hasAnything reports content, so an empty
        // letter set is a silent no-op.
        QuestDialogueScreen dialogue = new QuestDialogueScreen(QuestDialogueScreen.letters(), this);
        if (dialogue.hasAnything()) ClientState.openScreen(class_310.method_1551(), dialogue);
    }

    /** Re-read one of the quest's conversations. */
    private void reread(QuestDefinition quest, String conversation) {
        // Opens a dialogue holding just this one conversation, returning to this journal when it
        // closes.
        ClientState.openScreen(class_310.method_1551(), new QuestDialogueScreen(
                List.of(new QuestDialogueScreen.Talk(quest.id(), conversation, false)), this));
    }

    /** Asks the server to take a delivery for this objective. */
    private void handIn(QuestDefinition quest, int objective) {
        EncyclopediaScreen.clickSound();
        // The objective index travels as decimal text in the detail field.
        send(MountNetwork.QuestAction.DELIVER, quest.id(), Integer.toString(objective));
    }
    private void select(Id quest) {
        // Re-selecting the shown quest does nothing, so there is no repeated narration, sound or
        // scroll reset.
        if (quest == null || quest.equals(selected)) return;
        selected = quest;
        lastSelected = quest;
        // A new quest's page always starts at its top.
        pageScroll = 0;
        revealSelected();
        Narration.say(QuestText.title(quest));
        SoundVolumes.ui(class_3417.field_17481, 1.0f);
        refreshButtons();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        ticks++;
        // Rebuilds when either the quest log or the mount data has moved on since the last
        // rebuild.
        if (logRevision != ClientQuests.revision() || dataRevision != MountData.revision(true)) rebuild();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Remembers the current quest for the next journal opened.
        lastSelected = selected;
    }

    // =========================================================================
    // Input
    // =========================================================================

    private int listViewH() { return listBottom - listTop - 2; }
    private int listContentH() {
        int h = 0;
        for (Row r : rows) h += r.quest().isPresent() ? ROW_H : SECTION_H;
        return h;
    }
    /**
     * Only button 0 is handled, tried in order: the list scrollbar, the list rows, the page
     * scrollbar, then the page's recorded hits.
     */
    private boolean clicked(double mx, double my, int button) {
        if (button != 0) return false;

        // The 6 px scrollbar strip on the list's right edge is live only while the content is
        // taller than the view.
        if (listContentH() > listViewH()
                && ThemePainter.inside(mx, my, listX + listW - 6, listTop, 6, listBottom - listTop)) {
            draggingList = true;
            scrollListTo(my);
            return true;
        }
        // Rows are narrowed by the scrollbar width so a press on the strip never selects a row.
        int rowW = listW - 2 - (listContentH() > listViewH() ? 6 : 0);
        if (ThemePainter.inside(mx, my, listX + 1, listTop + 1, rowW, listViewH())) {
            // Walks the rows in draw order from the scrolled top; a press on a divider or below
            // the last row is still consumed but selects nothing.
            int y = listTop + 1 - (int) listScroll;
            for (Row r : rows) {
                int h = r.quest().isPresent() ? ROW_H : SECTION_H;
                if (my >= y && my < y + h) {
                    r.quest().ifPresent(q -> select(q.id()));
                    return true;
                }
                y += h;
            }
            return true;
        }

        // The page scrollbar is a 5 px strip at the page's right edge.
        if (pageHeight > pageBottom - pageTop
                && ThemePainter.inside(mx, my, detailX + detailW - 5, pageTop, 5, pageBottom - pageTop)) {
            draggingPage = true;
            scrollPageTo(my);
            return true;
        }
        // The page's own controls — letter chips and hand-in buttons — take the click,
        // provided they are within the visible part of the page.
        for (Hit h : List.copyOf(hits)) {
            // Hits are recorded even for controls clipped off the page, so the press must also
            // fall inside the page's visible band.
            if (ThemePainter.inside(mx, my, h.x, h.y, h.w, h.h) && my >= pageTop && my < pageBottom) {
                h.action.run();
                return true;
            }
        }
        return false;
    }

    private void scrollListTo(double my) {
        // Maps the pointer to a fraction of the track and centres the view there. With listTop 50,
        // listBottom 250 and my 150, t = 0.5; for 400 px of content and a 198 px view this gives
        // 200 - 99 = 101, within the limit of 202.
        double t = (my - listTop) / Math.max(1, (double) listBottom - listTop);
        listScroll = clamp(t * listContentH() - listViewH() / 2.0, listContentH() - listViewH());
    }

    private void scrollPageTo(double my) {
        int view = pageBottom - pageTop;
        // The same mapping over the page, using the height measured on the last draw.
        double t = (my - pageTop) / Math.max(1, (double) view);
        pageScroll = clamp(t * pageHeight - view / 2.0, pageHeight - view);
    }

    /**
     * The lower bound wins when max is negative, so content that fits pins the offset at 0:
     * clamp(30, -10) gives 0.
     */
    private static double clamp(double v, double max) { return Math.max(0, Math.min(Math.max(0, max), v)); }

    private boolean scrolled(double mx, double my, double delta) {
        // Each notch moves 20 px, and a positive delta scrolls toward the top.
        if (delta == 0) return false;
        // The list area tested here includes its scrollbar strip, so the wheel works over either.
        if (ThemePainter.inside(mx, my, listX, listTop, listW, listBottom - listTop)) {
            listScroll = clamp(listScroll - delta * 20, listContentH() - listViewH());
            return true;
        }
        if (ThemePainter.inside(mx, my, detailX, pageTop, detailW, pageBottom - pageTop)) {
            pageScroll = clamp(pageScroll - delta * 20, pageHeight - (pageBottom - pageTop));
            return true;
        }
        return false;
    }

    private boolean key(int code) {
        // Only the up and down arrows move through quests; divider rows are skipped because only
        // quest ids are collected.
        if (code != GLFW.GLFW_KEY_DOWN && code != GLFW.GLFW_KEY_UP) return false;
        List<Id> ids = rows.stream().flatMap(r -> r.quest().stream()).map(QuestDefinition::id).toList();
        if (ids.isEmpty()) return false;
        // indexOf gives -1 for an unlisted selection, so down picks index 0 and up picks max(0,
        // -2) = 0: both land on the first quest.
        int i = ids.indexOf(selected);
        int next = code == GLFW.GLFW_KEY_DOWN ? Math.min(ids.size() - 1, i + 1) : Math.max(0, i - 1);
        select(ids.get(next));
        return true;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The registered widgets get the press first; the list and page see it only if none took
        // it.
        return super.method_25402(event, doubleClick) || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (draggingList) { scrollListTo(event.comp_4799()); return true; }
        if (draggingPage) { scrollPageTo(event.comp_4799()); return true; }
        return super.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Any release ends both drags, whichever button was released.
        draggingList = false;
        draggingPage = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Checked before the arrow keys and the inherited handling.
        if (FantasyKeys.QUEST_JOURNAL.method_1417(event)
                || class_310.method_1551().field_1690.field_1822.method_1417(event)) {
            method_25419(); // the journal key or the inventory key closes the book
            return true;
        }
        return key(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        // Only vertical wheel movement scrolls the list or page.
        return scrolled(mx, my, scrollY) || super.method_25401(mx, my, scrollX, scrollY);
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        // The whole custom panel, including the themed buttons and the tooltip lines, is painted
        // from this pass.
        draw(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        tip.clear();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The tooltip is painted after everything else so it sits on top.
        finish(new GuiCanvas(graphics), mouseX, mouseY);
    }

    private void finish(GuiCanvas canvas, int mx, int my) {
        ThemePainter p = new ThemePainter(canvas, this.field_22793);
        tip.draw(p, mx, my, this.field_22789, this.field_22790);
    }

    private void draw(GuiCanvas canvas, int mx, int my, float partialTick) {
        ThemePainter p = new ThemePainter(canvas, this.field_22793);
        p.window(left, top, panelW, panelH);

        drawHeader(p, mx, my);
        drawList(p, mx, my);
        drawPage(p, mx, my);

        // The footer divider sits 3 px above the footer buttons.
        p.skin("divider", left + 7, footerY - 3, panelW - 14, 2);

        // Refreshed every frame, so the label follows the current dialogue mode.
        dialogue.label(dialogueLabel(QuestClient.dialogue()));
        for (ThemedButton b : List.of(dialogue, tracker, track, aside, read, catalog)) b.draw(p);
        // The tracker tooltip takes precedence; the dialogue tooltip shows only when the tracker
        // is not hovered.
        if (tracker.hovered(mx, my)) {
            tip.line(class_2561.method_43471("fantasy.quest.journal.tracker.tooltip")).anchor(tracker.widget());
        } else if (dialogue.tipShown(mx, my)) {
            dialogueTip();
            tip.anchor(dialogue.widget());
        }
    }

    // =========================================================================
    // The dialogue-mode button: it cycles through the modes, and its tooltip
    // lists them all.
    // =========================================================================

    private static String dialogueKey(com.galvomex.fantasy.core.quest.QuestDialogue d) {
        // Lowercasing with Locale.ROOT keeps the translation key the same whatever the default
        // locale.
        return "fantasy.quest.layout.dialogue." + d.name().toLowerCase(java.util.Locale.ROOT);
    }

    private static class_2561 dialogueLabel(com.galvomex.fantasy.core.quest.QuestDialogue d) {
        return class_2561.method_43469("fantasy.quest.layout.dialogue", class_2561.method_43471(dialogueKey(d)));
    }

    private static class_2561 dialogueText(com.galvomex.fantasy.core.quest.QuestDialogue d) {
        String base = "fantasy.quest.layout.dialogue.tooltip."
                + d.name().toLowerCase(java.util.Locale.ROOT);
        // The notify-only text names the journal key, so the player knows how to open it.
        return d == com.galvomex.fantasy.core.quest.QuestDialogue.NOTIFY_ONLY
                ? class_2561.method_43469(base, class_2561.method_43472("key.fantasy.quest_journal"))
                : class_2561.method_43471(base);
    }

    private void cycleDialogue() {
        // Stores the next mode in the client config; the label follows on the next frame because
        // draw re-reads it.
        com.galvomex.fantasy.core.quest.QuestDialogue next = QuestClient.dialogue().next();
        com.galvomex.fantasy.config.FantasyConfigs.client()
                .set(com.galvomex.fantasy.core.config.FantasySettings.Client.QUEST_DIALOGUE, next);
    }

    /** Every mode in order, the current one marked. */
    private void dialogueTip() {
        com.galvomex.fantasy.core.quest.QuestDialogue here = QuestClient.dialogue();
        tip.title(class_2561.method_43471("fantasy.quest.layout.dialogue.tooltip"));
        for (com.galvomex.fantasy.core.quest.QuestDialogue d : com.galvomex.fantasy.core.quest.QuestDialogue.values()) {
            // The current mode is prefixed with a check mark and uses the effect style; the others
            // are dimmed.
            if (d == here) tip.line(class_2561.method_43470("✔ ").method_10852(dialogueText(d)), "tooltip_effect");
            else tip.line(dialogueText(d), "tooltip_dim");
        }
        tip.line(class_2561.method_43471("fantasy.quest.layout.dialogue.tooltip.footer"), "tooltip");
    }

    private void drawHeader(ThemePainter p, int mx, int my) {
        p.item(new class_1799(class_1802.field_8674), left + 7, top + 3);
        // The title is fitted into half the panel less 30 px, starting just right of the 16 px
        // header item.
        p.text("title", p.fit("title", this.field_22785, panelW / 2 - 30), left + 26, top + 7);

        QuestLog log = ClientQuests.log();
        // The active count includes set-aside quests, since both come from log.active().
        class_2561 counts = class_2561.method_43469("fantasy.quest.journal.counts", log.active().size(), log.completed().size());
        // Count back from whatever is in the way — or from the edge, if nothing is.
        int countRight = catalog.widget().field_22764 ? catalog.widget().method_46426() - 6 : left + panelW - 8;
        p.textRight("dim", counts, countRight, top + 8);

        // The theme button sits to the left of the counts.
        int tx = countRight - p.width("dim", counts) - 22;
        // Moved every frame because the counts' width and the catalog's visibility can change.
        themeButton.method_46421(tx);
        boolean hot = themeButton.method_25405(mx, my);
        // Hover or keyboard focus gives the highlighted skin, matching the tooltip condition
        // below.
        p.skin(hot || themeButton.method_25370() ? "control.hover" : "control", tx, top + 3, 16, 16);
        p.icon(UiIcon.PAINT, tx, top + 3);
        if (hot || Tip.keyboardFocused(themeButton)) {
            tip.title(Icon.of(UiIcon.PAINT), class_2561.method_43471("fantasy.theme.title"));
            tip.line(class_2561.method_43471("fantasy.theme.button_tooltip"), "tooltip");
            tip.anchor(tx, top + 3, 16, 16);
        }

        p.skin("divider", left + 7, top + 20, panelW - 14, 2);
    }

    // --- The quest list -------------------------------------------------------------

    private void drawList(ThemePainter p, int mx, int my) {
        p.skin("list", listX, listTop, listW, listBottom - listTop);
        int viewTop = listTop + 1;
        int viewH = listViewH();

        if (rows.isEmpty()) {
            // Which empty message shows depends on whether quests are enabled at all.
            String key = ClientQuests.enabled() ? "fantasy.quest.journal.empty" : "fantasy.quest.journal.off";
            int y = viewTop + 5;
            for (class_5481 line : this.field_22793.method_1728(class_2561.method_43471(key), listW - 10)) {
                p.line("list", line, listX + 5, y);
                y += LINE_H;
            }
            return;
        }

        boolean scrolls = listContentH() > viewH;
        int rowW = listW - 2 - (scrolls ? 6 : 0);
        // Drawing is clipped to the row area, and the finally block ends the clip even if a row
        // throws.
        p.canvas().clip(listX + 1, viewTop, listX + 1 + rowW, viewTop + viewH);
        try {
            int y = viewTop - (int) listScroll;
            int index = 0;
            for (Row row : rows) {
                int h = row.quest().isPresent() ? ROW_H : SECTION_H;
                // Only rows overlapping the view are drawn, while index still advances for every
                // row so the alternating shade stays tied to list position.
                if (y + h >= viewTop && y < viewTop + viewH) {
                    if (row.quest().isEmpty()) {
                        String section = "fantasy.quest.journal.section."
                                + row.section().name().toLowerCase(java.util.Locale.ROOT);
                        p.text("list_dim", class_2561.method_43471(section), listX + 5, y + 2);
                    } else {
                        drawRow(p, row, index, listX + 1, y, rowW, mx, my, viewTop, viewH);
                    }
                }
                y += h;
                index++;
            }
        } finally { p.canvas().endClip(); }

        if (scrolls) {
            EncyclopediaScreen.scrollBar(p, listX + listW - 6, listTop + 1, viewH, listScroll, listContentH());
        }
    }

    private void drawRow(ThemePainter p, Row row, int index, int x, int y, int w, int mx, int my, int viewTop, int viewH) {
        // Only called for quest rows, so the quest is always present here.
        QuestDefinition q = row.quest().orElseThrow();
        boolean chosen = q.id().equals(selected);
        // The hover box is cut to the visible part of the row: a row at y 45 with viewTop 50 is
        // tested from 50 with height 65 - 50 = 15.
        boolean viewable = ThemePainter.inside(mx, my, x, Math.max(y, viewTop), w, Math.min(y + ROW_H, viewTop + viewH) - Math.max(y, viewTop));

        // Shading order: selected, then hovered, then alternating by odd index.
        p.skin(chosen ? "row.selected" : viewable ? "row.hover" : (index & 1) == 1 ? "row.alt" : "row",
                x, y, w, ROW_H);
        p.item(QuestText.icon(q), x + 3, y + 2);

        // The title leaves room for the marker at the row's right edge.
        boolean unread = ClientQuests.log().letters().stream().anyMatch(l -> l.quest().equals(q.id()));
        boolean tracking = !unread && ClientQuests.log().tracked().filter(q.id()::equals).isPresent();
        String textRole = chosen ? "list_selected" : row.section() == Section.ACTIVE ? "list" : "list_dim";
        // 9 px are kept at the right for the marker, whenever one will be drawn.
        int reserved = (unread || tracking || row.section() == Section.DONE) ? 9 : 0;
        // The text starts at x + 23, after the 16 px icon at x + 3, and is trimmed so it ends
        // before any marker.
        p.text(textRole, p.fit(textRole, QuestText.title(q.id()), w - 26 - reserved - 4), x + 23, y + 6);

        // The marker is 7 px wide and ends 3 px inside the row's right edge.
        int ex = x + w - 3 - 7;
        if (unread) {
            // A letter waiting to be read pulses.
            float pulse = 0.5f + 0.5f * (float) Math.sin(ticks * 0.2f);
            p.canvas().fill(ex, y + 7, ex + 7, y + 12, Argb.fade(p.color("pulse"), 0.5 + 0.5 * pulse));
            if (viewable) tip.line(class_2561.method_43471("fantasy.quest.journal.unread"));
        } else if (tracking) {
            QuestMarks.diamond(p, "accent", ex, y + 6);
            if (viewable) tip.line(class_2561.method_43471("fantasy.quest.journal.tracked"), "good");
        } else if (row.section() == Section.DONE) {
            p.icon(UiIcon.CHECK_SMALL, ex, y + 8);
        }
    }

    // --- The open book ---------------------------------------------------------------

    private void drawPage(ThemePainter p, int mx, int my) {
        hits.clear();
        p.skin("page", detailX, pageTop, detailW, pageBottom - pageTop);

        Optional<QuestDefinition> quest = selectedQuest();
        if (quest.isEmpty()) {
            // Separate messages for an empty journal and for a list where no quest is chosen.
            class_2561 say = class_2561.method_43471(rows.isEmpty() ? "fantasy.quest.journal.nothing" : "fantasy.quest.journal.pick");
            int y = pageTop + (pageBottom - pageTop) / 2 - 10;
            for (class_5481 line : this.field_22793.method_1728(say, detailW - 20)) {
                p.line("dim", line, detailX + detailW / 2 - this.field_22793.method_30880(line) / 2, y);
                y += LINE_H;
            }
            // A zero height turns off the page scrollbar and pins page scrolling at 0.
            pageHeight = 0;
            return;
        }

        QuestDefinition q = quest.get();
        int view = pageBottom - pageTop;
        int pad = 2;
        // 6 px on the right are kept clear for the scrollbar.
        int textW = detailW - pad * 2 - 6;

        p.canvas().clip(detailX, pageTop, detailX + detailW - 6, pageBottom);
        // Content is laid out from the scrolled top, so y values below may lie outside the clip.
        int start = pageTop + 2 - (int) pageScroll;
        int y;
        try {
            y = drawQuest(p, q, detailX + pad, start, textW, mx, my);
        } finally { p.canvas().endClip(); }

        // The page height is measured from what was just drawn, plus 4 px: a quest ending 300 px
        // below start gives 304.
        pageHeight = y - start + 4;
        // Re-clamped now that the real height is known, in case the quest grew shorter.
        pageScroll = clamp(pageScroll, pageHeight - view);
        if (pageHeight > view) {
            EncyclopediaScreen.scrollBar(p, detailX + detailW - 5, pageTop, view, pageScroll, pageHeight);
        }
    }

    private int drawQuest(ThemePainter p, QuestDefinition q, int x, int y, int w, int mx, int my) {
        QuestLog log = ClientQuests.log();
        Optional<QuestProgress> prog = log.progress(q.id());
        boolean done = log.isComplete(q.id());
        long gameTime = QuestText.gameTime();

        // Title, with its icon, and who it came from.
        int top = y;
        p.item(QuestText.icon(q), x, y);
        // The title wraps in the width left beside the 16 px icon.
        for (class_5481 line : this.field_22793.method_1728(p.styled("heading", QuestText.title(q.id())), w - 20)) {
            p.line("heading", line, x + 20, y + 4);
            y += LINE_H;
        }
        // The next line starts at least 20 px below the top, so a one-line title never overlaps
        // its icon.
        y = Math.max(y + 6, top + 20);

        QuestBook.Chain chain = QuestText.book().chainOf(q.id());
        y = lines(p, "dim", class_2561.method_43469("fantasy.quest.journal.from", QuestText.giverName(q)), x, y, w);
        // The chapter line appears only for chains of more than one quest.
        if (chain.size() > 1) {
            y = lines(p, "accent", class_2561.method_43469("fantasy.quest.journal.chapter",
                    QuestText.chainTitle(chain), chain.chapter(q.id()), chain.size()), x, y, w);
        }
        if (prog.isPresent()) {
            // Where the quest began if that is known, otherwise the day it began.
            class_2561 doneByDay = class_2561.method_43469("fantasy.quest.journal.begun", prog.get().startedDay() + 1L);
            class_2561 begun = prog.get().origin()
                    // A quest with a giver names who it was first met with as well.
                    .<class_2561>map(biome -> q.giver().isPresent()
                            ? class_2561.method_43469("fantasy.quest.journal.first_met",
                                    QuestText.mountNameOr(q), QuestText.biomeName(biome))
                            : class_2561.method_43469("fantasy.quest.journal.begun_in", QuestText.biomeName(biome)))
                    .orElse(doneByDay);
            y = lines(p, "dim", begun, x, y, w);
        } else if (done) {
            // Completed quests show their finishing day, also shifted up by one.
            y = lines(p, "good", class_2561.method_43469("fantasy.quest.journal.finished_on",
                    log.completed().get(q.id()) + 1L), x, y, w);
        }

        p.skin("divider", x, y + 2, w, 2);
        y += 7;

        // The story.
        y = lines(p, "lore", QuestText.summary(q.id()), x, y, w) + 4;

        // The stages: what you have done, what you are doing, and how many are left.
        int current = done ? q.stages().size() : prog.map(QuestProgress::stage).orElse(0);
        for (int s = 0; s < q.stages().size(); s++) {
            QuestStage stage = q.stage(s);

            // Passed stages show only their title with a check.
            if (s < current) {
                p.icon(UiIcon.CHECK_SMALL, x, y + 1);
                y = lines(p, "good", QuestText.stageTitle(q.id(), stage), x + 10, y, w - 10);
                continue;
            }
            // The current stage shows its title, its text and every objective.
            if (s == current && prog.isPresent()) {
                y += 2;
                QuestMarks.diamond(p, "accent", x, y);
                y = lines(p, "heading", QuestText.stageTitle(q.id(), stage), x + 10, y, w - 10);
                y = lines(p, "desc", QuestText.stageText(q.id(), stage), x + 10, y, w - 10) + 3;
                for (int i = 0; i < stage.objectives().size(); i++) {
                    y = drawObjective(p, q, stage, i, prog.get(), x + 10, y, w - 10, gameTime, mx, my) + 3;
                }
                continue;
            }
            // Counts this stage and all after it, then stops: with five stages and current 2, left
            // is 3 and no later stage is listed.
            int left = q.stages().size() - s;
            p.icon(UiIcon.LOCK_SMALL, x, y);
            y = lines(p, "dim", class_2561.method_43469(left == 1
                    ? "fantasy.quest.journal.one_more" : "fantasy.quest.journal.more", left), x + 10, y, w - 10);
            break;
        }

        // The rewards.
        if (!q.rewards().isEmpty()) {
            y += 4;
            y = lines(p, "heading", class_2561.method_43471(done
                    ? "fantasy.quest.journal.rewards_given" : "fantasy.quest.journal.rewards"), x, y, w) + 1;
            for (QuestReward r : q.rewards()) {
                class_1799 icon = QuestText.rewardIcon(r);
                // Rewards with an empty icon get text only, still indented to line up with the
                // others.
                if (!icon.method_7960()) p.item(icon, x, y - 3);
                y = lines(p, done ? "dim" : "body", QuestText.reward(q, r), x + 19, y + 1, w - 19) + 3;
            }
        }

        // The conversations the quest has reached, each a chip that re-reads it.
        List<String> letters = q.conversationsReached(prog.map(QuestProgress::stage).orElse(0), done);
        if (!letters.isEmpty()) {
            y += 4;
            y = lines(p, "heading", class_2561.method_43471("fantasy.quest.journal.letters"), x, y, w) + 1;
            int cx = x;
            for (String convo : letters) {
                class_2561 label = class_2561.method_43471("fantasy.quest.journal.letter."
                        + (convo.equals("start") ? "start"
                                : convo.equals("complete") ? "complete" : "stage"));
                int chipW = p.width("chip", label) + 10;
                // Chips wrap to a new 15 px row when the next one would pass the right edge.
                if (cx + chipW > x + w) { cx = x; y += 15; }
                boolean over = ThemePainter.inside(mx, my, cx, y, chipW, 13) && my >= pageTop && my < pageBottom;
                p.skin(over ? "toggle.hover" : "toggle", cx, y, chipW, 13);
                p.text("tab", label, cx + 5, y + 3);
                // Copies of the moving cursor, so the lambda captures this chip's position.
                final int bx = cx, by = y;
                hits.add(new Hit(bx, by, chipW, 13, () -> reread(q, convo)));
                if (over) tip.line(class_2561.method_43471("fantasy.quest.journal.reread"));
                cx += chipW + 3;
            }
            y += 16;
        }
        return y;
    }

    private int drawObjective(ThemePainter p, QuestDefinition quest, QuestStage stage, int index,
                              QuestProgress prog, int x, int y, int w, long gameTime, int mx, int my) {
        QuestObjective o = stage.objectives().get(index);
        int count = prog.count(index);
        // The objective is complete once the counter reaches its goal.
        boolean complete = count >= o.goal();

        // In ANY mode every objective after the first is preceded by an or line.
        if (stage.mode() == QuestStage.Mode.ANY && index > 0) {
            y = lines(p, "dim", class_2561.method_43471("fantasy.quest.journal.or"), x + 19, y, w - 19);
        }

        p.item(QuestText.objectiveIcon(o), x, y - 1);
        int tx = x + 19, tw = w - 19;
        int rowTop = y;
        // Complete objectives use the good style, hidden ones the lore style, the rest body text.
        String role = complete ? "good" : o.hidden() ? "lore" : "body";
        y = lines(p, role, QuestText.objective(quest, stage, o, count), tx, y + 3, tw);

        if (o.type().counted() && !complete) {
            p.skin("progress_track", tx, y, tw, 3);
            // The bar fill is proportional and capped at full width: tw 200 with 3 of 8 gives
            // round(75.0) = 75.
            int fill = Math.round(tw * Math.min(1f, count / (float) o.goal()));
            if (fill > 0) p.skin("progress_fill", tx, y, fill, 3);
            y += 5;
        }
        // Hovering the icon names the objective's type and describes it.
        if (ThemePainter.inside(mx, my, x, rowTop, 16, 16) && my >= pageTop && my < pageBottom) {
            tip.title(new Icon.Item(QuestText.objectiveIcon(o)), class_2561.method_43471(
                    "fantasy.quest.type." + o.type().name().toLowerCase(java.util.Locale.ROOT)));
            tip.line(class_2561.method_43471(
                    "fantasy.quest.type." + o.type().name().toLowerCase(java.util.Locale.ROOT) + ".desc"), "tooltip");
        }
        // Finished objectives stop here, so hint, place, lead and hand-in lines appear only for
        // unfinished ones; the row is at least 16 px tall for its icon.
        if (complete) return Math.max(y, rowTop + 16);

        // A hidden objective shows its hint once it is due, and until then how long is left.
        if (o.hidden() && o.hintAfter() > 0) {
            if (QuestText.hintShown(o, prog, gameTime)) {
                y = lines(p, "accent", class_2561.method_43469("fantasy.quest.hint",
                        QuestText.hint(quest, stage, o)), tx, y, tw);
            } else {
                long left = QuestText.hintWait(o, prog, gameTime);
                y = lines(p, "dim", class_2561.method_43469("fantasy.quest.journal.hint_wait", clock(left)), tx, y, tw);
            }
        }

        // Each part of where the objective must be done, checked against where the player stands.
        QuestWhere where = o.where();
        // Place conditions are skipped for objectives with no place limit or when there is no
        // player to check against.
        if (!where.anywhere() && class_310.method_1551().field_1724 != null) {
            Map<QuestWhere.Part, Boolean> met = where.check(
                    LevelPlace.of(class_310.method_1551().field_1724), quest);
            for (Map.Entry<QuestWhere.Part, Boolean> part : met.entrySet()) {
                Optional<class_5250> line = QuestText.whereLine(part.getKey(), where, quest);
                // Parts with no line from QuestText.whereLine are left out.
                if (line.isEmpty()) continue;
                p.icon(part.getValue() ? UiIcon.CHECK_SMALL : UiIcon.CROSS_SMALL, tx, y + 2);
                y = lines(p, part.getValue() ? "good" : "dim", line.get(), tx + 9, y, tw - 9);
            }
        }

        // A lead toward this objective, if the player has one.
        Optional<QuestLead> lead = class_310.method_1551().field_1724 == null ? Optional.empty()
                : QuestText.lead(quest, prog, class_310.method_1551().field_1724)
                        .filter(l -> l.objective() == index);
        if (lead.isPresent()) {
            y = lines(p, "accent", QuestText.leadDirection(lead.get(), class_310.method_1551().field_1724), tx, y, tw);
        }

        // Without a lead, an encounter objective gives the way to its site, or says it is still to be found.
        boolean encounters = com.galvomex.fantasy.config.FantasyConfigs.server()
                .get(com.galvomex.fantasy.core.config.FantasySettings.Server.QUESTS_ENCOUNTERS);
        // The site direction or search prompt appears only when no lead was shown.
        if (o.placesEncounter() && encounters && class_310.method_1551().field_1724 != null && lead.isEmpty()) {
            class_2561 text = prog.site()
                    .map(site -> QuestText.direction(site, class_310.method_1551().field_1724, QuestText.siteName(o)))
                    .orElseGet(() -> class_2561.method_43469("fantasy.quest.site.search", QuestText.siteName(o)));
            y = lines(p, "accent", text, tx, y, tw);
        }

        // A delivery without a hand-in NPC, or with encounters off, is handed in from this journal.
        boolean deliveryHere = o.type() == com.galvomex.fantasy.core.quest.ObjectiveType.DELIVER
                && (o.npc().isEmpty() || !encounters);
        if (deliveryHere) {
            // The label reports the matching items carried, 0 without a player.
            int carrying = class_310.method_1551().field_1724 == null ? 0 : countCarried(o);
            class_2561 label = class_2561.method_43469(o.hidden()
                    ? "fantasy.quest.journal.try_riddle" : "fantasy.quest.journal.hand_in", carrying);
            int bw = p.width("chip", label) + 12;
            boolean over = ThemePainter.inside(mx, my, tx, y + 1, bw, 14) && my >= pageTop && my < pageBottom;
            p.skin(over ? "button.hover" : "button", tx, y + 1, bw, 14);
            p.text("button", label, tx + 6, y + 4);
            // The hand-in box is recorded in hits so clicked can run it; the visible-band test
            // happens there.
            hits.add(new Hit(tx, y + 1, bw, 14, () -> handIn(quest, index)));
            if (over) tip.line(class_2561.method_43471("fantasy.quest.journal.hand_in_tooltip"));
            // Steps past the 14 px button plus 3 px spacing.
            y += 17;
        }

        return Math.max(y, rowTop + 16);
    }

    /** How many items matching this objective the player carries. */
    private static int countCarried(QuestObjective o) {
        // Sums the counts of every inventory stack, across all slots, that matches the objective's
        // items.
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return 0;
        int total = 0;
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (QuestMatch.item(stack, o.items())) total += stack.method_7947();
        }
        return total;
    }

    // --- Text ------------------------------------------------------------------------

    private int lines(ThemePainter p, String role, class_2561 text, int x, int y, int w) {
        // Wraps the styled text to the width and draws each line, returning the y just below the
        // last one.
        for (class_5481 line : this.field_22793.method_1728(p.styled(role, text), w)) {
            p.line(role, line, x, y);
            y += LINE_H;
        }
        return y;
    }

    private static String clock(long seconds) {
        // Minutes are not capped and seconds are zero-padded: 125 gives 2:05, and 3600 gives
        // 60:00.
        return seconds / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }
}
