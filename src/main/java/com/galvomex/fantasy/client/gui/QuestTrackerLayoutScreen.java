package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.QuestClient;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.quest.QuestDialogue;
import com.galvomex.fantasy.core.quest.TrackerAnchor;
import com.galvomex.fantasy.core.quest.TrackerSize;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The tracker layout editor. Changes are painted the frame they are made and
 * written to {@link QuestTrackerHud}.
 *
 * <p>A sample is drawn whenever the tracker has nothing to show, so the widget
 * can be placed and sized anyway. Drag the widget where it should live,
 * cycle its size from the footer, or minimise/hide it.
 */
public final class QuestTrackerLayoutScreen extends Screen {

    /** Sample size before scaling, in pixels. */
    private static final int SAMPLE_W = 172;
    private static final int SAMPLE_H = 40;
    /** Snap tolerance to the screen edges, in pixels. */
    private static final int SNAP = 6;
    /** Arrow-key nudge, for precision the drag cannot give. */
    private static final int NUDGE = 2;
    /** Height of the hint block above the buttons. */
    private static final int HINT_H = 56;
    private static final int BUTTON_H = 18;
    private static final int ROW_GAP = 4;
    /** Total footer height: hint, then the button row, then the dialogue row. */
    private static final int PANEL_H = 104;

    private final Screen back;
    private int x;
    private int y;
    private boolean placed;
    private boolean dragging;
    /** Top of the hint and button block. */
    private int panelTop;
    /** Footer button width — equal across every button, wide enough for the longest. */
    private int buttonWidth;
    private double grabX;
    private double grabY;

    private ThemedButton done;
    private ThemedButton sizeButton;
    private ThemedButton minimize;
    private ThemedButton hide;
    private ThemedButton reset;
    private ThemedButton dialogue;
    private final Tip tip = new Tip();

    public QuestTrackerLayoutScreen(Screen back) {
        super(Component.translatable("fantasy.quest.layout.title"));
        this.back = back;
    }

    /** What is actually drawn: a live quest, or the sample. */
    private int[] size() {
        // A width of 0 means the tracker has nothing to draw.
        int[] live = QuestTrackerHud.size();
        return live[0] == 0
                ? new int[] { QuestTrackerHud.scaled(SAMPLE_W), QuestTrackerHud.scaled(SAMPLE_H) }
                : live;
    }

    @Override
    protected void init() {
        // init runs again when the screen is rebuilt, for example on a resize. This guard keeps
        // the position the user has set instead of reloading the stored one.
        if (!placed) {
            int[] size = size();
            int[] place = QuestTrackerHud.box(width, height, size[0], size[1]);
            x = place[0];
            y = place[1];
            placed = true;
        }

        sizeButton = ThemedButton.of(sizeLabel(QuestTrackerHud.trackerSize()),
                b -> cycleSize(), 0, 0, 74, BUTTON_H);
        minimize = ThemedButton.of(label(QuestTrackerHud.minimized() ? "expand" : "minimize"),
                b -> toggleMinimized(), 0, 0, 74, BUTTON_H);
        hide = ThemedButton.of(label(QuestTrackerHud.shown() ? "hide" : "show"),
                b -> toggleShown(), 0, 0, 74, BUTTON_H);
        reset = ThemedButton.of(label("reset"),
                b -> resetPlace(), 0, 0, 74, BUTTON_H);
        done = ThemedButton.of(label("done"),
                b -> onClose(), 0, 0, 74, BUTTON_H).primary(true);
        dialogue = ThemedButton.of(dialogueLabel(QuestClient.dialogue()),
                b -> cycleDialogue(), 0, 0, 74, BUTTON_H, () -> dialogueText(QuestClient.dialogue()));
        addRenderableWidget(sizeButton.widget());
        addRenderableWidget(minimize.widget());
        addRenderableWidget(hide.widget());
        addRenderableWidget(reset.widget());
        addRenderableWidget(done.widget());
        addRenderableWidget(dialogue.widget());
        // This must run before layoutPanel, which reads the field. The buttons are created at 0,0
        // and 74 wide, and layoutPanel then places and sizes them.
        buttonWidth = buttonWidth();
        layoutPanel();
    }

