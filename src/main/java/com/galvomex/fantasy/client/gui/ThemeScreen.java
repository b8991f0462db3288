/*
 * Lets the player browse the loaded themes in a scrollable list and preview each one live, then
 * either commits the pick or restores the theme worn on entry. The layout, the sorted list and the
 * buttons are rebuilt each time the screen initialises, but picked and initial survive that, so a
 * pending preview carries over, for example after returning from the HUD editor, which is opened
 * with this screen as its parent. Clicks, arrow keys and the wheel change picked or scroll, and
 * pick() pushes each choice to Themes.preview. close() settles between Themes.choose and
 * Themes.endPreview, and the removal hook ends any preview as a fallback.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ui.ResolvedTheme;
import com.galvomex.fantasy.core.ui.Theme;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The theme picker: a list of every loaded {@link Theme}, and picking one re-skins every
 * Fantasy GUI live.
 *
 * <p>Picking PREVIEWS — the game re-themes behind the screen so you see what you're
 * choosing — and the choice only sticks on {@code Done}; {@code Cancel}/Esc restores what was worn.
 */
public final class ThemeScreen extends class_437 {

    /**
     * Panel width is clamped between MIN_W and MAX_W; ROW_H is one row's pitch, of which 20 pixels
     * are painted as the row skin and 2 are left as a gap.
     */
    private static final int MIN_W = 200;
    private static final int MAX_W = 300;
    private static final int ROW_H = 22;
    /**
     * TOP is the header above the list and FOOT the footer holding the hint and buttons; both are
     * added to rows * ROW_H to get the panel height.
     */
    private static final int TOP = 24;
    private static final int FOOT = 40;

    private final class_437 parent;
    /**
     * Rebuilt and re-sorted on every init, so indices into it (scroll, rowAt results) only hold
     * until the next init.
     */
    private final List<ResolvedTheme> themes = new ArrayList<>();
    /** What {@code Done} will commit, and what the in-game preview is currently showing. */
    private Id picked;
    /** The theme worn on entry — what {@code Cancel} puts back. */
    private Id initial;

    /**
     * Panel rectangle and visible row count, computed in init and read by hit-testing and drawing.
     */
    private int left;
    private int top;
    private int w;
    private int h;
    private int rows;
    /**
     * Index of the first visible theme, kept within 0..themes.size() - rows by clampScroll.
     */
    private int scroll;

    private ThemedButton done;
    private ThemedButton cancel;
    private ThemedButton editHud;
    private final Tip tip = new Tip();

