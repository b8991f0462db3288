/*
 * Shows the mount catalogue as a two-pane browser: a searchable, filterable list on the left and,
 * for the selected mount, a turnable model, fact tiles, trait chips and tabbed pages on the right.
 * Input handlers pass clicks, drags, scrolls and keys to an open skill planner first; otherwise
 * they try the filters, the list, the model controls, the tabs and the page, in that order.
 * Several results are cached against revision counters from the journal, quest log and mount data:
 * the filtered list, the quest seal, the built page, the per-stat scales and the facts. Each is
 * rebuilt lazily when its counter moves. Layout geometry is set in method_25426 and read by both
 * drawing and hit testing, so the two must stay in step. The selection and open tab are kept in
 * static fields, so the next instance opens where the last one closed.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.WorldSettingsClient;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.encyclopedia.MountFacts;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestTrigger;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.ClientJournal;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Holds all per-instance state; only lastSelected and lastTab are static, so they outlive one
 * screen and seed the next one.
 */
public final class EncyclopediaScreen extends class_437 {
    /**
     * Height of one list row in pixels, and also the wheel step for the list and page, so a scroll
     * of 1.0 moves one row (20 px).
     */
    private static final int ROW_H = 20;
    private static final int TAB_H = 18;
    /**
     * Number of method_25393 calls an unlocked entry must stay selected before it is marked seen;
     * select resets the count to zero.
     */
    private static final int SEEN_AFTER_TICKS = 40;

    /**
     * Written by select and method_25432, and read by the constructor as the fallback after a
     * focus and a just-discovered mount.
     */
    private static MountType lastSelected;
    /**
     * Read only when an instance is created, so tab changes take effect in the next screen once
     * they are copied here.
     */
    private static EncyclopediaEntries.Tab lastTab = EncyclopediaEntries.Tab.OVERVIEW;

    /**
     * FOUND keeps entries the journal has unlocked, and TAMED keeps those whose journal entry is
     * tamed. The ordinal also places each button in filterBox.
     */
    private enum Filter { ALL, FOUND, TAMED }

    /**
     * Catalogue order fixes each entry's displayed number (index plus one) and the order of the
     * list before filtering.
     */
    private final List<MountType> catalog = MountCatalog.all();
    /**
     * Filled once in the constructor; passed to the journal's found, tamed, shiny and mastered
     * counts in drawHeader.
     */
    private final Set<Id> catalogIds = new HashSet<>();
    private final MountViewer viewer = new MountViewer();
    private final Tip tip = new Tip();
    /**
     * Handed to the planner on every draw and kept across frames; this class never clears it.
     */
    private final Map<String, List<class_5481>> plannerText = new HashMap<>();
    /** Theme we last themed the search box for; {@code null} = never. */
    private Id searchTheme;

    /** Spawn egg per entry, cached. */
    private final Map<MountType, class_1799> eggs = new HashMap<>();
    /**
     * The filtered view of catalog; an index into this list is a row number for drawing, click hit
     * tests and key navigation.
     */
    private List<MountType> shown = List.of();
    /**
     * Null only when there was no focus, discovery or last selection and the catalogue is empty;
     * draw returns early in that case.
     */
    private MountType selected;

    /** The mount currently selected. */
    public MountType selectedEntry() { return selected; }
    /**
     * Starts from lastTab, so a reopened screen shows the tab that was last open.
     */
    private EncyclopediaEntries.Tab tab = lastTab;
    private Filter filter = Filter.ALL;
    private String query = "";
    /**
     * Recreated on every method_25426 call; the query field carries the text across rebuilds.
     */
    private class_342 search;
    private class_4185 themeButton;
    private class_4185 worldButton;

    /**
     * Pixel offset of the list, held in [0, rows * ROW_H - listViewH()] by clampListScroll.
     */
    private double listScroll;
    /**
     * Set by a press in clicked and cleared together with the other drag flags in released;
     * dragged checks the model, list and content flags in that order.
     */
    private boolean draggingList;
    private boolean draggingContent;
    private boolean draggingModel;

    /** Built for one mount on one tab and rebuilt when any of its inputs change. */
    private EncyclopediaPage page;
    /**
     * The mount, tab and revisions the cached page was built for; page() compares all of them to
     * decide whether to rebuild.
     */
    private MountType pageMount;
    private EncyclopediaEntries.Tab pageTab;
    /**
     * Starts at -1 so the first call of page() always finds a mismatch.
     */
    private int pageJournal = -1;
    /** Seal state the page was built against; empty when there is no seal. */
    private String pageSeal = "";

    /** Mounts revision the page was built against, `-1` when never. */
    private int pageData = -1;

    /** Cached, and re-resolved when the selection or any revision changes. */
    private Optional<QuestDefinition> seal = Optional.empty();
    /**
     * Composite key from the last seal resolution; empty when there is no seal.
     */
    private String sealKey = "";
    /**
     * Whether the taming part of the seal is open; meaningful only while seal is present.
     */
    private boolean tamingOpen;
    /**
     * The selection and revisions the seal was resolved for; -1 starts guarantee the first
     * resolution.
     */
    private MountType sealMount;
    private int sealQuests = -1;
    private int sealJournal = -1;
    private int sealData = -1;

    /** Journal revision the list was last filtered against. */
    private int listJournal = -1;

    /** Per-stat maxima over all mounts, recomputed when the data revision changes. `-1` = not yet. */
    private Map<StatKey, Double> scales;
    /**
     * Data revision the scales were computed for; page() recomputes the scales when this differs.
     */
    private int scalesData = -1;

    /**
     * Non-null while the skill planner overlay is open. It then takes every pointer event, and
     * only Escape among the keys.
     */
    private SkillPlannerOverlay planner;
    /**
     * Incremented on each method_25393 call and added to partial to give a smooth animation clock.
     */
    private int ticks;
    /**
     * Counts calls since the last selection change, for the seen timer.
     */
    private int viewedTicks;
    /**
     * Last partial tick given to draw, reused by finish, ctx and the animations that do not
     * receive it.
     */
    private float partial;

    /**
     * Layout in screen pixels, all assigned in method_25426 and shared by drawing and hit tests.
     */
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int listX;
    private int listW;
    private int listTop;
    private int listBottom;
    private int detailX;
    private int detailW;
    private int bodyTop;
    private int bottom;
    private int modelW;
    private int modelH;
    private int infoX;
    private int infoW;
    private int tabsY;
    private int contentY;
    private int contentH;
    /**
     * Cached facts for the selected mount; facts() rebuilds the record when its key no longer
     * matches.
     */
    private Facts facts;

    /**
     * focus, when present, wins over everything else; the constructor only chooses the selection
     * and collects ids, and the layout waits for method_25426.
     */
    public EncyclopediaScreen(Optional<MountType> focus) {
        super(class_2561.method_43471("fantasy.encyclopedia.title"));
        // Builds the id set once, since the catalogue list is fixed for this instance.
        for (MountType type : catalog) catalogIds.add(type.id());
        /* A requested focus wins, then a just-discovered mount, then the last selection. */
        Optional<MountType> discovered = ClientJournal.takeJustDiscovered().flatMap(MountCatalog::byId);
        // Fallback chain: focus, then the discovered mount, then lastSelected, then the first
        // catalogue entry, else null. Example: no focus, nothing discovered, lastSelected null and
        // a catalogue of three gives catalog.get(0).
        this.selected = focus.or(() -> discovered).orElse(lastSelected != null ? lastSelected
            : catalog.isEmpty() ? null : catalog.get(0));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // At most 500 wide with a 4 px margin per side, but never below 300 even on a narrower
        // window. Example: a width of 420 gives min(412, 500) = 412.
        this.panelW = Math.max(300, Math.min(field_22789 - 8, 500));
        // The same rule with a 300 cap and a 200 floor. Example: a height of 250 gives 242; a
        // height of 150 gives 200, taller than the window.
        this.panelH = Math.max(200, Math.min(field_22790 - 8, 300));
        // Centres the panel; with 420 by 250 and the sizes above, left = 4 and top = 4.
        this.left = (field_22789 - panelW) / 2;
        this.top = (field_22790 - panelH) / 2;
        // bodyTop sits below the 24 px header and bottom keeps an 8 px bottom margin: 28 and 238
        // in the example.
        this.bodyTop = top + 24;
        this.bottom = top + panelH - 8;
        this.listX = left + 8;
        /* Clamped so neither the list nor the detail card gets too narrow. */
        this.listW = Math.max(104, Math.min(140, panelW * 30 / 100));
        this.detailX = listX + listW + 8;
        // The detail card fills the rest up to the 8 px right margin: listX 12 gives detailX 143
        // and detailW 4 + 412 - 8 - 143 = 265.
        this.detailW = left + panelW - 8 - detailX;
        // 40 % of the card clamped to [92, 150]: a card of 265 gives 106.
        this.modelW = Math.max(92, Math.min(150, detailW * 40 / 100));
        // 42 % of the panel height clamped to [84, 124]: a panel of 242 gives 101.
        this.modelH = Math.max(84, Math.min(124, panelH * 42 / 100));
        // The info column sits right of the model: 143 + 106 + 8 = 257, leaving infoW = 151.
        this.infoX = detailX + modelW + 8;
        this.infoW = left + panelW - 8 - infoX;
        // Tabs go 5 px under the model and the page 5 px under the tabs: tabsY 134, contentY 157
        // and contentH 81 in the example.
        this.tabsY = bodyTop + modelH + 5;
        this.contentY = tabsY + TAB_H + 5;
        this.contentH = bottom - contentY;
        // Leaves 34 px above the list for the 14 px search field and the 12 px filter buttons at
        // bodyTop + 18.
        this.listTop = bodyTop + 34;
        this.listBottom = bottom;

        // The box is 10 px tall and inset 4 px so it sits inside the 14 px field skin that
        // drawSearch paints.
        search = new class_342(field_22793, listX + 4, bodyTop + 3, listW - 8, 10, class_2561.method_43471("fantasy.encyclopedia.search"));
        search.method_1858(false);
        search.method_1880(32);
        // Cleared so drawSearch applies the theme colours to this new box on its first draw.
        searchTheme = null;
        // Restores the query, so the box shows the same text the list is filtered by after a
        // rebuild.
        search.method_1852(query);
        // Each edit stores the text and refilters the list at once.
        search.method_1863(text -> { query = text; refilter(); });
        method_37063(search);

        /* An invisible widget for clicks and narration; drawn by hand in drawHeader. */
        themeButton = method_37063(class_4185.method_46430(class_2561.method_43473(), b ->
                ClientState.openScreen(class_310.method_1551(), new ThemeScreen(this)))
            .method_46434(left + panelW / 2, top + 3, 16, 16)
            .method_46435(fallback -> class_4185.method_32602(class_2561.method_43471("fantasy.theme.title")))
            .method_46431());
        themeButton.method_25350(0.0F);
        /* Opens the world settings panel; also drawn by hand in drawHeader. */
        worldButton = method_37063(class_4185.method_46430(class_2561.method_43473(), b ->
                WorldSettingsClient.open(class_310.method_1551(), this))
            .method_46434(left + panelW / 2 - 18, top + 3, 16, 16)
            .method_46435(fallback -> class_4185.method_32602(class_2561.method_43471(PanelText.key("title"))))
            .method_46431());
        worldButton.method_25350(0.0F);
        // Shown only when world settings can be opened; drawHeader recomputes this on every draw.
        worldButton.field_22764 = WorldSettingsClient.access(class_310.method_1551()).opens();

        // Filters first so that revealSelected finds the selection's row in the current list.
        refilter();
        revealSelected();
        // A locked entry gives the viewer null, so nothing is modelled for it.
        viewer.show(unlocked() ? selected : null);
        // A planner open before the rebuild survives it; it is laid out for the new size and the
        // newly created widgets are hidden again.
        if (planner != null) {
            planner.layout(field_22789, field_22790);
            /* Widgets under the planner stay hidden. */
            search.field_22764 = false;
            themeButton.field_22764 = false;
        }
    }

