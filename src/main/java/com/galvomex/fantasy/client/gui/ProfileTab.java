/*
 * Builds a side tab for a mount whose widget is built without a label and is painted by draw(): a
 * skin, a medal with the mount's training level, and a tooltip on hover or keyboard focus.
 * layout() must run first, because box(), contains() and draw() all check the button field and do
 * nothing useful while it is null. The spoken narration and the tooltip use the same translation
 * keys, and the spendable-points part is added only when points are above zero. Clicking runs
 * open(), which hands a new MountProfileScreen for the same mount to ClientState.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.RevivalClient;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.revival.RevivalClock;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_5250;

/** A side tab showing the mount's level as a medal; clicking it opens the
 *  mount profile screen. */
final class ProfileTab {

    /**
     * Tab size in pixels. layout() puts the left edge at screenLeft - W + 1, so with screenLeft
     * 100 the tab spans 79 to 101 and covers the screen's edge by one pixel.
     */
    static final int W = 22;
    static final int H = 24;

    /**
     * Level, points and sickness are read from the mount at each draw or narration, so the text
     * stays current without another layout.
     */
    private final FantasyBeast mount;
    private class_4185 button;

    ProfileTab(FantasyBeast mount) {
        this.mount = mount;
    }

    /** Only tamed mounts the player may manage get a tab. */
    static boolean availableFor(FantasyBeast mount) {
        var minecraft = class_310.method_1551();
        // False when there is no mount or no local player; tameness is checked before mayManage is
        // asked.
        return mount != null && minecraft.field_1724 != null
                && mount.isTame() && mount.mayManage(minecraft.field_1724);
    }

    /** Create the tab left of the screen's edge, overlapping it by one pixel. */
    class_4185 layout(int screenLeft, int screenTop) {
        // The button itself is invisible and unlabelled; draw() paints it and
        // narration() speaks for it.
        button = class_4185.method_46430(class_2561.method_43473(), b -> open())
                .method_46434(screenLeft - W + 1, screenTop + 6, W, H)
                .method_46435(fallback -> class_4185.method_32602(narration()))
                .method_46431();
        button.method_25350(0f);
        return button;
    }

    /** Live bounds as x, y, width, height, or null before layout. */
    int[] box() {
        // Reads the button's current position and size into a new array on each call.
        return button == null ? null : new int[] {
                button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364()};
    }

    boolean contains(double mouseX, double mouseY) {
        // False before layout.
        return button != null && button.method_25405(mouseX, mouseY);
    }

    private class_2561 narration() {
        // The tab name, the tooltip text (level and profile key) and the optional points are
        // joined with ", "; at level 5 with 2 spendable points all three parts are spoken.
        var narration = class_2561.method_43471("fantasy.profile.tab_name")
                .method_27661()
                .method_27693(", ")
                .method_10852(class_2561.method_43469("fantasy.profile.tab_tooltip",
                        mount.training().level(), MountHud.shortKeyName(FantasyKeys.MOUNT_PROFILE)));
        int spendable = mount.training().pointsAvailable();
        // Zero or negative points add nothing.
        if (spendable > 0) {
            narration = narration.method_27693(", ")
                    .method_10852(class_2561.method_43469("fantasy.profile.tab_points", spendable));
        }
        return narration;
    }

    private void open() {
        var minecraft = class_310.method_1551();
        // Without a local player the click does nothing.
        if (minecraft.field_1724 == null) {
            return;
        }
        minecraft.field_1724.method_7346();
        ClientState.openScreen(minecraft, new MountProfileScreen(mount));
    }

    void draw(ThemePainter p, int mouseX, int mouseY, Tip tip) {
        if (button == null) return;
        int x = button.method_46426();
        int y = button.method_46427();
        p.skin("side_tab", x, y, W, H);
        // An 18-pixel medal at (2, 3) leaves 2 pixels on each side of the 22-wide tab and 3 below
        // it in the 24-high tab.
        p.medal(x + 2, y + 3, 18, String.valueOf(mount.training().level()));
        if (button.method_25370()) {
            // The outline sits one pixel inside the tab, 20 by 22.
            p.canvas().outline(x + 1, y + 1, W - 2, H - 2, p.color("select"));
        }
        if (button.method_25405(mouseX, mouseY) || Tip.keyboardFocused(button)) {
            tip.anchor(button);
            tip.title(class_2561.method_43471("fantasy.profile.tab_name"));
            tip.line(class_2561.method_43469("fantasy.profile.tab_tooltip",
                    mount.training().level(), MountHud.shortKeyName(FantasyKeys.MOUNT_PROFILE)), "tooltip");
            int spendable = mount.training().pointsAvailable();
            if (spendable > 0) {
                tip.line(Icon.of(UiIcon.GEM_SMALL),
                        class_2561.method_43469("fantasy.profile.tab_points", spendable), "accent");
            }
            // Remaining revival sickness, if any.
            long sickLeft = RevivalClient.sicknessLeft(mount);
            // Sickness lines appear only while time is left; the detail line shows the server's
            // configured REVIVAL_SPIRIT_SLOWNESS value.
            if (sickLeft > 0) {
                tip.line(class_2561.method_43469("fantasy.profile.sickness",
                                RevivalClock.clock(sickLeft)), "tooltip_title");
                tip.line(class_2561.method_43469("fantasy.profile.sickness_detail",
                                FantasyConfigs.server().get(
                                        FantasySettings.Server.REVIVAL_SPIRIT_SLOWNESS)), "tooltip_dim");
            }
        }
    }
}
