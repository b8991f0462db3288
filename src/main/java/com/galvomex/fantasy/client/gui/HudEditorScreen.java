package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.quest.TrackerSize;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.PiecePlace;
import com.galvomex.fantasy.core.ui.RidingHud;
import com.galvomex.fantasy.quest.ClientQuests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The HUD editor: every movable piece drawn in place with an outline, dragged
 * or nudged with snapping, and a tool row to turn, size, minimise, reset or
 * hide it. A panel holds the hint and the Reset all / Done buttons and moves
 * aside so it covers as little of the HUD as it can.
 */
public final class HudEditorScreen extends class_437 {
    private static final int SNAP = 4;
    private static final int MARGIN = 4;
    /** Nudge step; Shift nudges {@link #NUDGE_FAR} at once. */
    private static final int NUDGE = 1;
    private static final int NUDGE_FAR = 10;
    private static final int TOOL = 13;
    private static final int TOOL_GAP = 2;
    /** The tool row floats this far beyond the piece's outline. */
    private static final int TOOLS_OFF = 3;
    private static final int PANEL_MAX_W = 250;
    private static final int PAD = 8;
    private static final int BUTTON_H = 16;

    // Pixel glyphs for the tool buttons.
    private static final String[] EYE = {
        "  #####  ",
        " #  #  # ",
        "#  ###  #",
        " #  #  # ",
        "  #####  ",
    };
    private static final String[] EYE_CLOSED = {
        "#       #",
        " #     # ",
        "  #####  ",
        " # # # # ",
    };
    private static final String[] TURN = {
        "## ## ##",
        "## ## ##",
        "        ",
        "##      ",
        "##      ",
        "        ",
        "##      ",
        "##      ",
    };
    // A diagonal double arrow.
    private static final String[] SIZE = {
        "###    ",
        "##     ",
        "# #    ",
        "   #   ",
        "    # #",
        "     ##",
        "    ###",
    };
    // A window frame with a title bar.
    private static final String[] EXPAND = {
        "#######",
        "#######",
        "#     #",
        "#     #",
        "#     #",
        "#     #",
        "#######",
    };

    private final class_437 back;
    private final List<HudPiece> pieces = new ArrayList<>();
    private final Map<HudPiece, PiecePlace> places = new EnumMap<>(HudPiece.class);
    /** Pieces that were moved or reset, so closing saves only those. */
    private final Set<HudPiece> moved = EnumSet.noneOf(HudPiece.class);
    /** One invisible, focusable button per piece. */
    private final Map<HudPiece, class_4185> pieceButtons = new EnumMap<>(HudPiece.class);
    private final Map<Tool, ThemedButton> tools = new EnumMap<>(Tool.class);
    private ThemedButton resetAll;
    private ThemedButton done;
    private final Tip tip = new Tip();

    private HudPiece selected;
    /** The piece the tools are acting on: pinned while the pointer is on them. */
    private HudPiece toolsFor;
    /** Last frame's tool-row zone incl. the bridge to the piece: walking to it keeps it open. */
    private int[] toolsZone;

    // Drag state.
    private HudPiece dragging;
    private boolean dragMoved;
    private double pressX;
    private double pressY;
    private double grabX;
    private double grabY;
    private int dragX;
    private int dragY;
    /** Snap lines to draw this frame: {axis 0=vertical, pos}. */
    private final List<int[]> guides = new ArrayList<>();
    private boolean shiftHeld;
    private int ticks;

    /** The panel's box: left, top, width, height. */
    private int[] panel = new int[4];
    /** The piece boxes {@link #panel} was placed against. When they change and
     *  now hit the panel, the panel moves. */
    private List<int[]> panelFor = List.of();
    private List<class_5481> hintLines = List.of();

    public HudEditorScreen(class_437 back) {
        this(back, null);
    }

    /** {@code focus} opens with that piece already selected. */
    public HudEditorScreen(class_437 back, HudPiece focus) {
        super(class_2561.method_43471("fantasy.hud.editor.title"));
        this.back = back;
        class_310 minecraft = class_310.method_1551();
        for (HudPiece piece : HudPiece.values()) {
            // Mount pieces and the spirit marker always; the rest only outside
            // a world or with quests enabled.
            if (piece.mounted() || piece == HudPiece.SPIRIT || minecraft.field_1687 == null || ClientQuests.enabled()) {
                pieces.add(piece);
                places.put(piece, piece.place());
            }
        }
        // Only a piece that is actually on the editor can be selected.
        this.selected = focus != null && pieces.contains(focus) ? focus : null;
    }

    /** The buttons in a piece's tool row. */
    private enum Tool { TURN, SIZE, MINIMIZE, RESET, SHOW }

    // ─── Queries ──────────────────────────────────────────────────────────

    /** The pieces this editor can arrange, in build order. */
    public List<HudPiece> pieces() {
        // An unmodifiable copy, so callers cannot change what the editor arranges.
        return List.copyOf(pieces);
    }

    /** The box {@link HudPiece} occupies right now: where it draws and where it drops. */
    public int[] box(HudPiece piece) {
        // Null for a piece not on this editor.
        return boxes().get(piece);
    }