    /** One width for all five buttons, sized to the longest label. */
    private int buttonWidth() {
        int widest = 0;
        // Both labels of each toggle are measured, so the width does not change when a label
        // flips.
        for (String key : List.of("minimize", "expand", "hide", "show", "reset", "done")) {
            widest = Math.max(widest, font.width(label(key)));
        }
        for (TrackerSize size : TrackerSize.values()) {
            widest = Math.max(widest, font.width(sizeLabel(size)));
        }
        return Math.max(74, widest + 14);
    }

    /** Wide enough for the title, so the hint does not wrap more than it must. */
    private int hintWidth() {
        // The width is capped at the screen width minus 20 px and padded by 20 px around the
        // longer of the title and the hint.
        return Math.min(width - 20, Math.max(font.width(title),
                font.width(Component.translatable("fantasy.quest.layout.hint"))) + 20);
    }

    /**
     * Centre the hint and buttons; if that block covers the widget, move it to
     * the quarter of the screen away from the widget.
     */
    private void layoutPanel() {
        int bw = buttonWidth;
        int gap = ROW_GAP;
        List<ThemedButton> buttons = List.of(sizeButton, minimize, hide, reset, done);
        int count = buttons.size();
        // The row shrinks to fit the screen minus 8 px. For example, bw 74 on a 300 px screen
        // gives 386 wanted, so maxRow is 292 and bw becomes (292 - 16) / 5 = 55.
        int maxRow = Math.min(width - 8, bw * count + gap * (count - 1));
        bw = (maxRow - gap * (count - 1)) / count;
        int blockW = Math.max(hintWidth(), maxRow);

        // By default the block's top sits 34 px above the screen middle.
        int top = height / 2 - 34;
        int[] size = size();
        // The panel moves only when it would cover the widget, with a 4 px margin around the
        // widget. It uses the full PANEL_H height and the wider of the hint or the button row.
        if (overlaps(top, blockW, size)) {
            // Compares the widget's vertical centre with the screen middle.
            boolean widgetIsUp = y + size[1] / 2 < height / 2;
            // Shift into whichever band the widget is not in.
            int shifted = widgetIsUp ? height * 3 / 4 - PANEL_H / 2 : height / 4 - PANEL_H / 2;
            // This keeps the shifted panel at least 4 px inside the top and bottom edges.
            top = Math.max(4, Math.min(height - PANEL_H - 4, shifted));
        }
        panelTop = top;

        int bx = (width - maxRow) / 2;
        // The hint takes 56 px and two gaps take 8, so the row sits at top + 64. The dialogue row
        // follows at top + 86 and ends at top + 104, which is exactly PANEL_H.
        int by = top + HINT_H + gap * 2;        // five-button row
        for (int i = 0; i < buttons.size(); i++) {
            Button real = buttons.get(i).widget();
            real.setX(bx + i * (bw + gap));
            real.setY(by);
            real.setWidth(bw);
        }
        // Dialogue sits on its own row beneath.
        int lw = Math.min(maxRow, Math.max(bw * 2 + gap, dialogueWidth()));
        Button live = dialogue.widget();
        live.setX((width - lw) / 2);
        live.setY(by + BUTTON_H + gap);
        live.setWidth(lw);
    }

    /** Wide enough for every dialogue label. */
    private int dialogueWidth() {
        int widest = 0;
        for (QuestDialogue option : QuestDialogue.values()) {
            widest = Math.max(widest, font.width(dialogueLabel(option)));
        }
        return widest + 14;
    }

    private boolean overlaps(int top, int blockW, int[] size) {
        int bx = (width - blockW) / 2;
        return x - 4 < bx + blockW && x + size[0] + 4 > bx
                && y - 4 < top + PANEL_H && y + size[1] + 4 > top;
    }

    private static Component label(String key) {
        return Component.translatable("fantasy.quest.layout." + key);
    }

