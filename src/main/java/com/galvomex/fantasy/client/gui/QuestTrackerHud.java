package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.QuestClient;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.core.quest.QuestWhere;
import com.galvomex.fantasy.core.quest.TrackerSize;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.HeadingRibbon;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.PixelScale;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.quest.LevelPlace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/**
 * The on-screen tracker for the followed quest and any waiting letters: the quest's icon and title,
 * the stage, its objectives, and the way to where they are done. It can be placed, resized, hidden
 * and minimised.
 */
public final class QuestTrackerHud {
    public static final int WIDTH = 172;
    /** The width it drops to when minimised. */
    public static final int MINI_WIDTH = 150;
    /** Height of the sample drawn while there is nothing to track. */
    private static final int SAMPLE_H = 40;

    private static final int PAD = 4;
    private static final int LINE_H = 10;
    private static final int HEADER_H = 16;
    private static final int RIBBON_GAP = 1;
    /** Width text lines are wrapped to. */
    private static final int TEXT_W = 152;

    private QuestTrackerHud() {}

    private enum Mark { NONE, OPEN, MET, UNMET }

    /**
     * A progress below 0 means no bar; ribbon adds the direction strip under the row.
     */
    private record Row(Mark mark, class_5481 text, String role, float progress,
            int indent, int gapAfter, class_2561 right, boolean ribbon) {
        Row(Mark mark, class_5481 text, String role, float progress, int indent, int gapAfter) {
            this(mark, text, role, progress, indent, gapAfter, NO_RIGHT, false);
        }

        Row(Mark mark, class_5481 text, String role, float progress, int indent, int gapAfter,
                class_2561 right) {
            this(mark, text, role, progress, indent, gapAfter, right, false);
        }
    }

    /** Where the tracker points; marker when a distance is shown, biome when it leads to a biome. */
    private record Way(QuestSite site, boolean marker, boolean biome) {}

    /**
     * Rows and views test for "no right-hand text" by identity against this instance, so an empty
     * text made elsewhere still counts as present and takes a gap.
     */
    private static final class_2561 NO_RIGHT = class_2561.method_43473();

    private record View(boolean minimized, boolean header, class_1799 icon,
            class_2561 title, class_2561 right, List<Row> rows, int width, int height,
            boolean letters, Optional<Way> way) {
        /**
         * Width 0 marks the empty view; nothing is drawn for it.
         */
        static final View NONE = new View(false, false, class_1799.field_8037,
                class_2561.method_43473(), NO_RIGHT, List.of(), 0, 0, false, Optional.empty());
    }

    private static View view = View.NONE;
    private static class_2561 fittedTitle = class_2561.method_43473();
    private static View fittedView;
    private static Object fittedTheme;
    private static int ticks;