    public ThemeScreen(class_437 parent) {
        super(class_2561.method_43471("fantasy.theme.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Cleared first so a repeated init does not duplicate entries.
        themes.clear();
        themes.addAll(Themes.library().themes().values());
        // Bundled first, the default leading them, vanilla last — the packs' own aesthetics between.
        themes.sort(Comparator
                .comparing((ResolvedTheme t) -> !t.id().namespace().equals("fantasy"))
                .thenComparing(t -> !t.id().equals(Themes.DEFAULT))
                .thenComparing(t -> t.id().equals(Theme.VANILLA))
                .thenComparing(t -> t.id().toString()));

        // Only the first init captures the worn theme; later inits keep both the pending pick and
        // the original that Cancel restores.
        if (picked == null) {
            picked = Themes.current().id();
            initial = picked;
        }

        // Fits as many rows as the height allows after a 16-pixel margin, header and footer,
        // capped at the theme count and never below one. Example: height 240 gives
        // (240-16-24-40)/22 = 7 rows, so h = 24 + 154 + 40 = 218.
        rows = Math.max(1, Math.min(themes.size(), (field_22790 - 16 - TOP - FOOT) / ROW_H));
        h = TOP + rows * ROW_H + FOOT;
        // Width is the screen width minus 20, clamped to 200..300 and centred; top is centred but
        // kept at least 4 pixels from the edge.
        w = Math.max(MIN_W, Math.min(MAX_W, field_22789 - 20));
        left = (field_22789 - w) / 2;
        top = Math.max(4, (field_22790 - h) / 2);

        // The two footer buttons split the width left after 8-pixel outer margins and a 4-pixel
        // gap, so each is (w - 20) / 2.
        int bw = (w - 20) / 2;
        cancel = ThemedButton.of(class_2561.method_43471("fantasy.theme.cancel"),
                b -> close(false), left + 8, top + h - 22, bw, 14);
        done = ThemedButton.of(class_2561.method_43471("fantasy.theme.done"),
                b -> close(true), left + w - 8 - bw, top + h - 22, bw, 14).primary(true);
        method_37063(cancel.widget());
        method_37063(done.widget());

        // Opens the in-game HUD editor — disabled (with the reason as its tooltip) off-world.
        class_2561 hudLabel = class_2561.method_43471("fantasy.theme.edit_hud");
        // Sized to its label plus 14 pixels of padding and right-aligned in the header; the title
        // is later fitted to end before it.
        int hbw = field_22793.method_27525(hudLabel) + 14;
        // Sampled once per init, so the button's enabled state and tooltip only change when the
        // screen initialises again.
        boolean inWorld = class_310.method_1551().field_1687 != null;
        editHud = ThemedButton.of(hudLabel, b -> openHudEditor(), left + w - 8 - hbw, top + 4, hbw, 13,
                () -> inWorld ? null : class_2561.method_43471("fantasy.theme.edit_hud.no_world"));
        editHud.widget().field_22763 = inWorld;
        method_37063(editHud.widget());

        // Re-open with a still-pending preview: keep the row selected and the session live.
        if (picked != null && !picked.equals(Themes.current().id())) {
            Themes.preview(picked);
        }
        // Re-clamped because the row count may have shrunk with the new screen size.
        clampScroll();
    }

    private void clampScroll() {
        // With fewer themes than rows the upper bound is negative, and max pins scroll to 0.
        scroll = Math.max(0, Math.min(scroll, themes.size() - rows));
    }

    /**
     * Where the HUD editor button sits.
     *
     * @return {@code {x, y, width, height}} in screen pixels
     */
    public int[] editHudBox() {
        // Reads the widget's current position and size, so it needs init to have created editHud.
        class_4185 b = editHud.widget();
        return new int[] {b.method_46426(), b.method_46427(), b.method_25368(), b.method_25364()};
    }

    private void openHudEditor() {
        // Passes this screen as the parent so coming back re-inits it with picked still set.
        ClientState.openScreen(class_310.method_1551(), new HudEditorScreen(this));
    }

    private void close(boolean commit) {
        // Short-circuiting means Themes.choose is only attempted for a commit whose pick differs
        // from the initial theme; every other path, and a choose that returns false, ends the
        // preview instead.
        if (!commit || picked == null || picked.equals(initial) || !Themes.choose(picked)) {
            // Cancel, Esc, or a commit that didn't take — snap back to the worn theme.
            Themes.endPreview();
        }
        // Returns to the parent in every case, once the preview has been settled.
        ClientState.openScreen(class_310.method_1551(), parent);
    }

    @Override
    public void method_25419() {
        // Routes this close path through the cancel branch, restoring the initial theme.
        close(false);
    }

    @Override
    public void method_25432() {
        // Any close path not routed through Done/Cancel must not leave the preview dangling.
        Themes.endPreview();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        // The world keeps running behind the preview.
        return false;
    }

    // ---- input -----------------------------------------------------------------------------

    private void pick(ResolvedTheme theme) {
        // Updates the selection and previews it immediately, then plays a UI sound and narrates
        // the theme name.
        picked = theme.id();
        Themes.preview(picked);
        SoundVolumes.ui(class_3417.field_15015, 1.0f);
        Narration.say(name(theme));
    }

    private static class_2561 name(ResolvedTheme theme) {
        // The theme name is passed as both arguments, so the same plain string serves as key and
        // fallback.
        return class_2561.method_48321(theme.name(), theme.name());
    }

    private int rowAt(double mx, double my) {
        int lx = left + 8;
        int ty = top + TOP;
        // Only the list's inner rectangle counts: between the 8-pixel side margins and across the
        // visible rows; anything outside returns -1.
        if (mx < lx || mx >= left + w - 8 || my < ty || my >= ty + rows * ROW_H) return -1;
        // Converts the y offset to a visible row and adds scroll; with scroll 3, a point 50 pixels
        // into the list is row 2, index 5.
        int i = scroll + (int) ((my - ty) / ROW_H);
        // Empty rows at the end of the last page also return -1.
        return i < themes.size() ? i : -1;
    }

    private boolean clicked(double mx, double my, int button) {
        // Only the primary button picks a row.
        if (button != 0) return false;
        int row = rowAt(mx, my);
        if (row >= 0) {
            pick(themes.get(row));
            return true;
        }
        return false;
    }

    private boolean key(int kc) {
        if (kc == 257 || kc == 335) { // Enter
            // Enter commits only when no child widget has focus, leaving a focused button to
            // handle it.
            if (method_25399() == null) {
                close(true);
                return true;
            }
            return false;
        }

        // 264 steps one row down the list and 265 one row up; any other key falls through to the
        // default handling.
        int step = kc == 264 ? 1 : (kc == 265 ? -1 : 0);
        if (step == 0 || themes.isEmpty()) return false;

        int cur = -1;
        // Stays -1 when picked is not among the listed themes.
        for (int i = 0; i < themes.size(); i++) if (themes.get(i).id().equals(picked)) cur = i;

        // With no current row, down starts at the first theme and up at the last; otherwise the
        // step is clamped, so pressing past either end re-picks the edge theme.
        int next = cur < 0 ? (step > 0 ? 0 : themes.size() - 1) : Math.max(0, Math.min(themes.size() - 1, cur + step));
        pick(themes.get(next));

        // Keep the arrow-selected row on screen.
        if (next < scroll) scroll = next;
        else if (next >= scroll + rows) scroll = next - rows + 1;
        return true;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Widgets get the click first; the list is only hit-tested when none of them consumed it.
        return super.method_25402(event, doubled)
                || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // The screen's own keys are tried before the default handling, so Enter and the arrow
        // steps take precedence.
        return key(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        // Each wheel event moves exactly one row whatever its magnitude; scrolling up lowers
        // scroll toward the top.
        scroll -= (int) Math.signum(vert);
        clampScroll();
        return true;
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float partial) {
        super.method_25420(ctx, mx, my, partial);
        // The panel is painted in the background pass, and the tooltip it collects is drawn later,
        // above the widgets, in the render pass.
        draw(new GuiCanvas(ctx), mx, my);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float partial) {
        super.method_25394(ctx, mx, my, partial);
        // Draws what draw() queued into tip this frame, on top of everything else.
        tip.draw(new ThemePainter(new GuiCanvas(ctx), field_22793), mx, my, field_22789, field_22790);
    }

    private void draw(GuiCanvas g, int mx, int my) {
        // The tooltip is rebuilt every frame; without clearing, a stale hover would persist.
        tip.clear();
        ThemePainter t = new ThemePainter(g, field_22793);
        t.window(left, top, w, h);
        // The title is fitted to the space from the left margin to 6 pixels before the HUD button.
        t.text("title", t.fit("title", field_22785, editHud.widget().method_46426() - 6 - (left + 8)),
                left + 8, top + 7);
        t.skin("divider", left + 7, top + TOP - 5, w - 14, 2);

        int listTop = top + TOP;
        for (int i = 0; i < rows; i++) {
            int index = scroll + i;
            if (index >= themes.size()) break;
            ResolvedTheme theme = themes.get(index);
            int ty = listTop + i * ROW_H;
            boolean on = theme.id().equals(picked);
            // Hover only highlights when the cursor lies inside the list bounds, as rowAt decides.
            boolean hot = rowAt(mx, my) == index;

            // Selection wins over hover when choosing the row skin.
            t.skin(on ? "row.selected" : hot ? "row.hover" : "row", left + 8, ty, w - 16, ROW_H - 2);
            Icon.item(theme.icon(), Icon.vanilla("book")).draw(t, left + 10, ty + 2);

            // Name headlines the row; the description (or source pack) sits dimmer below.
            class_2561 label = name(theme);
            // Fitted to w - 56, leaving the icon column on the left and the check mark on the
            // right.
            t.text(on ? "list_selected" : "list", t.fit(on ? "list_selected" : "list", label, w - 56), left + 30, ty + 2);
            // When the description is empty, the second line names the theme's namespace through a
            // translation instead.
            String sub = theme.description().isEmpty() ? "" : theme.description();
            class_2561 from = sub.isEmpty()
                    ? class_2561.method_43469("fantasy.theme.from_pack", theme.id().namespace())
                    : class_2561.method_48321(sub, sub);
            t.text("list_dim", t.fit("list_dim", from, w - 56), left + 30, ty + 11);

            if (on) t.icon(UiIcon.CHECK_SMALL, left + w - 20, ty + 7);

            if (hot) {
                tip.title(Icon.item(theme.icon(), Icon.vanilla("book")), label);
                tip.line(class_2561.method_43470(theme.id().toString()), "tooltip_dim");
            }
        }

        if (themes.size() > rows) {
            // The scroll bar appears only when not every theme fits; its offset and content length
            // are in pixels, rows times ROW_H.
            EncyclopediaScreen.scrollBar(t, left + w - 7, listTop, rows * ROW_H - 2, scroll * ROW_H, themes.size() * ROW_H);
        }

        t.text("dim", t.fit("dim", class_2561.method_43471("fantasy.theme.packs_hint"), w - 16),
                left + 8, top + h - 34);

        cancel.draw(t);
        done.draw(t);
        editHud.draw(t);
        // The HUD button's tooltip replaces any row tooltip, and its wording and style follow
        // whether the button is enabled.
        if (editHud.tipShown(mx, my)) {
            tip.clear();
            tip.title(Icon.of(UiIcon.HUD),
                    class_2561.method_43471("fantasy.hud.editor.title"));
            tip.line(class_2561.method_43471(editHud.widget().field_22763
                            ? "fantasy.hud.button_tooltip" : "fantasy.theme.edit_hud.no_world"),
                    editHud.widget().field_22763 ? "tooltip" : "tooltip_dim");
            tip.anchor(editHud.widget());
        }
    }
}
