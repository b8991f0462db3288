package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.core.ui.EffectIcons;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_746;

/**
 * Draws the status effects of the mount the player rides: a row of icons with a
 * saddle badge on the HUD, and a column of effect panels beside the inventory.
 * Client-only; server authority is untouched.
 */
public final class MountEffects {
    /** Offset of the saddle badge from the icon's corner. */
    private static final int BADGE_AT = 12;
    private static final int NAME = 0xFFFFFFFF;
    private static final int DURATION = 0xFF808080;
    /**
     * Created on first use and then reused for every badge.
     */
    private static class_1799 saddle;
    private static List<String> lastHud = List.of();
    private static List<String> lastInventory = List.of();

    private MountEffects() {
    }

    /** The vehicle the player rides, if it is a living entity. */
    private static Optional<class_1309> mount(class_746 player) {
        return player != null && player.method_5854() instanceof class_1309 living
                ? Optional.of(living) : Optional.empty();
    }

    /** Icon-bearing effects, sorted by the given order. */
    private static List<class_1293> shown(class_1309 mount, Ordering<class_1293> order) {
        List<class_1293> shown = new ArrayList<>();
        for (class_1293 effect : mount.method_6026()) {
            if (effect.method_5592()) shown.add(effect);
        }
        return order.sortedCopy(shown);
    }

    private static class_1799 saddle() {
        if (saddle == null) saddle = new class_1799(class_1802.field_8175);
        return saddle;
    }

    /** The mount cue: a half-size saddle on the icon's corner. */
    private static void badge(GuiCanvas canvas, int iconX, int iconY) {
        canvas.scaled(iconX + BADGE_AT, iconY + BADGE_AT, 0.5f, () -> canvas.item(saddle(), 0, 0));
    }

    /** Ticks left for drawing; -1 marks an infinite effect. */
    private static int ticksLeft(class_1293 effect) {
        return effect.method_48559() ? -1 : effect.method_5584();
    }