    private void refilter() {
        // An empty or blank query makes needle empty, which keeps every entry that passes the
        // filter.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<MountType> next = new ArrayList<>();
        for (MountType type : catalog) {
            // Both flags are read per entry from the journal; a missing entry counts as not tamed.
            boolean unlocked = ClientJournal.unlocked(type.id());
            boolean tamed = ClientJournal.journal().entry(type.id()).map(RiderJournal.Entry::tamed).orElse(false);
            if (filter == Filter.FOUND && !unlocked) continue;
            if (filter == Filter.TAMED && !tamed) continue;
            // The search matches only unlocked entries, by a substring of the lower-cased name, so
            // a query never shows a locked one. Example: " Dra" becomes "dra".
            if (!needle.isEmpty() && !(unlocked
                    && EncyclopediaEntries.mountName(type).getString().toLowerCase(Locale.ROOT).contains(needle))) continue;
            next.add(type);
        }
        shown = next;
        // Records the journal revision, so method_25393 refilters only after the journal moves on.
        listJournal = ClientJournal.revision();
        // The list may have shrunk, so the scroll offset is pulled back into range.
        clampListScroll();
    }

    /**
     * Inner height of the list, less a one-pixel border at top and bottom.
     */
    private int listViewH() { return listBottom - listTop - 2; }

    private void clampListScroll() {
        // Example: 12 rows (240 px) in a 198 px view keep the offset in [0, 42]; a list shorter
        // than the view pins it to 0.
        listScroll = Math.max(0, Math.min(Math.max(0, shown.size() * ROW_H - listViewH()), listScroll));
    }

    /** Keep the current selection visible, e.g. after an arrow key moves it. */
    private void revealSelected() {
        // Does nothing when the selection is filtered out of the list.
        int index = shown.indexOf(selected);
        if (index < 0) return;
        int rowTop = index * ROW_H;
        // Scrolls up so the row's top meets the view's top, or down so its bottom meets the view's
        // bottom. Example: a 198 px view, row 11 (top 220) and scroll 0 give 240 - 198 = 42.
        if (rowTop < listScroll) listScroll = rowTop;
        else if (rowTop + ROW_H > listScroll + listViewH()) listScroll = rowTop + ROW_H - listViewH();
        clampListScroll();
    }

    private void select(MountType type) {
        // Null and the current selection are ignored, so the sound and the resets do not repeat.
        if (type == null || type == selected) return;
        selected = type;
        lastSelected = type;
        // Restarts the seen timer. Dropping the page also drops its scroll, since page() keeps the
        // scroll only from an existing page.
        viewedTicks = 0;
        page = null;
        SoundVolumes.ui(class_3417.field_17481, 1.0F);
        revealSelected();
        /* Tell screen readers that the entry is sealed. */
        if (sealed()) Narration.say(sealedTip());
    }
    private Optional<MountDefinition> definition() {
        // Empty with no selection, or when the data has no definition for the selected id.
        return selected == null ? Optional.empty() : MountData.get(true).mount(selected.id());
    }

    /**
     * False with no selection, so callers can use it as a null guard before touching selected.
     */
    private boolean unlocked() { return selected != null && ClientJournal.unlocked(selected.id()); }

    /** The quest sealing this entry, or empty when it isn't sealed. */
    private Optional<QuestDefinition> seal() {
        // A locked entry is never reported as sealed, whatever the quests say.
        if (!unlocked()) return Optional.empty();
        int data = MountData.revision(true);
        // Re-resolves when the selection or any of the quest, journal or data revisions differs
        // from the values recorded below.
        if (sealMount != selected || sealQuests != ClientQuests.revision()
                || sealJournal != ClientJournal.revision() || sealData != data) {
            seal = ClientQuests.entrySeal(selected.id());
            // Assigned before sealKey is built because sealOf, called there, reads tamingOpen.
            tamingOpen = seal.isPresent() && ClientQuests.entryTamingOpen(selected.id());
            // Joins the quest id, status text, whether a journal link exists and tamingOpen, so
            // the page rebuilds when any of them changes, such as a quest moving to its next
            // stage.
            sealKey = seal.map(quest -> {
                EncyclopediaEntries.Seal shown = sealOf(quest);
                return quest.id() + "|" + shown.status().getString()
                    + "|" + (shown.openJournal() != null) + "|" + tamingOpen;
            }).orElse("");
            sealMount = selected;
            sealQuests = ClientQuests.revision();
            sealJournal = ClientJournal.revision();
            sealData = data;
        }
        return seal;
    }

    /** Key of the current seal state, so the page is rebuilt when it changes. */
    private String sealKey() {
        // Called for its side effect, which refreshes sealKey when any input has changed.
        seal();
        return sealKey;
    }

    /** Whether the selected entry is sealed by a quest. */
    public boolean sealed() { return seal().isPresent(); }

    /** Whether the taming details are still sealed. */
    public boolean tamingSealed() { return sealed() && !tamingOpen; }

    /** The open tab as a lower-case key. */
    public String tabName() { return tab.name().toLowerCase(Locale.ROOT); }

    /**
     * Opens the quest journal linked from the seal, if there is one.
     *
     * @return whether there was a journal to open.
     */
    public boolean pressSealedJournal() {
        // Only a seal whose quest has progress carries a link, so an unstarted quest returns false
        // here.
        Runnable open = seal().map(this::sealOf).map(EncyclopediaEntries.Seal::openJournal).orElse(null);
        if (open == null) return false;
        open.run();
        return true;
    }

    /** Centre of the shiny toggle, when it is shown. */
    public Optional<MountProfileScreen.ScreenPoint> shinyControlCentre() {
        // The centre of the 11 px control drawn at shinyX() and bodyTop + 2, that is 5 px in from
        // its corner.
        return unlocked() && shinyControlShown()
            ? Optional.of(new MountProfileScreen.ScreenPoint(shinyX() + 5, bodyTop + 7))
            : Optional.empty();
    }

    /** Whether the shiny form has been unlocked for the selected entry. */
    public boolean shinyUnlocked() { return unlocked() && viewer.shinyUnlocked(); }

    /** Whether the shiny form is showing. */
    public boolean shinyShown() { return unlocked() && viewer.shiny(); }

    /** Scrolls the current page, if any. */
    public void scrollPage(double amount) {
        // Does nothing while no page can be built, for example on a locked entry.
        page().ifPresent(p -> p.scrollBy(amount, contentH));
    }

    /** How the seal reads: when its quest begins, or its progress and a link to the journal. */
    private EncyclopediaEntries.Seal sealOf(QuestDefinition quest) {
        // No progress means the quest has not begun: the seal says when it will, in the dim role,
        // with no link.
        Optional<QuestProgress> progress = ClientQuests.log().progress(quest.id());
        if (progress.isEmpty()) return new EncyclopediaEntries.Seal(quest, begins(quest), "dim", null,
                tamingOpen);
        // A set-aside quest reads dim and a running one good; its stage is shown one-based, so
        // stage 0 of three stages reads as 1 of 3.
        boolean aside = progress.get().setAside();
        /* While the quest runs, the seal links to its journal page. */
        return new EncyclopediaEntries.Seal(quest, class_2561.method_43469(aside
                ? "fantasy.encyclopedia.sealed.set_aside" : "fantasy.encyclopedia.sealed.under_way",
                progress.get().stage() + 1, quest.stages().size()), aside ? "dim" : "good", () -> {
                // The link plays the click and opens the quest journal on this quest, passing this
                // screen along.
                clickSound();
                ClientState.openScreen(class_310.method_1551(), new QuestJournalScreen(Optional.of(quest.id()), this));
            }, tamingOpen);
    }

    private static class_2561 begins(QuestDefinition quest) {
        // Names the first prerequisite that is not complete, in the order the quest lists them.
        Optional<Id> waitsFor = quest.prerequisites().stream()
            .filter(id -> !ClientQuests.log().isComplete(id)).findFirst();
        if (waitsFor.isPresent()) {
            return class_2561.method_43469("fantasy.encyclopedia.sealed.begins.after", QuestText.title(waitsFor.get()));
        }
        // With nothing outstanding, a tame trigger gets its own wording and every other trigger
        // type reads as later.
        return class_2561.method_43471(quest.trigger().type() == QuestTrigger.Type.TAME
            ? "fantasy.encyclopedia.sealed.begins.tame" : "fantasy.encyclopedia.sealed.begins.later");
    }

    /** What the padlock and a locked tab say. */
    private class_2561 sealedTip() {
        // Empty text when unsealed, so callers can use it without checking first.
        return seal().map(quest -> class_2561.method_43469("fantasy.encyclopedia.sealed.tooltip",
                QuestText.title(quest.id()))).orElse(class_2561.method_43473());
    }