    /** Would dropping {@code piece}'s centre at {@code (cx, cy)} snap onto a
     *  line? The guides it finds are discarded. */
    public boolean snapsAt(HudPiece piece, double cx, double cy) {
        Map<HudPiece, int[]> now = boxes();
        // The piece must be one of pieces(); any other has no box and b is null.
        int[] b = now.get(piece);
        // Turns the centre into the box's top-left, e.g. cx 100 with width 40 gives x 80.
        int x = (int) Math.round(cx - b[2] / 2.0);
        int y = (int) Math.round(cy - b[3] / 2.0);
        int before = guides.size();
        boolean snapped = snapX(now, piece, x, b[2]) != x || snapY(now, piece, y, b[3]) != y;
        // Only the guides these probes added are dropped, so guides from a drag in progress stay
        // drawn. Because || short-circuits, snapY is not tried once x snaps, which does not change
        // the answer.
        guides.subList(before, guides.size()).clear();
        return snapped;
    }

    public HudPiece selected() {
        return selected;
    }

    /** A tool button's box, or null while it is hidden. */
    public int[] toolBox(String tool) {
        // The name is upper-cased in Locale.ROOT to match the Tool constants; an unknown name
        // throws.
        ThemedButton button = tools.get(Tool.valueOf(tool.toUpperCase(Locale.ROOT)));
        class_4185 widget = button.widget();
        return widget.field_22764
                ? new int[] { widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364() }
                : null;
    }

    public int[] resetAllBox() {
        return box(resetAll.widget());
    }

    public int[] doneBox() {
        return box(done.widget());
    }

    private static int[] box(class_4185 button) {
        return new int[] { button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364() };
    }

    /** The piece the tools act on: pinned while the pointer is walking to them. */
    public HudPiece toolsFor() {
        return toolsFor;
    }

    /** A copy of {@link #panel}. */
    public int[] panelBox() {
        // A clone, so callers cannot move the panel.
        return panel.clone();
    }

    /** Whether the panel is up: {@link #draw} hides its buttons mid-drag. */
    public boolean panelShown() {
        return done.widget().field_22764;
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // Cleared so a repeated run keeps one button per piece.
        pieceButtons.clear();
        for (HudPiece piece : pieces) {
            // Invisible (alpha 0) and moved over its piece each frame; it exists
            // to be focusable, narrated, and keyboard-activatable.
            class_4185 button = class_4185.method_46430(class_2561.method_43473(), b -> pick(piece))
                .method_46434(0, 0, 20, 20)
                .method_46435(fallback -> class_4185.method_32602(piece.title()).method_27661()
                    .method_27693(", ")
                    .method_10852(class_2561.method_43471(piece.shown() ? "fantasy.hud.editor.piece_hint" : "fantasy.hud.editor.piece_hidden")))
                .method_46431();
            button.method_25350(0.0F);
            pieceButtons.put(piece, method_37063(button));
        }

        // Every tool starts hidden; layoutTools shows the ones a piece takes.
        tools.clear();
        tools.put(Tool.TURN, tool(this::turn).glyph(TURN));
        tools.put(Tool.SIZE, tool(this::cycleSize).glyph(SIZE));
        tools.put(Tool.MINIMIZE, tool(this::toggleMinimized));
        tools.put(Tool.RESET, tool(this::resetPiece).glyph(EncyclopediaScreen.RESET));
        tools.put(Tool.SHOW, tool(this::toggleShown));

        resetAll = ThemedButton.of(class_2561.method_43471("fantasy.hud.editor.reset_all"), b -> resetAll(),
            0, 0, 80, BUTTON_H, () -> class_2561.method_43471("fantasy.hud.editor.reset_all.tooltip"));
        done = ThemedButton.of(class_2561.method_43471("fantasy.hud.editor.done"), b -> method_25419(),
            0, 0, 80, BUTTON_H).primary(true);
        method_37063(resetAll.widget());
        method_37063(done.widget());
        // Opening with a focus piece also gives its button keyboard focus.
        if (selected != null) method_25395(pieceButtons.get(selected));
        layoutPanel(boxes());
    }

    /** One tool: hidden until {@link #layoutTools} has an owner. */
    private ThemedButton tool(Runnable action) {
        ThemedButton button = ThemedButton.of(class_2561.method_43473(), b -> {
            // The tool actions dereference toolsFor, so a press with no owner does nothing.
            if (toolsFor != null) action.run();
        }, 0, 0, TOOL, TOOL, () -> toolsFor == null ? null : toolsFor.title());
        button.widget().field_22764 = false;
        method_37063(button.widget());
        return button;
    }

    // ─── Geometry: the HUD as it renders on the player's screen ───────────

    private MountHud.Shown shown() { return MountHud.Shown.forEditor(class_310.method_1551().field_1724, ticks); }

    private MountHud.Layout layout(MountHud.Shown shown) {
        return MountHud.layout(shown, field_22789, field_22790, places::get,
            HudPiece.abilitiesVertical(), true, MountHud.rightOfHotbarTaken(class_310.method_1551().field_1724));
    }

    /** Every movable piece's CURRENT box: the saved place, or the live preview
     *  of the in-flight drag. The shared {@link MountHud} geometry supplies the
     *  abilities, level and stamina; the tracker and spirit marker take their
     *  size from {@code placedSize()}. */
    private Map<HudPiece, int[]> boxes() {
        return boxes(layout(shown()));
    }

