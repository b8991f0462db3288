/*
 * Lays out a centred modal dialog, turns mouse clicks, drags, releases and scrolls into edits of a
 * planned skill allocation and a chosen level, and draws the tree and a side panel from that
 * state. layout must run before any input or drawing, since every hit box comes from x, y, w, h,
 * sideX and sideW. In this class, ranks are added only after MountProgression's check returns OK,
 * taken back through takeBack, and re-fitted with sanitize when the level moves. The detail card
 * is rebuilt on each use from the current plan, level and points.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.math.WheelNotches;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.progression.UnlockCheck;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5481;

/**
 * The skill-planning overlay: a modal dialog with the level stepper and a side panel beside the
 * {@link SkillTreeView}. Clicking a node changes its planned rank and shows its detail card.
 * Legality comes from {@link MountProgression}.
 */
final class SkillPlannerOverlay {
    /**
     * Bounds for the side panel width, which otherwise tracks 34% of the dialog width.
     */
    private static final int SIDE_MIN = 112;
    private static final int SIDE_MAX = 150;
    private static final int BUTTON_H = 14;

    private final class_2561 mountName;
    private final MountProgression progression;
    private final SkillTree tree;
    private final SkillTreeView view;

    /**
     * The only allocation here; it is passed to the view and card as both the learned and the
     * planned state.
     */
    private SkillAllocation plan = SkillAllocation.EMPTY;
    private int level;
    /**
     * Id of the node whose detail card fills the panel; null shows the selection hint instead.
     */
    private String selected;
    /**
     * Set by a left press on empty tree space and cleared by released, so drags pan only while
     * that press lasts.
     */
    private boolean panning;
    private final WheelNotches wheel = new WheelNotches();
    /**
     * The node the wheel accumulator belongs to; scrolling over another node starts a fresh count.
     */
    private String wheelNode;

    private int x, y, w, h, sideX, sideW;

    SkillPlannerOverlay(class_2561 mountName, MountProgression progression, SkillTree tree) {
        this.mountName = mountName;
        this.progression = progression;
        this.tree = tree;
        this.view = new SkillTreeView(tree);
        // Planning starts at the highest level.
        this.level = progression.maxLevel();
    }

    SkillTree tree() {
        return tree;
    }

    void layout(int screenW, int screenH) {
        // The dialog is capped at 470x280 and keeps an 8px margin on each side of smaller screens.
        w = Math.min(screenW - 16, 470);
        h = Math.min(screenH - 16, 280);
        x = (screenW - w) / 2;
        y = (screenH - h) / 2;
        // Example: w=470 gives 159, clamped to 150; w=300 gives 102, raised to 112.
        sideW = Math.max(SIDE_MIN, Math.min(SIDE_MAX, w * 34 / 100));
        sideX = x + w - 8 - sideW;

        int treeX = x + 8;
        int treeY = y + 34;
        // The tree fills from the left margin to 8px short of the side panel, below the 34px
        // header; with w=470 and sideW=150 that is 296px wide.
        view.layout(treeX, treeY, sideX - 8 - treeX, h - 34 - 8);
    }

    private int points() {
        return progression.pointsAvailable(level, plan);
    }

    private UnlockCheck check(SkillNode node) {
        return progression.check(node.id(), level, plan);
    }

    boolean clicked(double mx, double my, int button) {
        if (!inside(mx, my)) return false; // modal: swallow clicks inside, ignore outside

        // The close box and the Done button below both return false without changing any state.
        if (button == 0 && ThemePainter.inside(mx, my, closeX(), y + 5, 12, 12)) {
            return false;
        }

        // Bottom buttons: reset / done.
        if (button == 0 && ThemePainter.inside(mx, my, sideX, y + h - 8 - BUTTON_H, sideW, BUTTON_H)) {
            return false;
        }
        // Reset sits one button height plus a 3px gap above Done, matching where drawSide paints
        // it.
        if (button == 0 && ThemePainter.inside(mx, my, sideX, y + h - 8 - BUTTON_H * 2 - 3, sideW, BUTTON_H)) {
            plan = SkillAllocation.EMPTY;
            EncyclopediaScreen.clickSound();
            return true;
        }

        // Level stepper: [-] [+] in the side panel's top row.
        int stepperY = y + 34;
        // These boxes must match the stepper positions in drawSide: minus 34px and plus 15px in
        // from the panel's right edge, each 15x12.
        if (button == 0 && ThemePainter.inside(mx, my, sideX + sideW - 34, stepperY, 15, 12)) {
            setLevel(level - 1);
            return true;
        }
        if (button == 0 && ThemePainter.inside(mx, my, sideX + sideW - 15, stepperY, 15, 12)) {
            setLevel(level + 1);
            return true;
        }

        // Tree: left click adds a rank, right click takes one back, empty space starts panning.
        if (view.contains(mx, my)) {
            SkillNode node = view.nodeAt(mx, my);
            if (node != null) {
                // Other buttons on a node do nothing, but the click is still consumed.
                if (button == 0 || button == 1) change(node, button == 0 ? 1 : -1);
            } else if (button == 0) {
                // Panning starts only when the grid overflows the view.
                panning = view.pannable();
            }
        }
        return true;
    }

