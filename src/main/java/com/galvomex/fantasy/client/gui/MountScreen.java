/*
 * Draws a mount's container window and handles its input on top of MountMenu, in two layouts: a
 * 176-pixel-wide panel, or a 252-pixel-wide saddlebag layout with side tabs, container slots and
 * placeholder panels. The background pass draws the panel, then the optional trust panel and
 * profile tab, and the label pass draws the title and the inventory label. After the parent
 * render, the armor eye and the hover hints are drawn. A single Tip collects tooltip lines across
 * one frame: drawBackground clears it, the helpers add lines, and drawTip draws them last. The
 * mouse position stored at the start of method_25394 is the one hovering and overArmorEye read.
 * Clicks go to the trust panel first, then to the armor eye and the side tabs, and only then to
 * the parent.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_465;
import net.minecraft.class_5481;

public final class MountScreen extends class_465<MountMenu> {
    /**
     * Panel width without saddlebags; width() uses 252 instead when the menu has saddlebags.
     */
    private static final int WIDTH = 176;
    private static final int PREVIEW_X = 26;
    private static final int PREVIEW_Y = 18;
    /**
     * Side of the square preview, and the reference size previewScale divides by, so the plain
     * layout has a room factor of exactly 1.
     */
    private static final int PREVIEW_SIZE = 52;
    private static final int BAGS_PREVIEW_X = 8;
    private static final int BAGS_PREVIEW_W = 62;
    private static final int BAGS_PREVIEW_H = 68;
    private static final int TAB_W = 38;
    private static final int TAB_H = 13;
    private static final int TAB_Y = 3;
    private static final int SIDE_LABEL_Y = 129;
    /**
     * Size of the armor eye box, which armorEyeBox places 8px right of and 1px above the worn
     * armor slot's position.
     */
    private static final int EYE_W = 9;
    private static final int EYE_H = 7;
    /** Widest title shown on the saddlebag layout before it is cut short with "...". */
    private static final int BAGS_TITLE_WIDTH = 152;

    /** 16x16 harness silhouette. */
    private static final String[] HARNESS_ICON = {
        "................",
        "....########....",
        "...#........#...",
        "..#..........#..",
        "..#...####...#..",
        "..#...#..#...#..",
        "..#...####...#..",
        "..#..........#..",
        "#####......#####",
        "#...#......#...#",
        "#####......#####",
        "#...#......#...#",
        "#...#......#...#",
        "#####......#####",
        "................",
        "................"};

    /** 16x16 chest silhouette. */
    private static final String[] CHEST_ICON = {
        "................",
        "................",
        "..############..",
        ".##############.",
        ".##############.",
        ".######..######.",
        "................",
        ".######..######.",
        ".##############.",
        ".##############.",
        ".##############.",
        ".##############.",
        ".##############.",
        "................",
        "................",
        "................"};

    /**
     * Collects tooltip lines for one frame: cleared in drawBackground, added to by the panels,
     * drawArmorEye and drawHint, and drawn in drawTip.
     */
    private final Tip tip = new Tip();
    /**
     * Last position passed to method_25394, read by hovering and by method_51454 through
     * overArmorEye.
     */
    private float mouseX;
    private float mouseY;
    /** Wrapped hint lines, cached per translation key. */
    private final Map<String, List<class_5481>> hintLines = new HashMap<>();
    /**
     * Null when TrustPanel.availableFor rejects the mount; otherwise it is reused across
     * method_25426 calls rather than rebuilt.
     */
    private TrustPanel trust;
    private ProfileTab profile;

    /**
     * The title may be shortened before it reaches super. For example, a playerInventoryY of 84
     * gives a height of 166 and puts the inventory label at y 73, 11px above the inventory.
     */
    public MountScreen(MountMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, fitTitle(menu, title));
        this.field_2792 = width(menu);
        this.field_2779 = menu.playerInventoryY() + 82;
        this.field_25269 = menu.playerInventoryX();
        this.field_25270 = menu.playerInventoryY() - 11;
    }

    private static int width(MountMenu menu) {
        return menu.saddlebags() ? 252 : WIDTH;
    }

    private static class_2561 fitTitle(MountMenu menu, class_2561 title) {
        // A static method cannot reach the screen's own font, so the font is read from the client
        // instance.
        class_327 font = class_310.method_1551().field_1772;
        // Only saddlebag titles wider than 152px are cut; the kept text fits into 152px minus the
        // width of "...", and the title's style is reused on the result.
        if (menu.saddlebags() && font.method_27525(title) > BAGS_TITLE_WIDTH) {
            String cut = font.method_27523(title.getString(), BAGS_TITLE_WIDTH - font.method_1727("..."));
            return class_2561.method_43470(cut + "...").method_27696(title.method_10866());
        }
        return title;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        FantasyBeast mount = this.field_2797.mount();
        // Leave room on the left for the profile tab when the window is wide enough.
        int profileRoom = ProfileTab.availableFor(mount) ? 21 : 0;
        // Shifts the panel only when it sits closer than 21px to the left edge and the window can
        // fit both the panel and the tab; with a 190px window and a 176px panel, 190 < 197, so
        // nothing moves.
        if (this.field_2776 < profileRoom && this.field_22789 >= this.field_2792 + profileRoom) {
            this.field_2776 = profileRoom;
        }
        // Without a trust panel, any earlier one is dropped and only the profile tab is laid out.
        if (!TrustPanel.availableFor(mount)) {
            this.trust = null;
            layoutProfileTab(mount);
            return;
        }
        if (this.trust == null) {
            this.trust = new TrustPanel(mount, this.field_22793, new TrustPanel.Host() {
                @Override public void addWidget(class_339 widget) { MountScreen.this.method_37063(widget); }
                @Override public void removeWidget(class_339 widget) { MountScreen.this.method_37066(widget); }
                @Override public void focus(class_339 widget) { MountScreen.this.method_25395(widget); }
                @Override public void relayout() { MountScreen.this.method_41843(); }
            });
        }
        // The trust panel is offered the width left over after the panel and the profile tab room.
        this.trust.fit(this.field_22789 - this.field_2792 - profileRoom);
        if (this.trust.isOpen()) {
            // Centres the panel together with the open trust panel's extra width, offset by the
            // tab room and never placed left of it; for a 500px window, 120px extra and 21px room,
            // this gives (500-176-120+21)/2 = 112.
            this.field_2776 = Math.max(profileRoom,
                    (this.field_22789 - this.field_2792 - this.trust.extraWidth() + profileRoom) / 2);
        }
        // Positioned against the panel's right edge, using the panel's top and height and the full
        // window width.
        this.trust.layout(this.field_2776 + this.field_2792, this.field_2800, this.field_2779, this.field_22789);
        // Runs after field_2776 has its final value, so the tab follows any shift made above.
        layoutProfileTab(mount);
    }

    private void layoutProfileTab(FantasyBeast mount) {
        if (!ProfileTab.availableFor(mount)) {
            this.profile = null;
            return;
        }
        if (this.profile == null) {
            this.profile = new ProfileTab(mount);
        }
        // ProfileTab.layout places the tab from the panel's left and top and returns the widget
        // that gets registered here.
        method_37063(this.profile.layout(this.field_2776, this.field_2800));
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        if (this.trust != null) {
            // Forwards each tick only while a trust panel exists.
            this.trust.tick();
        }
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // While the name box is focused, keys belong to it.
        if (event.comp_4795() == 256 && this.trust != null && this.trust.cancelled()) {
            // Key code 256 is swallowed whenever trust.cancelled() reports true.
            return true;
        }
        if (this.trust != null && this.trust.typing()) {
            if (this.trust.key(event.comp_4795()) || this.trust.field().method_25404(event)) return true;
            // While typing, a key the trust panel or its field does not handle is still swallowed,
            // unless it is 256 or 258; only those two fall through to super.
            if (event.comp_4795() != 256 && event.comp_4795() != 258) return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The trust panel sees every click, of any button, and its result is ignored, so the click
        // carries on to the checks below.
        if (this.trust != null) this.trust.clicked(event.comp_4798(), event.comp_4799());
        // Only button 0 reaches the eye and the tabs, and the eye is tested first.
        if (event.method_74245() == 0 && (clickArmorEye(event.comp_4798(), event.comp_4799()) || clickTab(event.comp_4798(), event.comp_4799()))) return true;
        return super.method_25402(event, doubleClick);
    }

    @Override
    protected boolean method_2381(double mouseX, double mouseY, int left, int top) {
        // Clicks on the trust panel or the profile tab don't count as outside the screen.
        return super.method_2381(mouseX, mouseY, left, top)
                && (this.trust == null || !this.trust.contains(mouseX, mouseY))
                && (this.profile == null || !this.profile.contains(mouseX, mouseY));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The trust panel gets the scroll first; super runs only when the trust panel does not
        // take it.
        return (this.trust != null && this.trust.scrolled(mouseX, mouseY, scrollY))
                || super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        drawBackground(new GuiCanvas(graphics), mouseX, mouseY);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        drawLabels(new GuiCanvas(graphics));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Stored before anything below draws, so every hover test in this frame uses this
        // position.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
        // The tip goes after method_2380, so its lines appear on top of what that call draws.
        drawTip(new GuiCanvas(graphics), mouseX, mouseY);
    }

    private void drawBackground(GuiCanvas canvas, int mouseX, int mouseY) {
        // Drops the previous frame's lines before any helper adds new ones.
        this.tip.clear();
        ThemePainter p = new ThemePainter(canvas, this.field_22793);
        drawPanel(p, mouseX, mouseY);
        if (this.trust != null) this.trust.draw(p, mouseX, mouseY, this.tip);
        if (this.profile != null) this.profile.draw(p, mouseX, mouseY, this.tip);
    }

    private void drawLabels(GuiCanvas canvas) {
        ThemePainter p = new ThemePainter(canvas, this.field_22793);
        p.text("title", this.field_22785, this.field_25267, this.field_25268);
        p.text("body", this.field_29347, this.field_25269, this.field_25270);
    }

    private void drawTip(GuiCanvas canvas, int mouseX, int mouseY) {
        ThemePainter p = new ThemePainter(canvas, this.field_22793);
        drawArmorEye(p);
        drawHint();
        this.tip.draw(p, mouseX, mouseY, this.field_22789, this.field_22790);
    }

    /** Toggle that hides the worn armor, drawn over the armor slot. */
    private void drawArmorEye(ThemePainter p) {
        int[] box = armorEyeBox();
        // Nothing is drawn when there is no worn armor slot.
        if (box == null) return;
        boolean hidden = this.field_2797.mount().armorHidden();
        boolean over = overArmorEye(this.mouseX, this.mouseY);
        // Drawn in front of the item, so the overlay and icon cover the armor item in the slot.
        p.canvas().inFrontOfItem(() -> {
            p.canvas().fill(box[0], box[1], box[0] + box[2], box[1] + box[3], p.color("locked_overlay"));
            if (over) {
                p.canvas().fill(
                        box[0],
                        box[1],
                        box[0] + box[2],
                        box[1] + box[3],
                        Argb.fade(p.theme().text("title").color(), 0.3));
            }
            p.icon(hidden ? UiIcon.EYE_CLOSED_SMALL : UiIcon.EYE_SMALL, box[0] + 1, box[1] + 1);
        });
        if (over) {
            // The first line names the action a click would take, so it reads "show" while the
            // armor is hidden.
            this.tip.line(class_2561.method_43471(hidden
                    ? "container.fantasy.mount.armor_show"
                    : "container.fantasy.mount.armor_hide"));
            this.tip.line(class_2561.method_43471("container.fantasy.mount.armor_look")
                    .method_27692(class_124.field_1080));
        }
    }

    /**
     * Returns the first non-saddle EquipmentSlot for which both method_7682 and method_7681 are
     * true; drawPanel uses these same two checks to skip a slot and to skip its placeholder hint.
     */
    private class_1735 wornArmorSlot() {
        for (class_1735 slot : this.field_2797.field_7761) {
            if (slot instanceof MountMenu.EquipmentSlot equipment
                    && !equipment.isSaddle()
                    && slot.method_7682()
                    && slot.method_7681()) return slot;
        }
        return null;
    }

    private boolean overArmorEye(double mouseX, double mouseY) {
        int[] box = armorEyeBox();
        // Counts only while method_34255().method_7960() holds; drawHint makes the same check.
        return box != null && this.field_2797.method_34255().method_7960()
                && ThemePainter.inside(mouseX, mouseY, box[0], box[1], box[2], box[3]);
    }

    private boolean clickArmorEye(double mouseX, double mouseY) {
        if (!overArmorEye(mouseX, mouseY)) return false;
        if (this.field_22787 != null && this.field_22787.field_1761 != null) {
            // Sends button id 2 for this menu's field_7763 and plays the UI sound.
            this.field_22787.field_1761.method_2900(this.field_2797.field_7763, 2);
            SoundVolumes.ui(class_3417.field_15015, 1.0F);
        }
        // Returns true even when the client links are missing, so the click is still consumed.
        return true;
    }

    private int previewX() {
        return this.field_2797.saddlebags() ? BAGS_PREVIEW_X : PREVIEW_X;
    }

    private int previewY() {
        return PREVIEW_Y;
    }

    private int previewWidth() {
        return this.field_2797.saddlebags() ? BAGS_PREVIEW_W : PREVIEW_SIZE;
    }

    private int previewHeight() {
        return this.field_2797.saddlebags() ? BAGS_PREVIEW_H : PREVIEW_SIZE;
    }

    private int previewScale(FantasyBeast mount) {
        float size = Math.max(mount.method_17681(), mount.method_17682());
        float room = Math.min(previewWidth(), previewHeight()) / (float) PREVIEW_SIZE;
        // Scales the mount into the preview by its larger dimension, floored at 0.5, and clamps
        // the result to 6..30. A 1.4-block mount gives round(27.2/1.4) = 19 in the plain layout,
        // and 27.2×(62/52)/1.4 ≈ 23 with saddlebags.
        return class_3532.method_15340(Math.round(27.2F * room / Math.max(size, 0.5F)), 6, 30);
    }

    private void drawPanel(ThemePainter p, int mouseX, int mouseY) {
        int x = this.field_2776;
        int y = this.field_2800;
        p.window(x, y, this.field_2792, this.field_2779);

        FantasyBeast mount = this.field_2797.mount();
        int px = x + previewX();
        int py = y + previewY();
        // The portrait frame extends 1px beyond the preview on each side.
        p.portrait(px - 1, py - 1, previewWidth() + 2, previewHeight() + 2, false, () -> {
            if (mount != null) {
                p.canvas().entity(mount, px, py, px + previewWidth(), py + previewHeight(), previewScale(mount), mouseX, mouseY);
            }
        });
        if (this.field_2797.saddlebags()) drawSaddlebags(p, x, y);

        // Placeholder silhouettes use the dim text colour faded to 0.45.
        int silhouette = Argb.fade(p.theme().text("dim").color(), 0.45);
        for (class_1735 slot : this.field_2797.field_7761) {
            // Slots that fail method_7682 get no frame; slots where method_7681 is true get a
            // frame but no placeholder.
            if (!slot.method_7682()) continue;
            p.skin("slot", x + slot.field_7873 - 1, y + slot.field_7872 - 1, 18, 18);
            if (slot.method_7681()) continue;

            if (slot instanceof MountMenu.EquipmentSlot equipment) {
                p.canvas().equipmentSlotHint(x + slot.field_7873 - 1, y + slot.field_7872 - 1, equipment.isSaddle());
            } else if (slot instanceof MountMenu.HarnessSlot) {
                p.canvas().pixels(x + slot.field_7873, y + slot.field_7872, HARNESS_ICON, silhouette);
            } else if (slot instanceof MountMenu.ContainerSlot) {
                p.canvas().pixels(x + slot.field_7873, y + slot.field_7872, CHEST_ICON, silhouette);
            }
        }
    }

    /** Side tabs, both sides' container slots and placeholders for the shown side's missing containers. */
    private void drawSaddlebags(ThemePainter p, int x, int y) {
        Saddlebags.Side shown = this.field_2797.side();
        Saddlebags.Harness harness = this.field_2797.harness();
        int fitted = this.field_2797.fittedContainers();

        int locked = p.color("locked_overlay");
        for (Saddlebags.Side side : Saddlebags.Side.values()) {
            int tx = x + tabX(side);
            int ty = y + TAB_Y;
            class_2561 label = sideName(side);
            boolean selected = side == shown;
            // The selected tab always uses the selected skin; otherwise the hover skin is chosen
            // from the stored mouse position.
            p.skin(selected ? "tab.selected" : hovering(tx, ty, TAB_W, TAB_H) ? "tab.hover" : "tab",
                    tx, ty, TAB_W, TAB_H);
            p.textCentred(selected ? "tab_selected" : "tab", label, tx + TAB_W / 2, ty + 3);

            int cx = x + MountMenu.containerX(side);
            if (selected) {
                // The selected side's highlight card runs from 3px above its label down to 24px
                // below the top of the level-1 container.
                p.skin("card.hover", cx - 4, y + SIDE_LABEL_Y - 3,
                        26, MountMenu.containerY(1) + 24 - SIDE_LABEL_Y);
            }
            p.textCentred("body", label, cx + 9, y + SIDE_LABEL_Y);
            for (int level = 0; level < 2; level++) {
                int k = Saddlebags.container(side, level);
                // Slots that can't take a container are drawn locked.
                if (harness.holds(k) || Saddlebags.fitted(fitted, k)) continue;
                int sx = cx - 1;
                int sy = y + MountMenu.containerY(level) - 1;
                p.skin("slot", sx, sy, 18, 18);
                p.canvas().fill(sx + 1, sy + 1, sx + 17, sy + 17, locked);
                p.icon(UiIcon.LOCK_SMALL, sx + 5, sy + 4);
            }
        }

        // Placeholder panels for the shown side's missing containers.
        for (int level = 0; level < 2; level++) {
            int k = Saddlebags.container(shown, level);
            if (Saddlebags.fitted(fitted, k)) continue;
            // Each placeholder is 162x54, three 18px rows, starting at x 79; level 1 begins 54px
            // lower than level 0.
            int bx = x + 80 - 1;
            int by = y + 18 - 1 + level * 3 * 18;
            int bw = 162;
            int bh = 54;
            p.skin("list", bx, by, bw, bh);
            // The locked tint is added only when the harness cannot hold this container.
            if (!harness.holds(k)) p.canvas().fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, locked);

            // No harness gives no_harness, a harness that holds the container gives no_container,
            // and any other harness gives needs_heavy.
            String hint = harness == Saddlebags.Harness.NONE ? "container.fantasy.mount.no_harness"
                    : harness.holds(k) ? "container.fantasy.mount.no_container"
                    : "container.fantasy.mount.needs_heavy";
            // Wrapped to 146px once per key and then reused from the cache.
            List<class_5481> lines = this.hintLines.computeIfAbsent(hint,
                    key -> this.field_22793.method_1728(class_2561.method_43471(key), bw - 16));
            // Centres the text with 18px left above it for the icon.
            int textTop = by + (bh - lines.size() * 10 + 18) / 2;
            if (harness.holds(k)) {
                p.canvas().pixels(bx + (bw - 16) / 2, textTop - 18, CHEST_ICON,
                        Argb.fade(p.theme().text("list").color(), 0.4));
            } else {
                p.icon(UiIcon.LOCK, bx + (bw - 16) / 2, textTop - 18);
            }
            for (int i = 0; i < lines.size(); i++) {
                class_5481 line = lines.get(i);
                p.line("list", line, bx + (bw - this.field_22793.method_30880(line)) / 2, textTop + i * 10);
            }
        }
    }

    private void drawHint() {
        // Hints appear only in the saddlebag layout, and only while method_34255().method_7960()
        // holds.
        if (!this.field_2797.saddlebags() || !this.field_2797.method_34255().method_7960()) return;
        Saddlebags.Harness harness = this.field_2797.harness();
        int fitted = this.field_2797.fittedContainers();
        String key = null;
        // The harness slot hint at (52, 90) is shown only while no harness is worn.
        if (harness == Saddlebags.Harness.NONE && hovering(this.field_2776 + 52,
                this.field_2800 + 90, 16, 16)) {
            key = "container.fantasy.mount.harness";
        }
        // Containers 0..3 are mapped to a side and level; the loop stops at the first key found,
        // so the harness hint takes priority.
        for (int k = 0; k < 4 && key == null; k++) {
            if (Saddlebags.fitted(fitted, k)) continue;
            if (hovering(this.field_2776 + MountMenu.containerX(Saddlebags.side(k)),
                    this.field_2800 + MountMenu.containerY(Saddlebags.level(k)), 16, 16)) {
                // Follows the placeholder wording, except that a holdable container gets the
                // "container" hint instead of "no_container".
                key = harness.holds(k) ? "container.fantasy.mount.container"
                        : harness == Saddlebags.Harness.NONE ? "container.fantasy.mount.no_harness"
                        : "container.fantasy.mount.needs_heavy";
            }
        }
        if (key != null) this.tip.line(class_2561.method_43471(key));
    }

    @Override
    protected List<class_2561> method_51454(class_1799 stack) {
        // While over the eye, the item's own tooltip is replaced by an empty list.
        if (overArmorEye(this.mouseX, this.mouseY)) return List.of();
        List<class_2561> lines = super.method_51454(stack);
        // Explain why the item in a locked slot can't be taken out.
        String reason = null;
        // A HarnessSlot is explained as locked while any container is fitted; a ContainerSlot is
        // explained as locked while its container is not empty.
        if (this.field_2787 instanceof MountMenu.HarnessSlot && this.field_2797.fittedContainers() != 0) {
            reason = "container.fantasy.mount.harness_locked";
        } else if (this.field_2787 instanceof MountMenu.ContainerSlot slot
                && !this.field_2797.containerEmpty(slot.containerIndex())) {
            reason = "container.fantasy.mount.container_locked";
        }
        if (reason == null) return lines;
        // The reason is added in grey after the item's own lines.
        List<class_2561> withReason = new ArrayList<>(lines);
        withReason.add(class_2561.method_43471(reason).method_27692(class_124.field_1080));
        return withReason;
    }

    /** Screen-space box of a side tab, or null without saddlebags. */
    public int[] flankTabBox(Saddlebags.Side side) {
        // The tab box is given in screen space as x, y, width and height.
        return this.field_2797.saddlebags()
                ? new int[] {this.field_2776 + tabX(side), this.field_2800 + TAB_Y, TAB_W, TAB_H}
                : null;
    }

    /** Screen-space box of a menu slot. */
    public int[] slotBox(class_1735 slot) {
        // Always 16x16 at the slot's position, offset by the panel origin.
        return new int[] {this.field_2776 + slot.field_7873, this.field_2800 + slot.field_7872, 16, 16};
    }

    /**
     * Null when wornArmorSlot finds no slot, the same condition under which drawArmorEye draws
     * nothing.
     */
    public int[] armorEyeBox() {
        class_1735 slot = wornArmorSlot();
        return slot == null ? null : new int[] {this.field_2776 + slot.field_7873 + 8,
                this.field_2800 + slot.field_7872 - 1, EYE_W, EYE_H};
    }

    /** Screen-space box of the profile tab, or null when there is none. */
    public int[] profileTabBox() {
        return this.profile == null ? null : this.profile.box();
    }

    private boolean clickTab(double mouseX, double mouseY) {
        if (!this.field_2797.saddlebags()) return false;
        for (Saddlebags.Side side : Saddlebags.Side.values()) {
            int tx = this.field_2776 + tabX(side);
            int ty = this.field_2800 + TAB_Y;
            // Uses half-open bounds like hovering, but tests the click coordinates rather than the
            // stored mouse position.
            if (mouseX >= tx && mouseX < tx + TAB_W && mouseY >= ty && mouseY < ty + TAB_H) {
                // A switch happens only for the other side, and only when the client, the player
                // and field_1761 are all present.
                if (side != this.field_2797.side() && this.field_22787 != null && this.field_22787.field_1724 != null
                        && this.field_22787.field_1761 != null) {
                    int id = MountMenu.showButton(side);
                    // Applies the button id to the local menu and also sends it with field_7763.
                    this.field_2797.method_7604(this.field_22787.field_1724, id);
                    this.field_22787.field_1761.method_2900(this.field_2797.field_7763, id);
                    SoundVolumes.ui(class_3417.field_15015, 1.0F);
                }
                return true; // a click on the already selected tab is consumed too
            }
        }
        return false;
    }

    /** The left tab sits just left of the right one. */
    private static int tabX(Saddlebags.Side side) {
        // The right tab starts at x 204; the left one starts at 204-38-1 = 165 and ends at 202,
        // leaving a 1px gap.
        int right = 204;
        return side == Saddlebags.Side.LEFT ? right - TAB_W - 1 : right;
    }

    private static class_2561 sideName(Saddlebags.Side side) {
        return class_2561.method_43471(side == Saddlebags.Side.LEFT
                ? "container.fantasy.mount.left" : "container.fantasy.mount.right");
    }

    private boolean hovering(int x, int y, int w, int h) {
        // Half-open bounds test the position stored by method_25394, not the current event.
        return this.mouseX >= x && this.mouseX < x + w && this.mouseY >= y && this.mouseY < y + h;
    }
}
