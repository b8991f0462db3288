package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * A vanilla button painted by the theme: the widget handles input,
 * focus and narration, and {@link #draw} paints it.
 */
public final class ThemedButton {

    private final class_4185 button;
    private class_2561 label;
    private UiIcon icon;
    private String[] glyph;
    private boolean primary;
    private String textRole = "button";

    private ThemedButton(class_2561 label, class_4185.class_4241 press, int x, int y, int w, int h,
                         Supplier<class_2561> hint) {
        // The label is stored before the widget is built; narration reads this.label on each call,
        // so label(...) also changes what is narrated.
        this.label = label;
        // Narration reads the current label, followed by the hint if any;
        // the widget's own rendering is made invisible, draw() paints it.
        button = class_4185.method_46430(class_2561.method_43473(), press)
                .method_46434(x, y, w, h)
                .method_46435(fallback -> {
                    class_2561 said = class_4185.method_32602(this.label);
                    // Both a null supplier and a supplier returning null leave only the label
                    // narrated.
                    class_2561 extra = hint == null ? null : hint.get();
                    return extra == null ? said.method_27661()
                            : said.method_27661().method_27693(", ").method_10852(extra);
                })
                .method_46431();
        button.method_25350(0f);
    }

    public static ThemedButton of(class_2561 label, class_4185.class_4241 press, int x, int y, int w, int h) {
        return new ThemedButton(label, press, x, y, w, h, null);
    }

    /** As {@link #of}, with extra narration text appended after the label. */
    public static ThemedButton of(class_2561 label, class_4185.class_4241 press, int x, int y, int w, int h,
                                  Supplier<class_2561> hint) {
        return new ThemedButton(label, press, x, y, w, h, hint);
    }

    /** The underlying widget, to add to the screen. */
    public class_4185 widget() {
        return button;
    }

    public ThemedButton icon(UiIcon icon) {
        this.icon = icon;
        return this;
    }

    /** Pixel rows drawn centred in place of the label, in the text
     * role's color. */
    public ThemedButton glyph(String[] rows) {
        this.glyph = rows;
        return this;
    }

    /** The text role the label uses while the button is active; an
     * inactive button always uses {@code button_disabled}. */
    public ThemedButton textRole(String role) {
        this.textRole = role;
        return this;
    }

    /** Uses the {@code button.primary} skin when neither hovered nor
     * focused. */
    public ThemedButton primary(boolean primary) {
        this.primary = primary;
        return this;
    }

    /** Changes the label. */
    public void label(class_2561 label) {
        this.label = label;
    }

    public class_2561 label() {
        return label;
    }

    /**
     * Whether the point lies on the visible button.
     */
    public boolean hovered(double mx, double my) {
        // Same half-open bounds as ThemePainter.inside: the right and bottom edges are outside.
        return button.field_22764
                && mx >= button.method_46426() && my >= button.method_46427()
                && mx < button.method_46426() + button.method_25368()
                && my < button.method_46427() + button.method_25364();
    }

    /** Whether the tip should show: pointer over the button, or the
     * button focused by keyboard. */
    public boolean tipShown(double mx, double my) {
        return hovered(mx, my) || Tip.keyboardFocused(button);
    }

    /**
     * Paints the skin for the button's state (disabled / hover / focused /
     * primary / idle), then its glyph or its icon and label.
     */
    public void draw(ThemePainter painter) {
        if (!button.field_22764) {
            return;
        }
        int x = button.method_46426(), y = button.method_46427();
        int w = button.method_25368(), h = button.method_25364();
        // Priority order: disabled, hover, focused, primary, idle. Focus falls back to the hover
        // skin when the theme does not paint button.focused, and primary shows only when idle.
        String state = !button.field_22763 ? "button.disabled"
                : button.method_49606() ? "button.hover"
                : button.method_25370() ? (painter.theme().paints("button.focused")
                        ? "button.focused" : "button.hover")
                : primary ? "button.primary" : "button";
        painter.skin(state, x, y, w, h);
        String role = button.field_22763 ? textRole : "button_disabled";
        if (glyph != null) {
            // The width comes from the first row, so all rows are expected to share its length; an
            // empty array counts as 0. For example, w 20 and a 5-wide glyph start at x + 7.
            int gw = glyph.length == 0 ? 0 : glyph[0].length();
            painter.canvas().pixels(x + (w - gw) / 2, y + (h - glyph.length) / 2,
                    glyph, painter.theme().text(role).color());
            return;
        }
        // Truncate the label to the padded width, leaving room for the icon.
        int iconW = icon == null ? 0 : icon.width() + 3;
        // For example, w 100 and an 8-wide icon (iconW 11) give the label 83 px.
        class_2561 shown = painter.fit(role, label, w - 6 - iconW);
        int tw = painter.width(role, shown);
        // Icon and label are centred as one block. For example, w 100, tw 40 and iconW 11 put the
        // icon at x + 24 and the text at x + 35.
        int tx = x + (w - tw - iconW) / 2 + iconW;   // reserve the icon's column
        if (icon != null) {
            painter.icon(icon, tx - iconW, y + (h - icon.height()) / 2);
        }
        // For example, h 20 draws the text at y + 6.
        painter.text(role, shown, tx, y + (h - 8) / 2);
    }
}
