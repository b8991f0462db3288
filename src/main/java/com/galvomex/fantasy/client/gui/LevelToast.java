package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

/**
 * A toast shown when a tamed beast we own levels up while it is present in the
 * client world. It polls the synced level of present, owned beasts rather than
 * listening for an event.
 */
public final class LevelToast implements class_368 {
    /**
     * The toast stays visible for SHOW_MS scaled by the toast manager's factor, for example 5000
     * ms at a factor of 1.
     */
    private static final long SHOW_MS = 5000L;
    /** Level is checked twice a second, never every tick. */
    private static final int CHECK_EVERY = 10;

    /**
     * Last synced level per beast UUID, the baseline a rise is measured against. It holds only
     * beasts that passed the filter at the latest check.
     */
    private static final Map<UUID, Integer> SEEN = new HashMap<>();
    /**
     * World the baselines belong to. It is compared by identity, so any new world instance empties
     * SEEN.
     */
    private static Object seenIn;
    private static int shown;

    private final class_2561 title;
    private final class_2561 line;
    private final class_1799 icon;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    private LevelToast(class_2561 title, class_2561 line, class_1799 icon) {
        this.title = title;
        this.line = line;
        this.icon = icon;
    }

    /** Whether {@code id} is under observation; true means a mount of ours out now. */
    public static boolean watching(UUID id) {
        return SEEN.containsKey(id);
    }

    /** Toasts fired so far. */
    public static int shown() {
        return shown;
    }

    /** Call once a client tick. */
    public static void watch(class_310 mc) {
        // Without a world or player there is nothing to watch. Baselines are dropped so the next
        // world starts empty.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            SEEN.clear();
            seenIn = null;
            return;
        }
        if (seenIn != mc.field_1687) {
            // a new world - earlier mounts' levels are not a baseline we should announce.
            SEEN.clear();
            seenIn = mc.field_1687;
        }
        // With CHECK_EVERY at 10, only player ticks 0, 10, 20 and so on are checked.
        if (mc.field_1724.field_6012 % CHECK_EVERY != 0) {
            return;
        }
        Set<UUID> present = new HashSet<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof FantasyBeast beast) || beast.isGhost() || !beast.isTame()
                    || !beast.isOwner(mc.field_1724) || !beast.training().rules().enabled()
                    || !beast.training().settled()) {
                continue;
            }
            present.add(beast.method_5667());
            int level = beast.training().level();
            // put returns the old level. It is null on first sighting, which only records a
            // baseline. A lower level replaces the baseline without a toast.
            Integer before = SEEN.put(beast.method_5667(), level);
            if (before != null && level > before) {
                show(mc, beast, before, level);
            }
        }
        // beasts no longer present lose their baseline and start fresh when they return.
        SEEN.keySet().retainAll(present);
    }

    private static void show(class_310 mc, FantasyBeast beast, int from, int to) {
        class_2561 line = class_2561.method_43469("fantasy.toast.level_up", to);
        // Only a positive skill point gain is mentioned.
        int points = beast.training().progression()
                .map(p -> p.pointsEarned(to) - p.pointsEarned(from))
                .orElse(0);
        // The gain is pointsEarned(to) minus pointsEarned(from), so levels 3 to 5 give
        // pointsEarned(5) - pointsEarned(3). An empty progression gives 0 and keeps the plain
        // line. A gain of exactly 1 picks the singular key.
        if (points > 0 && beast.training().rules().usesSkills()) {
            // name the skill points the level earned.
            line = class_2561.method_43469(points == 1 ? "fantasy.toast.level_up_point"
                    : "fantasy.toast.level_up_points", to, points);
        }
        RegistryEntry<class_1792, class_1792> egg = ModEntities.spawnEggs().get(beast.mountType());
        // Beast types without a registered spawn egg fall back to a fixed item icon.
        class_1799 icon = egg == null ? new class_1799(class_1802.field_8287) : new class_1799(egg.get());
        LevelToast toast = new LevelToast(class_2561.method_43469(
                "fantasy.toast.level_up_title", beast.method_5476()), line, icon);
        // Counted when queued, before the manager displays it.
        shown++;
        mc.method_1566().method_1999(toast);
    }

    private void draw(GuiCanvas canvas, class_327 font) {
        ThemePainter p = new ThemePainter(canvas, font);
        // drawn through the themed painter.
        p.skin("toast", 0, 0, this.method_29049(), this.method_29050());
        p.item(icon, 8, 8);
        // Text starts at x 30, clear of the icon drawn at 8. Fitting it to the width less 36 makes
        // it end 6 pixels before the right edge.
        class_2561 title = p.fit("toast_title", this.title, this.method_29049() - 36);
        p.text("toast_title", title, 30, 7);
        class_2561 line = p.fit("toast", this.line, this.method_29049() - 36);
        p.text("toast", line, 30, 18);
    }

    @Override
    public class_368.class_369 method_61988() {
        return visibility;
    }

    @Override
    public void method_61989(class_374 manager, long visibleTime) {
        visibility = visibleTime >= SHOW_MS * manager.method_48221()
                ? class_368.class_369.field_2209 : class_368.class_369.field_2210;
    }

    @Override
    public void method_1986(class_332 graphics, class_327 font, long visibleTime) {
        draw(new GuiCanvas(graphics), font);
    }
}