    /**
     * Adds or takes back {@code |steps|} ranks on the node, one at a time; a rank is only added
     * while the progression check allows it.
     */
    private void change(SkillNode node, int steps) {
        selected = node.id(); // every input, hit or miss, keeps the detail card on this node
        // Example: steps=2 re-checks before each rank, so the second is refused once the check
        // fails; the click sound plays even when nothing changed.
        for (int i = 0; i < Math.abs(steps); i++) {
            if (steps < 0) plan = progression.takeBack(plan, node.id(), SkillAllocation.EMPTY, level);
            else if (check(node) == UnlockCheck.OK) plan = plan.plusRank(node.id());
        }
        EncyclopediaScreen.clickSound();
    }

    private void setLevel(int next) {
        // Example: at level 1, pressing minus clamps back to 1, so no sound plays and the plan is
        // untouched.
        int clamped = Math.max(1, Math.min(progression.maxLevel(), next));
        if (clamped != level) {
            level = clamped;
            // Re-fits the plan to the new level.
            plan = progression.sanitize(plan, level);
            EncyclopediaScreen.clickSound();
        }
    }

    void dragged(double dx, double dy) {
        if (panning) view.pan(dx, dy);
    }

    void released() {
        panning = false;
    }

    void scrolled(double mx, double my, double amount) {
        // A zero delta skips the node lookup and falls through to the pan and level branches.
        SkillNode node = amount == 0 ? null : view.nodeAt(mx, my);
        if (node != null) {
            // Trackpads send fractional deltas: accumulate them into whole notches per node.
            if (!node.id().equals(wheelNode)) {
                wheel.reset();
                wheelNode = node.id();
            }
            int notches = wheel.add(amount);
            // change treats a negative count as take-backs and a positive one as additions.
            if (notches != 0) change(node, notches);
        } else if (view.contains(mx, my) && view.pannable()) {
            // Pans vertically 12px per unit of scroll delta; pan itself ignores this when the grid
            // fits.
            view.pan(0, amount * 12);
        } else if (amount != 0 && ThemePainter.inside(mx, my, sideX, y + 34, sideW, 12)) {
            // Over the level row, each non-zero scroll event moves exactly one level, whatever its
            // magnitude.
            setLevel(level + (amount > 0 ? 1 : -1));
        }
    }

    private boolean inside(double mx, double my) {
        return ThemePainter.inside(mx, my, x, y, w, h);
    }

    private int closeX() {
        // The close box is 12px wide and 8px in from the dialog's right edge.
        return x + w - 8 - 12;
    }

    private SkillCard card() {
        List<AbilitySpec> abilities = progression.slots().stream().map(MountProgression.Slot::base).toList();
        // The abilities are the base spec of each progression slot, and the check is this
        // overlay's level-aware check.
        return new SkillCard(tree, view, plan, plan, level, points(), abilities, this::check, false);
    }

    void draw(ThemePainter p, int mx, int my, float time, Tip tip, Map<String, List<class_5481>> cache) {
        class_327 font = p.font();
        // The whole canvas is dimmed before the dialog window is painted over it.
        p.canvas().fill(0, 0, p.canvas().width(), p.canvas().height(), p.color("dim_overlay"));
        p.window(x, y, w, h);

        class_2561 title = class_2561.method_43469("fantasy.encyclopedia.tree.title", mountName);
        // The title is fitted to w-40, leaving room for the close box.
        p.text("title", p.fit("title", title, w - 40), x + 8, y + 7);
        drawClose(p, mx, my);
        p.text("dim", p.fit("dim", class_2561.method_43471("fantasy.encyclopedia.tree.hint"), w - 16), x + 8, y + 19);
        p.skin("divider", x + 7, y + 30, w - 14, 2);

        // The tree beside the side panel.
        SkillNode hovered = view.nodeAt(mx, my);
        // With the same allocation as learned and planned, no pending plus or minus marks appear.
        view.draw(p, plan, plan, this::check, selected, hovered == null ? null : hovered.id(), time);
        if (hovered != null) card().tip(tip, hovered, font);

        drawSide(p, mx, my, tip, cache);
    }

