/*
 * Asks the player to confirm letting a remembered companion go, and acts only after the let-go
 * button has been held for HOLD_TICKS. The init method builds the wrapped text, the panel height
 * and both buttons. The mouse and key handlers only set the mouseHeld and keyHeld flags. Each tick
 * turns those flags into the held count and, once the count reaches the limit, sends a single
 * LetGoPayload and closes the screen. The background pass draws the panel and a progress bar from
 * held, and the main render pass draws the tip over everything.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Confirmation for letting a remembered companion go. The let-go button has to be held, by mouse or
 * by key, for {@link #HOLD_TICKS}; releasing it early resets the progress and nothing happens.
 */
public final class LetGoScreen extends class_437 {
    /** How long the let-go button must be held, in ticks. */
    public static final int HOLD_TICKS = 60;

    private static final int W = 240;
    private static final int BUTTON_W = 104;
    private static final int BUTTON_H = 16;
    private static final int BAR_H = 3;

    private final CompanionMemoryItem.Remembered remembered;
    private final class_2561 name;

    private List<class_5481> body = List.of();
    private List<class_5481> hint = List.of();
    private int left;
    private int top;
    private int h;

    private ThemedButton keep;
    private ThemedButton letGo;

    private boolean mouseHeld;
    private boolean keyHeld;
    private int held;
    private boolean sent;

    private final Tip tip = new Tip();

    public LetGoScreen(CompanionMemoryItem.Remembered remembered, class_2561 name) {
        super(class_2561.method_43469("fantasy.let_go.title", name));
        this.remembered = remembered;
        this.name = name;
    }

    public UUID mount() {
        return remembered.mount();
    }

    /**
     * Capped at 1, so held 30 gives 0.5 and any count from 60 up gives 1.
     */
    public float progress() {
        return Math.min(1.0F, held / (float) HOLD_TICKS);
    }

    /** The button that has to be held. */
    public class_4185 letGoButton() {
        return letGo.widget();
    }

    @Override
    protected void method_25426() {
        // Width is 240 on wide screens and shrinks to keep a 10-pixel margin each side; draw
        // recomputes the same value.
        int w = Math.min(W, field_22789 - 20);
        var lines = new ArrayList<class_5481>();
        lines.addAll(field_22793.method_1728(class_2561.method_43469("fantasy.let_go.body", name), w - 16));
        lines.add(class_5481.field_26385);
        lines.addAll(field_22793.method_1728(class_2561.method_43471("fantasy.let_go.gear"), w - 16));
        body = lines;
        hint = field_22793.method_1728(class_2561.method_43471("fantasy.let_go.hold_hint"), w - 16);
        // Sums the title band, body lines, hint lines, button row, bar and margins; with 5 body
        // lines and 1 hint line that is 10+16+50+6+10+4+16+4+3+8 = 127.
        h = 10 + 16 + body.size() * 10 + 6 + hint.size() * 10 + 4 + BUTTON_H + 4 + BAR_H + 8;

        left = (field_22789 - w) / 2;
        top = Math.max(4, (field_22790 - h) / 2);

        int by = buttonsY();
        // Two buttons and an 8-pixel gap fit inside 8-pixel margins: at w 240, (240-24)/2 = 108 is
        // capped to 104; at w 180 it gives 78.
        int buttonW = Math.min(BUTTON_W, (w - 16 - 8) / 2);
        keep = ThemedButton.of(class_2561.method_43471("fantasy.let_go.keep"), b -> method_25419(),
                left + 8, by, buttonW, BUTTON_H).primary(true);
        letGo = ThemedButton.of(class_2561.method_43471("fantasy.let_go.hold"),
                b -> {/* a click does nothing; only the hold counts */},
                left + w - 8 - buttonW, by, buttonW, BUTTON_H);
        method_37063(keep.widget());
        method_37063(letGo.widget());
        method_48265(keep.widget());
        // Rebuilding the layout drops any hold in progress, but sent stays as it was.
        held = 0;
        mouseHeld = false;
        keyHeld = false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Once sent is set, no further tick can count or send again.
        if (sent) {
            return;
        }
        // A mouse hold counts only while the button passes method_49606, and a key hold only while
        // it passes method_25370.
        boolean holding = (mouseHeld && letGo.widget().method_49606())
                || (keyHeld && letGo.widget().method_25370());
        if (!holding) {
            held = 0;
            // A mouse hold cleared here is not resumed by moving back over the button; a new press
            // is needed.
            mouseHeld = mouseHeld && letGo.widget().method_49606();
            return;
        }
        held++;
        // Fires at held 1, 21 and 41, and integer division gives second arguments 0.6, 0.8 and
        // 1.0.
        if (held % 20 == 1) {
            // A cue per second rather than per tick; the bar carries the fine grain.
            SoundVolumes.ui(class_3417.field_15015, 0.6F + 0.2F * (held / 20));
        }
        if (held >= HOLD_TICKS) {
            // Set before the send, so a later tick cannot repeat it while the screen is closing.
            sent = true;
            Services.PLATFORM.sendToServer(MountNetwork.LET_GO,
                    new MountNetwork.LetGoPayload(remembered.mount(), remembered.number()));
            ClientState.openScreen(class_310.method_1551(), null);
        }
    }

