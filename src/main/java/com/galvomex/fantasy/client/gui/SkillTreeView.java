package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.progression.UnlockCheck;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.class_2561;

/**
 * The skill tree's drawing surface: a {@code cols × rows} grid of icon nodes joined by
 * square-elbow links, panned and sized to fit. It always draws <em>two</em> states — what you
 * have and what you are planning — so every click shows its consequence at the moment you make
 * it.
 */
final class SkillTreeView {

    static final int NODE = 22;
    static final int CAPSTONE = 24;

    private static final int MIN_CELL = 28;
    private static final int MAX_CELL = 38;
    private static final int PAD = 6;

    /**
     * 5×5 masks drawn inside the 8 px black badge with a 1 px inset.
     */
    private static final String[] PLUS_MARK = {
            "..#..",
            "..#..",
            "#####",
            "..#..",
            "..#.."};
    private static final String[] MINUS_MARK = {
            ".....",
            ".....",
            "#####",
            ".....",
            "....."};

    /** How a node reads at a glance. */
    enum State {
        MAXED,
        PARTIAL,
        AVAILABLE,
        OPEN,
        LOCKED,
        EXCLUDED
    }

    private final SkillTree tree;
    private final Map<String, Icon> icons = new HashMap<>();

    private int x, y, w, h, cell;
    private int originX, originY; // top-left of the grid at zero pan
    private double panX, panY;
    private boolean pannable;
    private static final int LEGEND_H = 12;

    SkillTreeView(SkillTree tree) {
        this.tree = tree;
        for (SkillNode node : tree.nodes()) {
            // Nodes without an icon fall back to the generic ability icon.
            icons.put(node.id(), node.icon().map(Icon::item).orElse(MountIcons.ABILITY));
        }
    }

    SkillTree tree() {
        return tree;
    }

    /**
     * Example: 5 columns, 4 rows, w = 300, area 200 gives fitX = 288 / 5 = 57 and fitY = 188 / 4 =
     * 47. The cell is clamped to 38, so the grid is 190 wide and centred 55 px in.
     */
    void layout(int viewX, int viewY, int viewW, int viewH) {
        x = viewX;
        y = viewY;
        w = viewW;
        h = viewH;
        int areaH = nodeArea();

        // The floor of 1 keeps an empty tree from dividing by zero.
        int colsAvail = Math.max(1, tree.columns());
        int rowsAvail = Math.max(1, tree.rows());
        int fitX = (w - PAD * 2) / colsAvail;
        int fitY = (areaH - PAD * 2) / rowsAvail;
        // Below MIN_CELL the grid stops shrinking and becomes pannable instead.
        cell = Math.max(MIN_CELL, Math.min(MAX_CELL, Math.min(fitX, fitY)));

        int gridW = colsAvail * cell;
        int gridH = rowsAvail * cell;
        pannable = gridW > w || gridH > areaH;
        // A grid that fits is centred; an overflowing one starts PAD from the edge, so pan only
        // ever goes negative.
        originX = viewX + (gridW <= w ? (w - gridW) / 2 : PAD);
        originY = viewY + (gridH <= areaH ? (areaH - gridH) / 2 : PAD);
        // A resize moves the pan limits, so the current pan is clamped again.
        clampPan();
    }

    /**
     * The height left to the nodes, above the branch legend. Trees without branches have no
     * legend, so no band is reserved for it.
     */
    private int nodeArea() {
        return h - (tree.branches().isEmpty() ? 0 : LEGEND_H);
    }

    void pan(double dx, double dy) {
        if (pannable) {
            panX += dx;
            panY += dy;
            clampPan();
        }
    }

    boolean pannable() {
        return pannable;
    }

    /** Keeps the grid's far edge within {@link #PAD}px of the view, so it can never be dragged away. */
    private void clampPan() {
        int gridW = Math.max(1, tree.columns()) * cell;
        int gridH = Math.max(1, tree.rows()) * cell;
        // Pan stays within [view end − PAD − grid end, 0]. Example: w = 200, originX = x + 6,
        // gridW = 300 allows −112..0.
        panX = gridW <= w ? 0 : Math.max(x + w - PAD - (originX + gridW), Math.min(0, panX));
        int areaH = nodeArea();
        panY = gridH <= areaH ? 0 : Math.max(y + areaH - PAD - (originY + gridH), Math.min(0, panY));
    }