    public static boolean shown() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER);
    }

    public static boolean minimized() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_MINIMIZED);
    }

    public static TrackerSize trackerSize() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_SIZE);
    }

    public static void setTrackerSize(TrackerSize size) {
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER_SIZE, size);
    }

    /** The factor the tracker is drawn at, from its size setting and the window's GUI scale. */
    public static float scale() {
        return trackerSize().scale(class_310.method_1551().method_22683().method_4495());
    }

    /** A length at the current scale. */
    public static int scaled(int length) { return scaled(length, scale()); }

    /** {@link #scaled} against a factor already taken. */
    private static int scaled(int length, float scale) {
        return PixelScale.length(length, scale);
    }

    public static HudAnchor anchor() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_ANCHOR);
    }

    public static void setShown(boolean shown) {
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER, shown);
    }

    public static void setMinimized(boolean minimized) {
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER_MINIMIZED, minimized);
    }

    public static void place(HudAnchor anchor, int offsetX, int offsetY) {
        // Offsets are held to within 4000 either way before they are stored.
        int most = 4000;
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER_ANCHOR, anchor);
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER_X, Math.max(-most, Math.min(most, offsetX)));
        FantasyConfigs.client().set(FantasySettings.Client.QUEST_TRACKER_Y, Math.max(-most, Math.min(most, offsetY)));
    }

    /** Its box on a screen of this size, at a size actually about to be drawn. */
    public static int[] box(int screenW, int screenH, int w, int h) {
        HudAnchor anchor = anchor();
        int x = anchor.x(FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_X).intValue(), w, screenW);
        int y = anchor.y(FantasyConfigs.client().get(FantasySettings.Client.QUEST_TRACKER_Y).intValue(), h, screenH);
        return new int[] { x, y, w, h };
    }

    /** Whether a distance marker points to a site rather than a biome. */
    public static boolean pointsTheWay() {
        return view.way().filter(way -> way.marker() && !way.biome()).isPresent();
    }

    /** Whether the way is a biome being walked toward rather than an exact place. */
    public static boolean pointsToABiome() {
        return view.way().filter(way -> way.marker() && way.biome()).isPresent();
    }

    /** Whether letters are waiting to be read. */
    public static boolean tellsOfLetters() {
        return view.letters();
    }

    /** The size this tracker will be drawn at — placement reads the box against this. */
    public static int[] placedSize() {
        int[] size = size();
        // With nothing to show, the sample's size stands in.
        return size[0] == 0 ? new int[] { scaled(WIDTH), scaled(SAMPLE_H) } : size;
    }

    public static int[] size() {
        View shown = view;
        float scale = scale();
        return new int[] { scaled(shown.width(), scale), scaled(shown.height(), scale) };
    }

    /** How many pixels the widest line goes past what the window holds, if any. */
    public static int overrun() {
        View shown = view;
        class_327 font = class_310.method_1551().field_1772;
        int worst = 0;
        for (Row row : shown.rows()) {
            // Measured the way the painter spends it: pad, indent, text, then a gap and the
            // right-hand text.
            int right = row.right() == NO_RIGHT ? 0 : font.method_27525(row.right()) + 6;
            // Measured in unscaled units against the view's width less the right pad; the result
            // never drops below 0 since worst starts there. Width 172, indent 10, text 156 gives
            // 174 - 168 = 6.
            int spent = PAD + row.indent() + font.method_30880(row.text()) + right;
            worst = Math.max(worst, spent - (shown.width() - PAD));
        }
        return worst;
    }

    /** Rebuilds the view each tick. */
    public static void tick(class_310 minecraft) {
        // Counted even without a player; it drives the ribbon and letter pulses.
        ticks++;
        class_746 player = minecraft.field_1724;
        if (player == null || !ClientQuests.enabled()) {
            view = View.NONE;
            return;
        }
        view = build(minecraft.field_1772, player, minimized());
    }

    private static View build(class_327 font, class_746 player, boolean mini) {
        List<QuestLog.Letter> waiting = QuestClient.lettersCome()
                ? QuestText.showableLetters() : List.of();
        int letters = waiting.size();
        Optional<QuestDefinition> quest = ClientQuests.log().tracked()
                .flatMap(id -> QuestText.book().get(id));
        Optional<QuestProgress> progress = quest.flatMap(q -> ClientQuests.log().progress(q.id()));
        // View.NONE has width 0, which is what size(), onScreen() and draw() read as nothing to
        // show.
        if ((quest.isEmpty() || progress.isEmpty()) && letters == 0) {
            return View.NONE;
        }

        List<Row> rows = new ArrayList<>();
        if (letters > 0) {
            // Keeps each writer once, in the order met; more than one switches to the notice that
            // names nobody.
            Set<Id> writers = new LinkedHashSet<>();
            waiting.forEach(item -> QuestText.writer(item).ifPresent(writers::add));
            class_2561 journalKey = class_2561.method_43472("key.fantasy.quest_journal");
            class_2561 notice = writers.size() > 1
                    ? class_2561.method_43469("fantasy.quest.tracker.letters_many",
                            class_2561.method_43473(), letters, journalKey)
                    : class_2561.method_43469(letters == 1 ? "fantasy.quest.tracker.letter" : "fantasy.quest.tracker.letters",
                            writers.stream().findFirst().map(QuestText::speakerName)
                                    .orElse(class_2561.method_43473()),
                            letters, journalKey);
            if (mini) {
                // One line, shortened rather than wrapped: the minimised reading does not wrap.
                class_2561 line = fit(font, notice, 130);
                rows.add(new Row(Mark.NONE, line.method_30937(), "hud_title", -1, PAD + 8, 0));
            } else {
                for (class_5481 line : font.method_1728(notice, TEXT_W)) {
                    rows.add(new Row(Mark.NONE, line, "hud_title", -1, PAD + 8, 0));
                }
            }
            // A gap between the letters and the quest below them.
            if (quest.isPresent() && progress.isPresent()) {
                // rows holds the notice's lines here; only its last gets the 3-pixel gap.
                rows.set(rows.size() - 1, withGap(rows.get(rows.size() - 1), 3));
            }
        }
        // Letters only: no header, no quest icon row, no way.
        if (quest.isEmpty() || progress.isEmpty()) {
            int width = mini ? MINI_WIDTH : WIDTH;
            return new View(mini, false, new class_1799(class_1802.field_8674),
                    class_2561.method_43473(), NO_RIGHT, rows,
                    width, height(rows, false, false), letters > 0, Optional.empty());
        }
        QuestDefinition q = quest.get();
        QuestProgress p = progress.get();
        // Clamped so a progress stage past the end shows the last stage: with 3 stages and
        // p.stage() of 5, index 2 is used and the number reads "3/3".
        int stageIndex = Math.min(p.stage(), q.stages().size() - 1);
        QuestStage stage = q.stage(stageIndex);
        class_2561 stageNumber = class_2561.method_43470((stageIndex + 1) + "/" + q.stages().size());

        if (mini) {
            // Minimised: the quest's title, with the first open objective's count or the stage number.
            QuestObjective first = firstOpen(stage, p);
            int index = stage.objectives().indexOf(first);
            // The count is capped at the goal, so 7 of 5 reads "5/5".
            class_2561 right = first.type().counted()
                    ? class_2561.method_43470(Math.min(p.count(index), first.goal()) + "/" + first.goal())
                    : stageNumber;
            return new View(true, true, QuestText.icon(q), QuestText.title(q.id()), right,
                    rows, MINI_WIDTH, height(rows, true, true), letters > 0, Optional.empty());
        }

        // The stage's title, with its number on the right.
        class_2561 stageTitle = QuestText.stageTitle(q.id(), stage);
        // Room for the stage title beside its number: with the number 15 pixels wide, 172 - 8 - 15
        // - 6 = 143.
        int maxLine = WIDTH - PAD * 2 - font.method_27525(stageNumber) - 6;
        stageTitle = fit(font, stageTitle, maxLine);
        rows.add(new Row(Mark.NONE, stageTitle.method_30937(), "hud", -1, 0, 2, stageNumber));

        long gameTime = QuestText.gameTime();
        Optional<Way> way = Optional.empty();
        Optional<QuestLead> lead = QuestText.lead(q, p, player);
        for (int i = 0; i < stage.objectives().size(); i++) {
            QuestObjective objective = stage.objectives().get(i);
            int count = p.count(i);
            boolean done = count >= objective.goal();
            // Capped at three lines.
            List<class_5481> lines = wrap(font, QuestText.objective(q, stage, objective, count),
                    150, 3);
            for (int l = 0; l < lines.size(); l++) {
                // The mark rides the objective's first line and its bar the objective's last.
                Mark mark = l > 0 ? Mark.NONE : (done ? Mark.MET : Mark.OPEN);
                String role = done ? "hud_good" : "hud";
                rows.add(new Row(mark, lines.get(l), role, -1, 10, 0));
            }
            // The bar replaces the objective's last line, so on a one-line objective that row
            // keeps its mark as well.
            if (objective.type().counted() && !done) {
                // Counted and not done: a bar shows how far along it is.
                Row bar = rows.get(rows.size() - 1);
                rows.set(rows.size() - 1, new Row(bar.mark(), bar.text(), "hud",
                        Math.min(1f, (float) count / objective.goal()), 10, 0));
            }
            if (!done) {
                // Hidden objectives get a hint once it is due.
                if (objective.hidden() && QuestText.hintShown(objective, p, gameTime)) {
                    for (class_5481 line : font.method_1728(class_2561.method_43469(
                            "fantasy.quest.hint", QuestText.hint(q, stage, objective)), 140)) {
                        rows.add(new Row(Mark.NONE, line, "hud_dim", -1, 20, 0));
                    }
                }
                guide(font, rows, objective.where(), q, player);
                // The lead's way goes under the objective it belongs to.
                if (lead.isPresent() && lead.get().objective() == i) {
                    way = Optional.of(leadRow(font, rows, lead.get(), player));
                }
            }
        }

        // While the stage's encounter is under way, point to its site.
        int encounter = encounterIndex(stage);
        // Shown only while the server also has encounters turned on.
        boolean encounterOpen = stage.encounterUnderWay(p.counts())
                && FantasyConfigs.server().get(FantasySettings.Server.QUESTS_ENCOUNTERS);
        if (encounterOpen && p.site().isPresent()) {
            QuestSite site = p.site().get();
            class_2561 name = QuestText.siteName(stage.objectives().get(encounter));
            Optional<Bearing> bearing = QuestText.bearing(site, player);
            // At 6.0 or more the site gets a distance and ribbon; nearer than that, or with no
            // bearing, it is described in words.
            if (bearing.isPresent() && bearing.get().distance() >= 6.0) {
                // Far off: the site's name, its distance, and a ribbon beneath.
                class_2561 distance = QuestText.distance(bearing.get());
                int room = WIDTH - 2 * PAD - font.method_27525(distance) - 6;
                rows.add(new Row(Mark.NONE, fit(font, name, room).method_30937(),
                        "hud_title", -1, 0, 0, distance, true));
                way = Optional.of(new Way(site, true, false));
            } else {
                // Close or without a bearing: directions in words.
                List<class_5481> lines = wrap(font, QuestText.direction(site, player, name), WIDTH - 2 * PAD, 3);
                for (int l = 0; l < lines.size(); l++) {
                    // Only the last line carries the ribbon, and only when a bearing exists to
                    // draw it from.
                    rows.add(new Row(Mark.NONE, lines.get(l), "hud_title", -1, 0, 0, NO_RIGHT,
                            l == lines.size() - 1 && bearing.isPresent()));
                }
                // Marker is false here, so no distance is claimed; with no bearing there is no way
                // at all.
                way = bearing.map(b -> new Way(site, false, false));
            }
        } else if (encounterOpen && way.isEmpty()) {
            // No site known yet: ask to search for it.
            for (class_5481 line : font.method_1728(class_2561.method_43469(
                    "fantasy.quest.site.search", QuestText.siteName(stage.objectives().get(encounter))),
                    TEXT_W)) {
                rows.add(new Row(Mark.NONE, line, "hud_dim", -1, 0, 0));
            }
        }
        return new View(false, true, QuestText.icon(q), QuestText.title(q.id()), NO_RIGHT,
                rows, WIDTH, height(rows, false, true), letters > 0, way);
    }

    /** Adds the row pointing to the lead's place and returns the way it shows. */
    private static Way leadRow(class_327 font, List<Row> rows, QuestLead lead, class_746 player) {
        if (QuestText.overLead(lead, player)) {
            // Over the lead, its height is shown instead of a distance.
            class_2561 height = fit(font, QuestText.leadHeight(lead, player), WIDTH - 2 * PAD);
            rows.add(new Row(Mark.NONE, height.method_30937(), "hud_title", -1, 0, 0, NO_RIGHT, true));
            // Marker is false, so neither pointsTheWay nor pointsToABiome holds while over the
            // lead.
            return new Way(lead.place(), false, true);
        }
        // Expects a bearing to the lead's place here; an empty one throws.
        class_2561 distance = QuestText.distance(QuestText.bearing(lead.place(), player).orElseThrow());
        int room = WIDTH - 2 * PAD - font.method_27525(distance) - 6;
        // The lead's name if it fits, else the biome's name.
        class_2561 nearest = QuestText.leadName(lead);
        // The biome's name is the fallback, and it is still fitted since it may not fit either.
        class_2561 name = fit(font, font.method_27525(nearest) <= room
                ? nearest : QuestText.biomeName(lead.biome()), room);
        rows.add(new Row(Mark.NONE, name.method_30937(), "hud_title", -1, 0, 0, distance, true));
        // Marker and biome both set: pointsToABiome holds for this way.
        return new Way(lead.place(), true, true);
    }

    /**
     * Wraps the text to at most the given number of lines; what is left over is joined and
     * shortened into the last one.
     */
    private static List<class_5481> wrap(class_327 font, class_2561 text, int width, int maxLines) {
        List<class_5481> lines = font.method_1728(text, width);
        if (lines.size() <= maxLines) {
            return lines;
        }
        // Keeps the first maxLines - 1 wrapped lines and joins every later split part into one
        // fitted line: five lines with a limit of 3 keep two and squeeze parts 2 to 4 into the
        // third.
        List<class_5481> kept = new ArrayList<>(lines.subList(0, maxLines - 1));
        StringBuilder rest = new StringBuilder();
        List<class_5348> parts = font.method_27527().method_27495(text, width,
                class_2583.field_24360);
        for (int k = maxLines - 1; k < parts.size(); k++) {
            rest.append(rest.isEmpty() ? "" : " ").append(parts.get(k).getString().strip());
        }
        // The joined rest is a plain literal, so its styles are not carried over.
        kept.add(fit(font, class_2561.method_43470(rest.toString()), width).method_30937());
        return kept;
    }

    /** The text, cut with an ellipsis if it is wider than the room. */
    private static class_2561 fit(class_327 font, class_2561 text, int room) {
        if (font.method_27525(text) <= room) {
            return text;
        }
        // Cuts to the room less the ellipsis's own width and strips trailing spaces so none sits
        // before "..."; the result is a plain literal without the text's style.
        return class_2561.method_43470(font.method_27527()
                .method_27494(text.getString(), room - font.method_1727("..."), class_2583.field_24360)
                .stripTrailing() + "...");
    }

    /** Rows for the parts of where an objective is to be done, each marked met or not. */
    private static void guide(class_327 font, List<Row> rows, QuestWhere where,
            QuestDefinition quest, class_746 player) {
        if (where.anywhere()) {
            return;
        }
        // Each part is listed in the order the returned map gives.
        Map<QuestWhere.Part, Boolean> met = where.check(LevelPlace.of(player), quest);
        for (var part : met.entrySet()) {
            Optional<class_5250> text = QuestText.whereLine(part.getKey(), where, quest);
            if (text.isEmpty()) {
                continue;
            }
            List<class_5481> lines = wrap(font, text.get(), TEXT_W - 12, 4);
            for (int l = 0; l < lines.size(); l++) {
                // The met or unmet mark goes on the part's first line only.
                Mark m = l > 0 ? Mark.NONE : (part.getValue() ? Mark.MET : Mark.UNMET);
                rows.add(new Row(m, lines.get(l), part.getValue() ? "hud_good" : "hud_dim", -1, 20, 0));
            }
        }
    }

    private static void mark(ThemePainter p, Row row, int x, int y) {
        switch (row.mark()) {
            case OPEN -> QuestMarks.bullet(p, row.role(), x, y);
            case MET -> icon(p, UiIcon.CHECK_SMALL, x, y);
            case UNMET -> icon(p, UiIcon.CROSS_SMALL, x, y);
            default -> {}
        }
    }

    /** A small icon centred in the mark's 7-pixel cell. */
    private static void icon(ThemePainter p, UiIcon icon, int x, int y) {
        // A 5-pixel icon sits 1 pixel in from each side.
        int dx = x + (7 - icon.width()) / 2;
        int dy = y + (7 - icon.height()) / 2;
        p.icon(icon, dx, dy);
    }

    private static Row withGap(Row row, int gap) {
        return new Row(row.mark(), row.text(), row.role(), row.progress(),
                row.indent(), gap, row.right(), row.ribbon());
    }

    /**
     * Falls back to the first objective when every one is met, so the minimised reading always has
     * one to show.
     */
    private static QuestObjective firstOpen(QuestStage stage, QuestProgress progress) {
        for (int i = 0; i < stage.objectives().size(); i++) {
            if (progress.count(i) < stage.objectives().get(i).goal()) {
                return stage.objectives().get(i);
            }
        }
        return stage.objectives().get(0);
    }

    /** The index of the stage's first encounter objective, or -1 if it has none. */
    private static int encounterIndex(QuestStage stage) {
        // Only the first encounter objective is pointed to.
        List<Integer> indexes = stage.encounterIndexes();
        return indexes.isEmpty() ? -1 : indexes.get(0);
    }

    private static int height(List<Row> rows, boolean mini, boolean header) {
        // This must add up exactly as paint() advances cy, or the tile and its contents part: a
        // full header view with one plain row and one barred row is 8 + 18 + 10 + 13 = 49.
        int h = 2 * PAD + (header ? HEADER_H + (mini ? 0 : 2) : 0);
        for (Row row : rows) {
            // Each row is a line, plus 3 under a bar, plus the ribbon's gap and 10-pixel strip,
            // plus its own trailing gap.
            h += LINE_H + (row.progress() >= 0f ? 3 : 0)
                    + (row.ribbon() ? RIBBON_GAP + 10 : 0) + row.gapAfter();
        }
        return h;
    }

    // ------------------------------------------------------------------ Drawing

    /** Draws itself at its anchored place on the HUD. */
    public static void render(GuiCanvas canvas) {
        class_310 minecraft = class_310.method_1551();
        onScreen(minecraft, canvas.width(), canvas.height())
                .ifPresent(box -> draw(new ThemePainter(canvas, minecraft.field_1772), box[0], box[1]));
    }

    /** Whether — and at what place — the reading can be laid out on this screen right now. */
    public static Optional<int[]> onScreen(class_310 minecraft, int screenW, int screenH) {
        // Not while the HUD is hidden, quests are quiet or the HUD editor is open.
        if (minecraft.field_1724 == null || ClientState.hudHidden(minecraft)
                || !shown() || view.width() == 0 || QuestClient.quiet
                || ClientState.screen(minecraft) instanceof HudEditorScreen) {
            return Optional.empty();
        }
        int[] size = size();
        return Optional.of(box(screenW, screenH, size[0], size[1]));
    }

    /** Draws the tracker, or a sample when there is nothing to show. */
    static void drawOrSample(ThemePainter p, int x, int y) {
        if (view.width() > 0) {
            draw(p, x, y);
            return;
        }
        p.canvas().scaled(x, y, scale(), () -> {
            p.skin("hud_tile", 0, 0, WIDTH, SAMPLE_H);
            p.text("hud_title", class_2561.method_43471("fantasy.quest.layout.sample_title"), PAD + 2, PAD + 2);
            p.text("hud_dim", class_2561.method_43471("fantasy.quest.layout.sample"), PAD + 2, 20);
        });
    }

    static void draw(ThemePainter p, int x, int y) {
        // Read once so a tick swapping the view cannot mix two views in one frame.
        View shown = view;
        if (shown.width() == 0) {
            return;
        }
        // Painted at the origin inside the scaled transform, so every length within is unscaled.
        p.canvas().scaled(x, y, scale(), () -> paint(p, shown, 0, 0));
    }

    private static void paint(ThemePainter p, View shown, int x, int y) {
        int w = shown.width();
        p.skin("hud_tile", x, y, w, shown.height());
        int cy = y + PAD;

        if (shown.header()) {
            if (!shown.icon().method_7960()) {
                p.item(shown.icon(), x + PAD, cy);
            }
            boolean right = shown.right() != NO_RIGHT;
            int rightW = right ? p.width("hud_dim", shown.right()) : 0;
            // The title is fitted to the room its right side leaves: rebuilt only when the view
            // or the theme changes, not every frame.
            if (fittedView != shown || fittedTheme != p.theme()) {
                // Room left of the right text: pads, 2, the 17 taken by the icon, the right text
                // and a 6-pixel gap; the title starts at PAD + 19 to match.
                fittedTitle = p.fit("hud_title", shown.title(), w - 2 * PAD - 2 - 17 - rightW - 6);
                fittedView = shown;
                fittedTheme = p.theme();
            }
            p.text("hud_title", fittedTitle, x + PAD + 19, cy + 4);
            if (right) {
                p.textRight("hud_dim", shown.right(), x + w - PAD, cy + 4);
            }
            cy += HEADER_H + (shown.minimized() ? 0 : 2);
        }

        class_746 player = class_310.method_1551().field_1724;
        double facing = player != null ? Bearing.facing(player.method_36454()) : 0.0;
        // Aimed at the centre of the site's block column, hence the 0.5; without a player, or with
        // a way that shows no marker, there is no site direction.
        OptionalDouble site = player == null ? OptionalDouble.empty()
                : shown.way().filter(Way::marker)
                        .map(way -> OptionalDouble.of(Bearing.degrees(
                                way.site().x() + 0.5 - player.method_23317(),
                                way.site().z() + 0.5 - player.method_23321())))
                        .orElse(OptionalDouble.empty());
        for (Row row : shown.rows()) {
            int tx = x + PAD + row.indent();
            // The mark's 7-pixel cell ends 2 pixels before the text.
            mark(p, row, tx - 2 - 7, cy + 1);
            boolean facingSite = row.ribbon() && site.isPresent()
                    && HeadingRibbon.facingSite(facing, site.getAsDouble());
            p.line(facingSite ? "hud_good" : row.role(), row.text(), tx, cy);
            if (row.right() != NO_RIGHT) {
                p.textRight("hud_dim", row.right(), x + w - PAD, cy);
            }
            cy += LINE_H;
            if (row.progress() >= 0f) {
                int barW = w - 2 * PAD - row.indent();
                p.skin("progress_track", tx, cy, barW, 2);
                // Rounded, so a 150-pixel bar at 0.75 fills 113; a fill of 0 draws only the track.
                int filled = Math.round(barW * row.progress());
                if (filled > 0) {
                    p.skin("progress_fill", tx, cy, filled, 2);
                }
                cy += 3;
            }
            if (row.ribbon()) {
                cy += RIBBON_GAP;
                QuestRibbon.draw(p, x + PAD, cy, w - 2 * PAD, facing, site,
                        0.5f + 0.5f * (float) Math.sin(ticks * 0.3f));
                cy += 10;
            }
            cy += row.gapAfter();
        }

        // Waiting letters: a pulsing strip along the left edge.
        if (shown.letters()) {
            // Alpha swings between 0.4 and 1.0 of the theme's pulse colour.
            float pulse = 0.5f + 0.5f * (float) Math.sin(ticks * 0.15f);
            p.canvas().fill(x + 1, y + 1, x + 3, y + shown.height() - 1,
                    Argb.fade(p.color("pulse"), 0.4 + 0.6 * pulse));
        }
    }
}