    public static void renderHud(GuiCanvas canvas) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        Optional<class_1309> source = mount(player);
        class_437 screen = ClientState.screen(mc);
        if (source.isEmpty() || ClientState.hudHidden(mc) || listsEffects(screen)) {
            // no mount, a hidden HUD or a screen listing effects: nothing is drawn.
            lastHud = List.of();
            return;
        }
        // Sorted in reversed natural order, and x starts at the canvas width and moves 25 left per
        // icon. The first effect is rightmost: on a 320-wide canvas icons sit at 295, 270, and so
        // on.
        List<class_1293> shown = shown(source.get(), Ordering.natural().reverse());
        if (shown.isEmpty()) {
            lastHud = List.of();
            return;
        }
        // the row's position depends on which kinds of effects the player shows.
        boolean willBeneficial = false;
        boolean willMalefic = false;
        // Only the player's icon-bearing effects count, the same filter shown() applies to the
        // mount.
        for (class_1293 own : player.method_6026()) {
            if (own.method_5592()) {
                willBeneficial |= Effects.beneficial(own);
                willMalefic |= !Effects.beneficial(own);
            }
        }
        int y = EffectIcons.mountRowTop(mc.method_1530() ? 16 : 1, willBeneficial, willMalefic);
        int x = canvas.width();
        class_327 font = mc.field_1772;
        List<String> named = new ArrayList<>(shown.size());
        for (class_1293 effect : shown) {
            x -= 25;
            int left = ticksLeft(effect);
            canvas.effectFrame(x, y, effect.method_5591());
            canvas.effectIcon(effect, x + 3, y + 3, EffectIcons.alpha(left, effect.method_5591()));
            // the saddle badge marks the icon as the mount's.
            badge(canvas, x + 3, y + 3);
            // Effects with method_5591 set get no time text. Other labels are centered under the
            // 24-wide frame, so a 12-wide label starts at x + 6.
            String time = effect.method_5591() ? "" : EffectIcons.timeLeft(left);
            if (!time.isEmpty()) {
                class_2561 line = class_2561.method_43470(time);
                canvas.text(font, line, x + (24 - font.method_27525(line)) / 2, y + 24 + 1, NAME, true);
            }
            named.add(effect.method_5586());
        }
        // An immutable copy. Every early return resets it to empty, so onHud() never reports a
        // stale row.
        lastHud = List.copyOf(named);
    }

    /** Whether an inventory or creative screen is open that lists status effects itself. */
    private static boolean listsEffects(class_437 screen) {
        // Screens of any other type never count as listing effects.
        if (!(screen instanceof class_490) && !(screen instanceof class_481)) return false;
        return screen.method_64507();
    }

    public static void renderInventory(GuiCanvas canvas, class_437 screen, int leftPos, int topPos,
                                       int imageWidth, int mouseX, int mouseY) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        Optional<class_1309> source = mount(player);
        int x = leftPos + imageWidth + 2;
        int room = screen.field_22789 - x;
        // A panel is at least 32 wide, so less room draws nothing. The world is required by
        // Effects.duration.
        if (source.isEmpty() || room < 32 || mc.field_1687 == null) {
            lastInventory = List.of();
            return;
        }
        List<class_1293> shown = shown(source.get(), Ordering.natural());
        if (shown.isEmpty()) {
            lastInventory = List.of();
            return;
        }
        // start below the player's own effect column.
        int own = player.method_6026().size();
        // The player's column is 33 apart for up to five effects, else fitted into 132. With 7
        // effects the step is 132 / 6 = 22, so the mount's column starts at topPos + 6 * 22 + 33 =
        // topPos + 165.
        int ownStep = own > 5 ? 132 / (own - 1) : 33;
        int y = own == 0 ? topPos : topPos + (own - 1) * ownStep + 33;
        // squeeze the rows, down to 10 pixels apart, rather than run past the screen bottom.
        int step = 33;
        // With a screen height of 240, y of 100 and 5 effects, 100 + 4 * 33 + 32 = 264 overflows.
        // The step becomes max(10, (240 - 32 - 100) / 4) = 27. A single effect never needs
        // squeezing.
        if (shown.size() > 1 && y + (shown.size() - 1) * step + 32 > screen.field_22790) {
            step = Math.max(10, (screen.field_22790 - 32 - y) / (shown.size() - 1));
        }
        // panels stay icon-wide unless there is room for text.
        boolean wide = room >= 120;
        // A narrow panel is 32 wide, so words is 32 - 39 = -7. No text is drawn, clipped is true,
        // and hovering shows the tooltip instead.
        int widest = wide ? room - 7 : 32;
        class_327 font = mc.field_1772;
        class_2561 mountName = source.get().method_5477();
        List<String> named = new ArrayList<>(shown.size());
        for (class_1293 effect : shown) {
            class_2561 name = Effects.name(effect);
            class_2561 detail = class_2561.method_43469("fantasy.mount_effects.detail",
                    mountName, Effects.duration(effect, mc.field_1687));
            // Text needs 32 pixels of icon area plus 7 of right padding, and the panel is capped
            // at widest.
            int width = Math.min(widest, Math.max(32 + font.method_27525(name) + 7,
                    32 + font.method_27525(detail) + 7));
            int textX = x + 32;
            int nameY = y + 7;
            int iconX = x + 7;
            canvas.effectPanel(x, y, width, effect.method_5591());
            canvas.effectIcon(effect, iconX, y + 7, 1.0f);
            badge(canvas, iconX, y + 7);
            int words = width - (textX - x) - 7;
            boolean clipped = words <= 0 || font.method_27525(name) > words
                    || font.method_27525(detail) > words;
            if (words > 0) {
                canvas.text(font, fit(font, name, words), textX, nameY, NAME, true);
                canvas.text(font, fit(font, detail, words), textX, y + 16, DURATION, true);
            }
            // The hover height is capped at step, so squeezed rows that overlap each claim only
            // the strip up to the next row.
            if (clipped && mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY < y + Math.min(step, 32)) {
                canvas.tooltip(font, List.of(name, detail), mouseX, mouseY);
            }
            named.add(effect.method_5586());
            y += step;
        }
        lastInventory = List.copyOf(named);
    }

    /** Cuts the text to the width with an ellipsis, keeping its top-level style. */
    private static class_2561 fit(class_327 font, class_2561 text, int width) {
        if (font.method_27525(text) <= width) return text;
        String ellipsis = "...";
        // The ellipsis width is reserved first. max(0) keeps the cut width non-negative when space
        // is narrower than the ellipsis. Only the top-level style is kept, because the text is
        // flattened to a plain string.
        String cut = font.method_27523(text.getString(), Math.max(0, width - font.method_1727(ellipsis)));
        return class_2561.method_43470(cut + ellipsis).method_27696(text.method_10866());
    }

    /** Translation keys of the effects last drawn on the HUD. */
    public static List<String> onHud() {
        return lastHud;
    }

    /** Translation keys of the effects last drawn beside the inventory. */
    public static List<String> inInventory() {
        return lastInventory;
    }

    /** Forgets what was last drawn. */
    public static void clear() {
        lastHud = List.of();
        lastInventory = List.of();
    }
}