    static void clickSound() {
        SoundVolumes.ui(class_3417.field_15015, 1.0F);
    }

    @Override
    public void method_25393() {
        // Each call advances the clock and the viewer before any state checks.
        super.method_25393();
        ticks++;
        viewer.tick();
        /* The journal may change while the screen is open; keep the list current. */
        if (listJournal != ClientJournal.revision()) refilter();
        // Sent on every call, so the viewer follows unlock changes as well as the selection.
        viewer.show(unlocked() ? selected : null);

        // Counts on every call; the check below needs the selection unlocked, new and shown for at
        // least 40 calls.
        viewedTicks++;
        /* Marks the entry seen only after it has been shown for a while. */
        if (unlocked() && viewedTicks >= SEEN_AFTER_TICKS && ClientJournal.isNew(selected.id())
                && ClientJournal.markSeen(selected.id())) {
            // Sent only when markSeen reports true, and once the entry is no longer new the check
            // above fails, so it is not resent.
            Services.PLATFORM.sendToServer(MountNetwork.JOURNAL_SEEN, new MountNetwork.JournalSeenPayload(selected.id()));
        }

        /* Close the planner when its tree is gone or replaced, e.g. after a reload. */
        if (planner != null && definition().flatMap(d -> d.progression().tree())
                .map(tree -> tree != planner.tree()).orElse(true)) {
            // The planner keeps the tree it opened with; an identity compare closes it when the
            // definition now has a different tree or none.
            closePlanner();
        /* Or when the entry becomes sealed. */
        } else if (planner != null && sealed()) {
            // Also closes it when the entry becomes sealed while the planner is open.
            closePlanner();
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Saved for the next instance: the constructor reads lastSelected and the tab field starts
        // from lastTab.
        lastTab = tab;
        lastSelected = selected;
    }

    /** Cached per mount and tab; rebuilt when the data, journal, seal or width changes, keeping the scroll. */
    private Optional<EncyclopediaPage> page() {
        Optional<MountDefinition> definition = definition();
        // No page for a locked entry or one without data; callers treat empty as nothing to draw
        // or scroll.
        if (definition.isEmpty() || !unlocked()) return Optional.empty();
        int dataRevision = MountData.revision(true);
        // A width other than max(40, detailW - 8) also forces a rebuild, which covers a resize.
        if (page == null || pageMount != selected || pageTab != tab || pageData != dataRevision
                || pageJournal != ClientJournal.revision() || !pageSeal.equals(sealKey())
                || page.width() != Math.max(40, detailW - 8)) {
            // The old scroll is kept only for the same mount and tab, so a revision, seal or width
            // change keeps the place while a new tab starts at the top.
            double keep = page != null && pageMount == selected && pageTab == tab ? page.scroll() : 0;
            // The stat maxima cover all mounts and change only with the data revision, so they are
            // shared by every rebuild in between.
            if (scales == null || scalesData != dataRevision) {
                scales = EncyclopediaEntries.scales(MountData.get(true).mounts().values());
                scalesData = dataRevision;
            }
            class_310 minecraft = class_310.method_1551();
            // The context carries the font, the content width, the viewer, the planner opener, the
            // maxima and a value from the current level, empty when no level is loaded.
            EncyclopediaEntries entries = new EncyclopediaEntries(new EncyclopediaEntries.Context(field_22793,
                detailW - 8, viewer, this::openPlanner, scales,
                Optional.ofNullable(minecraft.field_1687).map(level -> level.method_30349())));
            page = entries.build(tab, selected, definition.get(),
                seal().map(this::sealOf));
            // Reapplies the kept offset to the new page's content against the visible height.
            page.scrollTo(keep, contentH);
            pageMount = selected;
            pageTab = tab;
            pageData = dataRevision;
            pageJournal = ClientJournal.revision();
            // Recorded last; sealKey() returns the cached key because seal() was already resolved
            // above.
            pageSeal = sealKey();
        }
        return Optional.of(page);
    }

    private void openPlanner() {
        Optional<MountDefinition> definition = definition();
        // Does nothing without a definition or a progression tree, so the planner always has a
        // tree.
        if (definition.isEmpty() || definition.get().progression().tree().isEmpty()) return;
        planner = new SkillPlannerOverlay(EncyclopediaEntries.mountName(selected),
            definition.get().progression(), definition.get().progression().tree().get());
        // Laid out against the whole screen, not the panel.
        planner.layout(field_22789, field_22790);
        /* Defocus as well as hide, or the search box keeps the keystrokes. */
        search.field_22764 = false;
        themeButton.field_22764 = false;
        method_25395(null);
        clickSound();
    }

    private void closePlanner() {
        // Shows the search box and theme button again; the world button's visibility is recomputed
        // in drawHeader.
        planner = null;
        search.field_22764 = true;
        themeButton.field_22764 = true;
    }

    private boolean clicked(double mx, double my, int button) {
        // The planner is modal: every button goes to it, and a click it does not take closes it.
        if (planner != null) {
            /* A modal card: inside the card is inert, outside it dismisses. */
            if (!planner.clicked(mx, my, button)) {
                closePlanner();
                clickSound();
            }
            return true;
        }
        // Only the primary button (0) acts on the rest of the screen.
        if (button != 0) return false;
        /* Defocus the search box on any click outside it. */
        if (!(mx >= search.method_46426() && mx < search.method_46426() + search.method_25368()
                && my >= search.method_46427() && my < search.method_46427() + search.method_25364())) {
            // Any press outside the box defocuses it, so arrow keys reach the list.
            method_25395(null);
        }

        // A click on the filter already chosen is consumed but changes nothing.
        for (Filter candidate : Filter.values()) {
            int[] box = filterBox(candidate);
            if (ThemePainter.inside(mx, my, box[0], box[1], box[2], 12)) {
                if (filter != candidate) { filter = candidate; refilter(); clickSound(); }
                return true;
            }
        }

        // The 6 px scrollbar strip exists only when the rows overflow; a press there starts a drag
        // and jumps the list.
        if (shown.size() * ROW_H > listViewH()
                && ThemePainter.inside(mx, my, listX + listW - 6, listTop, 6, listBottom - listTop)) {
            draggingList = true;
            scrollListTo(my);
            return true;
        }
        // The row area excludes the scrollbar strip when it is shown, matching rowW in drawList.
        if (ThemePainter.inside(mx, my, listX + 1, listTop + 1,
                listW - 2 - (shown.size() * ROW_H > listViewH() ? 6 : 0), listViewH())) {
            // Example: listTop 62, a click at y 100 and scroll 40 give (100 - 62 - 1 + 40) / 20 =
            // 3, the fourth row. A click below the last row is consumed without a selection.
            int index = (int) ((my - listTop - 1 + listScroll) / ROW_H);
            if (index >= 0 && index < shown.size()) select(shown.get(index));
            return true;
        }

        // The detail card reacts only when it shows a real entry.
        if (!unlocked() || definition().isEmpty()) return false;
        // Any press in the model panel is claimed there, either by a control or as the start of a
        // rotation.
        if (ThemePainter.inside(mx, my, detailX, bodyTop, modelW, modelH)) return clickedModel(mx, my);
        for (EncyclopediaEntries.Tab candidate : EncyclopediaEntries.Tab.values()) {
            int tx = tabX(candidate);
            if (ThemePainter.inside(mx, my, tx, tabsY, tabW(), TAB_H)) {
                // Also stores lastTab at once; clicking the current tab is consumed silently.
                if (tab != candidate) { tab = candidate; lastTab = candidate; clickSound(); }
                return true;
            }
        }
        // Hit tests on the page use the cached page, built first if needed.
        Optional<EncyclopediaPage> current = page();
        if (current.isPresent()) {
            EncyclopediaPage p = current.get();
            /* Grab the page's scrollbar. */
            if (p.contentHeight() > contentH
                    && ThemePainter.inside(mx, my, detailX + p.width() + 2, contentY, 6, contentH)) {
                // The content scrollbar sits 2 px right of the page width and is live only when
                // the content is taller than the view.
                draggingContent = true;
                scrollContentTo(my);
                return true;
            }
            // Anything else in the card goes to the page with a painterless context.
            return p.click(ctx(mx, my), detailX, contentY, contentH);
        }
        return false;
    }

    private boolean clickedModel(double mx, double my) {
        // The coat arrows exist only with more than one look, matching the strip that drawModel
        // paints.
        int coats = viewer.looks();
        int stripY = bodyTop + modelH - 13;
        // Each arrow is a 12 px square at either end of the strip on the panel's bottom row.
        if (coats > 1 && ThemePainter.inside(mx, my, detailX + 1, stripY, 12, 12)) {
            viewer.cycleCoat(-1);
            clickSound();
            return true;
        }
        if (coats > 1 && ThemePainter.inside(mx, my, detailX + modelW - 13, stripY, 12, 12)) {
            viewer.cycleCoat(1);
            clickSound();
            return true;
        }
        // A shiny control that is shown but locked swallows the click without toggling.
        if (shinyControlShown() && ThemePainter.inside(mx, my, shinyX(), bodyTop + 2, 11, 11)) {
            if (viewer.shinyUnlocked()) {
                viewer.showShiny(!viewer.shiny());
                clickSound();
            }
            return true;
        }
        // The reset and baby controls are 11 px squares on the top row, next to the shiny one.
        if (ThemePainter.inside(mx, my, resetX(), bodyTop + 2, 11, 11)) {
            viewer.resetView();
            clickSound();
            return true;
        }
        if (ThemePainter.inside(mx, my, babyX(), bodyTop + 2, 11, 11)) {
            viewer.toggleBaby();
            clickSound();
            return true;
        }
        // Any other press in the panel starts a rotation that lasts until release.
        viewer.startDrag();
        draggingModel = true;
        return true;
    }

    private boolean dragged(double mx, double my, double dx, double dy) {
        // The planner gets only the deltas, and first refusal, whichever flag is set.
        if (planner != null) {
            planner.dragged(dx, dy);
            return true;
        }
        if (draggingModel) {
            viewer.drag(dx, dy);
            return true;
        }
        if (draggingList) {
            scrollListTo(my);
            return true;
        }
        if (draggingContent) {
            scrollContentTo(my);
            return true;
        }
        return false;
    }

    /**
     * Clears every drag flag and always stops the viewer's drag, whichever drag was active.
     */
    private void released() {
        if (planner != null) planner.released();
        draggingModel = false;
        draggingList = false;
        draggingContent = false;
        viewer.stopDrag();
    }

    private boolean scrolled(double mx, double my, double amount) {
        // A zero amount is ignored so that a purely horizontal scroll can fall through to the
        // widgets.
        if (amount == 0) return false;
        if (planner != null) {
            planner.scrolled(mx, my, amount);
            return true;
        }
        if (ThemePainter.inside(mx, my, listX, listTop, listW, listBottom - listTop)) {
            // A positive amount (wheel up) lowers the offset by one row per unit, moving toward
            // the top.
            listScroll -= amount * ROW_H;
            clampListScroll();
            return true;
        }
        // Zoom works only for an unlocked entry; a locked panel lets the event fall through.
        if (unlocked() && ThemePainter.inside(mx, my, detailX, bodyTop, modelW, modelH)) {
            viewer.zoom(amount);
            return true;
        }
        Optional<EncyclopediaPage> current = page();
        if (current.isPresent() && ThemePainter.inside(mx, my, detailX, contentY, detailW, contentH)) {
            // The sign is flipped so that the page scrolls the same way as the list.
            current.get().scrollBy(-amount * ROW_H, contentH);
            return true;
        }
        return false;
    }

    private boolean key(int code) {
        // While planning, only Escape is handled; any other key is left to the widgets.
        if (planner != null) {
            if (code == GLFW.GLFW_KEY_ESCAPE) {
                closePlanner();
                return true;
            }
            return false;
        }
        // With the box focused, Up, Down and Enter leave it and act on the list at once; any other
        // key stays with the box.
        if (search.method_25370()) {
            /* Only the list navigation keys leave the search box; everything else is typing. */
            if (code == GLFW.GLFW_KEY_DOWN || code == GLFW.GLFW_KEY_UP || code == GLFW.GLFW_KEY_ENTER) {
                method_25395(null);
            } else {
                return false;
            }
        }
        // The index is -1 when the selection is filtered out: Down then gives 0 and Up gives
        // max(0, -2) = 0, both the first row.
        int index = shown.indexOf(selected);
        // Rows that fit in the view, at least one: a 198 px view gives 9.
        int perPage = Math.max(1, listViewH() / ROW_H);
        int target = switch (code) {
            case GLFW.GLFW_KEY_DOWN -> index + 1;
            case GLFW.GLFW_KEY_UP -> Math.max(0, index - 1);
            case GLFW.GLFW_KEY_PAGE_UP -> Math.max(0, index - perPage);
            case GLFW.GLFW_KEY_PAGE_DOWN -> index + perPage;
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> shown.size() - 1;
            default -> -1;
        };
        // -1 marks a key that does not move in the list; clamping keeps Down on the last row and
        // Page Down past the end on the last entry.
        if (target != -1) {
            if (shown.isEmpty()) return false;
            select(shown.get(Math.max(0, Math.min(shown.size() - 1, target))));
            return true;
        }
        if ((code == GLFW.GLFW_KEY_RIGHT || code == GLFW.GLFW_KEY_LEFT) && unlocked()) {
            EncyclopediaEntries.Tab[] tabs = EncyclopediaEntries.Tab.values();
            // Cycles with wrap-around: floorMod takes Left from the first tab to the last. Tabs
            // change only for an unlocked entry.
            tab = tabs[Math.floorMod(tab.ordinal() + (code == GLFW.GLFW_KEY_RIGHT ? 1 : -1), tabs.length)];
            lastTab = tab;
            clickSound();
            return true;
        }
        return false;
    }

    private void scrollListTo(double my) {
        // Centres the view on the pointer's fraction of the track. Example: 12 rows (240 px), a
        // 200 px track and the pointer halfway give 0.5 * 240 - 99 = 21.
        int total = shown.size() * ROW_H;
        double fraction = (my - listTop) / Math.max(1.0, listBottom - listTop);
        listScroll = fraction * total - listViewH() / 2.0;
        clampListScroll();
    }

    private void scrollContentTo(double my) {
        // Same rule for the page: the pointer's fraction of the content, less half the visible
        // height.
        page().ifPresent(p -> p.scrollTo((my - contentY) / Math.max(1.0, contentH)
            * p.contentHeight() - contentH / 2.0, contentH));
    }

    /** The toggle keys close the screen, but not while typing a search or planning. */
    private boolean closesScreen(boolean encyclopediaKey, boolean inventoryKey) {
        // No closing while the planner is open or the search box has focus, so typing the bound
        // letter goes into the query.
        return planner == null && !search.method_25370() && (encyclopediaKey || inventoryKey);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The widgets get the press first unless the planner is open; then everything goes to
        // clicked, which keeps the planner modal.
        return (planner == null && super.method_25402(event, doubleClick))
            || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        // The screen's own drags take precedence over the widgets' drag handling.
        return dragged(event.comp_4798(), event.comp_4799(), dx, dy) || super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Always clears drag state, even when the release lands outside every control, then
        // forwards the event.
        released();
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Either the encyclopedia key or the second binding read from the game options closes the
        // screen, subject to closesScreen.
        if (closesScreen(FantasyKeys.ENCYCLOPEDIA.method_1417(event),
                class_310.method_1551().field_1690.field_1822.method_1417(event))) {
            method_25419();
            return true;
        }
        // Navigation keys come before the default handling, so the screen sees them first.
        return key(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        // Only the vertical component is used; horizontal scrolling goes to the default handling.
        return scrolled(x, y, scrollY) || super.method_25401(x, y, scrollX, scrollY);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        /* Drawn with the background, so the widgets render on top. */
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        // The whole panel is painted here, so the widgets added in method_25426 draw over it.
        draw(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Cleared before anything is drawn, so finish shows only the tooltip gathered during this
        // frame.
        tip.clear();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        finish(new GuiCanvas(graphics), mouseX, mouseY);
    }

    /** Draws the planner and the tooltip above everything else. */
    private void finish(GuiCanvas canvas, int mx, int my) {
        ThemePainter p = new ThemePainter(canvas, field_22793);
        // With the planner open its own tooltip replaces anything gathered underneath; draw
        // already blanks the hover there.
        if (planner != null) {
            tip.clear();
            canvas.above(() -> planner.draw(p, mx, my, ticks + partial, tip, plannerText));
        }
        // Drawn last so the tooltip overlaps both panel and widgets; it gets the screen size to
        // position itself.
        tip.draw(p, mx, my, field_22789, field_22790);
    }

    /** Context for hit tests, which need no painter. */
    private EncyclopediaPage.Ctx ctx(double mx, double my) {
        // A null painter is enough because click and hover tests only read the font, position and
        // clock.
        return new EncyclopediaPage.Ctx(null, field_22793, (int) mx, (int) my, ticks + partial);
    }

    /** The first line is the title, the rest the body. */
    private void pageTip(List<class_2561> lines) {
        // An empty list shows nothing; otherwise the first line is the title and the rest the
        // body.
        if (lines.isEmpty()) return;
        tip.title(lines.get(0));
        tip.lines(lines.subList(1, lines.size()), "tooltip");
    }

    private void draw(GuiCanvas canvas, int mx, int my, float partialTick) {
        this.partial = partialTick;
        // With the planner open, the hover point becomes Integer.MIN_VALUE, so nothing under the
        // card highlights or adds tooltips.
        int hx = planner != null ? Integer.MIN_VALUE : mx;
        int hy = planner != null ? Integer.MIN_VALUE : my;
        ThemePainter p = new ThemePainter(canvas, field_22793);
        p.window(left, top, panelW, panelH);
        drawHeader(p, hx, hy);
        drawSearch(p);
        drawFilters(p, hx, hy);
        drawList(p, hx, hy);
        // With nothing selected, the detail card is left blank.
        if (selected == null) return;
        // Three cases: an undiscovered entry gets the locked card, a discovered one without data
        // gets a notice, and any other gets the full card.
        if (!unlocked()) {
            drawLocked(p);
        } else if (definition().isEmpty()) {
            p.skin("list", detailX, bodyTop, detailW, bottom - bodyTop);
            p.textCentred("list", class_2561.method_43471("fantasy.encyclopedia.no_data"), detailX + detailW / 2, bodyTop + (bottom - bodyTop) / 2 - 4);
        } else {
            drawModel(p, hx, hy, partialTick);
            drawInfo(p, hx, hy);
            drawTabs(p, hx, hy);
            page().ifPresent(page -> {
                EncyclopediaPage.Ctx ctx = new EncyclopediaPage.Ctx(p, field_22793, hx, hy, ticks + partialTick);
                page.draw(ctx, detailX, contentY, contentH);
                pageTip(page.tooltip(ctx, detailX, contentY, contentH));
            });
        }
    }

    private void drawHeader(ThemePainter p, int mx, int my) {
        int bookX = left + 7;
        BOOK_ICON.draw(p, bookX, top + 3);
        // The title is shortened to half the panel less 40 px, so it stays clear of the buttons
        // and progress bar.
        p.text("title", p.fit("title", field_22785, panelW / 2 - 40), bookX + 19, top + 7);

        int total = catalog.size();
        // In reveal-all mode every entry counts as found, so the bar is full.
        int found = ClientJournal.revealAll() ? total : ClientJournal.journal().discovered(catalogIds);
        int tamed = ClientJournal.journal().tamed(catalogIds);
        int barW = Math.min(70, panelW / 6);
        int barX = left + panelW - 8 - barW;
        class_2561 count = class_2561.method_43469("fantasy.encyclopedia.progress", found, total);
        // The count text is right-aligned against the bar with a 6 px gap; both buttons are
        // positioned from its left edge.
        int textX = barX - 6 - field_22793.method_27525(count);
        p.text("dim", count, textX, top + 8);

        // The invisible button moves every frame to sit on its painted frame 22 px left of the
        // count, so clicks land where the control is drawn.
        themeButton.method_46421(textX - 22);
        boolean overTheme = themeButton.method_25405(mx, my);
        p.skin(overTheme || themeButton.method_25370() ? "control.hover" : "control", textX - 22, top + 3, 16, 16);
        p.icon(UiIcon.PAINT, textX - 22, top + 3);
        if (overTheme || Tip.keyboardFocused(themeButton)) {
            tip.title(Icon.of(UiIcon.PAINT), class_2561.method_43471("fantasy.theme.title"));
            tip.line(class_2561.method_43471("fantasy.theme.button_tooltip"), "tooltip");
            tip.anchor(textX - 22, top + 3, 16, 16);
        }
        // Hidden while planning; the position update and painting below run only while it is
        // shown.
        worldButton.field_22764 = WorldSettingsClient.access(class_310.method_1551()).opens() && planner == null;
        if (worldButton.field_22764 && planner == null) {
            worldButton.method_46421(textX - 40);
            boolean overWorld = worldButton.method_25405(mx, my);
            p.skin(overWorld || worldButton.method_25370() ? "control.hover" : "control", textX - 40, top + 3, 16, 16);
            WorldSettingsScreen.ICON.draw(p, textX - 40, top + 3);
            if (overWorld || Tip.keyboardFocused(worldButton)) {
                tip.title(WorldSettingsScreen.ICON, class_2561.method_43471(PanelText.key("title")));
                tip.line(class_2561.method_43471(PanelText.key(WorldSettingsClient.hosting(class_310.method_1551())
                    ? "button.tooltip" : "button.tooltip.view")), "tooltip");
                tip.anchor(textX - 40, top + 3, 16, 16);
            }
        }
        p.skin("progress_track", barX, top + 9, barW, 5);
        // Example: barW = min(70, 412 / 6) = 68 and 5 of 24 found give round(68 * 5 / 24) = 14 px
        // filled; an empty catalogue fills nothing.
        int filled = total <= 0 ? 0 : (int) Math.round((double) barW * found / total);
        if (filled > 0) p.skin("progress_fill", barX, top + 9, filled, 5);

        // The hover area runs from the count text to the panel's right margin, covering the bar
        // too.
        if (ThemePainter.inside(mx, my, textX, top + 6, left + panelW - 8 - textX, 11)) {
            tip.title(BOOK_ICON, class_2561.method_43469("fantasy.encyclopedia.progress_tooltip", found, total));
            tip.line(Icon.of(UiIcon.CHECK_SMALL), class_2561.method_43469("fantasy.encyclopedia.tamed_tooltip", tamed), "good");
            int shinies = ClientJournal.journal().shiniesSighted(catalogIds);
            // The shiny line appears once any shiny is sighted, or whenever shinies are enabled.
            if (shinies > 0 || ClientJournal.shinies()) {
                tip.line(Icon.of(UiIcon.GEM_SMALL), class_2561.method_43469("fantasy.encyclopedia.shiny.count", shinies), "accent");
            }
            int mastered = ClientJournal.journal().mastered(catalogIds);
            if (mastered > 0) tip.line(Icon.of(UiIcon.RIBBON_SMALL), class_2561.method_43469("fantasy.encyclopedia.mastered_tooltip", mastered), "accent");
            if (ClientJournal.revealAll()) tip.line(class_2561.method_43471("fantasy.encyclopedia.reveal_all"), "tooltip_dim");
        }
        p.skin("divider", left + 7, top + 20, panelW - 14, 2);
    }

    private void drawSearch(ThemePainter p) {
        // Only the field skin is drawn here; the box widget renders its text on top.
        p.skin(search.method_25370() ? "field.focused" : "field", listX, bodyTop, listW, 14);
        // Text and hint colours are reapplied only when the theme id changes, not every frame.
        if (!p.theme().id().equals(searchTheme)) {
            searchTheme = p.theme().id();
            search.method_1868(p.theme().text("field").color());
            // The hint keeps only the RGB bits of the theme colour, because the style takes a
            // colour without alpha.
            search.method_47404(class_2561.method_43471("fantasy.encyclopedia.search")
                .method_27694(style -> style.method_36139(p.theme().text("field_hint").color() & 0xFFFFFF)));
        }
    }

    private int[] filterBox(Filter candidate) {
        // Three equal buttons with 2 px gaps, returned as x, y and width; callers supply the 12 px
        // height. Example: listW 123 gives a width of 39 at offsets 0, 41 and 82.
        int each = (listW - 4) / 3;
        return new int[] { listX + candidate.ordinal() * (each + 2), bodyTop + 18, each };
    }

    private void drawFilters(ThemePainter p, int mx, int my) {
        for (Filter candidate : Filter.values()) {
            int[] box = filterBox(candidate);
            boolean on = candidate == filter;
            boolean hover = ThemePainter.inside(mx, my, box[0], box[1], box[2], 12);
            p.skin(on ? "toggle.selected" : (hover ? "toggle.hover" : "toggle"), box[0], box[1], box[2], 12);
            class_2561 label = class_2561.method_43471("fantasy.encyclopedia.filter." + candidate.name().toLowerCase(Locale.ROOT));
            String role = on ? "tab_selected" : "tab";
            p.textCentred(role, p.fit(role, label, box[2] - 4), box[0] + box[2] / 2, box[1] + 2);
            // A hovered filter adds its own tooltip line under the filter's name key.
            if (hover) tip.line(class_2561.method_43471("fantasy.encyclopedia.filter." + candidate.name().toLowerCase(Locale.ROOT) + ".tooltip"));
        }
    }

    private void drawList(ThemePainter p, int mx, int my) {
        p.skin("list", listX, listTop, listW, listBottom - listTop);
        int viewTop = listTop + 1;
        int viewH = listViewH();
        boolean scrolls = shown.size() * ROW_H > viewH;
        int rowW = listW - 2 - (scrolls ? 6 : 0);

        // An empty list shows a wrapped message: one about the filter when no query is typed, else
        // a no-match one.
        if (shown.isEmpty()) {
            /* Wrapped to the list width. */
            for (class_5481 line : field_22793.method_1728(class_2561.method_43471(query.isBlank()
                    ? "fantasy.encyclopedia.empty_filter" : "fantasy.encyclopedia.no_match"), listW - 10)) {
                p.line("list", line, listX + 5, viewTop + 5);
                viewTop += 10;
            }
            return;
        }

        // Clips to the row area so the partial rows at the top and bottom are cut, and the
        // scrollbar strip is left out.
        p.canvas().clip(listX + 1, viewTop, listX + 1 + rowW, viewTop + viewH);
        try {
            // Starts at the first row whose top is at or above the view. Example: scroll 45 starts
            // at row 2, drawn 5 px above viewTop and clipped.
            int first = Math.max(0, (int) (listScroll / ROW_H));
            for (int i = first; i < shown.size(); i++) {
                int ry = viewTop + i * ROW_H - (int) listScroll;
                // Stops at the first row that begins below the view.
                if (ry >= viewTop + viewH) break;
                drawRow(p, shown.get(i), i, listX + 1, ry, rowW, mx, my, viewTop, viewH);
            }
        } finally {
            p.canvas().endClip();
        }
        if (scrolls) scrollBar(p, listX + listW - 6, listTop + 1, viewH, listScroll, shown.size() * ROW_H);
    }

    private void drawRow(ThemePainter p, MountType type, int row, int x, int y, int w, int mx, int my, int viewTop, int viewH) {
        boolean unlocked = ClientJournal.unlocked(type.id());
        boolean isSelected = type == selected;
        // Hover uses the row's visible part only, so a row cut by the clip is not hovered where it
        // is hidden.
        boolean hover = ThemePainter.inside(mx, my, x, Math.max(y, viewTop), w, Math.min(y + ROW_H, viewTop + viewH) - Math.max(y, viewTop));

        // The selection wins over hover, and hover over the odd-row stripe.
        p.skin(isSelected ? "row.selected" : (hover ? "row.hover" : ((row & 1) == 1 ? "row.alt" : "row")), x, y, w, ROW_H);

        // The displayed number is the catalogue position plus one, unchanged by filtering.
        int number = catalog.indexOf(type) + 1;
        /* The spawn egg for a found entry, a question mark otherwise. */
        int iconX = x + 3;
        int iconY = y + 2;
        if (unlocked) {
            class_1799 egg = spawnEgg(type);
            if (!egg.method_7960()) p.item(egg, iconX, iconY);
        } else {
            p.skin("socket", iconX - 1, iconY - 1, 18, 18);
            p.icon(UiIcon.QUESTION, iconX, iconY);
        }
        String role = isSelected ? "list_selected" : (unlocked ? "list" : "list_dim");

        boolean isNew = unlocked && ClientJournal.isNew(type.id());
        Optional<RiderJournal.Entry> entry = ClientJournal.journal().entry(type.id());
        boolean tamed = entry.map(RiderJournal.Entry::tamed).orElse(false);
        boolean mastered = entry.map(RiderJournal.Entry::mastered).orElse(false);
        class_2561 numberText = class_2561.method_43470(String.format(Locale.ROOT, "%02d", number));
        // Width reserved on the right: the NEW text plus 4, 7 px for the tamed tick, else the
        // two-digit number.
        int rightW = isNew ? field_22793.method_27525(class_2561.method_43471("fantasy.encyclopedia.new")) + 4
                : tamed ? 7 : field_22793.method_27525(numberText);

        /* Reserved width leaves room for the badge, right-aligned. */
        class_2561 name = unlocked ? EncyclopediaEntries.mountName(type) : class_2561.method_43470("???");
        // The name starts 23 px in, after the 16 px icon, and is fitted to what the badge and
        // margins leave.
        p.text(role, p.fit(role, class_2561.method_43470(name.getString()), w - 26 - rightW - 4), x + 23, y + 6);

        int bx = x + w - 3 - rightW;
        if (isNew) {
            // The pulse runs between 0 and 1 on the animation clock, so the white overlay peaks at
            // 25 % opacity.
            float pulse = 0.5F + 0.5F * (float) Math.sin((ticks + partial) * 0.2F);
            p.skin("badge.new", bx, y + 5, rightW, 10);
            p.text("badge", class_2561.method_43471("fantasy.encyclopedia.new"), bx + 2, y + 6);
            p.canvas().fill(bx, y + 5, bx + rightW, y + 15, Argb.fade(-1, 0.25 * pulse));
        } else if (mastered) {
            p.icon(UiIcon.RIBBON_SMALL, bx, y + 6);
        } else if (tamed) {
            p.icon(UiIcon.CHECK_SMALL, bx, y + 8);
        } else {
            p.text("list_dim", numberText, bx, y + 6);
        }

        // One tooltip per row: locked text first, then the full mastery tip over the ribbon, the
        // short mastered line elsewhere on the row, or the tamed line.
        if (hover && !unlocked) tip.line(class_2561.method_43469("fantasy.encyclopedia.locked_tooltip", numberText.getString()));
        else if (hover && mastered && ThemePainter.inside(mx, my, bx - 1, y + 5, 9, 11)) masteryTip(type);
        else if (hover && mastered) tip.line(Icon.of(UiIcon.RIBBON_SMALL), class_2561.method_43471("fantasy.encyclopedia.mastered"), "accent");
        else if (hover && tamed) tip.line(class_2561.method_43471("fantasy.encyclopedia.tamed"), "good");
    }

    private class_1799 spawnEgg(MountType type) {
        /* Empty when the entry has no egg registered, which is then drawn as nothing. */
        return eggs.computeIfAbsent(type, key -> {
            // Cached per type, including the empty stack for a type with no registered egg, so the
            // lookup runs once per type.
            RegistryEntry<class_1792, class_1792> egg = ModEntities.spawnEggs().get(key);
            return egg == null ? class_1799.field_8037 : new class_1799(egg.get());
        });
    }

    /** Scroll track and thumb for {@code contentH} pixels of content shown in {@code h}. */
    static void scrollBar(ThemePainter p, int x, int y, int h, double scroll, int contentH) {
        p.skin("scroll_track", x, y, 4, h);
        // The thumb's height is view squared over content, at least 12: a 198 px view and 240 px
        // of content give 163. Travel 35 and scroll 21 of 42 place it 18 px down.
        int thumbH = Math.max(12, (int) ((double) h * h / Math.max(1, contentH)));
        int travel = h - thumbH;
        int thumbY = y + (int) Math.round(travel * (scroll / Math.max(1.0, contentH - h)));
        p.skin("scroll_thumb", x, thumbY, 4, thumbH);
    }

    /** The detail card of an undiscovered entry: ruled lines, a big question mark and a hint. */
    private void drawLocked(ThemePainter p) {
        int h = bottom - bodyTop;
        p.skin("list", detailX, bodyTop, detailW, h);

        /* Faint ruled lines in the dim role. */
        int rule = Argb.fade(p.theme().text("list_dim").color(), 0.18);
        // Rules every 12 px from 14 px below the top, stopping 6 px above the bottom.
        for (int ly = bodyTop + 14; ly < bottom - 6; ly += 12) {
            p.canvas().fill(detailX + 8, ly, detailX + detailW - 8, ly + 1, rule);
        }

        int cx = detailX + detailW / 2;
        // The scale is h / 40 clamped to [3, 6]: a 210 px card gives 5.
        int glyphScale = Math.max(3, Math.min(6, h / 40));
        // Size follows the pattern: 8 columns by 10 rows, so 40 by 50 at scale 5.
        int glyphW = QUESTION_BIG[0].length() * glyphScale;
        int glyphH = QUESTION_BIG.length * glyphScale;
        // Centres the glyph plus 56 px of text beneath it, never nearer than 10 px to the top:
        // (210 - 50 - 56) / 2 = 52.
        int gy = bodyTop + Math.max(10, (h - glyphH - 56) / 2);
        /* A translucent shadow offset down-right, then the face in the dim colour. */
        bigPixels(p.canvas(), cx - glyphW / 2 + glyphScale, gy + glyphScale, QUESTION_BIG, glyphScale, Integer.MIN_VALUE);
        bigPixels(p.canvas(), cx - glyphW / 2, gy, QUESTION_BIG, glyphScale, p.theme().text("list_dim").color());

        int ty = gy + glyphH + 10;
        // Locked entries still show their catalogue number, the one the row's tooltip uses.
        String number = String.format(Locale.ROOT, "%02d", catalog.indexOf(selected) + 1);
        p.textCentred("accent", class_2561.method_43469("fantasy.encyclopedia.number", number), cx, ty);
        p.textCentred("list_selected", class_2561.method_43471("fantasy.encyclopedia.undiscovered"), cx, ty + 12);

        int lineY = ty + 26;
        // The hint is wrapped to the card less 40 px, at least 60, and each line is centred on its
        // own.
        for (class_5481 line : field_22793.method_1728(class_2561.method_43471("fantasy.encyclopedia.undiscovered_hint"), Math.max(60, detailW - 40))) {
            p.line("list", line, cx - field_22793.method_30880(line) / 2, lineY);
            lineY += 10;
        }
    }

    /** The model-panel controls share one row, right to left: reset, baby, shiny. */
    private int resetX() { return detailX + modelW - 13; }

    /**
     * Controls are 13 px apart: an 11 px square plus a 2 px gap.
     */
    private int babyX() { return detailX + modelW - 26; }

    private int shinyX() { return detailX + modelW - 39; }

    /** Whether the shiny toggle is drawn: the mount has a shiny form, and it was sighted or shinies are enabled. */
    private boolean shinyControlShown() {
        return viewer.shinyForm().isPresent() && (viewer.shinyUnlocked() || ClientJournal.shinies());
    }

    private void drawModel(ThemePainter p, int mx, int my, float partialTick) {
        int x0 = detailX;
        int y0 = bodyTop;
        // The viewer draws inside a one-pixel inset of the portrait frame.
        p.portrait(x0, y0, modelW, modelH,
            () -> viewer.draw(p.canvas(), x0 + 1, y0 + 1, x0 + modelW - 1, y0 + modelH - 1, partialTick));
        boolean hover = ThemePainter.inside(mx, my, x0, y0, modelW, modelH);
        boolean shinyControl = shinyControlShown();
        boolean mastered = ClientJournal.journal().entry(selected.id()).map(RiderJournal.Entry::mastered).orElse(false);

        // Everything in this block is drawn in front of the model, so the controls and coat bar
        // are not hidden by it.
        p.canvas().inFrontOfItem(() -> {
        /* Sparkles in the shiny form's particle colour. */
        if (viewer.shiny()) twinkles(p, x0, y0,
            viewer.shinyForm().flatMap(Look::particleTint).map(tint -> tint.rgb()).orElse(0xFFD45A) | 0xFF000000);

        // The ribbon marks a mastered mount in the panel's top-left corner.
        if (mastered) p.icon(UiIcon.RIBBON, ribbonX(), ribbonY());

        if (shinyControl) {
            if (viewer.shinyUnlocked()) {
                control(p, shinyX(), y0 + 2, SHINY, viewer.shiny(), mx, my);
            } else {
                // A shiny form that is shown but not sighted gets a faded control that cannot be
                // toggled.
                lockedControl(p, shinyX(), y0 + 2, SHINY);
            }
        }
        // The baby icon swaps to BABY_ON and the frame shows selected while the baby form is on.
        control(p, babyX(), y0 + 2, viewer.baby() ? BABY_ON : BABY, viewer.baby(), mx, my);
        control(p, resetX(), y0 + 2, RESET, false, mx, my);

        // The coat strip appears only with more than one look, matching the arrows in
        // clickedModel.
        if (viewer.looks() > 1) {
            int stripY = y0 + modelH - 13;
            /* An opaque bar, so the coat name stays readable over the model. */
            p.skin("coat_bar", x0 + 1, stripY - 1, modelW - 2, 13);
            arrow(p, x0 + 1, stripY, false, mx, my);
            arrow(p, x0 + modelW - 13, stripY, true, mx, my);
            p.textCentred("coat", p.fit("coat", viewer.coatName(), modelW - 30), x0 + modelW / 2, stripY + 2);
        }
        });

        // One tooltip per hover, checked in order: ribbon, shiny, baby, reset, coat strip, then
        // the drag hint when not already dragging.
        if (hover) {
            if (mastered && ThemePainter.inside(mx, my, ribbonX(), ribbonY(), 16, 16)) {
                masteryTip(selected);
            } else if (shinyControl && ThemePainter.inside(mx, my, shinyX(), y0 + 2, 11, 11)) {
                shinyTip();
            } else if (ThemePainter.inside(mx, my, babyX(), y0 + 2, 11, 11)) {
                tip.line(class_2561.method_43471(viewer.baby() ? "fantasy.encyclopedia.model.adult" : "fantasy.encyclopedia.model.baby"));
            } else if (ThemePainter.inside(mx, my, resetX(), y0 + 2, 11, 11)) {
                tip.line(class_2561.method_43471("fantasy.encyclopedia.model.reset"));
            } else if (viewer.looks() > 1 && my >= y0 + modelH - 13) {
                tip.line(viewer.shiny()
                    ? class_2561.method_43471("fantasy.encyclopedia.model.shiny_coat")
                    : class_2561.method_43469("fantasy.encyclopedia.model.coat", viewer.coatIndex() + 1, viewer.coats().size()));
            } else if (!viewer.dragging()) {
                tip.line(class_2561.method_43471("fantasy.encyclopedia.model.hint"), "tooltip_dim");
            }
        }
    }

    /** The mastery ribbon sits in the model panel's top-left corner. */
    private int ribbonX() { return detailX + 3; }

    private int ribbonY() { return bodyTop + 2; }

    private void masteryTip(MountType type) {
        tip.title(Icon.of(UiIcon.RIBBON), class_2561.method_43471("fantasy.encyclopedia.mastered.title"));
        // Reads 0 when the mount has no definition.
        int maxLevel = MountData.get(true).mount(type.id())
            .map(definition -> definition.progression().maxLevel()).orElse(0);
        tip.lines(ProfileText.wrap(field_22793, class_2561.method_43469("fantasy.encyclopedia.mastered.text", maxLevel), 180), "tooltip");
        // The mastery day is shown one-based, and only when the journal recorded one.
        ClientJournal.journal().entry(type.id()).map(RiderJournal.Entry::masteredOn).filter(OptionalLong::isPresent)
            .ifPresent(day -> tip.line(class_2561.method_43469("fantasy.encyclopedia.mastered.day", day.getAsLong() + 1), "tooltip_dim"));
    }

    /** A selected, hovered or plain control; see lockedControl for the locked state. */
    private void control(ThemePainter p, int x, int y, String[] icon, boolean on, int mx, int my) {
        boolean hover = ThemePainter.inside(mx, my, x, y, 11, 11);
        p.skin(on ? "control.selected" : (hover ? "control.hover" : "control"), x, y, 11, 11);
        // The 7x7 icon sits 2 px inside the 11 px square, in the coat text colour.
        p.canvas().pixels(x + 2, y + 2, icon, p.theme().text("coat").color());
    }

    private void lockedControl(ThemePainter p, int x, int y, String[] icon) {
        p.skin("control", x, y, 11, 11);
        // Same frame as a plain control, with the icon at 40 % opacity and no hover state.
        p.canvas().pixels(x + 2, y + 2, icon, Argb.fade(p.theme().text("coat").color(), 0.4));
    }

    private void shinyTip() {
        // An unsighted shiny explains how to find it and stops there.
        if (!viewer.shinyUnlocked()) {
            tip.line(Icon.of(UiIcon.LOCK_SMALL), class_2561.method_43471("fantasy.encyclopedia.shiny.unsighted"), "tooltip");
            tip.line(class_2561.method_43469("fantasy.encyclopedia.shiny.unsighted_hint",
                EncyclopediaEntries.mountName(selected)), "tooltip_dim");
            return;
        }
        tip.line(class_2561.method_43471(viewer.shiny()
            ? "fantasy.encyclopedia.model.coats"
            : "fantasy.encyclopedia.model.shiny"));
        // The sighting day is shown one-based, as with the discovery and mastery days.
        OptionalLong day = ClientJournal.journal().entry(selected.id()).map(RiderJournal.Entry::shiny)
            .orElse(OptionalLong.empty());
        if (day.isPresent()) {
            tip.line(Icon.of(UiIcon.CHECK_SMALL), class_2561.method_43469("fantasy.encyclopedia.shiny.sighted_on", day.getAsLong() + 1), "good");
        } else {
            // Unlocked but with no recorded day, the reveal-all note is shown instead.
            tip.line(class_2561.method_43471("fantasy.encyclopedia.reveal_all"), "tooltip_dim");
        }
    }

    /** Four-point sparkles that flash over the model, in the given colour. */
    private void twinkles(ThemePainter p, int x0, int y0, int color) {
        float time = ticks + partial;
        for (int i = 0; i < TWINKLES.length; i++) {
            /* Dark for half the cycle; the cubed alpha keeps the flash short. */
            float wave = (float) Math.sin(time * 0.09F + i * 2.4F);
            if (wave <= 0) continue;
            double alpha = wave * wave * wave;
            // Example for TWINKLES[0] with modelW 106 and modelH 101: x0 + 4 + round(0.16 * 98) =
            // x0 + 20 and y0 + 16 + round(0.22 * 69) = y0 + 31.
            int cx = x0 + 4 + Math.round(TWINKLES[i][0] * (modelW - 8));
            int cy = y0 + 16 + Math.round(TWINKLES[i][1] * Math.max(1, modelH - 32));
            // The centre pixel is white, the arms are the tint at 85 % of the same alpha.
            int core = Argb.fade(-1, alpha);
            int arm = Argb.fade(color, alpha * 0.85);
            p.canvas().fill(cx, cy, cx + 1, cy + 1, core);
            /* One pixel in each direction, not diagonal. */
            p.canvas().fill(cx - 1, cy, cx, cy + 1, arm);
            p.canvas().fill(cx + 1, cy, cx + 2, cy + 1, arm);
            p.canvas().fill(cx, cy - 1, cx + 1, cy, arm);
            p.canvas().fill(cx, cy + 1, cx + 1, cy + 2, arm);
            /* Longer rays near full flash. */
            if (wave > 0.8F) {
                // (wave - 0.8) * 2.5 maps 0.8..1 to 0..0.5, and the 0.6 factor caps the outer rays
                // at 0.3 opacity.
                int reach = Argb.fade(color, (wave - 0.8F) * 2.5F * 0.6);
                p.canvas().fill(cx - 2, cy, cx - 1, cy + 1, reach);
                p.canvas().fill(cx + 2, cy, cx + 3, cy + 1, reach);
                p.canvas().fill(cx, cy - 2, cx + 1, cy - 1, reach);
                p.canvas().fill(cx, cy + 2, cx + 1, cy + 3, reach);
            }
        }
    }

    private void arrow(ThemePainter p, int x, int y, boolean right, int mx, int my) {
        // The arrow gets a frame only while hovered; otherwise only its pixels are drawn.
        boolean hover = ThemePainter.inside(mx, my, x, y, 12, 12);
        if (hover) p.skin("control.hover", x, y, 12, 12);
        // The 4x7 arrow sits 4 px in and 2 px down within the 12 px button.
        p.canvas().pixels(x + 4, y + 2, right ? ARROW_RIGHT : ARROW_LEFT, p.theme().text("coat").color());
    }

    private void drawInfo(ThemePainter p, int mx, int my) {
        int x = infoX;
        int y = bodyTop + 1;
        Optional<RiderJournal.Entry> entry = ClientJournal.journal().entry(selected.id());
        boolean tamed = entry.map(RiderJournal.Entry::tamed).orElse(false);
        boolean isNew = ClientJournal.isNew(selected.id());
        /* A filled badge rather than a coloured word. */
        class_2561 tag = isNew ? class_2561.method_43471("fantasy.encyclopedia.new_entry")
            : (tamed ? class_2561.method_43471("fantasy.encyclopedia.tamed") : null);
        int tagW = tag == null ? 0 : field_22793.method_27525(tag) + 6;
        if (tag != null) {
            // The tag is right-aligned in the info column, and the title is fitted to what is
            // left.
            int tx = x + infoW - tagW;
            p.skin(isNew ? "badge.new" : "chip.good", tx, y - 1, tagW, 11);
            p.text(isNew ? "badge" : "good", tag, tx + 3, y + 1);
        }
        class_2561 name = EncyclopediaEntries.mountName(selected);
        p.text("title", p.fit("title", class_2561.method_43470(name.getString()), infoW - tagW - 4), x, y);
        y += 11;
        String number = String.format(Locale.ROOT, "%02d", catalog.indexOf(selected) + 1);
        // With a journal entry the line shows the number and the one-based discovery day,
        // otherwise the number alone.
        class_2561 seen = entry.<class_2561>map(e -> class_2561.method_43469("fantasy.encyclopedia.discovered_on", number, e.day() + 1))
            .orElseGet(() -> class_2561.method_43469("fantasy.encyclopedia.number", number));
        p.text("dim", p.fit("dim", seen, infoW), x, y);
        y += 11;
        p.skin("divider", x, y, infoW, 2);
        y += 4;

        // draw calls this only in the branch where the definition exists, so orElseThrow is not
        // reached with empty data.
        MountDefinition definition = definition().orElseThrow();
        Facts facts = facts(definition);

        /* In order: rarity, temperament, riders, taming method. */
        MountFacts.Rarity rarity = facts.rarity();
        String temperament = definition.behavior().temperament().name().toLowerCase(Locale.ROOT);
        MountFacts.Seats seats = facts.seats();
        String method = definition.taming().method().name().toLowerCase(Locale.ROOT);
        Optional<Id> offering = facts.offering();

        /* A sealed fact keeps its label and hides its value. */
        class_2561 rarityLabel = class_2561.method_43471("fantasy.encyclopedia.fact.rarity");
        class_2561 methodLabel = class_2561.method_43471("fantasy.encyclopedia.fact.method");
        List<Fact> shownFacts = List.of(
            sealed() ? sealedFact(rarityLabel)
                : new Fact(MountIcons.rarity(rarity), class_2561.method_43471("fantasy.encyclopedia.rarity." + rarity.key()),
                    rarityRole(rarity), rarityLabel,
                    List.of(class_2561.method_43471("fantasy.encyclopedia.rarity." + rarity.key() + ".desc"))),
            new Fact(MountIcons.temperament(definition.behavior().temperament()),
                class_2561.method_43471("fantasy.encyclopedia.temperament." + temperament), "value",
                class_2561.method_43471("fantasy.encyclopedia.fact.temperament"),
                List.of(class_2561.method_43471("fantasy.encyclopedia.temperament." + temperament + ".desc"))),
            new Fact(MountIcons.seats(), class_2561.method_43470(String.valueOf(Math.max(1, seats.total()))), "value",
                class_2561.method_43471("fantasy.encyclopedia.fact.riders"), List.of()),
            tamingSealed() ? sealedFact(methodLabel)
                : new Fact(MountIcons.taming(definition.taming().method(), offering),
                class_2561.method_43471("fantasy.encyclopedia.method." + method), "value", methodLabel,
                List.of(class_2561.method_43471("fantasy.encyclopedia.method_hint"))));

        /* Two columns of tiles when every value and label fits its tile, one line per fact otherwise. */
        int tileW = (infoW - 2) / 2;
        // The wide layout needs infoW of at least 150 and every text within the tile less 26 px:
        // infoW 151 gives tiles of 74 and a 48 px text limit.
        boolean wide = infoW >= 150 && shownFacts.stream()
            .allMatch(fact -> p.width(fact.role(), fact.value()) <= tileW - 26
                && p.width("dim", fact.label()) <= tileW - 26);
        int factW = wide ? tileW : infoW;
        int factH = wide ? 22 : 12;
        for (int i = 0; i < shownFacts.size(); i++) {
            // Wide tiles fill two per row, left then right; narrow ones stack one per line.
            int fx = x + (wide ? (i % 2) * (factW + 2) : 0);
            int fy = y + (wide ? (i / 2) * (factH + 2) : i * factH);
            // Tiles that would reach the tab row are dropped, together with those after them.
            if (fy + factH > tabsY - 2) break;
            fact(p, fx, fy, factW, factH, shownFacts.get(i), mx, my);
        }
        // Two rows of tiles take 2 * 24 + 2 = 50 px; four narrow lines take 4 * 12 + 3 = 51.
        y += wide ? 2 * (factH + 2) + 2 : shownFacts.size() * factH + 3;

        /* Traits are hidden while the entry is sealed. */
        if (sealed()) return;

        /* Trait chips, wrapping to the card width. */
        int chipY = y;
        int cx = x;
        // This context has no hover position, so the chips never draw a hover state; their
        // tooltips are handled below.
        EncyclopediaPage.Ctx ctx = new EncyclopediaPage.Ctx(p, field_22793, Integer.MIN_VALUE, Integer.MIN_VALUE, ticks);
        for (MountFacts.Trait trait : facts.traits()) {
            String key = trait.name().toLowerCase(Locale.ROOT);
            class_2561 label = class_2561.method_43471("fantasy.encyclopedia.trait." + key);
            EncyclopediaPage.Chip chip = new EncyclopediaPage.Chip(label, MountIcons.trait(trait), List.of());
            // A chip is capped at the column width, so even a single long chip fits its row.
            int w = Math.min(EncyclopediaPage.chipWidth(field_22793, chip), infoW);
            // Wraps to a new row 15 px down, but never before the first chip of a row, so a row is
            // never empty.
            if (cx > x && cx + w > x + infoW) { cx = x; chipY += 15; }
            /* Stop above the tab row. */
            if (chipY + 13 > tabsY - 2) break;
            EncyclopediaPage.drawChip(ctx, cx, chipY, w, chip);
            if (ThemePainter.inside(mx, my, cx, chipY, w, 13)) {
                tip.title(MountIcons.trait(trait), label);
                tip.lines(ProfileText.wrap(field_22793, class_2561.method_43471("fantasy.encyclopedia.trait." + key + ".desc"), 180), "tooltip");
            }
            cx += w + 3;
        }
    }

    /** One fact tile: an icon, the value and its field name. */
    private record Fact(Icon icon, class_2561 value, String role, class_2561 label, List<class_2561> hint) {}

    private Fact sealedFact(class_2561 label) {
        // Hides the value behind "???" and turns the hint into the seal's tooltip.
        return new Fact(Icon.of(UiIcon.LOCK), class_2561.method_43470("???"), "dim", label, List.of(sealedTip()));
    }

    /** Drawn as a socketed tile when tall enough, otherwise as one line with a half-size icon. */
    private void fact(ThemePainter p, int x, int y, int w, int h, Fact fact, int mx, int my) {
        boolean hover = ThemePainter.inside(mx, my, x, y, w, h);
        // Tiles are 22 px tall in the wide layout and 12 px in the narrow one, so this split
        // follows drawInfo's choice.
        if (h >= 20) {
            p.skin(hover ? "tile.hover" : "tile", x, y, w, h);
            p.skin("socket", x + 2, y + 2, 18, 18);
            fact.icon().draw(p, x + 3, y + 3);
            p.text(fact.role(), p.fit(fact.role(), fact.value(), w - 26), x + 23, y + 3);
            p.text("dim", p.fit("dim", fact.label(), w - 26), x + 23, y + 12);
        } else {
            // The icon is drawn at half size at the line's start, about 8 px wide.
            p.canvas().scaled(x, y + 1, 0.5F, () -> fact.icon().draw(p, 0, 0));
            /* One line, so the field name drops before the value does. */
            int valueW = p.text(fact.role(), p.fit(fact.role(), fact.value(), w - 11), x + 11, y + 1);
            // The label is drawn right-aligned only if icon, value, a 6 px gap and label all fit;
            // otherwise it is left out.
            if (11 + valueW + 6 + p.width("dim", fact.label()) <= w) {
                p.textRight("dim", fact.label(), x + w, y + 1);
            }
        }
        // The tooltip repeats the value as title, then the label and any wrapped hints.
        if (hover) {
            tip.title(fact.icon(), fact.value());
            tip.line(fact.label(), "tooltip_dim");
            for (class_2561 line : fact.hint()) tip.lines(ProfileText.wrap(field_22793, line, 180), "tooltip");
        }
    }

    /** Cached facts for the selected mount, keyed by mount, data revision and spawn chance. */
    private record Facts(MountType mount, int data, double chance, MountFacts.Rarity rarity,
                         MountFacts.Seats seats, Set<MountFacts.Trait> traits, Optional<Id> offering) {}

    private Facts facts(MountDefinition definition) {
        int data = MountData.revision(true);
        double chance = FantasyConfigs.spawnChance(selected);
        // Rebuilt when the mount, the data revision or the configured spawn chance differs; the
        // chance is compared exactly.
        if (facts == null || facts.mount() != selected || facts.data() != data || facts.chance() != chance) {
            facts = new Facts(selected, data, chance,
                MountFacts.rarity(MountData.get(true).spawn(selected.id()), chance),
                MountFacts.seats(MountData.get(true).seatLayout(definition.seatLayout())),
                MountFacts.traits(definition.movement()),
                offering(definition));
        }
        return facts;
    }

    /** The item offered to tame this mount; for a tag, its first item. */
    private static Optional<Id> offering(MountDefinition definition) {
        // For a tag, the first item listed in it is used, empty when the tag has none; otherwise
        // the item id itself.
        return definition.taming().item().flatMap(spec -> spec.item().tag()
            ? Lookup.itemsIn(spec.item().id()).stream().findFirst().map(Lookup::itemId)
            : Optional.of(spec.item().id()));
    }

    /** Text role for each rarity. */
    private static String rarityRole(MountFacts.Rarity rarity) {
        // Exhaustive over the rarities, so adding one without a role here fails to compile.
        return switch (rarity) {
            case COMMON -> "value";
            case UNCOMMON -> "good";
            case RARE -> "rare";
            case VERY_RARE -> "accent";
            case NEVER -> "dim";
        };
    }

    /**
     * Tabs share the card width with 2 px gaps: four tabs on a 265 px card give (265 - 6) / 4 =
     * 64.
     */
    private int tabW() { return (detailW - 2 * (EncyclopediaEntries.Tab.values().length - 1)) / EncyclopediaEntries.Tab.values().length; }

    /**
     * The ordinal sets each tab's place, matching the hit test in clicked.
     */
    private int tabX(EncyclopediaEntries.Tab candidate) { return detailX + candidate.ordinal() * (tabW() + 2); }

    /**
     * Indexed by tab ordinal, so it needs one icon for each tab, in declaration order.
     */
    private static final Icon[] TAB_ICONS = {
        Icon.vanilla("book"), Icon.vanilla("lead"), Icon.vanilla("wheat"), Icon.vanilla("nether_star")
    };

    private void drawTabs(ThemePainter p, int mx, int my) {
        for (EncyclopediaEntries.Tab candidate : EncyclopediaEntries.Tab.values()) {
            int tx = tabX(candidate);
            boolean on = candidate == tab;
            boolean hover = ThemePainter.inside(mx, my, tx, tabsY, tabW(), TAB_H);
            p.skin(on ? "tab.selected" : (hover ? "tab.hover" : "tab"), tx, tabsY, tabW(), TAB_H);

            /* The icon carries the tab; the label appears when the tab is wide enough for it. */
            class_2561 label = candidate.label();
            String role = on ? "tab_selected" : "tab";
            int labelW = p.width(role, label);
            // The label is shown when the tab fits 8 px of margin, the 18 px icon slot and the
            // label: a 64 px tab shows a 30 px label, centred 8 px in.
            boolean withLabel = tabW() >= 8 + 18 + labelW;
            int contentW = withLabel ? 18 + labelW : 16;
            int ix = tx + (tabW() - contentW) / 2;
            TAB_ICONS[candidate.ordinal()].draw(p, ix, tabsY + 1);
            /* Every tab but Overview is locked while sealed; Taming opens once its part of the seal is lifted. */
            boolean held = candidate != EncyclopediaEntries.Tab.OVERVIEW && sealed()
                && (candidate != EncyclopediaEntries.Tab.TAMING || tamingSealed());
            /* Drawn in front of the tab's item icon. */
            if (held) p.canvas().inFrontOfItem(() -> p.icon(UiIcon.LOCK_SMALL, ix + 9, tabsY + 8));
            // The label starts after the 18 px icon slot.
            if (withLabel) p.text(role, label, ix + 18, tabsY + 5);

            // A locked tab explains its seal; an unlabelled one shows its name on hover.
            if (hover && held) {
                tip.title(Icon.of(UiIcon.LOCK), label);
                tip.lines(ProfileText.wrap(field_22793, sealedTip(), 180), "tooltip");
            } else if (hover && !withLabel) {
                tip.line(label);
            }
        }
        p.skin("divider", detailX, tabsY + TAB_H + 1, detailW, 2);
    }

    /** Fills a {@code scale}-sized square for each '#' in the rows. */
    private static void bigPixels(GuiCanvas canvas, int x, int y, String[] rows, int scale, int argb) {
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            for (int column = 0; column < line.length(); column++) {
                // Each '#' fills a scale-sized square at its cell: at scale 5, column 2 of row 1
                // covers x + 10 to x + 15 and y + 5 to y + 10.
                if (line.charAt(column) == '#') {
                    canvas.fill(x + column * scale, y + row * scale, x + (column + 1) * scale, y + (row + 1) * scale, argb);
                }
            }
        }
    }

    /**
     * Shared by the header and the progress tooltip.
     */
    private static final Icon BOOK_ICON = Icon.vanilla("writable_book");

    /** A big question mark, one cell per '#'. */
    private static final String[] QUESTION_BIG = {
        "  ####  ",
        " ##  ## ",
        "##    ##",
        "     ## ",
        "    ##  ",
        "   ##   ",
        "   ##   ",
        "        ",
        "   ##   ",
        "   ##   "
    };

    /** The reset control's icon, 7x7. */
    static final String[] RESET = {
        "  ###  ",
        " #   # ",
        "#     #",
        "#   ###",
        "#    ##",
        " #   # ",
        "  ###  "
    };

    /** The baby toggle's icon, 7x7 like the other controls. */
    private static final String[] BABY = {"  ###  ", " ##### ", "  ###  ", "   #   ", " ##### ", "  # #  ", "  # #  "};

    /** The baby toggle's icon while it is on. */
    private static final String[] BABY_ON = {"       ", "  ###  ", "  ###  ", "   #   ", "  ###  ", "  # #  ", "       "};

    /** A thin four-point star. */
    private static final String[] SHINY = {"   #   ", "   #  #", "  ###  ", "#######", "  ###  ", "   #   ", "   #   "};

    /** Twinkle positions as fractions of the model panel, `[0,1]` x, y. */
    private static final float[][] TWINKLES = {{0.16F, 0.22F}, {0.80F, 0.12F}, {0.62F, 0.58F}, {0.26F, 0.80F}, {0.88F, 0.70F}, {0.45F, 0.05F}};

    /**
     * The coat arrows, 4 columns by 7 rows, drawn by arrow with pixels at x + 4 and y + 2.
     */
    private static final String[] ARROW_LEFT = {"   #", "  ##", " ###", "####", " ###", "  ##", "   #"};
    private static final String[] ARROW_RIGHT = {"#   ", "##  ", "### ", "####", "### ", "##  ", "#   "};
}