    private static Component sizeLabel(TrackerSize size) {
        return Component.translatable("fantasy.quest.layout.size",
                label("size." + size.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * The nearest anchor and its offset must be taken from the old size, before the size changes.
     * Reapplying them to the new size makes the widget grow or shrink away from that corner, not
     * from its top-left.
     */
    private void cycleSize() {
        // Keep the widget anchored to its nearest corner while it resizes.
        int[] before = size();
        TrackerAnchor anchor = TrackerAnchor.nearest(x, y, before[0], before[1], width, height);
        int offX = anchor.offsetX(x, before[0], width);
        int offY = anchor.offsetY(y, before[1], height);

        QuestTrackerHud.setTrackerSize(QuestTrackerHud.trackerSize().next());
        sizeButton.label(sizeLabel(QuestTrackerHud.trackerSize()));

        int[] after = size();
        x = anchor.x(offX, after[0], width);
        y = anchor.y(offY, after[1], height);
    }

    private void toggleMinimized() {
        QuestTrackerHud.setMinimized(!QuestTrackerHud.minimized());
        minimize.label(label(QuestTrackerHud.minimized() ? "expand" : "minimize"));
    }

    private void toggleShown() {
        QuestTrackerHud.setShown(!QuestTrackerHud.shown());
        hide.label(label(QuestTrackerHud.shown() ? "hide" : "show"));
    }

    /** Translation key for an option's name. */
    private static String dialogueKey(QuestDialogue option) {
        return "fantasy.quest.layout.dialogue." + option.name().toLowerCase(Locale.ROOT);
    }

    private static Component dialogueLabel(QuestDialogue option) {
        return Component.translatable("fantasy.quest.layout.dialogue",
                Component.translatable(dialogueKey(option)));
    }

    private static Component dialogueText(QuestDialogue option) {
        String key = "fantasy.quest.layout.dialogue.tooltip."
                + option.name().toLowerCase(Locale.ROOT);
        // Only NOTIFY_ONLY takes an argument: the journal keybind, shown as whatever key is bound.
        return option == QuestDialogue.NOTIFY_ONLY
                ? Component.translatable(key, Component.keybind("key.fantasy.quest_journal"))
                : Component.translatable(key);
    }

    private void cycleDialogue() {
        QuestDialogue next = QuestClient.dialogue().next();
        // The label is built from next rather than reread, so it matches the value just written.
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_DIALOGUE, next);
        dialogue.label(dialogueLabel(next));
    }

    /** Every option, the chosen one marked — so the control teaches what it cycles through. */
    private void dialogueTip() {
        QuestDialogue chosen = QuestClient.dialogue();
        tip.title(Component.translatable("fantasy.quest.layout.dialogue.tooltip"));
        for (QuestDialogue option : QuestDialogue.values()) {
            if (option == chosen) {
                tip.line(Component.literal("\u2714 ").append(dialogueText(option)), "tooltip_effect");
            } else {
                tip.line(dialogueText(option), "tooltip_dim");
            }
        }
        tip.line(Component.translatable("fantasy.quest.layout.dialogue.tooltip.footer"), "tooltip");
    }

    private void resetPlace() {
        int[] size = size();
        // Reset puts the widget 4 px from the top-left corner.
        x = TrackerAnchor.TOP_LEFT.x(4, size[0], width);
        y = TrackerAnchor.TOP_LEFT.y(4, size[1], height);
        EncyclopediaScreen.clickSound();
    }

    @Override
    public void onClose() {
        // Every close path goes through here, including the done button, so the position is saved
        // before returning to the previous screen.
        save();
        ClientState.openScreen(Minecraft.getInstance(), back);
    }

    /** Store the widget by the nearest anchor and its offset from it. */
    private void save() {
        // The position is stored as an anchor and offset, not as raw x and y, so it follows the
        // nearest corner when the screen size changes.
        int[] size = size();
        TrackerAnchor anchor = TrackerAnchor.nearest(x, y, size[0], size[1], width, height);
        QuestTrackerHud.place(anchor, anchor.offsetX(x, size[0], width),
                anchor.offsetY(y, size[1], height));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }

    private boolean pressed(double mx, double my, int button) {
        int[] size = size();
        // A drag starts only with button 0 pressed inside the widget. The grab offset keeps the
        // point under the cursor fixed while moving.
        if (button == 0 && ThemePainter.inside(mx, my, x, y, size[0], size[1])) {
            dragging = true;
            grabX = mx - x;
            grabY = my - y;
            return true;
        }
        return false;
    }

    /**
     * Track the cursor, snapping to a small margin from each screen edge when
     * within {@link #SNAP}, and keep the widget on screen.
     */
    private boolean dragged(double mx, double my) {
        if (!dragging) {
            return false;
        }
        int[] size = size();
        int nx = (int) Math.round(mx - grabX);
        int ny = (int) Math.round(my - grabY);
        // Edges: snap when close to either end of each axis.
        if (nx < SNAP) {
            // Inside the snap zone, positions 4 and 5 pull in to 4, values from 0 to 3 stay as
            // they are, and anything negative clamps to 0.
            nx = Math.max(0, Math.min(nx, 4));
        }
        if (ny < SNAP) {
            ny = Math.max(0, Math.min(ny, 4));
        }
        if (nx + size[0] > width - SNAP) {
            // The gap to the far edge is clamped to the range 0 to 4. A gap of 5 becomes 4, and a
            // gap of 2 stays 2.
            nx = width - size[0] - Math.max(0, Math.min(4, width - size[0] - nx));
        }
        if (ny + size[1] > height - SNAP) {
            ny = height - size[1] - Math.max(0, Math.min(4, height - size[1] - ny));
        }
        // This final clamp keeps the whole widget on screen whatever the snapping did.
        x = Math.max(0, Math.min(width - size[0], nx));
        y = Math.max(0, Math.min(height - size[1], ny));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The buttons get the click first; a drag starts only if no widget took it.
        return super.mouseClicked(event, doubleClick) || pressed(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // An active drag takes priority over the default drag handling.
        return dragged(event.x(), event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release always ends the drag, even when it happens off the widget.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return nudged(event.key()) || super.keyPressed(event);
    }

    /** Arrow keys move the widget {@link #NUDGE} px, for the last pixel a drag cannot reach. */
    private boolean nudged(int key) {
        // Only these four key codes move the widget; any other key falls through to the screen.
        // Nudges clamp to the screen but do not snap.
        int dx = key == 263 ? -NUDGE : key == 262 ? NUDGE : 0;
        int dy = key == 265 ? -NUDGE : key == 264 ? NUDGE : 0;
        if (dx == 0 && dy == 0) {
            return false;
        }
        int[] size = size();
        x = Math.max(0, Math.min(width - size[0], x + dx));
        y = Math.max(0, Math.min(height - size[1], y + dy));
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        draw(new GuiCanvas(graphics), mx, my);
    }

    private void draw(GuiCanvas canvas, int mx, int my) {
        ThemePainter p = new ThemePainter(canvas, font);
        canvas.fill(0, 0, width, height, p.color("dim_overlay"));

        // The layout is rerun every frame except during a drag, so the panel does not jump under
        // the cursor. Once the drag ends, the panel moves clear of the widget if it now overlaps.
        if (!dragging) {
            layoutPanel();
        }

        Component hint = Component.translatable("fantasy.quest.layout.hint");
        int pw = hintWidth();
        int px = (width - pw) / 2;
        int py = panelTop;
        p.window(px, py, pw, HINT_H);
        p.textCentred("title", title, width / 2, py + 8);
        int ty = py + 22;
        for (FormattedCharSequence line : font.split(hint, pw - 16)) {
            p.line("dim", line, width / 2 - font.width(line) / 2, ty);
            ty += 10;
        }

        sizeButton.draw(p);
        minimize.draw(p);
        hide.draw(p);
        reset.draw(p);
        done.draw(p);
        dialogue.draw(p);

        // The widget itself, drawn as the HUD draws it.
        int[] size = size();
        // This tests the live size, not size(), because size() substitutes the sample when nothing
        // is shown.
        if (QuestTrackerHud.size()[0] == 0) {
            // The sample tile, scaled by the tracker's scale.
            canvas.scaled(x, y, QuestTrackerHud.scale(), () -> {
                p.skin("hud_tile", 0, 0, SAMPLE_W, SAMPLE_H);
                p.text("hud_title", Component.translatable("fantasy.quest.layout.sample_title"), 6, 6);
                p.text("hud_dim", Component.translatable("fantasy.quest.layout.sample"), 6, 20);
            });
        } else {
            QuestTrackerHud.draw(p, x, y);
        }

        boolean over = ThemePainter.inside(mx, my, x, y, size[0], size[1]);
        int outline = dragging || over ? p.color("select") : p.color("pulse");
        canvas.outline(x - 2, y - 2, size[0] + 4, size[1] + 4, outline);

        if (!QuestTrackerHud.shown()) {
            // Dim the widget and label it as hidden.
            canvas.fill(x, y, x + size[0], y + size[1], p.color("dim_overlay"));
            p.textCentred("hud", Component.translatable("fantasy.quest.layout.hidden"),
                    x + size[0] / 2, y + size[1] / 2 - 4);
        }

        // The tip is cleared every frame and rebuilt only while the dialogue button shows it.
        tip.clear();
        if (dialogue.tipShown(mx, my)) {
            dialogueTip();
            tip.anchor(dialogue.widget());
        }
        tip.draw(p, mx, my, width, height);
    }
}