    boolean contains(double mx, double my) {
        // Half-open on the right and bottom. It includes the legend band.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Where a node's centre lands once panned. */
    Optional<int[]> centre(String nodeId) {
        // The array is {x, y}, with pan applied.
        return tree.node(nodeId).map(node -> new int[]{centerX(node), centerY(node)});
    }

    int[] box() {
        return new int[]{x, y, w, h};
    }

    private int centerX(SkillNode node) {
        // The cast truncates toward zero: pan keeps its fraction between drags but draws on whole
        // pixels.
        return originX + (int) panX + node.x() * cell + cell / 2;
    }

    private int centerY(SkillNode node) {
        return originY + (int) panY + node.y() * cell + cell / 2;
    }

    private static int size(SkillNode node) {
        return node.capstone() ? CAPSTONE : NODE;
    }

    /**
     * The first node in tree order wins. The test is inclusive, so a 22 px node takes hits over 23
     * px.
     */
    SkillNode nodeAt(double mx, double my) {
        if (!contains(mx, my)) return null;
        for (SkillNode node : tree.nodes()) {
            int half = size(node) / 2;
            if (Math.abs(mx - centerX(node)) <= half && Math.abs(my - centerY(node)) <= half) return node;
        }
        return null;
    }

    static State state(SkillNode node, SkillAllocation learned, UnlockCheck check) {
        int rank = learned.rank(node.id());
        // Any owned rank decides the state before the unlock check is consulted.
        if (rank >= node.maxRank()) return State.MAXED;
        if (rank > 0) return State.PARTIAL;
        // A node it excludes is already learned.
        if (node.excludes().stream().anyMatch(learned::has)) return State.EXCLUDED;
        return switch (check) {
            case OK -> State.AVAILABLE;
            case EXCLUDED -> State.EXCLUDED;
            // Blocked by the budget or the level: "open" once the prerequisites themselves are met.
            case NOT_ENOUGH_POINTS, LEVEL_TOO_LOW -> requirementsMet(node, learned) ? State.OPEN : State.LOCKED;
            default -> State.LOCKED;
        };
    }

    /** Every parent owned, and — if the node takes any one of several — at least one of them. */
    private static boolean requirementsMet(SkillNode node, SkillAllocation learned) {
        for (String parent : node.requires()) if (!learned.has(parent)) return false;
        // An empty any-of list counts as met.
        return node.requiresAny().isEmpty() || node.requiresAny().stream().anyMatch(learned::has);
    }

    void draw(ThemePainter p, SkillAllocation learned, SkillAllocation planned, Function<SkillNode, UnlockCheck> check,
              String selected, String hovered, float time) {
        // The frame is drawn 1 px outside the clip, before it starts, so its border is not cut
        // off.
        p.skin("tree", x - 1, y - 1, w + 2, h + 2);
        GuiCanvas canvas = p.canvas();
        canvas.clip(x, y, x + w, y + h);
        try {
            int mask = p.color("link_outline");
            // Links contrast with the tree background and the icons alike: a dark outline under a
            // bright core; the outline pass is skipped when its colour is fully transparent.
            for (int pass = Argb.alpha(mask) == 0 ? 1 : 0; pass < 2; pass++) {
                // All outlines go down before any core, so no outline covers a neighbouring link's
                // core.
                for (SkillNode node : tree.nodes()) {
                    for (String parent : node.requires()) {
                        link(p, node, parent, learned, planned, false, pass == 0);
                    }
                    for (String parent : node.requiresAny()) {
                        link(p, node, parent, learned, planned, true, pass == 0);
                    }
                }
            }
            // pulse swings 0..1 with a period of 2π / 0.25 ≈ 25 time units.
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.25);
            for (SkillNode node : tree.nodes()) {
                // State follows the plan; the owned rank is passed alongside so the difference can
                // be marked.
                drawNode(p, node, state(node, planned, check.apply(node)), learned.rank(node.id()), planned.rank(node.id()),
                        node.id().equals(selected), node.id().equals(hovered), pulse);
            }
            legend(p);
        } finally {
            canvas.endClip();
        }
    }