    private void drawClose(ThemePainter p, int mx, int my) {
        int cx = closeX();
        boolean hover = ThemePainter.inside(mx, my, cx, y + 5, 12, 12);
        p.skin(hover ? "button.hover" : "button", cx, y + 5, 12, 12);
        class_2561 glyph = class_2561.method_43470("\u00d7");
        // Centres the glyph: cx+6 is the box's middle, less half the glyph's width.
        p.text("button", glyph, cx + 6 - p.font().method_27525(glyph) / 2, y + 7);
    }

    private void drawSide(ThemePainter p, int mx, int my, Tip tip, Map<String, List<class_5481>> cache) {
        int sy = y + 34;

        // Level stepper + point budget.
        p.text("body", class_2561.method_43469("fantasy.encyclopedia.tree.level", level), sideX, sy + 2);
        // The stepper's active flags mirror setLevel's clamp to [1, maxLevel].
        stepper(p, sideX + sideW - 34, sy, "-", level > 1, mx, my);
        stepper(p, sideX + sideW - 15, sy, "+", level < progression.maxLevel(), mx, my);
        // Same 12px row that scrolled treats as the level row.
        if (ThemePainter.inside(mx, my, sideX, sy, sideW, 12)) {
            tip.line(class_2561.method_43471("fantasy.encyclopedia.tree.level_tooltip"));
        }

        int earned = progression.pointsEarned(level);
        int left = points();
        p.icon(UiIcon.GEM_SMALL, sideX, sy + 15);
        p.text(left > 0 ? "accent" : "body",
                class_2561.method_43469("fantasy.encyclopedia.tree.points", earned - left, earned), sideX + 12, sy + 16);
        p.text("dim", p.fit("dim", class_2561.method_43469("fantasy.encyclopedia.tree.total", tree.totalCost()), sideW), sideX, sy + 26);
        p.skin("divider", sideX, sy + 37, sideW, 2);

        // The selected node's detail card fills the panel's middle.
        int top = sy + 42;
        // The card stops 3px above the Reset button's top edge.
        int bottom = y + h - 8 - BUTTON_H * 2 - 6;
        SkillNode node = selected == null ? null : tree.node(selected).orElse(null);
        if (node == null) {
            int ty = top;
            // Wrapped hint lines are cached per panel width, so a new width wraps the hint again;
            // each line takes 9px.
            for (class_5481 line : cache.computeIfAbsent("select|" + sideW,
                    k -> p.font().method_1728(class_2561.method_43471("fantasy.encyclopedia.tree.select"), sideW))) {
                p.line("dim", line, sideX, ty);
                ty += 9;
            }
        } else {
            card().draw(p, node, sideX, top, sideW, bottom, mx, my, tip, cache);
        }

        button(p, sideX, y + h - 8 - BUTTON_H * 2 - 3, class_2561.method_43471("fantasy.encyclopedia.tree.reset"),
                !plan.isEmpty(), false, mx, my);
        button(p, sideX, y + h - 8 - BUTTON_H, class_2561.method_43471("fantasy.encyclopedia.tree.done"),
                true, true, mx, my);
    }

    private void stepper(ThemePainter p, int bx, int by, String label, boolean active, int mx, int my) {
        // Inactive buttons never show hover.
        boolean hover = active && ThemePainter.inside(mx, my, bx, by, 15, 12);
        p.skin(!active ? "button.disabled" : hover ? "button.hover" : "button", bx, by, 15, 12);
        class_2561 glyph = class_2561.method_43470(label);
        // The glyph is centred on bx+8 in the 15px box.
        p.text(active ? "button" : "button_disabled", glyph, bx + 8 - p.font().method_27525(glyph) / 2, by + 2);
    }

    private void button(ThemePainter p, int bx, int by, class_2561 label, boolean active, boolean primary, int mx, int my) {
        boolean hover = active && ThemePainter.inside(mx, my, bx, by, sideW, BUTTON_H);
        // Skin priority is disabled, then hover, then primary, then plain.
        p.skin(!active ? "button.disabled" : hover ? "button.hover" : primary ? "button.primary" : "button", bx, by, sideW, BUTTON_H);
        String role = active ? "button" : "button_disabled";
        p.textCentred(role, p.fit(role, label, sideW - 6), bx + sideW / 2, by + 3);
    }
}
