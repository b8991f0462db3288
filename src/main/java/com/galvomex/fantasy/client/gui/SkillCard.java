package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.progression.SkillEffect;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.progression.StatBonus;
import com.galvomex.fantasy.core.progression.UnlockCheck;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/// One node card, drawn on the detail pane: the header with icon and name, the cost and rank line,
/// a divider, then the gates, the effects and the description, each cut off at `bottom`.
/// Hovering the icon opens the full tooltip.
record SkillCard(SkillTree tree, SkillTreeView view, SkillAllocation learned, SkillAllocation planned,
                 int level, int pointsLeft, List<AbilitySpec> abilities,
                 Function<SkillNode, UnlockCheck> check, boolean mayUnlearn) {

    static final int HEADER = 40;
    static final int CHIP_H = 13;
    static final int SOCKET = 18;
    static final int STEP = SOCKET + 2;

    void draw(ThemePainter p, SkillNode n, int x, int y, int w, int bottom, int mouseX, int mouseY, Tip tip, Map<String, List<class_5481>> memo) {
        class_327 font = p.font();
        // `have` is what is learned and `rank` what this screen plans; their difference is the
        // pending change.
        int have = learned.rank(n.id());
        int rank = planned.rank(n.id());
        Icon icon = view.icon(n);

        // Header - icon and name; a one-line name leaves room for the branch (or capstone/core) below it.
        p.skin("socket.lit", x, y, 24, 24);
        icon.draw(p, x + 4, y + 4);
        if (ThemePainter.inside(mouseX, mouseY, x, y, 24, 24)) tip(tip, n, font);

        class_2561 name = class_2561.method_43471(tree.nodeKey(n.id()));
        List<class_5481> nameLines = font.method_1728(name, w - 28);
        // Only the first two wrapped lines of the name are drawn; anything after is dropped.
        p.line("body", nameLines.get(0), x + 28, y + 2);
        if (nameLines.size() > 1)
            p.line("body", nameLines.get(1), x + 28, y + 11);
        else {
            // Capstone wins over branch; a node with no branch reads as core.
            class_2561 sub = n.capstone()
                    ? class_2561.method_43471("fantasy.skill.card.capstone")
                    : n.branch().map(b -> class_2561.method_43471(tree.branchKey(b)))
                            .orElse(class_2561.method_43471("fantasy.skill.card.core"));
            p.text("dim", p.fit("dim", sub, w - 28), x + 28, y + 13);
        }

        // counts: how deep you have gone next to how much it takes
        int cy = y + 28;
        int costW = 0;
        // Fully learned uses the learned rank, not the planned one, so a planned unlearn still
        // shows the check here.
        if (have >= n.maxRank()) {
            p.icon(UiIcon.CHECK_SMALL, x, cy + 2);
            costW = 10 + p.text("good", class_2561.method_43471("fantasy.skill.learned_all"), x + 10, cy);
        } else {
            // Points as small gems, drawn not spelled: the pool you are spending from.
            for (int i = 0; i < Math.min(6, n.cost()); i++)
                p.icon(i < pointsLeft ? UiIcon.GEM_SMALL : UiIcon.GEM_EMPTY_SMALL, x + i * 10, cy);
            // At most six gems are drawn: cost 8 shows 6 gems, 60 pixels wide, filled up to
            // `pointsLeft`.
            costW = Math.min(6, n.cost()) * 10;
            if (ThemePainter.inside(mouseX, mouseY, x, cy, costW, 9))
                tip.compact().line(class_2561.method_43469(n.cost() == 1 ? "fantasy.skill.cost" : "fantasy.skill.cost_points", n.cost()),
                        pointsLeft >= n.cost() ? "tooltip" : "bad");
        }
        // What this screen is doing to it, beside what you already have.
        String tag = rank > have ? "picked" : rank < have ? "bad" : "dim";
        class_2561 change = rank > have
                ? class_2561.method_43469("fantasy.skill.picked_short", rank - have)
                : rank < have
                        ? class_2561.method_43469("fantasy.skill.unlearning", have - rank)
                        : n.maxRank() > 1 ? class_2561.method_43469("fantasy.skill.card.rank", have, n.maxRank()) : null;
        // Fitted to the space left of the gems, so the two never overlap.
        if (change != null)
            p.textRight(tag, p.fit(tag, change, w - costW - 4), x + w, cy);

        p.skin("divider", x, y + HEADER, w, 2);
        cy = y + HEADER + 5;

        // Gates: the level and the required nodes while ranks are left to take, then the nodes it rules out.
        if (rank < n.maxRank()) {
            if (n.level() > 1) {
                boolean met = level >= n.level();
                class_2561 chip = class_2561.method_43469("fantasy.profile.ability.lv", n.level());
                int cw = 16 + font.method_27525(chip);
                p.skin(met ? "chip.good" : "chip.bad", x, cy, cw, CHIP_H);
                p.icon(met ? UiIcon.CHECK_SMALL : UiIcon.CROSS_SMALL, x + 3, cy + 4);
                p.text(met ? "good" : "bad", chip, x + 12, cy + 3);
                cy += CHIP_H + 3;
            }
            cy = needs(p, x, cy, w, "fantasy.skill.card.needs", n.requires(), true, bottom, mouseX, mouseY, tip);
            cy = needs(p, x, cy, w, "fantasy.skill.card.needs_one", n.requiresAny(), true, bottom, mouseX, mouseY, tip);
        }
        // Exclusions show at every rank, even when fully taken.
        cy = needs(p, x, cy, w, "fantasy.skill.card.rules_out", List.copyOf(n.excludes()), false, bottom, mouseX, mouseY, tip);

        // Effects, after the gates and before the description.
        cy = effects(p, n, x, cy, w, bottom);

        // The description gets the leftover space, wrapped once per width and cached.
        String key = tree.nodeKey(n.id()) + ".desc";
        // The key holds the node and the width, because wrapping depends on both. A missing
        // description caches an empty list, so the lookup is not repeated.
        List<class_5481> lines = memo.computeIfAbsent("desc|" + n.id() + "|" + w, k -> {
            class_2561 description = class_2561.method_48321(key, "");
            // With the empty fallback, a node without a description key draws nothing.
            return description.getString().isEmpty() ? List.of()
                    : font.method_1728(description.method_27661().method_27692(class_124.field_1056), w);
        });
        for (class_5481 line : lines) {
            if (cy + 9 > bottom) break;
            p.line("desc", line, x, cy);
            cy += 9;
        }
    }

    /// A gate: a header and a row of sockets for the listed nodes, each marked by whether it is planned.
    /// Nothing is drawn when the list is empty or the header and one row do not fit.
    private int needs(ThemePainter p, int x, int y, int w, String header,
                             List<String> ids, boolean required, int bottom, int mouseX, int mouseY, Tip tip) {
        // 28 is the 10-pixel header plus one 18-pixel socket row. If that cannot fit above
        // `bottom`, nothing is drawn and `y` is returned as it was.
        if (ids.isEmpty() || y + 28 > bottom) return y;
        p.text("dim", p.fit("dim", class_2561.method_43471(header), w), x, y);
        // At least one per row, so `i % perRow` never divides by zero on a very narrow pane. The
        // last socket needs no trailing gap, hence `w + 2`: w = 118 gives 120 / 20 = 6 sockets.
        int perRow = Math.max(1, (w + 2) / STEP);
        int sy = y + 10;
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0 && i % perRow == 0) {
                sy += STEP;
                // Later rows stop once a socket would cross `bottom`.
                if (sy + SOCKET > bottom) break;
            }
            String id = ids.get(i);
            int sx = x + i % perRow * STEP;
            // A copy of `sy`, because `sy` is reassigned and the lambda below needs a value that
            // does not change.
            int socketY = sy;
            // Marked from the planned allocation, not the learned one, so the sockets show the
            // state after this screen's changes.
            boolean isPlanned = planned.has(id);
            p.skin(isPlanned ? "socket.lit" : "socket", sx, socketY, SOCKET, SOCKET);
            tree.node(id).ifPresent(n -> view.icon(n).draw(p, sx + 1, socketY + 1));
            // Green only where it is what is asked: a forbidden skill you still keep is a mark, not a relief.
            p.canvas().inFrontOfItem(() -> {
                if (isPlanned) p.icon(required ? UiIcon.CHECK_SMALL : UiIcon.CROSS_SMALL, sx + SOCKET - 7, socketY + SOCKET - 6);
                else p.skin("socket_overlay", sx, socketY, SOCKET, SOCKET, p.color("open_overlay"));
            });
            if (ThemePainter.inside(mouseX, mouseY, sx, socketY, SOCKET, SOCKET)) {
                tip.compact().title(tree.node(id).map(view::icon).orElse(MountIcons.ABILITY), class_2561.method_43471(tree.nodeKey(id)));
                tip.line(Icon.of(isPlanned ? (required ? UiIcon.CHECK_SMALL : UiIcon.CROSS_SMALL) : UiIcon.LOCK_SMALL),
                        class_2561.method_43471(isPlanned ? "fantasy.skill.card.learned" : "fantasy.skill.card.not_learned"),
                        isPlanned == required ? "good" : "bad");
            }
        }
        return sy + SOCKET + 3;
    }

    /// The effects, in two columns of chips where they are stats and full-width wrapped lines where
    /// they are not.
    private int effects(ThemePainter p, SkillNode n, int x, int y, int w, int bottom) {
        class_327 font = p.font();
        // Two columns with a 2-pixel gap: w = 120 gives 59 each, and the second starts at x + 61.
        int col = (w - 2) / 2;
        int chipColumn = 0;
        int sy = y;
        for (SkillEffect e : n.effects()) {
            // Stops once another chip row (13 plus spacing) would cross `bottom`.
            if (sy + 14 > bottom) break;
            if (e instanceof SkillEffect.Stat s) {
                int ex = x + chipColumn * (col + 2);
                // Multi-rank nodes show the per-rank amount and the rank count, like `+5% ×3`.
                String scale = n.maxRank() > 1 ? "\u00D7" + n.maxRank() : "";
                class_2561 value = class_2561.method_43470(amount(s.perRank()) + scale);
                p.skin("chip.effect", ex, sy, col, CHIP_H);
                // Frozen copy of `sy` for the lambda, since `sy` moves on after each row.
                int chipY = sy;
                // Half-size stat icon at the chip's corner.
                p.canvas().scaled(ex + 2, chipY + 2, 0.5f, () -> MountIcons.stat(s.stat()).draw(p, 0, 0));
                p.text("chip_effect", p.fit("chip_effect", value, col - 14), ex + 12, sy + 3);
                chipColumn++;
                if (chipColumn == 2) { chipColumn = 0; sy += CHIP_H + 2; }
                continue;
            }
            // A text effect after a half-filled chip row closes that row first, so the text starts
            // full width below it.
            if (chipColumn != 0) { chipColumn = 0; sy += CHIP_H + 2; }
            Icon icon = effectIcon(e);
            for (class_5250 line : ProfileText.effect(e, n.maxRank() > 1)) {
                List<class_5481> wrapped = font.method_1728(line, w - 10);
                // Wrapped lines stop at `bottom`. The icon goes only beside the first line of each
                // wrapped effect line.
                for (int i = 0; i < wrapped.size() && sy + 9 <= bottom; i++, sy += 9) {
                    if (i == 0) {
                        // Frozen copy of `sy` for the lambda, since the loop advances `sy`.
                        int icy = sy;
                        p.canvas().scaled(x, icy, 0.5f, () -> icon.draw(p, 0, 0));
                    }
                    p.line("effect", wrapped.get(i), x + 10, sy);
                }
            }
            sy += 2;
        }
        // A lone chip left in the first column still takes its row height.
        if (chipColumn != 0) sy += CHIP_H + 2;
        return sy + 2;
    }

    /// `+10% +3` - percent and flat together, each signed; a zero part is left out.
    static String amount(StatBonus bonus) {
        String percent = bonus.percent() != 0 ? ProfileText.signed(bonus.percent()) + "%" : "";
        String flat = bonus.flat() != 0 ? ProfileText.signed(bonus.flat()) : "";
        // Both parts zero gives an empty string.
        return percent.isEmpty() ? flat : flat.isEmpty() ? percent : percent + " " + flat;
    }

    /// The icon for an effect's subject: the stat's, the ability's, or a plain feather for anything else.
    Icon effectIcon(SkillEffect e) {
        if (e instanceof SkillEffect.Stat s) return MountIcons.stat(s.stat());
        if (e instanceof SkillEffect.Grant g) return MountIcons.ability(g.entry());
        if (e instanceof SkillEffect.Ability a) {
            // Match the ability by id or display name, else fall back to the generic mark.
            for (AbilitySpec ab : abilities)
                if (ab.id().equals(a.ability()) || ab.display().equals(a.ability()))
                    return MountIcons.ability(ab);
            return MountIcons.ABILITY;
        }
        return Icon.vanilla("feather");
    }

    void tip(Tip tip, SkillNode n, class_327 font) {
        int have = learned.rank(n.id());
        int rank = planned.rank(n.id());
        tip.compact().title(view.icon(n), class_2561.method_43471(tree.nodeKey(n.id())));
        n.branch().ifPresent(b -> tip.line(class_2561.method_43471(tree.branchKey(b)), "tooltip_dim"));
        if (n.capstone()) tip.line(Icon.of(UiIcon.POINT), class_2561.method_43471("fantasy.skill.capstone"), "accent");

        // State: where you are, what this picks, what it costs - and whether you can.
        if (n.maxRank() > 1)
            tip.line(class_2561.method_43469("fantasy.skill.rank", rank, n.maxRank()), "tooltip_dim");
        else if (have > 0)
            tip.line(Icon.of(UiIcon.CHECK_SMALL), class_2561.method_43471("fantasy.skill.learned_all"), "good");
        if (rank > have)
            tip.line(Icon.of(UiIcon.PLUS), class_2561.method_43469("fantasy.skill.picked", rank - have), "picked");
        else if (rank < have)
            tip.line(Icon.of(UiIcon.MINUS), class_2561.method_43469("fantasy.skill.unlearning", have - rank), "bad");
        else if (have > 0 && mayUnlearn)
            // Learned and unchanged, with unlearning allowed: hint that it can be undone.
            tip.line(class_2561.method_43471("fantasy.skill.unlearn_hint"), "tooltip_dim");
        if (rank < n.maxRank()) {
            tip.line(Icon.of(UiIcon.GEM_SMALL), class_2561.method_43469(n.cost() == 1 ? "fantasy.skill.cost" : "fantasy.skill.cost_points", n.cost()),
                    pointsLeft >= n.cost() ? "tooltip" : "bad");
            if (n.level() > 1) {
                boolean met = level >= n.level();
                tip.line(Icon.of(met ? UiIcon.CHECK_SMALL : UiIcon.LOCK_SMALL),
                        class_2561.method_43469("fantasy.skill.needs_level", n.level()), met ? "good" : "bad");
            }
            if (!n.requires().isEmpty()) {
                // `requires` needs every node planned; `requiresAny` below needs just one.
                boolean met = n.requires().stream().allMatch(planned::has);
                tip.line(Icon.of(met ? UiIcon.CHECK_SMALL : UiIcon.LOCK_SMALL),
                        class_2561.method_43469("fantasy.skill.requires", names(n.requires())), met ? "good" : "bad");
            }
            if (!n.requiresAny().isEmpty()) {
                boolean met = n.requiresAny().stream().anyMatch(planned::has);
                tip.line(Icon.of(met ? UiIcon.CHECK_SMALL : UiIcon.LOCK_SMALL),
                        class_2561.method_43469("fantasy.skill.requires_any", names(n.requiresAny())), met ? "good" : "bad");
            }
            // Without a check function no unlock reason is asked for; only the owner_only line is
            // shown.
            if (check == null)
                tip.line(class_2561.method_43471("fantasy.skill.owner_only"), "tooltip_dim");
            else {
                UnlockCheck why = check.apply(n);
                // Level, points and requirements are already covered by the lines above; any other
                // reason is said here.
                if (why != UnlockCheck.OK && why != UnlockCheck.LEVEL_TOO_LOW
                        && why != UnlockCheck.NOT_ENOUGH_POINTS && why != UnlockCheck.REQUIRES)
                    tip.line(Icon.of(UiIcon.CROSS_SMALL), class_2561.method_43471(why.translationKey()), "bad");
            }
        }
        if (!n.excludes().isEmpty()) {
            // Red if any excluded node is planned, otherwise accent as a warning.
            boolean conflict = n.excludes().stream().anyMatch(planned::has);
            tip.line(Icon.of(UiIcon.CROSS_SMALL), class_2561.method_43469("fantasy.skill.excludes", names(List.copyOf(n.excludes()))),
                    conflict ? "bad" : "accent");
        }
        for (SkillEffect e : n.effects()) {
            Icon effectIcon = effectIcon(e);
            for (class_5250 line : ProfileText.effect(e, n.maxRank() > 1)) tip.line(effectIcon, line, "tooltip_effect");
        }
        class_2561 desc = class_2561.method_48321(tree.nodeKey(n.id()) + ".desc", "");
        if (!desc.getString().isEmpty())
            tip.lines(ProfileText.wrap(font, desc, 180, class_124.field_1056), "tooltip_dim");
    }

    private class_2561 names(List<String> ids) {
        class_5250 all = class_2561.method_43473();
        for (int i = 0; i < ids.size(); i++) {
            // Comma only between entries, never leading or trailing.
            if (i > 0) all.method_27693(", ");
            all.method_10852(class_2561.method_43471(tree.nodeKey(ids.get(i))));
        }
        return all;
    }
}