    /** One chip per branch, coloured like its links and labelled once. */
    private void legend(ThemePainter p) {
        List<SkillTree.Branch> branches = tree.branches();
        if (branches.isEmpty()) return;
        int lx = x + 4;
        int ly = y + h - LEGEND_H + 1;
        // Branches share the width equally. Example: w = 208 with 4 branches gives 50 px each,
        // with 38 px left for the label.
        int each = (w - 8) / branches.size();
        for (SkillTree.Branch branch : branches) {
            p.canvas().fill(lx, ly + 1, lx + 7, ly + 8, 0xFF000000);
            // Branch colours are RGB; the opaque alpha is added here.
            p.canvas().fill(lx + 1, ly + 2, lx + 6, ly + 7, 0xFF000000 | branch.color());
            class_2561 name = class_2561.method_43471(tree.branchKey(branch.id()));
            p.text("legend", p.fit("legend", name, each - 12), lx + 10, ly + 1);
            lx += each;
        }
    }

    /** Square-elbow link from parent to child: across to the midpoint, down, across. */
    private void link(ThemePainter p, SkillNode child, String parentId, SkillAllocation learned,
                      SkillAllocation planned, boolean any, boolean outlinePass) {
        SkillNode parent = tree.node(parentId).orElse(null);
        if (parent == null) return;
        boolean lit = planned.has(child.id()) && planned.has(parentId); // will be owned if you apply
        boolean kept = learned.has(child.id()) && learned.has(parentId);
        // Owned and planned: branch colour. Planned only: "picked". Owned only: "bad". Neither:
        // plain "link".
        int shown = lit ? (kept ? 0xFF000000 | branchColor(child) : p.theme().text("picked").color())
                : (kept ? p.theme().text("bad").color() : p.color("link"));
        int x1 = centerX(parent), y1 = centerY(parent);
        int x2 = centerX(child), y2 = centerY(child);
        int midX = (x1 + x2) / 2;
        int thick = lit || kept ? 2 : 1;
        boolean dotted = any;
        if (outlinePass) {
            shown = p.color("link_outline");
            // The outline is 2 px thicker and solid. It rings the core by 1 px and shows through
            // the gaps of dotted links.
            thick += 2;
            dotted = false;
        }
        hLine(p.canvas(), x1, midX, y1, thick, shown, dotted);
        vLine(p.canvas(), midX, y1, y2, thick, shown, dotted);
        hLine(p.canvas(), midX, x2, y2, thick, shown, dotted);
    }

    private static void hLine(GuiCanvas canvas, int ax, int bx, int ry, int thick, int color, boolean dotted) {
        // Example: thick 2 from x 10 to 20 covers 10..21 on rows ry−1..ry. The thick-4 outline
        // covers 9..22 on rows ry−2..ry+1.
        int start = Math.min(ax, bx) - (thick - 1) / 2;
        int end = Math.max(ax, bx) + thick / 2 + 1;
        int top = ry - thick / 2;
        if (!dotted) {
            canvas.fill(start, top, end, top + thick, color);
            return;
        }
        // Dashes run 2 px on, 2 px off; the last one is cut at the end.
        for (int sx = start; sx < end; sx += 4) {
            canvas.fill(sx, top, Math.min(sx + 2, end), top + thick, color);
        }
    }

    private static void vLine(GuiCanvas canvas, int cx, int ay, int by, int thick, int color, boolean dotted) {
        int start = Math.min(ay, by) - (thick - 1) / 2;
        int end = Math.max(ay, by) + thick / 2 + 1;
        int left = cx - thick / 2;
        if (!dotted) {
            canvas.fill(left, start, left + thick, end, color);
            return;
        }
        for (int sy = start; sy < end; sy += 4) {
            canvas.fill(left, sy, left + thick, Math.min(sy + 2, end), color);
        }
    }

    private int branchColor(SkillNode node) {
        // Nodes with no branch, or an unknown one, fall back to grey.
        return node.branch().flatMap(tree::branch).map(SkillTree.Branch::color).orElse(0xC6C6C6);
    }

    Icon icon(SkillNode node) {
        // Returns null for a node that was not in the tree at construction.
        return icons.get(node.id());
    }