    private int buttonsY() {
        // Places the buttons so that, below them, the 4-pixel gap, the bar and an 8-pixel margin
        // end exactly at top + h.
        return top + h - 8 - BAR_H - 4 - BUTTON_H;
    }

    /** @return whether a left-button press on the let-go button started the hold. */
    private boolean press(double x, double y, int button, boolean down) {
        // Left mouse button only.
        if (button != 0) {
            return false;
        }
        // Any left-button release clears the mouse hold, wherever the pointer is.
        if (!down) {
            mouseHeld = false;
            return false;
        }
        if (letGo.widget().method_25405(x, y)) {
            mouseHeld = true;
            // Focusing the button lets Enter or space continue the hold, because keyDown requires
            // focus.
            method_25395(letGo.widget());
            return true;
        }
        return false;
    }

    /** Enter, keypad enter and space hold the focused button. */
    private static boolean holdKey(int key) {
        return key == 257
                || key == 335
                || key == 32;
    }

    /** @return whether the key started the hold on the focused let-go button. */
    private boolean keyDown(int key) {
        // Returning true consumes the key, so super never sees it while the hold starts.
        if (holdKey(key) && letGo.widget().method_25370()) {
            keyHeld = true;
            return true;
        }
        return false;
    }

    private void keyUp(int key) {
        if (holdKey(key)) {
            keyHeld = false;
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // A consumed press skips super, so the button's own click path does not run for it.
        return press(event.comp_4798(), event.comp_4799(), event.method_74245(), true)
                || super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Releases still reach super after the hold flag is cleared.
        press(event.comp_4798(), event.comp_4799(), event.method_74245(), false);
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        return keyDown(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        keyUp(event.comp_4795());
        return super.method_16803(event);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        var canvas = new GuiCanvas(graphics);
        draw(canvas, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Drawn after super's widgets, so the tip sits above the buttons.
        tip.draw(new ThemePainter(new GuiCanvas(graphics), field_22793), mouseX, mouseY, field_22789, field_22790);
    }

    private void draw(GuiCanvas canvas, int mouseX, int mouseY, float partialTick) {
        // Cleared at the start of each background pass.
        tip.clear();
        var p = new ThemePainter(canvas, field_22793);
        int w = Math.min(W, field_22789 - 20);
        p.window(left, top, w, h);
        p.text("title", p.fit("title", field_22785, w - 16), left + 8, top + 7);
        p.skin("divider", left + 7, top + 22 - 3, w - 14, 2);

        for (int i = 0; i < body.size(); i++) {
            p.line("body", body.get(i), left + 8, top + 26 + i * 10);
        }
        // The hint is stacked upward from 4 pixels above the button row.
        int hy = buttonsY() - 4 - hint.size() * 10;
        for (int i = 0; i < hint.size(); i++) {
            p.line("dim", hint.get(i), left + 8, hy + i * 10);
        }

        keep.draw(p);
        letGo.draw(p);

        var button = letGo.widget();
        int barY = button.method_46427() + button.method_25364() + 4;
        p.skin("progress_track", button.method_46426(), barY, button.method_25368(), BAR_H);
        // Interpolated between ticks: held 30 at partialTick 0.5 gives 30.5/60, so a 104-wide
        // button fills round(52.9) = 53 pixels. At held 0 the bar is empty, so it clears as soon
        // as a hold resets.
        float fill = held <= 0 ? 0 : Math.min(1, (held + partialTick) / HOLD_TICKS);
        int filled = Math.round(button.method_25368() * fill);
        if (filled > 0) {
            p.skin("progress_fill", button.method_46426(), barY, filled, BAR_H);
        }
    }
}