    /** {@link #boxes()} off a layout already built, so a frame builds only one. */
    private Map<HudPiece, int[]> boxes(MountHud.Layout layout) {
        Map<HudPiece, int[]> out = new EnumMap<>(HudPiece.class);
        for (HudPiece piece : pieces) {
            int[] box;
            if (piece == HudPiece.TRACKER || piece == HudPiece.SPIRIT) {
                int[] size = piece == HudPiece.SPIRIT
                    ? SpiritMarkerHud.placedSize() : QuestTrackerHud.placedSize();
                PiecePlace at = places.get(piece);
                box = new int[] { at.left(size[0], field_22789), at.top(size[1], field_22790),
                    size[0], size[1] };
            } else box = layout.box(piece).clone();
            // Mid-drag, the dragged piece sits at the drag position.
            if (piece == dragging && dragMoved) {
                box[0] = dragX;
                box[1] = dragY;
            }
            out.put(piece, box);
        }
        return out;
    }

    /** Places the panel where it covers the least of the pieces and their tool
     *  rows, nearest the preferred centre spot on ties, and lays out its hint
     *  lines and buttons. */
    private void layoutPanel(Map<HudPiece, int[]> boxes) {
        // Example: a screen 200 wide gives 192, one 400 wide is capped at 250.
        int w = Math.min(field_22789 - MARGIN * 2, PANEL_MAX_W);
        this.hintLines = field_22793.method_1728(
            class_2561.method_43471("fantasy.hud.editor.hint"), w - PAD * 2);
        // Title, hint lines of 10 px, gap, buttons, padding: 52 + 10 per line, e.g. 82 for three
        // lines.
        int h = PAD + 14 + hintLines.size() * 10 + 6 + BUTTON_H + PAD;

        int preferX = (field_22789 - w) / 2;
        // Slightly above centre, e.g. a screen 240 high and h 82 gives 120 - 41 - 12 = 67.
        int preferY = field_22790 / 2 - h / 2 - 12;
        int bestX = preferX;
        // If the panel is taller than the screen, the min goes below MARGIN and the max brings it
        // back to MARGIN.
        int bestY = Math.max(MARGIN, Math.min(field_22790 - h - MARGIN, preferY));
        long bestCovered = Long.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        List<int[]> taken = taken(boxes);
        // A coarse grid: about 48 steps across each axis.
        int stepX = Math.max(8, (field_22789 - w) / 48);
        int stepY = Math.max(4, (field_22790 - h) / 48);
        // Math.max keeps at least one row and column at MARGIN when the panel does not fit.
        for (int y = MARGIN; y <= Math.max(MARGIN, field_22790 - h - MARGIN); y += stepY) {
            for (int x = MARGIN; x <= Math.max(MARGIN, field_22789 - w - MARGIN); x += stepX) {
                long covered = covered(taken, x, y, w, h);
                // Least cover wins; among equal covers, the spot nearest the
                // preferred one, then the higher, then the left.
                double distance = Math.hypot(x - preferX, y - preferY);
                // The loops run top to bottom and left to right with strict <, which is what makes
                // the higher, then the left, spot win an exact tie.
                if (covered < bestCovered
                        || covered == bestCovered && distance < bestDistance) {
                    bestCovered = covered;
                    bestDistance = distance;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // When nothing is covered and the centred column at that height is
        // free too, centre it.
        if (bestCovered == 0 && covered(taken, preferX, bestY, w, h) == 0) bestX = preferX;

        panel[0] = bestX;
        panel[1] = bestY;
        panel[2] = w;
        panel[3] = h;
        // EnumMap values come in enum order, so the tick check can compare this snapshot with a
        // fresh one index by index.
        this.panelFor = List.copyOf(boxes.values());

        // Example: w 250 gives (250 - 16 - 6) / 2 = 114, capped at 90; w 192 gives 85.
        int buttonW = Math.min(90, (w - PAD * 2 - 6) / 2);
        int buttonY = panel[1] + h - PAD - BUTTON_H;
        // The two buttons sit 6 px apart, either side of the panel's centre.
        place(resetAll.widget(), panel[0] + w / 2 - 3 - buttonW, buttonY, buttonW);
        place(done.widget(), panel[0] + w / 2 + 3, buttonY, buttonW);
    }

    /** What the panel must keep clear: each piece with its outline, and —
     *  because tools appear on hover — each piece's tool row. */
    private List<int[]> taken(Map<HudPiece, int[]> boxes) {
        List<int[]> out = new ArrayList<>();
        for (Map.Entry<HudPiece, int[]> entry : boxes.entrySet()) {
            int[] b = entry.getValue();
            // Grown 3 px on each side: the 2 px outline plus one pixel of clearance.
            out.add(new int[] { b[0] - 3, b[1] - 3, b[2] + 6, b[3] + 6 });
            out.add(toolsRow(entry.getKey(), b));
        }
        return out;
    }

    /** Total overlap with the taken rectangles: 0 is a spot that touches
     *  nothing the editor draws. */
    private static long covered(List<int[]> taken, int x, int y, int w, int h) {
        long total = 0;
        for (int[] t : taken) total += overlap(t, x, y, w, h);
        return total;
    }

    private static long overlap(int[] r, int x, int y, int w, int h) {
        int ix = Math.max(r[0], x);
        int iw = Math.min(r[0] + r[2], x + w) - ix;
        int iy = Math.max(r[1], y);
        int ih = Math.min(r[1] + r[3], y + h) - iy;
        // The product is taken as long so large overlaps cannot overflow int; disjoint or touching
        // rectangles give 0.
        return iw <= 0 || ih <= 0 ? 0 : (long) iw * ih;
    }

    /** Which tools a piece gets: every piece resets and hides; the abilities
     *  turn, and the tracker and spirit marker take a size. */
    private static List<Tool> toolsOf(HudPiece piece) {
        return switch (piece) {
            case ABILITIES -> List.of(Tool.TURN, Tool.RESET, Tool.SHOW);
            case TRACKER -> List.of(Tool.SIZE, Tool.MINIMIZE, Tool.RESET, Tool.SHOW);
            case SPIRIT -> List.of(Tool.SIZE, Tool.RESET, Tool.SHOW);
            default -> List.of(Tool.RESET, Tool.SHOW);
        };
    }

    /** The row's box for a piece's box: above the piece's right end, or below
     *  it when there is no room, clamped on-screen. */
    private int[] toolsRow(HudPiece piece, int[] box) {
        int count = toolsOf(piece).size();
        // Example: four tools give 4 * 13 + 3 * 2 = 58.
        int width = count * TOOL + (count - 1) * TOOL_GAP;
        // The row's right end lines up with the outline's right edge, and stays 2 px inside the
        // screen.
        int x = Math.max(2, Math.min(field_22789 - width - 2,
            box[0] + box[2] + 2 - width));
        // The outline keeps its footprint around the box; the tools clear it.
        boolean above = box[1] - 2 - TOOLS_OFF - TOOL >= 0;
        int y = above
            ? box[1] - 2 - TOOLS_OFF - TOOL
            : Math.min(field_22790 - TOOL, box[1] + box[3] + 2 + TOOLS_OFF);
        return new int[] { x, y, width, TOOL };
    }

    private static void place(class_4185 widget, int x, int y, int w) {
        widget.method_46421(x);
        widget.method_46419(y);
        widget.method_25358(w);
    }

    // ─── Selection and tools ──────────────────────────────────────────────

    private void pick(HudPiece piece) {
        selected = piece;
        Narration.say(piece.title());
    }

    private void toggleShown() {
        // toolsFor is not null here: the wrapper built in tool() runs this only when it is set.
        toolsFor.setShown(!toolsFor.shown());
        EncyclopediaScreen.clickSound();
    }

    /** One piece back to its usual place. */
    private void resetPiece() {
        reset(toolsFor);
        EncyclopediaScreen.clickSound();
    }

    private void reset(HudPiece piece) {
        places.put(piece, piece.usual());
        // Marked so closing saves the usual place too.
        moved.add(piece);
        // Resetting the abilities also turns them back into a row.
        if (piece == HudPiece.ABILITIES) HudPiece.setAbilitiesVertical(false);
    }

    /** Re-place every piece and bring back what the tools hid. */
    private void resetAll() {
        for (HudPiece piece : pieces) {
            reset(piece);
            piece.setShown(true);
        }
        EncyclopediaScreen.clickSound();
        layoutPanel(boxes());
    }

    /** Flip the abilities between a row and a column, keeping their left edge.
     *  Clamped on-screen so nothing ever falls off the client. */
    private void turn() {
        // The box must be read before the orientation flips, since boxes() builds the abilities
        // from the current orientation.
        int[] box = boxes().get(HudPiece.ABILITIES);
        boolean vertical = !HudPiece.abilitiesVertical();
        HudPiece.setAbilitiesVertical(vertical);
        int w = vertical ? 20 : 108;
        int h = vertical ? 108 : 20;
        int x = Math.max(0, Math.min(field_22789 - w, box[0]));
        // Turning into a column keeps the bottom edge put; turning back keeps the top.
        int y = Math.max(0, Math.min(field_22790 - h, vertical ? box[1] + box[3] - h : box[1]));
        places.put(HudPiece.ABILITIES, PiecePlace.at(x, y, w, h, field_22789, field_22790));
        moved.add(HudPiece.ABILITIES);
        EncyclopediaScreen.clickSound();
    }

    /** Advance the tracker's size and remember it. */
    private void cycleSize() {
        QuestTrackerHud.setTrackerSize(QuestTrackerHud.trackerSize().next());
        EncyclopediaScreen.clickSound();
    }

    /** Fold or unfold the tracker. */
    private void toggleMinimized() {
        QuestTrackerHud.setMinimized(!QuestTrackerHud.minimized());
        EncyclopediaScreen.clickSound();
    }

    // ─── Input ────────────────────────────────────────────────────────────

    @Override
    public void method_25419() {
        ClientState.openScreen(class_310.method_1551(), back);
    }

    @Override
    public void method_25432() {
        // Placements are saved on close, however the screen closes.
        for (HudPiece piece : moved) piece.place(places.get(piece));
        // Cleared so a second run does not save the same places again.
        moved.clear();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        ticks++;
        // Re-place the panel only when a piece box has changed and the panel
        // would now be hit.
        if (dragging == null) {
            Map<HudPiece, int[]> boxes = boxes();
            List<int[]> now = List.copyOf(boxes.values());
            // This local shadows the field of the same name: here it means "a piece box changed",
            // not the set saved on close.
            boolean moved = now.size() != panelFor.size();
            for (int i = 0; !moved && i < now.size(); i++) moved = !Arrays.equals(now.get(i), panelFor.get(i));
            if (moved && covered(taken(boxes), panel[0], panel[1], panel[2], panel[3]) > 0) {
                layoutPanel(boxes);
            } else if (moved) panelFor = now;
        }
    }

    private HudPiece pieceAt(Map<HudPiece, int[]> boxes, double mouseX, double mouseY) {
        // The later piece paints over the earlier, so it is the one on top.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            int[] b = boxes.get(pieces.get(i));
            if (ThemePainter.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) return pieces.get(i);
        }
        return null;
    }

    /** Whatever button is under the pointer: it outranks the pieces beneath. */
    private boolean overButton(double mouseX, double mouseY) {
        if (resetAll.hovered(mouseX, mouseY) || done.hovered(mouseX, mouseY)) return true;
        for (ThemedButton tool : tools.values()) if (tool.hovered(mouseX, mouseY)) return true;
        return false;
    }

    /** A left press on a piece selects it and starts a possible drag; a button
     *  under the pointer takes the press instead. */
    private boolean pressed(double mouseX, double mouseY, int button) {
        // A non-left press, or one over a button, returns false so the widgets handle it.
        if (button != 0 || overButton(mouseX, mouseY)) return false;
        Map<HudPiece, int[]> boxes = boxes();
        HudPiece hit = pieceAt(boxes, mouseX, mouseY);
        // Off every piece, a press on a piece button's area is still consumed, without selecting
        // or dragging.
        if (hit == null) return pieceButtons.values().stream().anyMatch(b -> b.method_25405(mouseX, mouseY));
        selected = hit;
        method_25395(pieceButtons.get(hit));
        int[] b = boxes.get(hit);
        dragging = hit;
        dragMoved = false;
        pressX = mouseX;
        pressY = mouseY;
        // The grab offset keeps the point pressed under the pointer for the whole drag.
        grabX = mouseX - b[0];
        grabY = mouseY - b[1];
        return true;
    }

    /** Below this much travel the press is still a click. */
    private static final double DRAG_SLOP = 2.0;

    private boolean dragged(double mouseX, double mouseY) {
        if (dragging == null) return false;
        if (!dragMoved) {
            // Travel is |dx| + |dy|, so one pixel right and none down is still a click; two pixels
            // in all starts the drag.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < DRAG_SLOP) return true;
            // On first real travel, abilities that were never placed are
            // pinned at their drawn box first.
            if (dragging == HudPiece.ABILITIES && !places.get(dragging).moved()) {
                // Clamped only on the right and bottom: the pinned box keeps its drawn left and
                // top unless they would push it off-screen.
                int[] at = boxes().get(dragging);
                boolean v = HudPiece.abilitiesVertical();
                int w = v ? 20 : 108;
                int h = v ? 108 : 20;
                places.put(dragging, PiecePlace.at(Math.min(at[0], field_22789 - w),
                    Math.min(at[1], field_22790 - h), w, h, field_22789, field_22790));
                moved.add(dragging);
            }
            // Read while dragMoved is still false, so the box is the saved (or just pinned) place
            // rather than a stale dragX/dragY from an earlier drag.
            int[] from = boxes().get(dragging);
            dragX = from[0];
            dragY = from[1];
            dragMoved = true;
        }

        Map<HudPiece, int[]> boxes = boxes();
        int[] box = boxes.get(dragging);
        int w = box[2];
        int h = box[3];
        int x = (int) Math.round(mouseX - grabX);
        int y = (int) Math.round(mouseY - grabY);

        guides.clear();
        if (!shiftHeld) {
            x = snapX(boxes, dragging, x, w);
            y = snapY(boxes, dragging, y, h);
        }
        // The clamp runs after snapping, so a snap that would push the box off-screen is pulled
        // back while its guide still draws.
        dragX = Math.max(0, Math.min(field_22789 - w, x));
        dragY = Math.max(0, Math.min(field_22790 - h, y));
        return true;
    }

    private boolean released() {
        if (dragging == null) return false;
        if (dragMoved) {
            int[] box = boxes().get(dragging);
            // The box read here already sits at dragX/dragY only because dragMoved is still true;
            // clearing dragging or dragMoved first would save the old place.
            places.put(dragging, PiecePlace.at(box[0], box[1], box[2], box[3], field_22789, field_22790));
            moved.add(dragging);
        }
        dragging = null;
        dragMoved = false;
        guides.clear();
        // The panel was hidden for the drag; placing it again keeps it off the piece's new spot.
        layoutPanel(boxes());
        return true;
    }

    /** Snap a dragged x to the screen's edges and centre, the hotbar's edges
     *  and the other pieces. Records the guide drawn. */
    private int snapX(Map<HudPiece, int[]> boxes, HudPiece moving, int x, int w) {
        List<int[]> lines = new ArrayList<>();
        int mid = field_22789 / 2;
        // Each entry is {pos, anchor, draw}: the left margin meets the box's start and the right
        // margin its end, and neither draws a guide.
        lines.add(new int[] { MARGIN, 0, -1 });
        lines.add(new int[] { field_22789 - MARGIN, 2, -1 });
        lines.add(new int[] { mid, 1, mid });
        // Beside the hotbar.
        lines.add(new int[] { mid + RidingHud.tilesRightOfCentre(), 0, mid + 91 });
        lines.add(new int[] { mid - RidingHud.tilesRightOfCentre(), 2, mid - 91 });
        for (HudPiece other : pieces) {
            if (other == moving) continue;
            int[] b = boxes.get(other);
            lines.add(new int[] { b[0], 0, b[0] });
            lines.add(new int[] { b[0] + b[2], 2, b[0] + b[2] });
            lines.add(new int[] { b[0] + b[2] / 2, 1, b[0] + b[2] / 2 });
            // These two keep a 2 px gap beside the other piece, on either side, with no guide.
            lines.add(new int[] { b[0] + b[2] + 2, 0, -1 });
            lines.add(new int[] { b[0] - 2, 2, -1 });
        }
        return snap(lines, x, w, 0);
    }

    private int snapY(Map<HudPiece, int[]> boxes, HudPiece moving, int y, int h) {
        List<int[]> lines = new ArrayList<>();
        lines.add(new int[] { MARGIN, 0, -1 });
        lines.add(new int[] { field_22790 - MARGIN, 2, -1 });
        lines.add(new int[] { field_22790 / 2, 1, field_22790 / 2 });
        lines.add(new int[] { field_22790 - 21, 0, field_22790 - 21 });
        lines.add(new int[] { field_22790 - 29, 0, field_22790 - 29 });
        for (HudPiece other : pieces) {
            if (other == moving) continue;
            int[] b = boxes.get(other);
            lines.add(new int[] { b[1], 0, b[1] });
            lines.add(new int[] { b[1] + b[3], 2, b[1] + b[3] });
            lines.add(new int[] { b[1] + b[3] / 2, 1, b[1] + b[3] / 2 });
            lines.add(new int[] { b[1] + b[3] + 2, 0, -1 });
            lines.add(new int[] { b[1] - 2, 2, -1 });
        }
        return snap(lines, y, h, 1);
    }

    /** Snap one axis. A line {pos, anchor, draw} is met by the moving box's own
     *  edge or centre; {@code anchor} is where on the box that edge sits
     *  (0 start, 1 centre, 2 end) and a {@code draw} of {@code -1} draws no
     *  guide. {@code axis} is 0 for x, 1 for y. */
    private int snap(List<int[]> lines, int at, int length, int axis) {
        int bestDist = Integer.MAX_VALUE;
        int bestAt = at;
        int[] bestGuide = null;
        for (int[] line : lines) {
            // Example: length 40, line {100, 1, 100}, at 78 gives edge 98 and d 2, so the box
            // moves to 80 and its centre sits on 100.
            int anchor = switch (line[1]) {
                case 0 -> 0;
                case 1 -> length / 2;
                default -> length;
            };
            int edge = at + anchor;
            int d = Math.abs(edge - line[0]);
            // Only lines within SNAP (4) px count, and a later line must be strictly nearer, so on
            // a tie the earlier line in the list wins: screen lines before piece lines.
            if (d <= SNAP && d < bestDist) {
                bestDist = d;
                bestAt = at + (line[0] - edge);
                // A nearer line that draws nothing clears a guide an earlier, farther line had
                // chosen.
                bestGuide = line[2] >= 0 ? new int[] { axis, line[2] } : null;
            }
        }
        // At most one guide is added per call, so a drag shows at most one vertical and one
        // horizontal line.
        if (bestGuide != null) guides.add(bestGuide);
        return bestAt;
    }

    /** Arrow keys move the selected piece while its button has focus:
     *  262 right, 263 left, 264 down, 265 up. */
    private boolean nudged(int key) {
        int step = shiftHeld ? NUDGE_FAR : NUDGE;
        int dx = key == 263 ? -step : key == 262 ? step : 0;
        int dy = key == 265 ? -step : key == 264 ? step : 0;
        // Arrow keys do nothing mid-drag, and other keys fall through.
        if ((dx == 0 && dy == 0) || selected == null || dragging != null) return false;
        // Only while the piece's own button has focus; with a tool or panel button focused the
        // arrows go to super.
        if (method_25399() != pieceButtons.get(selected)) return false;
        // Abilities that were never placed are nudged from their drawn origin
        // with their own row or column size.
        int[] at = boxes().get(selected);
        // Same 20 by 108 sizes as turn() and dragged(); the three must agree.
        if (selected == HudPiece.ABILITIES && !places.get(selected).moved()) {
            boolean v = HudPiece.abilitiesVertical();
            at = new int[] { at[0], at[1], v ? 20 : 108, v ? 108 : 20 };
        }
        int x = Math.max(0, Math.min(field_22789 - at[2], at[0] + dx));
        int y = Math.max(0, Math.min(field_22790 - at[3], at[1] + dy));
        places.put(selected, PiecePlace.at(x, y, at[2], at[3], field_22789, field_22790));
        moved.add(selected);
        return true;
    }

    /** Tracks Shift (keys 340 and 344), which coarsens the nudge and turns
     *  snapping off. */
    private void shift(int key, boolean down) {
        // Every key press and release passes here, so Shift stays tracked even while the editor
        // ignores the key itself.
        if (key == 340 || key == 344) shiftHeld = down;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean isDoubleClick) {
        return pressed(event.comp_4798(), event.comp_4799(), event.method_74245()) || super.method_25402(event, isDoubleClick);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        return dragged(event.comp_4798(), event.comp_4799()) || super.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        return released() || super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        shift(event.comp_4795(), true);
        return nudged(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        shift(event.comp_4795(), false);
        return super.method_16803(event);
    }

    // ─── Rendering ────────────────────────────────────────────────────────

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        draw(new GuiCanvas(guiGraphics), mouseX, mouseY);
    }

    /** The whole editor's paint, canvas top-left throughout. */
    private void draw(GuiCanvas canvas, int mouseX, int mouseY) {
        ThemePainter p = new ThemePainter(canvas, field_22793);
        // Dim the world; the panel paints its own surface.
        canvas.fill(0, 0, field_22789, field_22790, p.color("dim_overlay"));

        MountHud.Shown shown = shown();
        MountHud.Layout layout = layout(shown);
        Map<HudPiece, int[]> boxes = boxes(layout);

        // Each piece's button follows its box, so the box you see is the
        // rectangle you aim at.
        for (Map.Entry<HudPiece, class_4185> entry : pieceButtons.entrySet()) {
            int[] box = boxes.get(entry.getKey());
            entry.getValue().method_46421(box[0]);
            entry.getValue().method_46419(box[1]);
            // Keyboard focus follows the Tab ring, and a focused piece is the
            // selected one.
            if (entry.getValue().method_25370()) selected = entry.getKey();
        }

        boolean moving = dragging != null && dragMoved;
        // While held, the pressed piece stays lit even if the pointer leaves it.
        HudPiece hovered = dragging != null ? dragging : pieceAt(boxes, mouseX, mouseY);
        // Unlit shown pieces pulse.
        double wave = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 320.0);
        for (HudPiece piece : pieces) {
            int[] box = boxes.get(piece);
            drawPiece(p, piece, box, shown, layout);
            boolean lit = piece == hovered || piece == selected;
            int line = piece.shown()
                ? (lit ? p.color("select") : Argb.fade(p.color("pulse"), 0.45 + 0.45 * wave))
                // A hidden piece does not pulse.
                : Argb.fade(lit ? p.color("select") : p.color("pulse"), 0.45);
            canvas.outline(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4, line);
            if (!piece.shown()) {
                canvas.fill(box[0], box[1], box[0] + box[2], box[1] + box[3],
                    p.color("dim_overlay"));
                // A hidden piece is dimmed and marked with the closed eye its
                // toggle shows.
                int ex = box[0] + (box[2] - EYE_CLOSED[0].length()) / 2;
                int ey = box[1] + (box[3] - EYE_CLOSED.length) / 2;
                canvas.pixels(ex, ey, EYE_CLOSED, p.theme().text("hud").color());
            }
        }

        for (int[] guide : guides) {
            int line = Argb.fade(p.color("select"), 0.85);
            if (guide[0] == 0) canvas.fill(guide[1], 0, guide[1] + 1, field_22790, line);
            else canvas.fill(0, guide[1], field_22789, guide[1] + 1, line);
        }

        // The panel hides while a piece is being dragged.
        boolean floating = !moving;
        // Hidden buttons cannot be pressed, so the panel's buttons stay inert mid-drag.
        resetAll.widget().field_22764 = floating;
        done.widget().field_22764 = floating;
        if (floating) {
            p.window(panel[0], panel[1], panel[2], panel[3]);
            p.textCentred("title", field_22785, panel[0] + panel[2] / 2, panel[1] + PAD);
            int ty = panel[1] + PAD + 14;
            for (class_5481 line : hintLines) {
                p.line("dim", line, panel[0] + panel[2] / 2 - field_22793.method_30880(line) / 2, ty);
                ty += 10;
            }
            resetAll.draw(p);
            done.draw(p);
        }
        // Must run before tipFor, which reads the labels label() sets here.
        layoutTools(boxes, mouseX, mouseY);
        for (ThemedButton tool : tools.values()) tool.draw(p);

        // The tooltip draws on top of everything.
        tip.clear();
        if (!moving) tipFor(hovered, mouseX, mouseY);
        tip.draw(p, mouseX, mouseY, field_22789, field_22790);
    }

    private void drawPiece(ThemePainter p, HudPiece piece, int[] box, MountHud.Shown shown, MountHud.Layout layout) {
        switch (piece) {
            case ABILITIES -> {
                // Mid-drag, every tile shifts by the same delta as its box.
                if (piece == dragging && dragMoved) {
                    // Every tile moves by box minus home, e.g. home x 100 and box x 140 shift each
                    // tile 40 right.
                    int[] home = layout.box(piece);
                    List<int[]> carried = new ArrayList<>();
                    for (int[] tile : layout.tiles()) {
                        carried.add(new int[] { tile[0] + box[0] - home[0], tile[1] + box[1] - home[1] });
                    }
                    MountHud.drawAbilities(p, shown,
                        new MountHud.Layout(box, carried, layout.level(), layout.stamina()));
                } else {
                    MountHud.drawAbilities(p, shown, layout);
                }
            }
            case TRACKER -> QuestTrackerHud.drawOrSample(p, box[0], box[1]);
            case SPIRIT -> SpiritMarkerHud.drawOrSample(p, box[0], box[1]);
            case LEVEL -> MountHud.drawLevel(p, shown, box);
            case STAMINA -> MountHud.drawStamina(p, shown, box);
            default -> { }
        }
    }

    /** Shows and places the tool row for the hovered or selected piece, hiding
     *  the tools the piece does not take. Rebuilt every frame from the live
     *  box. */
    private void layoutTools(Map<HudPiece, int[]> boxes, int mouseX, int mouseY) {
        HudPiece hit = pieceAt(boxes, mouseX, mouseY);
        // The row stays with its piece while the pointer is in last frame's
        // tool zone, or while a tool has keyboard focus.
        boolean hoverTools = toolsZone != null
            && ThemePainter.inside(mouseX, mouseY, toolsZone[0], toolsZone[1], toolsZone[2], toolsZone[3]);
        boolean focused = tools.values().stream().anyMatch(t -> Tip.keyboardFocused(t.widget()));
        // && binds tighter than ||, so an old owner is kept when the pointer is in the tool zone,
        // or when a tool has focus and an owner already exists; otherwise the hovered piece, then
        // the selected one, takes the row. Mid-drag no piece owns it.
        HudPiece piece = dragging != null && dragMoved ? null
            : hoverTools || focused && toolsFor != null ? toolsFor : hit != null ? hit : selected;
        toolsFor = piece;
        toolsZone = null;
        for (ThemedButton tool : tools.values()) tool.widget().field_22764 = false;
        if (piece == null) return;

        List<Tool> row = toolsOf(piece);
        int[] box = boxes.get(piece);
        int[] at = toolsRow(piece, box);
        int x = at[0];
        int y = at[1];
        int width = at[2];
        // Recovered from toolsRow, which puts the row above only when it fits there.
        boolean above = y < box[1];
        for (int i = 0; i < row.size(); i++) {
            Tool tool = row.get(i);
            ThemedButton button = tools.get(tool);
            label(tool, button, piece);
            class_4185 widget = button.widget();
            widget.field_22764 = true;
            widget.method_46421(x + i * (TOOL + TOOL_GAP));
            widget.method_46419(y);
        }
        // The row plus the bridge to the piece, so moving to a tool does not
        // lose it.
        toolsZone = above
            ? new int[] { x, y, width, box[1] - y }
            : new int[] { x, box[1] + box[3], width, y + TOOL - (box[1] + box[3]) };
    }

    private void label(Tool tool, ThemedButton button, HudPiece piece) {
        switch (tool) {
            case TURN -> button.label(class_2561.method_43471(
                HudPiece.abilitiesVertical() ? "fantasy.hud.tool.row" : "fantasy.hud.tool.column"));
            case SIZE -> button.label(class_2561.method_43469("fantasy.quest.layout.size",
                class_2561.method_43471("fantasy.quest.layout.size." + QuestTrackerHud.trackerSize().name().toLowerCase(Locale.ROOT))));
            case MINIMIZE -> {
                boolean mini = QuestTrackerHud.minimized();
                button.label(class_2561.method_43471(
                    mini ? "fantasy.quest.layout.expand" : "fantasy.quest.layout.minimize"));
                // The glyph shows what pressing will do next.
                button.glyph(mini ? EXPAND : QuestDialogueScreen.MINIMIZE_GLYPH);
            }
            case RESET -> button.label(class_2561.method_43471("fantasy.hud.tool.reset"));
            case SHOW -> {
                boolean shown = piece.shown();
                button.label(class_2561.method_43471(shown ? "fantasy.hud.tool.hide" : "fantasy.hud.tool.show"));
                // The eye shows the piece's current state.
                button.glyph(shown ? EYE : EYE_CLOSED);
            }
        }
    }

    /** The tip for the hovered tool, the Reset all button, or the hovered
     *  piece; the size tool also names the next size and that the size is
     *  shared. */
    private void tipFor(HudPiece hovered, int mouseX, int mouseY) {
        for (Map.Entry<Tool, ThemedButton> entry : tools.entrySet()) {
            ThemedButton tool = entry.getValue();
            // The first tool showing a tip wins, and the return keeps the button and piece tips
            // away.
            if (tool.tipShown(mouseX, mouseY)) {
                tip.title(tool.label());
                if (entry.getKey() == Tool.SIZE) {
                    TrackerSize next = QuestTrackerHud.trackerSize().next();
                    tip.line(class_2561.method_43469("fantasy.hud.tool.size_next",
                        class_2561.method_43471("fantasy.quest.layout.size." + next.name().toLowerCase(Locale.ROOT))),
                        "tooltip_dim");
                    tip.line(class_2561.method_43471("fantasy.hud.tool.size_shared"), "tooltip_dim");
                }
                tip.anchor(tool.widget());
                return;
            }
        }
        if (resetAll.tipShown(mouseX, mouseY)) {
            tip.title(resetAll.label()).line(class_2561.method_43471("fantasy.hud.editor.reset_all.tooltip"), "tooltip");
            tip.anchor(resetAll.widget());
            return;
        }
        if (hovered != null) {
            tip.title(hovered.title());
            if (!hovered.shown()) tip.line(class_2561.method_43471("fantasy.hud.editor.piece_hidden"), "tooltip_dim");
            tip.line(class_2561.method_43471("fantasy.hud.editor.piece_hint"), "tooltip");
        }
    }
}