    private void drawNode(ThemePainter p, SkillNode node, State state, int rank, int planned,
                          boolean selected, boolean hovered, float pulse) {
        GuiCanvas canvas = p.canvas();
        int size = size(node);
        int nx = centerX(node) - size / 2;
        int ny = centerY(node) - size / 2;
        int tint = 0xFF000000 | branchColor(node);
        boolean adds = planned > rank;
        boolean removes = planned < rank;

        // Capstones and keystones get their own shape; sprite lookup falls back to the ordinary
        // node's sprites when a theme ships none for the shape.
        String shape = node.capstone() ? "capstone" : node.requiresAny().isEmpty() ? null : "keystone";
        String base = shape == null ? "node" : "node_" + shape;

        // A pending removal overrides the state's frame.
        String frame = removes ? "removing"
                : switch (state) {
            // A rank that exists only in the plan shows as "picked" rather than "learned".
            case MAXED, PARTIAL -> rank == 0 ? "picked" : "learned";
            case AVAILABLE -> "available";
            case OPEN -> "open";
            case LOCKED -> "locked";
            case EXCLUDED -> "excluded";
        };
        p.skinFirst(nx, ny, size, size, tint, base + "." + frame, "node." + frame, base);

        // Icon centred in the frame, assuming a 16 px icon.
        Icon icon = icons.get(node.id());
        // The offset is 3 px for a 22 px node and 4 px for a 24 px capstone.
        int offset = (size - 16) / 2;
        icon.draw(p, nx + offset, ny + offset);
        canvas.inFrontOfItem(() -> {
            // Frame-shaped dim over locked, excluded and open nodes.
            if (state == State.LOCKED || state == State.EXCLUDED || state == State.OPEN) {
                p.skin(shape == null ? "node_overlay" : "node_overlay." + shape, nx, ny, size, size,
                        p.color(state == State.OPEN ? "open_overlay" : "locked_overlay"));
            }
            if (state == State.EXCLUDED) { // an X through it
                int ruled = p.theme().text("bad").color();
                // Two diagonals run from a 4 px inset, one in each direction.
                for (int i = 4; i < size - 4; i++) {
                    canvas.fill(nx + i, ny + i, nx + i + 1, ny + i + 1, ruled);
                    canvas.fill(nx + size - 1 - i, ny + i, nx + size - i, ny + i + 1, ruled);
                }
            }
            // The pending change reads before the truth does: plus for adds, minus for removals.
            if (adds || removes) {
                canvas.fill(nx + size - 8, ny + size - 8, nx + size, ny + size, 0xFF000000);
                canvas.pixels(nx + size - 7, ny + size - 7, adds ? PLUS_MARK : MINUS_MARK,
                        p.theme().text(adds ? "picked" : "bad").color());
            } else if (state == State.MAXED) {
                canvas.fill(nx + size - 9, ny + size - 7, nx + size, ny + size, 0xFF000000);
                p.icon(UiIcon.CHECK_SMALL, nx + size - 8, ny + size - 6);
            }
        });

        // The aura exists only for "you may spend one here now".
        if (state == State.AVAILABLE && !removes) {
            // Alpha runs from 96 to 255 as pulse goes 0..1 and is combined with the theme's RGB.
            int aura = (int) (96 + 159 * pulse) << 24 | p.color("pulse") & 0xFFFFFF;
            canvas.outline(nx - 1, ny - 1, size + 2, size + 2, aura);
        }
        if (selected || hovered) {
            int accent = p.color("select");
            // Hover alone shows at half strength; selection takes the full accent.
            canvas.outline(nx - 2, ny - 2, size + 4, size + 4, selected ? accent : Argb.fade(accent, 0.5));
        }

        // Rank pips for nodes with more than one rank.
        if (node.maxRank() > 1) {
            int pips = node.maxRank();
            int pipW = 3;
            // Pips are 3 px wide with 2 px gaps. Three pips span 13 px, centred under the node.
            int first = centerX(node) - (pips * (pipW + 2) - 2) / 2;
            int py = ny + size + 2;
            for (int i = 0; i < pips; i++) {
                int px = first + i * (pipW + 2);
                // Example: owned 2, planned 4 shows pips 0–1 as learned and 2–3 as picked. Owned
                // 3, planned 1 shows pips 1–2 as removing.
                boolean shown = i < Math.min(rank, planned);
                boolean adding = i >= rank && i < planned;
                boolean fading = i < rank && i >= planned;
                p.skin(shown ? "pip.learned" : fading ? "pip.removing" : adding ? "pip.picked" : "pip", px, py, pipW, 2);
            }
        }
    }
}
