/*
 * Shows every quest in the client's quest book in a two-pane window. The left pane is a filterable
 * list grouped under giver header rows; the right pane is one of three views of the selected
 * quest: a pannable lane graph of chains, a staged flow, or raw data. rebuild turns the search
 * query into list rows, repairs the selection and lays out graph nodes; it reruns when the query
 * changes or MountData's revision moves. Drawing and input share state: test chip rectangles and
 * node positions are recorded or computed while drawing and read by the click handlers, so a click
 * acts on the last frame drawn. For operators, buttons and chips send fantasy quest commands over
 * the connection, filled in with the selected quest id and stage.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.quest.Conversation;
import com.galvomex.fantasy.core.quest.ObjectiveType;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestReward;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.core.quest.QuestTestKit;
import com.galvomex.fantasy.core.quest.QuestTrigger;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.quest.ClientQuests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Quest catalog: every quest in the book, grouped by the NPC who offers it, with a graph, a flow
 * and a data view of the selected quest. Operators also get buttons and test chips that run
 * {@code /fantasy quest} commands.
 */
public final class QuestCatalogScreen extends class_437 {

    /**
     * Row heights in pixels for quest rows, giver header rows and one wrapped text line.
     * listContentH, the click walk and drawList all add ROW_H or HEAD_H per row, so all three must
     * stay in step.
     */
    private static final int ROW_H = 18, HEAD_H = 12, LINE_H = 10;
    /**
     * Graph geometry: node square size, horizontal step between columns, vertical step between
     * lanes, and a node's y offset inside its lane. A node in column c of lane l sits at (35 +
     * c*92, 20 + l*62) in content space.
     */
    private static final int NODE = 22, COLUMN = 92, LANE = 62, LANE_NODE_Y = 20;
    /**
     * Height of the hint strip under the graph, of an operator button, and of a test chip.
     */
    private static final int HINT_H = 13, ACTION_H = 16, TEST_CHIP_H = 13;

    /**
     * Declaration order matters: tabs are drawn and hit-tested at ordinal positions, and showView
     * indexes values().
     */
    private enum View { GRAPH, FLOW, DATA }

    /**
     * Screen reopened through ClientState by method_25419.
     */
    private final class_437 back;
    /**
     * Collects tooltip lines while drawing; method_25394 empties it before its super call and
     * paints it after.
     */
    private final Tip tip = new Tip();

    // --- list ---
    private record Row(Optional<QuestDefinition> quest, class_2561 label) {}
    /**
     * Flattened list: a Row without a quest is a giver header, a Row with one is a selectable
     * entry; rebuild replaces the whole list.
     */
    private List<Row> rows = List.of();
    /**
     * Selected quest id; null when the book is empty or nothing was focused and no quest row
     * exists.
     */
    private Id selected;
    private View view = View.FLOW;
    /**
     * Survives layout passes, so the recreated search box starts with the same text.
     */
    private String query = "";
    private class_342 search;
    /**
     * Theme id last used to colour the search box; nulled on layout so the next draw recolours it.
     */
    private Id searchTheme;
    /**
     * Pixels scrolled in the list, kept between 0 and content height minus visible height.
     */
    private double listScroll;

    /**
     * Scroll of the flow and data pages; pageHeight is the content height measured on the last
     * draw and bounds it.
     */
    private double pageScroll;
    private int pageHeight;

    // --- graph ---
    private double panX, panY;
    /**
     * Set by a press on empty graph space or on the list's scrollbar strip; method_25406 clears
     * both.
     */
    private boolean panning, draggingList;

    /**
     * MountData revision seen at the last rebuild; -1 until then. method_25393 rebuilds on any
     * mismatch.
     */
    private int dataRevision = -1;

    /**
     * Clickable chip area in screen space, already clipped to the page band, with the command it
     * sends.
     */
    private record TestChip(int x, int y, int w, int h, String command) {}
    /**
     * Emptied by draw on every frame and refilled by testChips, so clicks use what the last draw
     * recorded.
     */
    private final List<TestChip> testChips = new ArrayList<>();

    /**
     * Test actions cached per objective instance (identity, not equals), so each is computed once
     * per rebuild; rebuild empties it.
     */
    private final Map<QuestObjective, List<QuestTestKit.Action>> testKits = new IdentityHashMap<>();

    // --- operator action buttons ---
    private final List<ThemedButton> actions = new ArrayList<>();
    /**
     * Parallel to actions: the template at index i belongs to button i and feeds its tooltip.
     */
    private final List<String> actionCommands = new ArrayList<>();

    // node id -> its [x, y] position in content space (origin = top-left of the page)
    private final Map<Id, int[]> nodes = new HashMap<>();
    /**
     * Content size of the graph; it bounds panX and panY.
     */
    private int graphW, graphH;

    /**
     * Screen-space layout computed in method_25426 and read by all drawing and hit testing below.
     */
    private int left, top, panelW, panelH;
    private int listX, listW, listTop, listBottom;
    private int detailX, detailW;
    private int tabsY, pageTop, pageBottom, actionsY;

