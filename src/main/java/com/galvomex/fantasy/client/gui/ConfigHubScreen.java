/*
 * Shows a centred 260-pixel panel with two cards and a close button: the first card always opens
 * the theme screen, the second opens the settings of the current world, and the close button
 * returns to the parent screen. method_25426 places the panel and creates the three buttons. The
 * background pass paints the window and the cards, and card() queues tooltip lines for a locked
 * card. method_25394 clears the shared tooltip, lets the superclass run both the background pass
 * and the widgets, then draws the tooltip last. The world card's active state is read again from
 * WorldSettingsClient every frame, so it locks or unlocks without re-initialising.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.WorldSettingsClient;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.config.panel.PanelAccess;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * A small hub that opens either the theme customiser or the per-world
 * settings screen of the world the player is in.
 */
public final class ConfigHubScreen extends class_437 {
    /**
     * Panel width: the 244-pixel cards and the close button's offset both keep 8 pixels of padding
     * on each side (8 + 244 + 8 = 260).
     */
    private static final int W = 260;
    /**
     * Height of each destination card; the world card sits CARD_H + 4 below the theme card.
     */
    private static final int CARD_H = 36;

    private final class_437 parent;
    /**
     * Tooltip lines for one frame: method_25394 clears it, card() fills it for a locked card, and
     * it is drawn after everything else.
     */
    private final Tip tip = new Tip();
    private ThemedButton theme;
    private ThemedButton world;
    private ThemedButton close;
    /**
     * Panel origin and height are set in method_25426 and read by draw().
     */
    private int left;
    private int top;
    private int h;

    public ConfigHubScreen(class_437 parent) {
        super(class_2561.method_43471(PanelText.key("hub.title")));
        this.parent = parent;
    }

    /**
     * Runs again on every resize, so the buttons are rebuilt at the new centre. In a 320x240
     * window, left = (320 - 260) / 2 = 30 and top = (240 - 130) / 2 = 55; top is kept at 4 or more
     * when the window is short.
     */
    protected void method_25426() {
        h = 130;
        left = (this.field_22789 - W) / 2;
        top = Math.max(4, (this.field_22790 - h) / 2);

        theme = ThemedButton.of(class_2561.method_43471(PanelText.key("hub.theme")), b ->
                ClientState.openScreen(class_310.method_1551(), new ThemeScreen(this)),
                left + 8, top + 24, 244, CARD_H, () -> class_2561.method_43471(PanelText.key("hub.theme.desc")));

        // Access is sampled here only for the initial state; draw() refreshes it every frame.
        boolean opens = WorldSettingsClient.access(class_310.method_1551()).opens();
        world = ThemedButton.of(class_2561.method_43471(PanelText.key("hub.world")), b ->
                WorldSettingsClient.open(class_310.method_1551(), this),
                left + 8, top + 24 + CARD_H + 4, 244, CARD_H, this::worldLine);
        // An inactive button ignores clicks, so a world that can't be opened shows as a locked
        // card rather than disappearing.
        world.widget().field_22763 = opens;

        // Bottom-right corner, 8 pixels in from the right edge: with h = 130 the button's top is
        // at top + 109.
        close = ThemedButton.of(class_2561.method_43471(PanelText.key("hub.close")), b -> method_25419(),
                left + W - 8 - 70, top + h - 21, 70, 14).primary(true);

        method_37063(theme.widget());
        method_37063(world.widget());
        method_37063(close.widget());
    }

    /**
     * NONE is split in two: a "no world" message when no level is loaded, and the refusal text
     * when a level is loaded but access is denied.
     */
    private class_2561 worldLine() {
        class_310 mc = class_310.method_1551();
        return switch (WorldSettingsClient.access(mc)) {
            case EDIT -> class_2561.method_43471(PanelText.key("hub.world.desc"));
            case VIEW -> class_2561.method_43471(PanelText.key("hub.world.view"));
            case HIDDEN -> WorldSettingsClient.refusal(PanelAccess.HIDDEN);
            case NONE -> mc.field_1687 == null
                    ? class_2561.method_43471(PanelText.key("hub.world.no_world"))
                    : WorldSettingsClient.refusal(PanelAccess.NONE);
        };
    }

    @Override
    public void method_25419() {
        // Goes back to the screen that opened the hub instead of closing every screen.
        ClientState.openScreen(class_310.method_1551(), parent);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The themed window and cards are painted in the background pass, under what the widgets
        // draw later in the superclass render.
        super.method_25420(graphics, mouseX, mouseY, delta);
        draw(new GuiCanvas(graphics), mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Clearing before super and drawing after it works because card() adds its lines during
        // the background pass that super runs.
        tip.clear();
        super.method_25394(graphics, mouseX, mouseY, delta);
        tip.draw(new ThemePainter(new GuiCanvas(graphics), this.field_22793), mouseX, mouseY, field_22789,
                field_22790);
    }

    private void draw(GuiCanvas graphics, int mx, int my) {
        ThemePainter p = new ThemePainter(graphics, this.field_22793);
        p.window(left, top, W, h);
        // The title is trimmed to the inner width, W - 16 = 244 pixels.
        p.text("title", p.fit("title", field_22785, W - 16), left + 8, top + 7);
        p.skin("divider", left + 7, top + 19, W - 14, 2);

        card(p, theme, Icon.of(UiIcon.PAINT),
                class_2561.method_43471(PanelText.key("hub.theme.desc")), mx, my);
        // Re-evaluated each frame so the card's look and clickability follow access changes while
        // the screen stays open.
        world.widget().field_22763 = WorldSettingsClient.access(class_310.method_1551()).opens();
        card(p, world, WorldSettingsScreen.ICON, worldLine(), mx, my);

        close.draw(p);
    }

    /** One card per destination: icon, name, then a description wrapped to at most two lines. */
    private void card(ThemePainter p, ThemedButton button, Icon icon, class_2561 line, int mx, int my) {
        class_4185 widget = button.widget();
        // A locked card never shows hover, even with the mouse over it or with keyboard focus.
        boolean hover = widget.field_22763 && (widget.method_49606() || Tip.keyboardFocused(widget));
        String role = !widget.field_22763 ? "card.locked" : hover ? "card.hover" : "card";
        p.skin(role, widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364());
        // Centres the 16-pixel icon vertically: on a 36-pixel card it sits 10 pixels down and 6 in
        // from the left.
        icon.draw(p, widget.method_46426() + 6, widget.method_46427() + (widget.method_25364() - 16) / 2);

        // Text starts past the icon and leaves 6 pixels at the right, so a 244-wide card gives 210
        // pixels of text width.
        int textX = widget.method_46426() + 28;
        int textW = widget.method_25368() - 34;
        p.text(widget.field_22763 ? "heading" : "button_disabled",
                p.fit("heading", button.label(), textW), textX, widget.method_46427() + 5);
        List<class_5481> lines = this.field_22793.method_1728(line, textW);
        int y = widget.method_46427() + 16;
        // Lines after the second are dropped so the text stays inside the 36-pixel card (16 + 2 x
        // 9 = 34).
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            p.line(widget.field_22763 ? "dim" : "list_dim", lines.get(i), textX, y);
            y += 9;
        }
        // Only a locked card queues its description as a tooltip, so the full text, which the
        // two-line cut may have shortened, can still be read.
        if (ThemePainter.inside(mx, my, widget.method_46426(), widget.method_46427(), widget.method_25368(),
                widget.method_25364())
                && !widget.field_22763) {
            tip.line(line, "tooltip_dim");
        }
    }
}