    /**
     * When focus is present it preselects that quest; rebuild falls back to the first listed quest
     * if the id is not in the book.
     */
    public QuestCatalogScreen(class_437 back, Optional<Id> focus) {
        super(class_2561.method_43471("fantasy.quest.catalog.title"));
        this.back = back;
        this.selected = focus.orElse(null);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() { ClientState.openScreen(class_310.method_1551(), back); }

    /**
     * Computes panel and pane geometry from the window size, recreates the search box and operator
     * buttons, then rebuilds. Layout has to come first because rebuild clamps scroll and pan
     * against the new pane sizes.
     */
    @Override
    protected void method_25426() {
        // Width becomes 600 on wide windows and the window width minus 8 on narrow ones, e.g. 900
        // → 600 and 300 → 292; height stays in 230..360 unless the window is smaller.
        panelW = Math.min(field_22789 - 8, Math.max(320, Math.min(field_22789 - 8, 600)));
        panelH = Math.max(230, Math.min(field_22790 - 8, 360));
        left = (field_22789 - panelW) / 2;
        top = (field_22790 - panelH) / 2;
        int bodyTop = top + 26;
        listX = left + 8;
        // The list takes 30% of the panel, clamped to 120..170, e.g. panel 600 → 180 → 170.
        listW = Math.max(120, Math.min(170, panelW * 30 / 100));
        listTop = bodyTop + 18;
        listBottom = top + panelH - 8;
        detailX = listX + listW + 8;
        detailW = left + panelW - 8 - detailX;
        tabsY = bodyTop;
        pageTop = tabsY + 18;

        search = new class_342(field_22793, listX + 2, bodyTop + 3, listW - 4, 10,
                class_2561.method_43471("fantasy.quest.catalog.search"));
        search.method_1858(false);
        search.method_1880(48);
        searchTheme = null;
        // The stored query is written back into the new box, so the filter survives a relayout.
        search.method_1852(query);
        // Every text reported to this callback becomes the query and rebuilds the list
        // immediately.
        search.method_1863(text -> { query = text; rebuild(); });
        method_37063(search);

        // Emptied so actions and actionCommands hold only the buttons made in this pass, index for
        // index.
        actions.clear(); actionCommands.clear();
        // Default for non-operators; layoutActions moves it up by the height of its button rows.
        actionsY = top + panelH - 8;
        if (operator()) layoutActions();
        // For operators the page stops 4 px above the button rows; for others it runs to the
        // panel's inner bottom.
        pageBottom = operator() ? actionsY - 4 : top + panelH - 8;
        rebuild();
    }

    /** The operator action buttons flow into rows across the detail pane. */
    private void layoutActions() {
        // Each entry is a translation key suffix and a command template; command() fills in %q,
        // %prev and %next.
        String[][] buttons = {
                {"start", "start @s %q"},
                {"previous", "stage @s %q %prev"},
                {"next", "stage @s %q %next"},
                {"finish", "finish @s %q"},
                {"complete", "complete @s %q"},
                {"reset", "reset @s %q"},
                {"letter", "letter @s %q start"}
        };
        int gap = 2;
        List<List<Integer>> rowsOf = new ArrayList<>();
        int[] widths = new int[buttons.length];
        // used is the width taken in the current row; a new row starts at -gap so its first button
        // adds no leading gap.
        int used = 0;
        for (int i = 0; i < buttons.length; i++) {
            widths[i] = field_22793.method_27525(
                    class_2561.method_43471("fantasy.quest.catalog.action." + buttons[i][0])) + 12;
            // Starts a new row when the next button plus gap would pass detailW. E.g. detailW 200
            // and seven 40 px buttons: after four, used is 166 and 166 + 2 + 40 = 208 > 200, so
            // rows hold 4 and 3.
            if (rowsOf.isEmpty() || used + gap + widths[i] > detailW) {
                rowsOf.add(new ArrayList<>()); used = -gap;
            }
            rowsOf.get(rowsOf.size() - 1).add(i);
            used += gap + widths[i];
        }
        // Rows stack upward from the panel's inner bottom: with two rows, actionsY = bottom -
        // 2*(16 + 2) + 2 = bottom - 34.
        actionsY = top + panelH - 8 - rowsOf.size() * (ACTION_H + gap) + gap;
        for (int r = 0; r < rowsOf.size(); r++) {
            List<Integer> row = rowsOf.get(r);
            int natural = -gap;
            for (int i : row) natural += gap + widths[i];
            // Spare width is shared evenly among the row's buttons, and the last button stretches
            // to the pane's right edge to absorb the division remainder. E.g. a 3-button row of
            // natural width 124 in 200 px gets 76 spare, so +25 each.
            int spare = Math.max(0, detailW - natural);
            int x = detailX;
            for (int k = 0; k < row.size(); k++) {
                int i = row.get(k);
                int w = k == row.size() - 1 ? (detailX + detailW - x) : widths[i] + (spare / row.size());
                // Copied into a final local so each click lambda captures its own template.
                final String command = buttons[i][1];
                ThemedButton button = ThemedButton.of(
                        class_2561.method_43471("fantasy.quest.catalog.action." + buttons[i][0]),
                        b -> run(command), x, actionsY + r * (ACTION_H + gap), w, ACTION_H);
                actions.add(button);
                actionCommands.add(command);
                method_37063(button.widget());
                x += w + gap;
            }
        }
    }

    /**
     * False when there is no local player.
     */
    private static boolean operator() {
        return class_310.method_1551().field_1724 != null
                && Players.operator(class_310.method_1551().field_1724);
    }

    /**
     * Does nothing without a selection; draw also disables the buttons in that state.
     */
    private void run(String template) {
        if (selected != null) runCommand(command(template, selected));
    }

    private static void runCommand(String command) {
        // Without a connection nothing is sent and no click sound plays.
        if (class_310.method_1551().method_1562() == null) return;
        EncyclopediaScreen.clickSound();
        class_310.method_1551().method_1562().method_45730(command);
    }

    /** Resolve a catalog command template: {@code %q} is the quest id; the previous/next stage
     *  shortcuts read the player's client-side progress. */
    private static String command(String template, Id quest) {
        // Reads the 0-based stage from the client log, defaulting to 0. %prev becomes the stage as
        // written (at least 1) and %next becomes stage + 2, one step each way from the 1-based
        // current stage. E.g. stage 2 gives %prev 2 and %next 4; no progress gives 1 and 2. The
        // result has no leading slash.
        int stage = ClientQuests.log().progress(quest).map(QuestProgress::stage).orElse(0);
        return "fantasy quest " + template.replace("%q", quest.toString())
                .replace("%prev", Integer.toString(Math.max(1, stage)))
                .replace("%next", Integer.toString(stage + 2));
    }

    /**
     * Recomputes rows from the book and query, records the data revision, drops cached test kits,
     * clamps list scroll, repairs the selection and lays out the graph again, then clamps pan to
     * the new graph size.
     */
    private void rebuild() {
        QuestBook book = QuestText.book();
        // The needle is trimmed and lowercased; titles are lowercased before matching, but ids are
        // matched as written.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Row> next = new ArrayList<>();
        // The first flag, not this null, forces a header before the first listed quest.
        Optional<Id> lastGiver = null;
        boolean first = true;
        for (QuestDefinition quest : book.all()) {
            String title = QuestText.title(quest.id()).getString();
            if (!needle.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(needle)
                    && !quest.id().toString().contains(needle)) continue;
            // A header is emitted whenever the giver differs from the previous listed quest. A
            // giver whose quests are not adjacent in book.all() therefore gets a header each time
            // it reappears, while filtered-out quests do not break a run.
            if (first || !quest.giver().equals(lastGiver)) {
                next.add(new Row(Optional.empty(), QuestText.giverName(quest)));
                lastGiver = quest.giver();
                first = false;
            }
            next.add(new Row(Optional.of(quest), class_2561.method_43470(title)));
        }
        rows = next;
        dataRevision = MountData.revision(true);
        testKits.clear();
        // Visible list height: the list frame minus a one-pixel border at the top and bottom.
        int viewH = listBottom - listTop - 2;
        // Clamped to 0..max(0, content - view), so a list shortened by filtering snaps back into
        // range.
        listScroll = Math.max(0, Math.min(Math.max(0, listContentH() - viewH), listScroll));
        // An unset selection, or one no longer in the book, falls back to the first quest row. A
        // selection the filter merely hides is kept.
        if (selected == null || book.get(selected).isEmpty()) {
            selected = rows.stream().flatMap(r -> r.quest().stream())
                    .map(QuestDefinition::id).findFirst().orElse(null);
        }
        layoutGraph(book);
        // Pan limits are graph width minus pane width and graph height minus the visible graph
        // height, never below 0.
        panX = Math.max(0, Math.min(Math.max(0, graphW - detailW), panX));
        panY = Math.max(0, Math.min(Math.max(0, graphH - graphViewH()), panY));
    }

    /** Chains into lanes (one row per chain), quests left→right in chain order. */
    private void layoutGraph(QuestBook book) {
        // Every chain gets a lane, one quest per column in chain order. E.g. the third quest of
        // the second chain lands at (35 + 2*92, 20 + 62) = (219, 82) before panning.
        nodes.clear();
        int lane = 0, widest = 0;
        for (QuestBook.Chain chain : book.chains()) {
            int column = 0;
            for (QuestDefinition quest : chain.quests()) {
                nodes.put(quest.id(), new int[]{35 + column * COLUMN, LANE_NODE_Y + lane * LANE});
                column++;
            }
            widest = Math.max(widest, column);
            lane++;
        }
        // The width covers the widest chain plus 8 px, and an empty book still counts one column
        // and one lane, e.g. widest 3 → 284 and 2 lanes → 124.
        graphW = 8 + Math.max(1, widest) * COLUMN;
        graphH = Math.max(1, lane) * LANE;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Rebuilds when MountData's revision differs from the one rebuild stored, so the list,
        // graph and test kits follow reloaded data.
        if (dataRevision != MountData.revision(true)) rebuild();
    }

    public void showView(int index) {
        // The index is clamped into range, e.g. 7 → DATA and -1 → GRAPH; page scroll resets even
        // when the view is unchanged.
        view = View.values()[Math.max(0, Math.min(View.values().length - 1, index))];
        pageScroll = 0;
    }

    private Optional<QuestDefinition> selectedQuest() {
        return selected == null ? Optional.empty() : QuestText.book().get(selected);
    }

    private void select(Id id) {
        // Only a new, non-null id changes the selection, resets page scroll and plays the click;
        // reselecting the same quest is silent.
        if (id != null && !id.equals(selected)) {
            selected = id;
            pageScroll = 0;
            EncyclopediaScreen.clickSound();
        }
    }

    private int listContentH() {
        int h = 0;
        for (Row row : rows) h += row.quest().isPresent() ? ROW_H : HEAD_H;
        return h;
    }

    /**
     * The three tabs share the pane width with 2 px gaps, e.g. detailW 400 → 132 each.
     */
    private int tabW() { return (detailW - 4) / 3; }

    private boolean clicked(double mx, double my, int button) {
        // Only button 0 is handled. Hit tests then run in a fixed order and the first match
        // consumes the click: tabs, list scrollbar strip, list rows, flow test chips, then graph
        // nodes or the start of a pan.
        if (button != 0) return false;
        // A left click anywhere outside the search box passes null to method_25395 before any
        // other test runs.
        if (!ThemePainter.inside(mx, my, search.method_46426(), search.method_46427(),
                search.method_25368(), search.method_25364())) method_25395(null);
        for (View candidate : View.values()) {
            if (ThemePainter.inside(mx, my, detailX + candidate.ordinal() * (tabW() + 2), tabsY, tabW(), 14)) {
                if (view != candidate) {
                    view = candidate;
                    pageScroll = 0;
                    EncyclopediaScreen.clickSound();
                }
                return true;
            }
        }
        int viewH = listBottom - listTop - 2;
        // The 6 px strip at the list's right edge starts a scrollbar drag, but only while the list
        // overflows.
        if (listContentH() > viewH && ThemePainter.inside(mx, my, listX + listW - 6, listTop, 6, listBottom - listTop)) {
            draggingList = true;
            return true;
        }
        if (ThemePainter.inside(mx, my, listX, listTop, listW, listBottom - listTop)) {
            // Walks rows from the scrolled top with the same order and heights that drawList uses.
            int y = listTop + 1 - (int) listScroll;
            for (Row row : rows) {
                int h = row.quest().isPresent() ? ROW_H : HEAD_H;
                if (my >= y && my < y + h) {
                    row.quest().ifPresent(quest -> select(quest.id()));
                    return true;
                }
                y += h;
            }
            // Clicks on headers or on empty list space are consumed without changing the
            // selection.
            return true;
        }
        if (view == View.FLOW && ThemePainter.inside(mx, my, detailX, pageTop, detailW, pageBottom - pageTop)) {
            // Chips were recorded by the last drawFlow pass and are already clipped to the page
            // band.
            for (TestChip chip : testChips) {
                if (ThemePainter.inside(mx, my, chip.x(), chip.y(), chip.w(), chip.h())) {
                    runCommand(chip.command());
                    return true;
                }
            }
        }
        if (view == View.GRAPH && ThemePainter.inside(mx, my, detailX, pageTop, detailW, graphViewH())) {
            // Nodes first (clicking selects), then the void is a pan grip.
            for (Map.Entry<Id, int[]> node : nodes.entrySet()) {
                // The same screen position drawGraph uses: pane origin plus content position minus
                // pan.
                int nx = detailX + node.getValue()[0] - (int) panX;
                int ny = pageTop + node.getValue()[1] - (int) panY;
                if (ThemePainter.inside(mx, my, nx, ny, NODE, NODE)) {
                    select(node.getKey());
                    return true;
                }
            }
            // Nothing was hit, so the press becomes a pan that lasts until release.
            panning = true;
            return true;
        }
        return false;
    }

    private boolean dragged(double mx, double my, double dx, double dy) {
        if (panning) {
            // Dragging right (positive dx) lowers panX, so the content follows the pointer.
            panX = Math.max(0, Math.min(Math.max(0, graphW - detailW), panX - dx));
            panY = Math.max(0, Math.min(Math.max(0, graphH - graphViewH()), panY - dy));
            return true;
        }
        if (draggingList) {
            int viewH = listBottom - listTop - 2;
            // Maps the pointer to a fraction of the content and centres the view on it. E.g. list
            // 100..300, pointer at 200, content 600, view 198: 0.5*600 - 99 = 201, then clamped to
            // 0..402.
            double fraction = (my - listTop) / (double) Math.max(1, listBottom - listTop);
            listScroll = Math.max(0, Math.min(Math.max(0, listContentH() - viewH),
                    fraction * listContentH() - viewH / 2.0));
            return true;
        }
        return false;
    }

    private boolean scrolled(double mx, double my, double amount) {
        // A zero amount is left to the super call.
        if (amount == 0) return false;
        if (ThemePainter.inside(mx, my, listX, listTop, listW, listBottom - listTop)) {
            int viewH = listBottom - listTop - 2;
            // One notch of amount 1 moves one quest row (18 px); positive amounts scroll toward
            // the top.
            listScroll = Math.max(0, Math.min(Math.max(0, listContentH() - viewH),
                    listScroll - amount * ROW_H));
            return true;
        }
        if (ThemePainter.inside(mx, my, detailX, pageTop, detailW, pageBottom - pageTop)) {
            // In the graph view the wheel pans vertically; the other views scroll the page. Both
            // move 20 px per notch, clamped to their limits.
            if (view == View.GRAPH) panY = Math.max(0, Math.min(
                    Math.max(0, graphH - graphViewH()), panY - amount * 20));
            else pageScroll = Math.max(0, Math.min(
                    Math.max(0, pageHeight - (pageBottom - pageTop)), pageScroll - amount * 20));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The super call is asked first; clicked runs only when it returns false.
        return super.method_25402(event, doubleClick)
                || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        // dragged runs before the super call, so an active pan or list drag takes the event first.
        return dragged(event.comp_4798(), event.comp_4799(), dx, dy)
                || super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Cleared before delegating, whatever the super call returns, so no drag outlives the
        // button.
        panning = false;
        draggingList = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        // Only vertical scroll is used.
        return scrolled(x, y, scrollY) || super.method_25401(x, y, scrollX, scrollY);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        // The panel is painted here, after the super call.
        draw(new GuiCanvas(graphics), mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltip lines from the previous frame are dropped before the super call, and the tooltip
        // is painted after it so it sits above what the call drew.
        tip.clear();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        tip.draw(new ThemePainter(new GuiCanvas(graphics), field_22793), mouseX, mouseY, field_22789, field_22790);
    }

    // ------------------------------------------------------------------ chrome

    private void draw(GuiCanvas g, int mx, int my) {
        ThemePainter p = new ThemePainter(g, field_22793);
        p.window(left, top, panelW, panelH);
        p.item(new class_1799(class_1802.field_8361), left + 7, top + 3);
        p.text("title", field_22785, left + 26, top + 7);
        QuestBook book = QuestText.book();
        // The header counts a chain only when it is named or holds more than one quest, the same
        // test the graph uses for lane titles.
        long chains = book.chains().stream().filter(c -> c.named() || c.size() > 1).count();
        p.textRight("dim", class_2561.method_43469("fantasy.quest.catalog.counts",
                book.size(), chains), left + panelW - 8, top + 8);
        p.skin("divider", left + 7, top + 20, panelW - 14, 2);

        // list
        p.skin(search.method_25370() ? "field.focused" : "field", listX, tabsY, listW, 14);
        // Recolours the search box only when the theme id changes. & 0xFFFFFF keeps the hint
        // colour's RGB bits and drops its alpha byte.
        if (!p.theme().id().equals(searchTheme)) {
            searchTheme = p.theme().id();
            search.method_1868(p.theme().text("field").color());
            search.method_47404(class_2561.method_43471("fantasy.quest.catalog.search")
                    .method_27694(style -> style.method_36139(
                            p.theme().text("field_hint").color() & 0xFFFFFF)));
        }
        drawList(p, mx, my);

        drawTabs(p, mx, my);
        p.skin("list", detailX, pageTop, detailW, pageBottom - pageTop);
        // Only this frame's flow page refills the chips, so in the GRAPH and DATA views there are
        // none to click.
        testChips.clear();
        switch (view) {
            case GRAPH -> drawGraph(p, mx, my);
            case FLOW -> page(p, mx, my, this::drawFlow);
            case DATA -> page(p, mx, my, this::drawData);
        }

        // Operator action buttons.
        for (int i = 0; i < actions.size(); i++) {
            ThemedButton button = actions.get(i);
            // Sets field_22763 on each button's widget to whether a quest is selected.
            button.widget().field_22763 = selected != null;
            button.draw(p);
            if (selected != null && button.hovered(mx, my)) {
                // The tooltip previews the resolved command with a leading slash, using the same
                // command() the click sends.
                tip.line(class_2561.method_43470("/" + command(actionCommands.get(i), selected)),
                        "tooltip_dim").anchor(button.widget());
            }
        }
    }

    private void drawList(ThemePainter p, int mx, int my) {
        p.skin("list", listX, listTop, listW, listBottom - listTop);
        int viewTop = listTop + 1, viewH = listBottom - listTop - 2;
        boolean scrolls = listContentH() > viewH;
        // Rows narrow by 6 px while the scrollbar shows, leaving its strip clear.
        int rowW = listW - 2 - (scrolls ? 6 : 0);
        // Clips to the list interior; the finally block ends the clip even if drawing throws.
        p.canvas().clip(listX + 1, viewTop, listX + 1 + rowW, viewTop + viewH);
        try {
            int y = viewTop - (int) listScroll;
            QuestLog log = ClientQuests.log();
            for (Row row : rows) {
                int h = row.quest().isPresent() ? ROW_H : HEAD_H;
                // Only rows overlapping the visible band are drawn, but y advances for every row
                // so positions match the click walk.
                if (y + h >= viewTop && y < viewTop + viewH) {
                    if (row.quest().isEmpty()) {
                        p.text("list_dim", p.fit("list_dim", row.label(), rowW - 6), listX + 4, y + 2);
                    } else {
                        QuestDefinition quest = row.quest().get();
                        boolean isSelected = quest.id().equals(selected);
                        // Hover also requires the pointer inside the visible band, so rows clipped
                        // out of view do not highlight.
                        boolean hover = ThemePainter.inside(mx, my, listX + 1, y, rowW, h)
                                && my >= viewTop && my < viewTop + viewH;
                        p.skin(isSelected ? "row.selected" : hover ? "row.hover" : "row",
                                listX + 1, y, rowW, h);
                        p.item(QuestText.icon(quest), listX + 3, y + 1);
                        String role = isSelected ? "list_selected" : "list";
                        // Reserves 9 px for the check or diamond mark so the fitted title does not
                        // run under it.
                        int markW = (log.isComplete(quest.id()) || log.isActive(quest.id())) ? 9 : 0;
                        p.text(role, p.fit(role, row.label(), rowW - 24 - markW), listX + 22, y + 5);
                        if (log.isComplete(quest.id())) {
                            p.icon(UiIcon.CHECK_SMALL, listX + rowW - 8, y + 7);
                        } else if (log.isActive(quest.id())) {
                            QuestMarks.diamond(p, "accent", listX + rowW - 8, y + 5);
                        }
                        // Hovering a quest row puts its raw id in the tooltip title.
                        if (hover) tip.title(class_2561.method_43470(quest.id().toString()));
                    }
                }
                y += h;
            }
        } finally {
            p.canvas().endClip();
        }
        if (scrolls) EncyclopediaScreen.scrollBar(p, listX + listW - 6, listTop + 1, viewH,
                listScroll, listContentH());
    }

    private void drawTabs(ThemePainter p, int mx, int my) {
        for (View candidate : View.values()) {
            // Same x formula clicked uses, so drawn tabs and hit areas line up.
            int x = detailX + candidate.ordinal() * (tabW() + 2);
            boolean on = candidate == view;
            boolean hover = ThemePainter.inside(mx, my, x, tabsY, tabW(), 14);
            p.skin(on ? "tab.selected" : hover ? "tab.hover" : "tab", x, tabsY, tabW(), 14);
            class_2561 label = class_2561.method_43471("fantasy.quest.catalog.view." + candidate.name().toLowerCase(Locale.ROOT));
            String role = on ? "tab_selected" : "tab";
            p.textCentred(role, p.fit(role, label, tabW() - 4), x + tabW() / 2, tabsY + 3);
        }
    }

    // ------------------------------------------------------------------ graph view

    private void drawGraph(ThemePainter p, int mx, int my) {
        // Draws in content coordinates shifted by pan. Lanes, links and nodes are clipped to the
        // graph area above the hint strip.
        QuestBook book = QuestText.book();
        GuiCanvas g = p.canvas();
        int ox = detailX - (int) panX, oy = pageTop - (int) panY;
        int viewBottom = pageTop + graphViewH();
        int laneW = Math.max(graphW, detailW); // lanes span at least the pane width
        g.clip(detailX + 1, pageTop + 1, detailX + detailW - 1, viewBottom);
        try {
            // Chain lanes first (bands beneath the links), labelled with the chain's title.
            int lane = 0;
            for (QuestBook.Chain chain : book.chains()) {
                // Label: the chain title for named or multi-quest chains, otherwise the chain id
                // when the chain is empty, otherwise the giver name of its single quest.
                class_2561 name = chain.named() || chain.size() > 1
                        ? QuestText.chainTitle(chain) : chain.quests().isEmpty()
                        ? class_2561.method_43470(chain.id().toString())
                        : QuestText.giverName(chain.quests().get(0));
                // A faded link-coloured separator sits at the top of each lane after the first.
                if (lane > 0) g.fill(ox + 4, oy + lane * LANE, ox + laneW - 4, oy + lane * LANE + 1,
                        Argb.fade(p.color("link"), 0.35));
                p.text("list_dim", p.fit("list_dim", name, laneW - 12), ox + 6, oy + 6 + lane * LANE);
                lane++;
            }
            // Links: prerequisite → dependent, as elbows through the horizontal midpoint.
            for (QuestDefinition quest : book.all()) {
                int[] to = nodes.get(quest.id());
                for (Id before : quest.prerequisites()) {
                    int[] from = nodes.get(before);
                    // A prerequisite or dependent without a laid-out node has no link drawn.
                    if (from == null || to == null) continue;
                    // Links touching the selection, in either direction, use the select colour.
                    boolean lit = quest.id().equals(selected) || before.equals(selected);
                    // Runs from the right-middle of the prerequisite node to the left-middle of
                    // the dependent.
                    link(g, ox + from[0] + NODE, oy + from[1] + NODE / 2,
                            ox + to[0], oy + to[1] + NODE / 2,
                            lit ? p.color("select") : p.color("link"));
                }
            }
            // Nodes: quest icon in a frame, shaded by the player's state.
            QuestLog log = ClientQuests.log();
            for (QuestDefinition quest : book.all()) {
                int[] at = nodes.get(quest.id());
                if (at == null) continue;
                int nx = ox + at[0], ny = oy + at[1];
                // A completed quest gets the node.learned skin, an active one node.available, and
                // any other node.
                String state = log.isComplete(quest.id()) ? "node.learned"
                        : log.isActive(quest.id()) ? "node.available" : "node";
                p.skin(state, nx, ny, NODE, NODE, p.theme().text("accent").color());
                p.item(QuestText.icon(quest), nx + 3, ny + 3);
                if (quest.id().equals(selected)) g.outline(nx - 2, ny - 2, NODE + 4, NODE + 4, p.color("select"));
                class_2561 label = p.fit("list", QuestText.title(quest.id()), COLUMN - 8);
                // The label is fitted to the column width minus 8 and centred under the node.
                p.text("list", label, nx + NODE / 2 - Math.min(COLUMN - 8, p.width("list", label)) / 2, ny + NODE + 2);
                // The tooltip appears only while the pointer is inside the visible graph band, not
                // over parts clipped away.
                if (ThemePainter.inside(mx, my, nx, ny, NODE, NODE) && my >= pageTop && my < viewBottom) {
                    tip.title(new Icon.Item(QuestText.icon(quest)), QuestText.title(quest.id()));
                    tip.line(class_2561.method_43470(quest.id().toString()), "tooltip_dim");
                    tip.line(trigger(quest), "tooltip");
                }
            }
        } finally {
            g.endClip();
        }
        p.skin("divider", detailX + 1, viewBottom, detailW - 2, 1);
        p.text("dim", p.fit("dim", class_2561.method_43471("fantasy.quest.catalog.graph_hint"), detailW - 8),
                detailX + 4, viewBottom + 3);
    }

    /**
     * The graph area is the page minus the hint strip.
     */
    private int graphViewH() { return pageBottom - pageTop - HINT_H; }

    private static void link(GuiCanvas g, int x0, int y0, int x1, int y1, int argb) {
        // Equal heights take a single horizontal fill; otherwise three 1 px fills form an elbow
        // through the midpoint x. E.g. (57, 31) → (127, 93): mid 92, horizontal 57..93 at y 31,
        // vertical 31..94 at x 92, horizontal 92..127 at y 93.
        if (y0 == y1) {
            g.fill(Math.min(x0, x1), y0, Math.max(x0, x1), y0 + 1, argb);
            return;
        }
        int mid = (x0 + x1) / 2;
        g.fill(Math.min(x0, mid), y0, Math.max(x0, mid) + 1, y0 + 1, argb);
        g.fill(mid, Math.min(y0, y1), mid + 1, Math.max(y0, y1) + 1, argb);
        g.fill(Math.min(mid, x1), y1, Math.max(mid, x1), y1 + 1, argb);
    }

    // ------------------------------------------------------------------ paged views

    @FunctionalInterface
    private interface PageDrawer { int draw(ThemePainter p, QuestDefinition quest, int x, int y, int w, int mx, int my); }

    private void page(ThemePainter p, int mx, int my, PageDrawer drawer) {
        // Clips, runs the drawer from the scrolled top, measures content height from the y it
        // returns, then clamps scroll and shows a scrollbar when content overflows. The clamp
        // takes effect from the next frame.
        Optional<QuestDefinition> quest = selectedQuest();
        if (quest.isEmpty()) {
            p.textCentred("list_dim", class_2561.method_43471("fantasy.quest.catalog.none"),
                    detailX + detailW / 2, pageTop + (pageBottom - pageTop) / 2 - 4);
            return;
        }
        // Page height; this local shadows the view field.
        int view = pageBottom - pageTop;
        // The right 6 px stay outside the clip for the scrollbar.
        p.canvas().clip(detailX + 1, pageTop + 1, detailX + detailW - 6, pageBottom - 1);
        int y0 = pageTop + 4 - (int) pageScroll, y;
        try {
            y = drawer.draw(p, quest.get(), detailX + 5, y0, detailW - 16, mx, my);
        } finally {
            p.canvas().endClip();
        }
        // Content height plus 6 px padding, e.g. y0 100 and a returned y of 400 → 306.
        pageHeight = y - y0 + 6;
        pageScroll = Math.max(0, Math.min(Math.max(0, pageHeight - view), pageScroll));
        if (pageHeight > view) EncyclopediaScreen.scrollBar(p, detailX + detailW - 5, pageTop + 1,
                view - 2, pageScroll, pageHeight);
    }

    /** Draws a (possibly long) text block, word-wrapped; returns the next y. */
    private int lines(ThemePainter p, String role, class_2561 text, int x, int y, int w) {
        // Wraps at no less than 20 px; each wrapped line advances LINE_H.
        for (class_5481 line : field_22793.method_1728(p.styled(role, text), Math.max(20, w))) {
            p.line(role, line, x, y);
            y += LINE_H;
        }
        return y;
    }

    private static class_5250 trigger(QuestDefinition quest) {
        // Builds a translated description of the trigger. DISCOVER and TAME name the mount when
        // its reference resolves against the giver, else use the _any key. QUEST names the
        // referenced quest's title, or empty text when there is none.
        QuestTrigger trigger = quest.trigger();
        return switch (trigger.type()) {
            case NONE -> class_2561.method_43471("fantasy.quest.catalog.trigger.none");
            case DISCOVER, TAME -> {
                String key = "fantasy.quest.catalog.trigger." + trigger.type().name().toLowerCase(Locale.ROOT);
                yield trigger.mount().resolve(quest.giver())
                        .map(id -> class_2561.method_43469(key, QuestText.mountName(id)))
                        .orElseGet(() -> class_2561.method_43471(key + "_any"));
            }
            case QUEST -> class_2561.method_43469("fantasy.quest.catalog.trigger.quest",
                    trigger.quest().map(QuestText::title).orElse(class_2561.method_43473()));
            case JOIN -> class_2561.method_43471("fantasy.quest.catalog.trigger.join");
        };
    }

    // ------------------------------------------------------------------ view A: flow

    private int drawFlow(ThemePainter p, QuestDefinition quest, int x, int y, int w, int mx, int my) {
        // The header shows the icon, wrapped title, trigger line, required quests and biomes. A
        // card follows for each stage, then the rewards.
        p.item(QuestText.icon(quest), x, y);
        y = lines(p, "list_selected", QuestText.title(quest.id()), x + 20, y + 4, w - 20) + 4;

        y = lines(p, "list", quest.trigger().type() == QuestTrigger.Type.NONE
                ? class_2561.method_43471("fantasy.quest.catalog.offered_none")
                : class_2561.method_43469("fantasy.quest.catalog.offered", trigger(quest)), x, y, w);

        if (!quest.requires().isEmpty()) {
            List<class_2561> names = new ArrayList<>();
            quest.requires().forEach(id -> names.add(QuestText.title(id)));
            y = lines(p, "list", class_2561.method_43469("fantasy.quest.catalog.requires",
                    QuestText.join(names, 6)), x, y, w);
        }
        List<IdRef> biomes = quest.biomeList();
        y = lines(p, "list_dim", class_2561.method_43469("fantasy.quest.catalog.biomes",
                biomes.isEmpty() ? class_2561.method_43471("fantasy.quest.catalog.anywhere")
                        : QuestText.join(QuestText.biomeNames(biomes), 8)), x, y, w) + 4;

        QuestLog log = ClientQuests.log();
        // A completed quest uses the stage count, so every card gets the past-stage skin. A quest
        // never started uses -1, so every card gets the plain chip skin.
        int current = log.isComplete(quest.id()) ? quest.stages().size()
                : log.progress(quest.id()).map(QuestProgress::stage).orElse(-1);
        for (int s = 0; s < quest.stages().size(); s++) {
            QuestStage stage = quest.stage(s);
            int cardTop = y;
            int innerY = y + 4;
            // Reads as "<n>. <stage title>  [<stage id>, <mode>]", with the stage's dialogue
            // appended after a letter mark when present.
            String head = (s + 1) + ". " + QuestText.stageTitle(quest.id(), stage).getString()
                    + "  [" + stage.id() + ", " + stage.mode().name().toLowerCase(Locale.ROOT) + "]"
                    + stage.dialogue().map(d -> "  ✉ " + d).orElse("");
            // A measuring pass with no painter gives the card's bottom before anything is drawn,
            // so the card background can be painted underneath the text.
            int probe = flowStage(null, quest, s, x + 4, innerY + LINE_H * field_22793.method_1728(
                    class_2561.method_43470(head), w - 8).size(), w - 8, mx, my);
            // The current stage is lit, earlier stages use the slot skin, later ones the chip
            // skin; the card extends 4 px below the measured content.
            p.skin(s == current ? "socket.lit" : s < current ? "slot" : "chip",
                    x, cardTop, w, probe - cardTop + 4);
            innerY = lines(p, s == current ? "list_selected" : "list",
                    class_2561.method_43470(head), x + 4, innerY, w - 8);
            // 8 px gap after each card.
            y = flowStage(p, quest, s, x + 4, innerY, w - 8, mx, my) + 8;
        }

        if (!quest.rewards().isEmpty()) {
            y = lines(p, "list_selected", class_2561.method_43471("fantasy.quest.journal.rewards"), x, y, w);
            for (QuestReward reward : quest.rewards())
                y = lines(p, "list", class_2561.method_43470("• ").method_10852(QuestText.reward(quest, reward)),
                        x + 4, y, w - 4);
        }
        return y;
    }

    private int flowStage(ThemePainter p, QuestDefinition quest, int stageIndex, int x, int y, int w, int mx, int my) {
        // With p null nothing is drawn: heights come from counting wrapped lines per part. The
        // probe and the real pass therefore return the same y, as long as their wrap widths agree.
        QuestStage stage = quest.stage(stageIndex);
        for (QuestObjective objective : stage.objectives()) {
            int objectiveTop = y;
            List<class_2561> parts = new ArrayList<>();
            // First line: type, id, then the count for counted types or the level for LEVEL, e.g.
            // "kill · <id> · ×3".
            parts.add(class_2561.method_43470(objective.type().name().toLowerCase(Locale.ROOT)
                    + " · " + objective.id()
                    + (objective.type().counted() ? " · ×" + objective.count()
                       : objective.type() == ObjectiveType.LEVEL ? " · level " + objective.level() : "")));
            parts.add(class_2561.method_43470("   ").method_10852(class_2561.method_43471(
                    QuestKeys.objective(quest.id(), stage.id(), objective.id()))));
            String target = target(objective, quest);
            if (!target.isEmpty()) parts.add(class_2561.method_43470("   → " + target));
            for (class_2561 where : QuestText.where(objective.where(), quest))
                parts.add(class_2561.method_43470("   ◇ ").method_10852(where));
            // Hidden objectives also list their riddle key, and their hint key once hintAfter is
            // positive, shown with its seconds.
            if (objective.hidden()) {
                parts.add(class_2561.method_43470("   ? ").method_10852(class_2561.method_43471(
                        QuestKeys.riddle(quest.id(), stage.id(), objective.id()))));
                if (objective.hintAfter() > 0)
                    parts.add(class_2561.method_43470("   ! " + objective.hintAfter() + "s: ")
                            .method_10852(class_2561.method_43471(
                                    QuestKeys.hint(quest.id(), stage.id(), objective.id()))));
            }
            for (class_2561 part : parts)
                y = p == null ? y + LINE_H * field_22793.method_1728(part, Math.max(20, w - 18)).size()
                        : lines(p, "list", part, x + 18, y, w - 18);
            // Operator chips are measured or drawn below the parts in both passes, keeping the
            // probe height right.
            if (operator()) y = testChips(p, quest, stageIndex, objective, x + 18, y + 2, w - 18, mx, my);
            if (p != null) p.item(QuestText.objectiveIcon(objective), x, objectiveTop);
            // Each objective takes at least ROW_H - 2 px so its icon fits beside the text, plus 3
            // px spacing.
            y = Math.max(y, objectiveTop + ROW_H - 2) + 3;
        }
        return y;
    }

    /** Operator test chips for an objective; returns the next y. */
    private int testChips(ThemePainter p, QuestDefinition quest, int stageIndex, QuestObjective objective,
                          int x, int y, int w, int mx, int my) {
        // Computed once per objective instance, using MountData's taming data, and reused until
        // rebuild clears the cache.
        List<QuestTestKit.Action> kit = testKits.computeIfAbsent(objective,
                o -> QuestTestKit.actions(quest, o, MountData.get(true)::taming));
        if (kit.isEmpty()) return y;
        int cx = x;
        int cy = y;
        for (QuestTestKit.Action action : kit) {
            class_2561 label = class_2561.method_43471("fantasy.quest.catalog.test." + action.word());
            int cw = field_22793.method_27525(label) + 10;
            // A chip wraps to the next line when it would overflow, unless it already starts a
            // line, so an over-wide chip is still placed.
            if (cx > x && cx + cw > x + w) {
                cx = x;
                cy += TEST_CHIP_H + 2;
            }
            if (p != null) {
                String command = QuestTestKit.command(action, quest.id(), stageIndex, objective.id());
                // Chips outside the page band are still drawn, and clipped, but they are neither
                // recorded nor hoverable.
                boolean shown = cy + TEST_CHIP_H > pageTop && cy < pageBottom;
                boolean hover = shown && ThemePainter.inside(mx, my, cx, cy, cw, TEST_CHIP_H)
                        && my >= pageTop && my < pageBottom;
                p.skin(hover ? "chip.accent" : "chip", cx, cy, cw, TEST_CHIP_H);
                p.text(hover ? "chip_accent" : "chip", label, cx + 5, cy + 3);
                // The recorded rectangle is clipped vertically to the page, e.g. cy 95 with
                // pageTop 100 gives y 100 and height 8.
                if (shown) testChips.add(new TestChip(cx, Math.max(cy, pageTop), cw,
                        Math.min(cy + TEST_CHIP_H, pageBottom) - Math.max(cy, pageTop), command));
                if (hover) {
                    tip.title(label)
                            .line(class_2561.method_43471("fantasy.quest.catalog.test." + action.word() + ".desc"))
                            .line(class_2561.method_43470("/" + command), "tooltip_dim").anchor(cx, cy, cw, TEST_CHIP_H);
                }
            }
            cx += cw + 2;
        }
        // The next y lies 2 px below the last chip row.
        return cy + TEST_CHIP_H + 2;
    }

    /** The raw target ids an objective waits on, for the authoring view. */
    private static String target(QuestObjective objective, QuestDefinition quest) {
        // Builds one raw text per objective type. Mount-based types append the resolved id in
        // parentheses when the reference resolves against the giver. BOSS is empty without a boss,
        // and VISIT is always empty.
        return switch (objective.type()) {
            case KILL -> refs(objective.entities());
            case COLLECT -> refs(objective.items());
            case DELIVER -> refs(objective.items())
                    + objective.npc().map(n -> " · npc " + n).orElse("");
            case DISCOVER, TAME, RIDE, LEVEL -> objective.mount().text()
                    + objective.mount().resolve(quest.giver()).map(m -> " (" + m + ")").orElse("");
            case WITNESS -> objective.mount().text()
                    + (objective.habits().isEmpty() ? "" : " · habits " + String.join(", ", objective.habits()));
            case RESCUE -> "npc " + objective.npc().map(Id::toString).orElse("?")
                    + " · guards " + String.join(", ", objective.guards().stream()
                    .map(g -> g.count() + "×" + g.entity()).toList());
            case BOSS -> objective.boss().map(b -> b.entity()
                    + " · name " + b.name()
                    + " · health " + (int) b.health()
                    + b.damage().map(d -> " · damage " + d).orElse("")
                    + " · armor " + b.armor()
                    + " · speed " + b.speed()
                    + " · bar " + b.color().name().toLowerCase(Locale.ROOT))
                    .orElse("");
            case VISIT -> "";
        };
    }

    private static String refs(List<IdRef> refs) {
        // Comma-separated references in list order; empty text for an empty list.
        return String.join(", ", refs.stream().map(IdRef::toString).toList());
    }

    // ------------------------------------------------------------------ view B: data

    private int drawData(ThemePainter p, QuestDefinition quest, int x, int y, int w, int mx, int my) {
        // Builds seven fixed rows: id, data file path, giver, chain, sort, language key base and
        // the quests this one leads to.
        List<class_2561> rows = new ArrayList<>();
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.id", quest.id().toString()));
        // The path is built from the id as data/<namespace>/fantasy_quest/<path>.json.
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.file",
                "data/" + quest.id().namespace() + "/fantasy_quest/" + quest.id().path() + ".json"));
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.giver",
                quest.giver().map(Id::toString).orElse("-")));
        QuestBook.Chain chain = QuestText.book().chainOf(quest.id());
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.chain",
                chain.id().toString(), chain.chapter(quest.id()), chain.size()));
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.sort", quest.sort()));
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.lang", QuestKeys.base(quest.id())));
        List<class_2561> leads = new ArrayList<>();
        QuestText.book().leadsTo(quest.id()).forEach(q -> leads.add(class_2561.method_43470(q.id().toString())));
        rows.add(class_2561.method_43469("fantasy.quest.catalog.data.leads",
                leads.isEmpty() ? class_2561.method_43470("-") : QuestText.join(leads, 8)));
        for (class_2561 row : rows) y = lines(p, "list", row, x, y, w);
        y += 4;

        y = lines(p, "list_selected", class_2561.method_43471("fantasy.quest.catalog.data.conversations"), x, y, w);
        // One line per dialogue entry with its key, line count and speaker, wrapped in the
        // auto-open text when the conversation opens by itself.
        for (var entry : quest.dialogue().entrySet()) {
            Conversation conversation = entry.getValue();
            class_2561 said = class_2561.method_43469("fantasy.quest.catalog.data.conversation",
                    entry.getKey(), conversation.lines().size(),
                    QuestText.speakerName(conversation.speaker()));
            y = lines(p, "list", class_2561.method_43470("✉ ")
                            .method_10852(conversation.autoOpen() ? class_2561.method_43469(
                                    "fantasy.quest.catalog.data.auto_open", said) : said),
                    x, y, w);
        }
        y += 4;

        y = lines(p, "list_selected", class_2561.method_43471("fantasy.quest.catalog.data.you"), x, y, w);
        QuestLog log = ClientQuests.log();
        Optional<QuestProgress> progress = log.progress(quest.id());
        // Underway progress shows the 1-based stage, the raw counts array, a set-aside note and
        // the site coordinates or "-". Otherwise a completed quest shows the value stored in
        // completed() plus one, and an unstarted one shows whether canStart allows it.
        class_2561 state = progress.map(pr -> (class_2561) class_2561.method_43469(
                "fantasy.quest.catalog.data.under_way",
                pr.stage() + 1, Arrays.toString(pr.counts()),
                pr.setAside() ? class_2561.method_43471("fantasy.quest.catalog.data.set_aside")
                        : class_2561.method_43473(),
                pr.site().map(site -> site.dimension() + " " + site.x() + " " + site.y() + " " + site.z())
                        .orElse("-")))
                .orElseGet(() -> log.isComplete(quest.id())
                        ? class_2561.method_43469("fantasy.quest.catalog.data.done",
                        log.completed().get(quest.id()) + 1)
                        : class_2561.method_43469("fantasy.quest.catalog.data.not_started",
                        class_2561.method_43471(log.canStart(quest)
                                ? "gui.yes" : "gui.no")));
        return lines(p, "list", state, x, y, w);
    }
}
