package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.WorldSettingsClient;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.Folders;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.panel.PanelAccess;
import com.galvomex.fantasy.core.config.panel.PanelCatalog;
import com.galvomex.fantasy.core.config.panel.PanelCategory;
import com.galvomex.fantasy.core.config.panel.PanelDraft;
import com.galvomex.fantasy.core.config.panel.PanelRow;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1132;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_634;

import org.lwjgl.glfw.GLFW;

/// The world settings panel: a sidebar of categories and mount pages over a
/// searchable list of settings. Edits stay in a draft until **Apply** sends
/// them to the server as one batch; **Discard** throws the draft away, and
/// leaving with pending changes asks first. Applying names which rows the
/// server refused. A view-only panel shows the same pages without editing.
public final class WorldSettingsScreen extends class_437 {
    /**
     * Height of every line kind except the two header kinds, and of each picker and mount-list
     * entry. Picker and mount-list clicks divide the pointer offset by this value to find an
     * index, so a change here moves the hit areas together with the drawing.
     */
    private static final int ROW_H = 16;
    /**
     * Height of Head and PairHead lines. Rows are placed by summing height(), not by multiplying
     * an index by ROW_H, so mixing the two heights keeps drawing, clicking and lineY in step.
     */
    private static final int HEAD_H = 15;

    /// Sidebar row and group header heights, in GUI units.
    private static final int SIDE_ROW_H = 14;
    /**
     * Used wherever the sidebar is measured: clickedSidebar, drawSidebar and clampScroll each add
     * SIDE_HEAD_H for a header entry and SIDE_ROW_H for a page entry.
     */
    private static final int SIDE_HEAD_H = 11;
    /**
     * Width of the square reset box, placed 2 units in from the right edge of the rows area;
     * hit-testing and drawing both use the resetX from controls().
     */
    private static final int RESET_W = 12;
    /**
     * Width of the value column for a full-width setting row; pair halves measure their own value
     * widths in pairControls instead.
     */
    private static final int VALUE_W = 58;

    /**
     * Slider width for MULTIPLIER rows that are not pair halves; the chance and rate halves use 46
     * and 30 instead.
     */
    private static final int SLIDER_W = 70;
    /**
     * Width of one on/off segment; a Bool control is two segments, so controlWidth returns 2 *
     * TOGGLE_W = 48.
     */
    private static final int TOGGLE_W = 24;
    /**
     * Width of each minus and plus button; the pair sits 2 units apart, which is why controlWidth
     * returns STEP_W * 2 + 2 = 26.
     */
    private static final int STEP_W = 12;
    /**
     * Width of the field for Text settings, used both for drawing the field and for the inline
     * editor opened on it.
     */
    private static final int TEXT_W = 96;

    /**
     * Height of the info card under the rows. method_25426 sets it to 60 when the panel is at
     * least 300 tall and to 50 otherwise, which leaves room for (infoH - 30) / 10 help lines, so 3
     * or 2.
     */
    private int infoH = 50;
    /**
     * Starting count of the notice; method_25393 lowers it by one per call and finish draws the
     * notice only while it is above zero.
     */
    private static final int MESSAGE_TICKS = 100; // ~5 seconds
    /**
     * Candidate stops for multiplier sliders. stops() keeps only those within the setting's range
     * and adds min, max, default and the given value, so slider positions are not evenly spaced in
     * value. For a 0 to 3 range with default 1 the stops are 0, 0.1, 0.25, 0.5, 0.75, 1, 1.25,
     * 1.5, 2, 2.5 and 3, which is eleven positions.
     */
    private static final double[] STEPS = {0, 0.1, 0.25, 0.5, 0.75, 1, 1.25, 1.5, 2,
        2.5, 3, 4, 5, 7.5, 10, 15, 20, 25, 50, 75, 100, 150, 250, 500};

    /**
     * Drawn at the header's left edge by drawHeader.
     */
    public static final Icon ICON = Icon.vanilla("comparator");

    /// Where the panel was last open, so reopening puts you back on your page.
    private static Place lastPlace;

    /**
     * Snapshot written by method_25432 and read back by the constructor; the search query, scroll
     * offsets, mount filter and focus are not kept, so a reopened panel starts unscrolled and
     * unfiltered.
     */
    private record Place(View view, PanelCategory category, MountType mount, boolean advanced) {}

    /**
     * The screen that close() hands control back to.
     */
    private final class_437 parent;
    /**
     * Fixed for the life of the screen. It hides the Open files, Discard and Apply buttons, blocks
     * set(), openEditor and picker toggles, and makes method_25393 close the panel once access is
     * no longer VIEW.
     */
    private final boolean viewOnly;
    /**
     * Every row the panel can show; rebuild, search, badges and the Changed page all read from
     * this one instance.
     */
    private final PanelCatalog catalog = FantasyConfigs.panel();
    /**
     * Pending edits over the values FantasyConfigs::world supplies; settle() is called when the
     * widgets are built, after each server answer and on every 20th tick.
     */
    private final PanelDraft draft = new PanelDraft(catalog, FantasyConfigs::world);
    /**
     * Gathers tooltip lines during a frame; method_25394 clears it at the start and finish draws
     * whatever the drawing code added.
     */
    private final Tip tip = new Tip();

    /// The sidebar destination, and the page it shows.
    private enum View {ESSENTIALS, CATEGORY, MOUNTS, CHANGED}
    /**
     * ALL keeps every mount, CHANGED keeps mounts with any pending or non-shipped row, OFF keeps
     * mounts whose enabled or wildSpawns value is false; each constant's ordinal sets its button's
     * slot in the row of three.
     */
    private enum MountFilter {ALL, CHANGED, OFF}
    /**
     * Icon per mount, filled on first use by egg() and kept for the life of the screen.
     */
    private final Map<MountType, Icon> eggs = new HashMap<>();

    /// Each setting's searchable words, gathered once and reused on every
    /// keystroke.
    private final Map<PanelRow, String> searchText = new HashMap<>();

    /**
     * Starting page; the constructor may replace these from lastPlace and then from an explicit
     * page argument.
     */
    private View view = View.ESSENTIALS;
    private PanelCategory category = PanelCategory.RIDING;
    /**
     * Assumes the catalog holds at least one mount, because get(0) on an empty list throws.
     */
    private MountType mount = MountCatalog.all().get(0);
    private MountFilter mountFilter = MountFilter.ALL;
    /**
     * When false, rows whose basic() is false are counted and left out, and a Note line offers to
     * show them.
     */
    private boolean advanced;
    /**
     * Mirror of the search box text, written by the box's responder; only a trimmed query of two
     * or more characters switches the page to search results.
     */
    private String query = "";

    /// The page as drawable lines, and the mount list as filtered.
    private List<Line> lines = List.of();
    /**
     * Filled by refilterMounts each time the Mounts page is rebuilt, and read by the mount list's
     * drawing, clicking, scrolling and stepping.
     */
    private List<MountType> mounts = List.of();

    /**
     * Offsets in GUI units for the rows area, the mount list and the sidebar; clampScroll holds
     * each between 0 and how far its content overflows.
     */
    private double scroll, mountScroll, sideScroll;
    /**
     * Index into lines, or -1 for none; rebuild caps it at lines.size() - 1, which is -1 for an
     * empty page.
     */
    private int focused = -1;
    /**
     * The line the info card describes; draw and rebuild clear it, and drawRows sets it to the
     * hovered line or, failing that, the focused one.
     */
    private Line described;

    /// Rows the server refused at the last apply, marked on their row until
    /// they are edited again or the next answer arrives.
    private final Set<PanelRow> refused = new HashSet<>();
    /**
     * Ids of the draft rows at the moment of sending; answered treats any of these missing from
     * the server's applied list as refused.
     */
    private Set<String> sentIds = Set.of();
    /**
     * True from a successful send until the answer, a timeout or the screen closing; while true,
     * set() ignores edits and Apply and Discard stay disabled.
     */
    private boolean applying;
    /**
     * Kept from key press and release events because key() receives only the key code; bigSteps
     * reads it.
     */
    private boolean shiftHeld;
    /**
     * Tracked the same way; while held, Up and Down step through the sidebar instead of the rows.
     */
    private boolean ctrlHeld;
    /**
     * Stops the view-only banner from being narrated more than once per screen even if
     * method_25426 runs again.
     */
    private boolean announced;
    /**
     * Pointer position saved at the start of draw, so banner and drawInfo can test hover when they
     * add tooltips.
     */
    private int lastMouseX;
    private int lastMouseY;

    /**
     * Body, title and role of the notice set by say(); a role of "bad" picks the alert skin and
     * title colour.
     */
    private class_2561 message;
    private class_2561 messageTitle;
    private String messageRole = "dim";
    /**
     * Counted down in method_25393; applyChanges sets it to 0 to clear the previous notice when a
     * batch is sent.
     */
    private int messageTicks;
    /**
     * Advanced once per method_25393 call; work that needs less frequent updates runs when it is a
     * multiple of 20.
     */
    private int ticks;
    /**
     * Cached result of badges(), keyed by View or PanelCategory, valid while badgesDirty is false.
     */
    private Map<Object, Integer> badges = Map.of();
    /**
     * Set by every path that can change a pending or shipped comparison; badges() recounts only
     * when it is true.
     */
    private boolean badgesDirty = true;

    /**
     * The slider under a mouse drag; dragged() looks up its current y each move, and released()
     * clears it.
     */
    private SettingLine draggingSlider;
    /**
     * Which half of a focused PairLine keys act on: 0 for chance, 1 for rate. focusNext resets it
     * to 0, Tab flips it and a click sets it from the pointer.
     */
    private int pairHalf;
    /**
     * Measured lazily by pairControls and cleared by method_25426 so the widths are measured again
     * whenever the widgets are rebuilt.
     */
    private int pairChanceValueW;
    private int pairRateValueW;
    /**
     * 0 when no scrollbar is being dragged, 1 for the rows scrollbar, 2 for the mount list
     * scrollbar; released() sets it back to 0.
     */
    private int draggingBar;
    /**
     * While true, clicks and wheel input are swallowed, only the escape code reaches key(), and
     * the Stay and Leave buttons are shown.
     */
    private boolean confirmLeave;
    /**
     * The open list editor, or null; while set, clicks, wheel input and keys go to it first.
     */
    private Picker picker;

    /// The search box, and the one inline editor shared by every typed value.
    private class_342 search, editor;
    /**
     * The line the shared editor is bound to, or null when the editor is hidden.
     */
    private SettingLine editing;

    /**
     * Footer buttons; in view-only mode only Done stays visible.
     */
    private ThemedButton openFiles, discard, apply, done;
    /**
     * The two halves of the advanced switch, placed side by side in the header.
     */
    private ThemedButton advancedShow, advancedHide;
    /**
     * Buttons of the two modal overlays, hidden until refreshButtons shows them.
     */
    private ThemedButton stay, leave, pickerDone;

    /**
     * Panel rectangle, recomputed in method_25426.
     */
    private int left, top, w, h;
    /**
     * Body, sidebar and main column bounds, all derived from the panel rectangle in method_25426.
     */
    private int bodyTop, bodyBottom, sideX, sideW, sideListTop, mainX, mainW;
    /**
     * rowsTop and rowsBottom are set in method_25426, but rowsX and rowsW are only assigned in
     * draw, so they are zero until the first frame and the rows area cannot be hit before it.
     */
    private int rowsTop, rowsBottom, rowsX, rowsW;
    /**
     * Top edge of the info card, kept infoH above bodyBottom.
     */
    private int infoTop;
    /**
     * Top of the footer band; the footer buttons sit 2 below it.
     */
    private int footY;

    /**
     * Builds no widgets; those depend on the layout computed in method_25426.
     */
    public WorldSettingsScreen(final class_437 parent, final boolean viewOnly, final Optional<MountType> page) {
        super(class_2561.method_43471(PanelText.key("title")));
        this.parent = parent;
        this.viewOnly = viewOnly;
        // Restores the last place before the page argument is applied, so an explicit page always
        // wins.
        if (WorldSettingsScreen.lastPlace != null) {
            this.view = WorldSettingsScreen.lastPlace.view();
            this.category = WorldSettingsScreen.lastPlace.category();
            this.mount = WorldSettingsScreen.lastPlace.mount();
            this.advanced = WorldSettingsScreen.lastPlace.advanced();
        }
        // An explicit page opens the Mounts view on that mount while keeping the restored category
        // and advanced switch.
        page.ifPresent(type -> {
            this.view = View.MOUNTS;
            this.mount = type;
        });
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // Cleared so pairControls measures both pair value widths again with the current font.
        this.pairChanceValueW = 0;
        this.pairRateValueW = 0;
        // The panel is 12 narrower than field_22789, capped at 600 and never under 400. With
        // field_22789 = 854 the width is 600; with 300 it is 400, wider than the field, and left
        // becomes (300 - 400) / 2 = -50.
        this.w = Math.max(400, Math.min(this.field_22789 - 12, 600));
        // Same rule for height, between 230 and 340; with field_22790 = 480 it is 340.
        this.h = Math.max(230, Math.min(this.field_22790 - 12, 340));
        this.left = (this.field_22789 - this.w) / 2;
        this.top = (this.field_22790 - this.h) / 2;

        // Counts the banner strips drawHeader will draw: exactly one in view-only mode, otherwise
        // one for an open-to-LAN world plus one for shared world files. The two methods must agree
        // or the banners overlap the body.
        final int banners = this.viewOnly ? 1
            : (WorldSettingsClient.openToLan(class_310.method_1551()) ? 1 : 0)
              + (Services.PLATFORM.worldFilesShared() ? 1 : 0);
        // The body starts below the 24-unit header plus 13 per banner, so two banners put it at
        // top + 50.
        this.bodyTop = this.top + 24 + 13 * banners;
        // The footer takes the bottom 20 units, and the body stops 6 above it.
        this.footY = this.top + this.h - 20;
        this.bodyBottom = this.footY - 6;

        this.sideX = this.left + 8;
        // The sidebar takes 24 percent of the panel width, held between 112 and 140: a 600 panel
        // gives 144, cut to 140; a 400 panel gives 96, raised to 112.
        this.sideW = Math.max(112, Math.min(140, this.w * 24 / 100));
        // The search box takes the first 18 units of the sidebar; the category or mount list
        // starts below it.
        this.sideListTop = this.bodyTop + 18;
        this.mainX = this.sideX + this.sideW + 8;
        // The main column runs from 8 right of the sidebar to 8 in from the panel's right edge.
        this.mainW = this.left + this.w - 8 - this.mainX;
        this.infoH = this.h >= 300 ? 60 : 50;
        // The info card sits at the bottom of the body and the rows fill from 14 below bodyTop,
        // which leaves room for the heading, down to 4 above the card.
        this.infoTop = this.bodyBottom - this.infoH;
        this.rowsTop = this.bodyTop + 14;
        this.rowsBottom = this.infoTop - 4;

        // The label passes the row count unformatted; the placeholder below uses a grouped count.
        this.search = new class_342(this.field_22793, this.sideX + 4, this.bodyTop + 3, this.sideW - 8, 10,
            class_2561.method_43469(PanelText.key("search"), this.catalog.rows().size()));
        // method_1858(false) is applied to both text fields; their frames are drawn by the theme
        // painter instead.
        this.search.method_1858(false);
        // Caps a search at 40 characters.
        this.search.method_1880(40);
        // Puts back the last query, so the box keeps its text when the widgets are rebuilt.
        this.search.method_1852(this.query);
        // Formats the count with grouping, so 1234 rows read "1,234".
        final class_2561 placeholder = class_2561.method_43469(PanelText.key("search"),
            String.format(Locale.ROOT, "%,d", this.catalog.rows().size()));
        // The full placeholder is used only when it fits within sideW - 10; otherwise the short
        // search text is used.
        this.search.method_47404(this.field_22793.method_27525(placeholder) <= this.sideW - 10 ? placeholder
            : class_2561.method_43471(PanelText.key("search.short")));
        // Each change of the box text resets the rows scroll and rebuilds the page, so results
        // always start at the top.
        this.search.method_1863(text -> {
            this.query = text;
            this.scroll = 0;
            rebuild();
        });
        method_37063(this.search);

        // One editor serves every typed value; openEditor moves, sizes and shows it, and
        // closeEditor hides it.
        this.editor = new class_342(this.field_22793, 0, 0, 96, 12, class_2561.method_43471(PanelText.key("edit.type")));
        this.editor.method_1858(false);
        // Caps typed values at 64 characters.
        this.editor.method_1880(64);
        this.editor.field_22764 = false;
        method_37063(this.editor);

        // Footer buttons are placed right to left: Done against the right edge, then Apply and
        // Discard each 4 units left of the previous one, while Open files stays at the left edge.
        final int footBtnY = this.footY + 2;
        final class_2561 applyLabel = class_2561.method_43471(PanelText.key("apply"));
        // Done is at least 46 wide even when its label is short.
        final int doneW = Math.max(46, this.field_22793.method_27525(class_2561.method_43471(PanelText.key("done"))) + 16);
        final int applyW = this.field_22793.method_27525(applyLabel) + 18;
        final int discardW = this.field_22793.method_27525(class_2561.method_43471(PanelText.key("discard"))) + 16;

        this.done = ThemedButton.of(class_2561.method_43471(PanelText.key("done")), b -> requestClose(), this.left + this.w - 8 - doneW, footBtnY, doneW, 14);
        this.apply = ThemedButton.of(applyLabel, b -> applyChanges(), this.done.widget().method_46426() - 4 - applyW, footBtnY, applyW, 14,
            () -> class_2561.method_43471(PanelText.key("apply.tooltip"))).primary(true);
        this.discard = ThemedButton.of(class_2561.method_43471(PanelText.key("discard")), b -> discardAll(), this.apply.widget().method_46426() - 4 - discardW, footBtnY, discardW, 14);
        final class_2561 filesLabel = class_2561.method_43471(PanelText.key("open_files"));
        this.openFiles = ThemedButton.of(filesLabel, b -> openFiles(), this.left + 8, footBtnY, this.field_22793.method_27525(filesLabel) + 14, 14,
            () -> class_2561.method_43471(PanelText.key("open_files.tooltip")));
        // All four buttons are added even in view-only mode; the next loop hides the three that
        // edit, leaving Done.
        for (final ThemedButton button : List.of(this.openFiles, this.discard, this.apply, this.done)) {
            method_37063(button.widget());
        }
        for (final ThemedButton button : List.of(this.openFiles, this.discard, this.apply)) {
            button.widget().field_22764 = !this.viewOnly;
        }

        /// The advanced switch changes which rows appear, never their values.
        final class_2561 hide = class_2561.method_43471(PanelText.key("advanced.hide"));
        final class_2561 show = class_2561.method_43471(PanelText.key("advanced.show"));
        // Both halves get the width of the wider label plus 10, so the two segments match.
        final int toggleW = Math.max(this.field_22793.method_27525(hide), this.field_22793.method_27525(show)) + 10;
        // Hide sits against the right edge and Show directly to its left with no gap, so the pair
        // reads as one switch.
        this.advancedHide = ThemedButton.of(hide, b -> setAdvanced(false), this.left + this.w - 8 - toggleW, this.top + 5, toggleW, 12);
        this.advancedShow = ThemedButton.of(show, b -> setAdvanced(true), this.advancedHide.widget().method_46426() - toggleW, this.top + 5, toggleW, 12);
        method_37063(this.advancedShow.widget());
        method_37063(this.advancedHide.widget());

        // The confirm box is 240 wide and centred, 30 above the vertical middle; drawConfirm
        // repeats these numbers, so both must change together.
        final int boxW = 240;
        final int boxX = (this.field_22789 - boxW) / 2;
        final int boxY = this.field_22790 / 2 - 30;
        // Each modal button is (240 - 30) / 2 = 105 wide, 10 in from its side of the box and 44
        // below its top.
        this.stay = ThemedButton.of(class_2561.method_43471(PanelText.key("leave.stay")), b -> this.confirmLeave = false,
            boxX + 10, boxY + 44, (boxW - 30) / 2, 14).primary(true);
        this.leave = ThemedButton.of(class_2561.method_43471(PanelText.key("leave.go")), b -> close(),
            boxX + boxW - 10 - (boxW - 30) / 2, boxY + 44, (boxW - 30) / 2, 14);

        // Placed at 0,0 for now; drawPicker moves it to the picker's bottom-right corner on every
        // frame.
        this.pickerDone = ThemedButton.of(class_2561.method_43471(PanelText.key("pick.done")), b -> this.picker = null, 0, 0, 60, 14);
        // Modal buttons start hidden; refreshButtons shows them only while their overlay is open.
        for (final ThemedButton modal : List.of(this.stay, this.leave, this.pickerDone)) {
            modal.widget().field_22764 = false;
            method_37063(modal.widget());
        }

        // Search text is built only once per screen, since the map is kept when method_25426 runs
        // again. Each entry joins label, help, context and the setting's full path, lower-cased
        // with Locale.ROOT to match how the needle is lowered.
        if (this.searchText.isEmpty()) {
            for (final PanelRow row : this.catalog.rows()) {
                this.searchText.put(row,
                    (label(row).getString() + " " + help(row).getString() + " " + context(row).getString() + " "
                        + row.setting().fullPath()).toLowerCase(Locale.ROOT));
            }
        }

        // Settles the draft before the first rebuild so the page reflects its current state.
        this.draft.settle();
        rebuild();
        // Narrates the view-only banner on the first build only.
        if (this.viewOnly && !this.announced) {
            this.announced = true;
            Narration.say(class_2561.method_43471(PanelText.key("view.banner")));
        }
    }

    private void setAdvanced(final boolean on) {
        // Does nothing when the switch is already in the asked state, so a repeated click causes
        // no rebuild or sound.
        if (this.advanced != on) {
            this.advanced = on;
            rebuild();
            clickSound();
        }
    }

    // ---------------------------------------------------------------- page

    private sealed interface Line permits Head, PairHead, SettingLine, PairLine, AbilityLine, Note {
        /**
         * The y of every line is a running sum of these heights, so a new line kind only needs its
         * own height() to be drawn, clicked and scrolled correctly.
         */
        default int height() {return ROW_H;}
    }

    /**
     * drawHead draws the hint only when its text is not empty.
     */
    private record Head(class_2561 text, class_2561 hint) implements Line {
        @Override public int height() {return HEAD_H;}
    }

    /// One setting row; a half marks it as one side of a mount's spawn pair.
    private record SettingLine(PanelRow row, class_2561 shown, Optional<MountType> icon,
                               Optional<Half> half) implements Line {
        /**
         * The form for rows that are not pair halves; an empty half makes controls() give
         * full-width positions.
         */
        SettingLine(final PanelRow row, final class_2561 shown, final Optional<MountType> icon) {
            this(row, shown, icon, Optional.empty());
        }
    }

    /**
     * Ordinals match pairHalf: CHANCE pairs with 0 and RATE with 1.
     */
    private enum Half {CHANCE, RATE}

    /// One mount's spawn chance and spawn rate, side by side on one line.
    private record PairLine(MountType type, class_2561 shown, SettingLine chance, SettingLine rate) implements Line {
        /**
         * Any index other than 0 selects the rate half.
         */
        SettingLine half(final int index) {
            return index == 0 ? this.chance : this.rate;
        }
    }

    /**
     * Two column titles, centred over the spans pairControls gives each half.
     */
    private record PairHead(class_2561 text, class_2561 chance, class_2561 rate) implements Line {
        @Override public int height() {return HEAD_H;}
    }

    /// One ability of a mount, and the switch that turns it off for the world.
    private record AbilityLine(PanelRow list, AbilitySpec spec, class_2561 name,
                               class_2561 description, Icon icon) implements Line {}

    /// Shown when advanced rows are hidden, with a button to show them.
    private record Note(class_2561 text, class_2561 button) implements Line {}

    // --------------------------------------------------------------- lines

    private void rebuild() {
        // Builds a fresh list for the current state and replaces lines in one step, so drawing
        // never sees a half-built page.
        final List<Line> next = new ArrayList<>();
        // The query is trimmed and lower-cased the same way as the stored search text.
        final String needle = this.query.trim().toLowerCase(Locale.ROOT);

        // Two or more characters switch to search results whatever the view; a query of " a "
        // trims to one character and leaves the normal page shown.
        if (needle.length() >= 2) {
            /// The context leads the label so two mounts can share a setting
            /// name without the matches looking identical.
            for (final PanelRow row : this.catalog.rows()) {
                // Rows missing from the map fall back to empty text, which never contains a needle
                // of two or more characters.
                if (this.searchText.getOrDefault(row, "").contains(needle)) {
                    next.add(new SettingLine(row, withContext(row), row.mount()));
                }
            }
        } else if (this.view == View.ESSENTIALS) {
            // Essentials rows show their bare label, with no context or icon.
            this.catalog.essentials().forEach(row -> next.add(new SettingLine(row, label(row), Optional.empty())));

        } else if (this.view == View.CHANGED) {
            // The Changed page lists every row that is pending or differs from its shipped value,
            // each with its context so rows from different places stay distinct.
            for (final PanelRow row : this.catalog.rows()) {
                if (!this.draft.pending(row) && !this.draft.changedFromShipped(row)) {
                    continue;
                }
                next.add(new SettingLine(row, withContext(row), row.mount()));
            }
        } else if (this.view == View.MOUNTS) {
            // Filters the mount list before building lines, because filtering may change which
            // mount the page shows.
            refilterMounts();
            mountLines(next);
        } else {
            categoryLines(next);
        }

        // An unmodifiable copy, so later edits to next cannot alter the shown page.
        this.lines = List.copyOf(next);
        // Keeps focus within the new page; with an empty page this gives -1.
        this.focused = Math.min(this.focused, this.lines.size() - 1);
        this.described = null;
        // A rebuild can change which rows are shown, so badges are recounted on the next draw.
        this.badgesDirty = true;
        // The page may be shorter than before, so the scroll is pulled back within range.
        clampScroll();
    }

    private void categoryLines(final List<Line> next) {
        // Seeded with WORLD so those rows come first; other subjects follow in the order they
        // first appear in the category.
        final Map<PanelRow.Subject, List<PanelRow>> bySubject = new LinkedHashMap<>();
        bySubject.put(PanelRow.Subject.WORLD, new ArrayList<>());
        for (final PanelRow row : this.catalog.rows(this.category)) {
            bySubject.computeIfAbsent(row.subject(), key -> new ArrayList<>()).add(row);
        }

        // Flattens the groups into one ordered list of rows.
        final List<PanelRow> rows = bySubject.values().stream().flatMap(List::stream).toList();
        int hidden = 0;
        PanelRow.Subject group = null;
        for (final PanelRow row : rows) {
            // Non-basic rows are counted rather than shown while the advanced switch is off, and
            // skip the header check below, so a group whose every row is hidden gets no header.
            if (!row.basic() && !this.advanced) {
                hidden++;
                continue;
            }
            // A header appears only when the subject changes and is not a World subject;
            // consecutive rows of one subject share a single header.
            if (!(row.subject() instanceof PanelRow.Subject.World) && !row.subject().equals(group)) {
                group = row.subject();
                next.add(new Head(subjectName(row), class_2561.method_43473()));
            }
            next.add(new SettingLine(row, label(row), Optional.empty()));
        }

        /// One pair per mount: its spawn chance and spawn rate, side by side.
        if (this.category == PanelCategory.SPAWNING) {
            // The spawning page ends with one two-column line per mount under a shared column
            // header.
            next.add(new PairHead(
                class_2561.method_43471(PanelText.key("spawning.each")),
                class_2561.method_43471(PanelText.key("spawning.each.chance")),
                class_2561.method_43471(PanelText.key("spawning.each.rate"))));
            for (final MountType type : MountCatalog.all()) {
                // A mount lacking either its spawnChance or spawnRate row gets no pair line at
                // all.
                final Optional<PanelRow> chance = spawnRow(type, "spawnChance");
                final Optional<PanelRow> rate = spawnRow(type, "spawnRate");
                if (chance.isEmpty() || rate.isEmpty()) {
                    continue;
                }
                final class_2561 name = EncyclopediaEntries.mountName(type);
                // Both halves carry the mount name as their shown text; the half value tells the
                // controls which column to use.
                next.add(new PairLine(type, name,
                    new SettingLine(chance.get(), name, Optional.of(type), Optional.of(Half.CHANCE)),
                    new SettingLine(rate.get(), name, Optional.of(type), Optional.of(Half.RATE))));
            }
        } else if (this.category == PanelCategory.SKILLS) {
            // The skills page ends with one row per mount for each Tree subject in its SKILLS
            // group, labelled with the mount name and its egg.
            next.add(new Head(class_2561.method_43471(PanelText.key("skills.each")), class_2561.method_43473()));
            for (final MountType type : MountCatalog.all()) {
                for (final PanelRow row : this.catalog.mountRows(type).get(PanelRow.MountGroup.SKILLS)) {
                    if (row.subject() instanceof PanelRow.Subject.Tree) {
                        next.add(new SettingLine(row, EncyclopediaEntries.mountName(type), Optional.of(type)));
                    }
                }
            }
        }
        // One count covers every hidden row on the page, with a singular text for exactly one.
        if (hidden > 0) {
            next.add(new Note(hidden == 1 ? class_2561.method_43471(PanelText.key("hidden.one"))
                : class_2561.method_43469(PanelText.key("hidden"), hidden),
                class_2561.method_43471(PanelText.key("hidden.show"))));
        }
    }

    private Optional<PanelRow> spawnRow(final MountType type, final String key) {
        // Finds the first row of the mount's SPAWNING group whose setting key matches exactly.
        return this.catalog.mountRows(type).get(PanelRow.MountGroup.SPAWNING).stream()
            .filter(row -> row.setting().key().equals(key)).findFirst();
    }

    private void mountLines(final List<Line> next) {
        // Expects a list, possibly empty, for every MountGroup, since each group is looked up and
        // tested with isEmpty.
        final Map<PanelRow.MountGroup, List<PanelRow>> groups = this.catalog.mountRows(this.mount);
        final class_2561 name = EncyclopediaEntries.mountName(this.mount);
        int hidden = 0;
        // Groups appear in MountGroup declaration order, each under its own header.
        for (final PanelRow.MountGroup group : PanelRow.MountGroup.values()) {
            final List<PanelRow> rows = groups.get(group);
            // An empty group gets no header.
            if (rows.isEmpty()) {
                continue;
            }
            // The text key comes from the group name, so SKILLS gives "mount.group.skills".
            final String key = "mount.group." + group.name().toLowerCase(Locale.ROOT);
            // The abilities group is drawn as ability switches built from its first row; its other
            // rows are neither shown nor counted as hidden.
            if (group == PanelRow.MountGroup.ABILITIES) {
                /// The ability header carries its hint only for editors.
                next.add(new Head(class_2561.method_43471(PanelText.key(key)),
                    this.viewOnly ? class_2561.method_43473() : class_2561.method_43469(PanelText.key(key + ".hint"), name)));
                abilityLines(next, rows.get(0));
                continue;
            }
            /// The skills header counts the skill dials in the group.
            class_2561 hint = class_2561.method_43473();
            if (group == PanelRow.MountGroup.SKILLS) {
                // Counts only Skill subjects, so other rows in the group do not raise the number
                // in the header.
                final long dials = rows.stream().filter(row -> row.subject() instanceof PanelRow.Subject.Skill).count();
                hint = class_2561.method_43469(PanelText.key(key + ".hint"), dials);
            }
            next.add(new Head(class_2561.method_43471(PanelText.key(key)), hint));
            for (final PanelRow row : rows) {
                // Hidden rows on a mount page are counted across all groups into one Note.
                if (!row.basic() && !this.advanced) {
                    hidden++;
                    continue;
                }
                next.add(new SettingLine(row, label(row), Optional.empty()));
            }
        }
        if (hidden > 0) {
            next.add(new Note(hidden == 1 ? class_2561.method_43471(PanelText.key("hidden.one"))
                : class_2561.method_43469(PanelText.key("hidden"), hidden),
                class_2561.method_43471(PanelText.key("hidden.show"))));
        }
    }

    /// One switch per listed ability in the mount's progression; without a
    /// definition the raw list row is shown instead.
    private void abilityLines(final List<Line> next, final PanelRow list) {
        // Without a definition for the mount, the raw list row is shown so the list can still be
        // edited as a whole.
        final Optional<MountDefinition> definition = MountData.get(true).mount(this.mount.id());
        if (definition.isEmpty()) {
            next.add(new SettingLine(list, label(list), Optional.empty()));
            return;
        }
        /// Each ability once, by its id.
        final java.util.Set<Id> seen = new java.util.LinkedHashSet<>();
        // Walks the progression's slots in order, taking each slot's base ability.
        for (final MountProgression.Slot slot : definition.get().progression().slots()) {
            final AbilitySpec spec = slot.base();
            // Unlisted abilities are skipped, and seen.add returns false for an id already shown,
            // so each ability appears once at its first slot.
            if (!spec.ability().listed() || !seen.add(spec.id())) {
                continue;
            }
            final Id display = spec.display();
            // The key is built from the display id, with slashes in the path turned into dots:
            // namespace "fantasy" and path "riding/dash" give "ability.fantasy.riding.dash".
            final String key = "ability." + display.namespace() + "." + display.path().replace('/', '.');
            // Every switch shares the same list row; turning one off adds its id to that row's
            // list.
            next.add(new AbilityLine(list, spec,
                class_2561.method_48321(key, MountViewer.words(display.path())),
                class_2561.method_48321(key + ".desc", ""),
                MountIcons.ability(spec)));
        }
    }

    private void refilterMounts() {
        final List<MountType> next = new ArrayList<>();
        for (final MountType type : MountCatalog.all()) {
            // Decides for each mount in catalog order whether the current filter keeps it.
            final boolean keep = switch (this.mountFilter) {
                case ALL -> true;
                case CHANGED -> this.catalog.mountRows(type).values().stream().flatMap(List::stream)
                    .anyMatch(row -> this.draft.pending(row) || this.draft.changedFromShipped(row));
                // Casts both rows' draft values to Boolean, so the enabled and wildSpawns rows
                // must hold booleans.
                case OFF -> !(Boolean) this.draft.value(mountRow(type, "enabled"))
                    || !(Boolean) this.draft.value(mountRow(type, "wildSpawns"));
            };
            if (keep) {
                next.add(type);
            }
        }
        this.mounts = next;
        // When the filter leaves no mounts the current mount is kept; otherwise a mount the filter
        // dropped is replaced by the first one kept.
        if (!this.mounts.isEmpty() && !this.mounts.contains(this.mount)) {
            this.mount = this.mounts.get(0);
        }
    }

    private PanelRow mountRow(final MountType type, final String key) {
        // The id is built from the mount's name and the key, so a mount named X and the key
        // "enabled" give "server:mounts.X.enabled"; a missing row throws NoSuchElementException.
        return this.catalog.row("server:mounts." + type.name() + "." + key).orElseThrow();
    }

    // --------------------------------------------------------------- names

    private class_2561 label(final PanelRow row) {
        // A skill row is named through its mount's skill tree and node key, with MountViewer.words
        // of the node as the second argument, or just those words when the mount has no tree.
        if (row.subject() instanceof PanelRow.Subject.Skill skill) {
            return skillTree(skill.mount())
                .<class_2561>map(tree -> class_2561.method_48321(tree.nodeKey(skill.node()), MountViewer.words(skill.node())))
                .orElseGet(() -> class_2561.method_43470(MountViewer.words(skill.node())));
        }
        // Every other row uses the key PanelText builds for its setting.
        return class_2561.method_43471(PanelText.setting(row));
    }

    private class_2561 help(final PanelRow row) {
        // Every skill row shares one help text; helpText appends the node's effects for the info
        // card.
        if (row.subject() instanceof PanelRow.Subject.Skill) {
            return class_2561.method_43471(PanelText.key("mount.skill.help"));
        }
        // Other rows use the setting key plus ".help", passing the subject name as an argument.
        return class_2561.method_43469(PanelText.setting(row) + ".help", subjectName(row));
    }

    private static class_2561 subjectName(final PanelRow row) {
        final PanelRow.Subject subject = row.subject();
        // An integration subject is named by its integration's name, a seasonal one by its season
        // id, and any other by its mount's name or empty text.
        if (subject instanceof PanelRow.Subject.Integration integration) {
            return class_2561.method_43470(integration.integration().name());
        }
        if (subject instanceof PanelRow.Subject.Seasonal seasonal) {
            return class_2561.method_48321("fantasy.season." + seasonal.season().id(),
                MountViewer.words(seasonal.season().id()));
        }
        return row.mount().map(EncyclopediaEntries::mountName).orElse(class_2561.method_43473());
    }

    /// The mount or category a setting belongs to, for lists that mix them.
    private class_2561 context(final PanelRow row) {
        // A mount row's context is just the mount name.
        if (row.mount().isPresent()) {
            return EncyclopediaEntries.mountName(row.mount().get());
        }
        // Other rows use their category name, extended with " · " and the subject name for
        // integration and seasonal rows.
        final class_5250 where = class_2561.method_43471(PanelText.category(row.category()));
        if (row.subject() instanceof PanelRow.Subject.Integration || row.subject() instanceof PanelRow.Subject.Seasonal) {
            where.method_27693(" · ").method_10852(subjectName(row));
        }
        return where;
    }

    private class_2561 withContext(final PanelRow row) {
        // Joins context and label as "context › label", the form used for search results and the
        // Changed page.
        return class_2561.method_43473().method_10852(context(row)).method_27693(" › ").method_10852(label(row));
    }

    private Optional<SkillTree> skillTree(final MountType type) {
        // Empty when the mount has no definition or its progression has no tree.
        return MountData.get(true).mount(type.id()).flatMap(definition -> definition.progression().tree());
    }

    /// The stored value, in human units. A row's special value reads by its
    /// own name.
    private class_2561 valueText(final PanelRow row, final Object value) {
        // The special value is tested first, so it wins over every other format; the numbers are
        // compared as doubles, so an Integer 0 matches a special of 0.0.
        if (row.special() != null && value instanceof Number number
            && number.doubleValue() == row.special().doubleValue()) {
            return class_2561.method_43471(PanelText.setting(row) + ".special");
        }
        final Setting<?> setting = row.setting();
        // The order matters: Booleans read on or off, then enum choices by their lower-cased
        // constant name, then lists by item count, then numbers by unit.
        if (value instanceof Boolean on) {
            return class_2561.method_43471(PanelText.key(on ? "value.on" : "value.off"));
        }
        if (setting instanceof Setting.Choice<?> && value instanceof Enum<?> choice) {
            return class_2561.method_43471(PanelText.setting(row) + ".choice." + choice.name().toLowerCase(Locale.ROOT));
        }
        if (value instanceof List<?> list) {
            // An empty list reads as none; any other list reads as its item count, not its
            // contents.
            return list.isEmpty() ? class_2561.method_43471(PanelText.key("value.none"))
                : class_2561.method_43469(PanelText.key("value.items"), list.size());
        }
        if (value instanceof Number number) {
            final double v = number.doubleValue();
            return switch (row.unit()) {
                // A multiplier of 0 reads as off; 1.5 reads through the multiplier text as "1.5".
                case MULTIPLIER -> v == 0 ? class_2561.method_43471(PanelText.key("value.off"))
                    : class_2561.method_43469(PanelText.key("value.multiplier"), trim(v));
                // Seconds are truncated to a whole number before duration formats them.
                case SECONDS -> duration((int) v);
                // Odds are grouped, so 25000 reads "25,000".
                case ODDS -> class_2561.method_43469(PanelText.key("value.odds"),
                    String.format(Locale.ROOT, "%,d", (long) v));
                case BLOCKS -> class_2561.method_43469(PanelText.key("value.blocks"), trim(v));
                // Units with no case of their own fall back to the plain trimmed number.
                default -> class_2561.method_43470(trim(v));
            };
        }
        // Anything that is not a number, boolean, choice or list is shown through String.valueOf.
        return class_2561.method_43470(String.valueOf(value));
    }

    private static String trim(final double value) {
        // Whole values under 1e15 are printed as grouped integers: 1500.0 gives "1,500".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.ROOT, "%,d", (long) value);
        }
        // Other values are rounded half-up to two places and trailing zeros dropped: 0.125 gives
        // "0.13" and 2.50 gives "2.5". The grouping commas above are why openEditor strips commas
        // before the text is parsed back.
        return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString();
    }

    private static class_2561 duration(final int seconds) {
        // Zero or negative reads as none.
        if (seconds <= 0) {
            return class_2561.method_43471(PanelText.key("value.none"));
        }
        // Under a minute reads as seconds, under an hour as minutes, adding the seconds only when
        // not whole: 90 gives 1 and 30, 120 gives 2 minutes.
        if (seconds < 60) {
            return class_2561.method_43469(PanelText.key("value.seconds"), seconds);
        }
        if (seconds < 3600) {
            return seconds % 60 == 0
                ? class_2561.method_43469(PanelText.key("value.minutes"), seconds / 60)
                : class_2561.method_43469(PanelText.key("value.minutes_seconds"), seconds / 60, seconds % 60);
        }
        // An hour or more reads as decimal hours through trim: 5400 gives "1.5", 3600 gives "1".
        return class_2561.method_43469(PanelText.key("value.hours"), trim(seconds / 3600.0));
    }

    private class_2561 appliesText(final PanelRow row) {
        // The key comes from the row's applies value lower-cased.
        return class_2561.method_43471(PanelText.key("applies." + row.applies().name().toLowerCase(Locale.ROOT)));
    }

    // ----------------------------------------------------------- editing

    private void set(final PanelRow row, final Object value) {
        // Every edit path funnels through here, so this one guard blocks changes while a batch is
        // in flight or the panel is view-only.
        if (this.applying || this.viewOnly) {
            return;
        }
        final Object before = this.draft.value(row);
        // Counts as an edit only when the draft accepts the value and the stored value actually
        // changes. The value is read back after setting, so narration speaks what the draft holds,
        // and an edit that repeats the current value clears no refusal and plays no sound.
        if (this.draft.set(row, value) && !Objects.equals(before, this.draft.value(row))) {
            // A row edited after a refusal loses its refused mark until the next answer.
            this.refused.remove(row);
            this.badgesDirty = true;
            clickSound();
            Narration.say(class_2561.method_43473().method_10852(label(row)).method_27693(": ")
                .method_10852(valueText(row, this.draft.value(row))));
        }
    }

    private void reset(final PanelRow row) {
        set(row, row.setting().defaultValue());
    }

    private void step(final PanelRow row, final int direction, final boolean big) {
        // Each setting type steps differently; the result always goes through set(), so the
        // applying and view-only guards hold here too.
        final Object value = this.draft.value(row);
        final Setting<?> setting = row.setting();
        // For a Bool, a positive direction means on and anything else means off.
        if (setting instanceof Setting.Bool) {
            set(row, direction > 0);
        } else if (setting instanceof Setting.Choice<?> choice) {
            // Choices wrap with floorMod, so stepping back from the first constant lands on the
            // last. A value not among the constants has index -1, so forward gives the first
            // constant.
            final Object[] values = choice.type().getEnumConstants();
            final int at = java.util.Arrays.asList(values).indexOf(value);
            set(row, values[Math.floorMod(at + direction, values.length)]);
        } else if (setting instanceof Setting.Decimal number) {
            final double v = (Double) value;
            // A multiplier moves from its nearest stop by one stop, or three with Shift, stopping
            // at either end.
            if (row.unit() == PanelRow.Unit.MULTIPLIER) {
                final double[] stops = stops(number, v);
                final int at = nearestStop(stops, v);
                set(row, stops[Math.max(0, Math.min(stops.length - 1, at + direction * (big ? 3 : 1)))]);
            } else {
                // Other decimals move by magnitudeStep with a floor of 0.1, ten times as far with
                // Shift, then round to two places and clamp to range: 3.4 steps to 3.5, and 25
                // steps to 26, or 35 with Shift.
                final double step = magnitudeStep(v, 0.1) * (big ? 10 : 1);
                final double next = java.math.BigDecimal.valueOf(v + direction * step)
                    .setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
                set(row, Math.max(number.min(), Math.min(number.max(), next)));
            }
        } else if (setting instanceof Setting.Int integer) {
            final int v = (Integer) value;
            long next;
            // Odds double upward, or quadruple with Shift, never below 1, and halve downward with
            // integer division: 3 goes down to 1 and 1 goes down to 0 before the range clamp. From
            // 0, stepping up gives 1.
            if (row.unit() == PanelRow.Unit.ODDS) {
                next = direction > 0 ? Math.max(1, (long) v * (big ? 4 : 2)) : v / (big ? 4 : 2);
            } else if (row.unit() == PanelRow.Unit.SECONDS) {
                // Seconds step by 5 below a minute, 60 below an hour and 600 above, ten times as
                // far with Shift: 55 goes up to 60, then to 120.
                final int step = v < 60 ? 5 : v < 3600 ? 60 : 600;
                next = v + (long) direction * step * (big ? 10 : 1);
            } else {
                // Other integers step by magnitudeStep with a floor of 1: 7 steps by 1 and 250 by
                // 10. The sum is done in long so it cannot overflow before the clamp to the
                // setting's range.
                next = v + (long) direction * (long) magnitudeStep(v, 1) * (big ? 10 : 1);
            }
            set(row, (int) Math.max(integer.min(), Math.min(integer.max(), next)));
        }
    }

    /// A step of a tenth of the value's order of magnitude, never below
    /// `least`.
    private static double magnitudeStep(final double value, final double least) {
        // Below ten times least the step is least; above that it is a tenth of the power of ten at
        // or below the value. With least 1: 9 gives 1, 10 to 99 give 1, 100 to 999 give 10.
        final double size = Math.abs(value);
        if (size < 10 * least) {
            return least;
        }
        return Math.max(least, Math.pow(10, Math.floor(Math.log10(size)) - 1));
    }

    private static double[] stops(final Setting.Decimal number, final double current) {
        // A TreeSet keeps the stops sorted and drops duplicates, such as a default already on the
        // grid.
        final java.util.TreeSet<Double> stops = new java.util.TreeSet<>();
        for (final double stop : STEPS) {
            if (stop >= number.min() && stop <= number.max()) {
                stops.add(stop);
            }
        }
        // Min, max, default and the given value are always stops, so an off-grid value stays
        // reachable and the ends are exact.
        stops.add(number.min());
        stops.add(number.max());
        stops.add(number.defaultValue());
        stops.add(current);
        // The returned array is sorted ascending and holds at least one entry.
        return stops.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static int nearestStop(final double[] stops, final double value) {
        // Strict less-than keeps the earlier, lower stop on a tie: for stops 1, 1.25 and 1.5, a
        // value of 1.125 gives index 0.
        int best = 0;
        for (int i = 1; i < stops.length; i++) {
            if (Math.abs(stops[i] - value) < Math.abs(stops[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    private void toggleAbility(final AbilityLine line) {
        // Starts from the cleaned list of ids, so invalid entries and duplicates in the stored
        // list are dropped by the first toggle.
        final List<String> off = new ArrayList<>(ids(strings(this.draft.value(line.list))));
        final String id = line.spec.id().toString();
        // Turning on removes every entry naming this id; turning off appends the id in string
        // form.
        if (abilityOff(line, off)) {
            off.removeIf(entry -> sameId(entry, line.spec.id()));
        } else {
            off.add(id);
        }
        set(line.list, List.copyOf(off));
    }

    private static boolean abilityOff(final AbilityLine line, final List<String> off) {
        // True when any entry in the list parses to this ability's id.
        return off.stream().anyMatch(entry -> sameId(entry, line.spec.id()));
    }

    private static boolean sameId(final String text, final Id id) {
        try {
            // Parses with "fantasy" as the second argument; text that fails to parse never
            // matches.
            return Id.parse(text, "fantasy").equals(id);
        } catch (final IllegalArgumentException ignored) {
            return false;
        }
    }

    private static List<String> ids(final List<String> list) {
        // Keeps entries in their first order and spelling, dropping any longer than 128
        // characters, any that fail to parse and any whose parsed id was already kept.
        final List<String> kept = new ArrayList<>();
        final java.util.Set<Id> seen = new HashSet<>();
        for (final String entry : list) {
            try {
                if (entry.length() <= 128 && seen.add(Id.parse(entry, "fantasy"))) {
                    kept.add(entry);
                }
            } catch (final IllegalArgumentException ignored) {
                // Invalid ids are dropped.
            }
        }
        return kept;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(final Object value) {
        // A value that is not a list reads as empty; elements are cast unchecked, so they are
        // treated as strings without checking.
        return value instanceof List<?> list ? (List<String>) list : List.of();
    }

    private void discardAll() {
        // Also clears refusal marks and closes the editor without committing, so a half-typed
        // value is lost with the rest.
        this.draft.discardAll();
        this.refused.clear();
        closeEditor(false);
        this.badgesDirty = true;
        // Only the Changed page depends on the draft for its rows, so only it is rebuilt; other
        // pages just redraw with the new values.
        if (this.view == View.CHANGED) {
            rebuild();
        }
        clickSound();
    }

    private void applyChanges() {
        // Nothing is sent for an empty draft, while a batch is in flight or in view-only mode.
        if (this.draft.isEmpty() || this.applying || this.viewOnly) {
            return;
        }
        // Commits a value still in the editor first, so it is part of the batch.
        closeEditor(true);
        final List<SettingsSnapshot> changes = this.draft.changes();
        final byte[] data;
        try {
            // Encoding happens before anything is marked as in flight, so a refused batch leaves
            // the panel ready for another try.
            data = SettingsSnapshot.encode(changes);
        } catch (final IllegalArgumentException ignored) {
            /// A batch the codec refuses is reported, never sent.
            say(class_2561.method_43471(PanelText.key("not_saved")),
                class_2561.method_43471(PanelText.key("no_answer")), "bad");
            return;
        }

        // Ids are gathered from the draft in its row order before sending, so answered can compare
        // them with what the server applied.
        final Set<String> ids = new LinkedHashSet<>();
        this.draft.rows().forEach(row -> ids.add(row.id()));
        // When send returns false nothing changes and no notice is shown; only a successful send
        // records the ids, sets applying and clears the old notice.
        if (WorldSettingsClient.send(data, this::answered)) {
            this.sentIds = ids;
            this.applying = true;
            this.messageTicks = 0;
        }
    }

    private void answered(final MountNetwork.WorldSettingsResultPayload answer) {
        // Cleared first, so every answer, including a not-host one, ends the in-flight state.
        this.applying = false;
        // A not-host answer shows a notice and leaves refusals and the draft as they were.
        if (!answer.host()) {
            say(class_2561.method_43471(PanelText.key("not_saved")),
                class_2561.method_43471(PanelText.key("hub.world.not_host")), "bad");
            return;
        }
        // Every sent id missing from the applied list becomes a refused row; ids with no matching
        // row are skipped, and older refusals are dropped.
        final java.util.Set<String> applied = new HashSet<>(answer.applied());
        this.refused.clear();
        for (final String id : this.sentIds) {
            if (!applied.contains(id)) {
                this.catalog.row(id).ifPresent(this.refused::add);
            }
        }
        // Settles the draft against the newly stored values before badges and the Changed page are
        // recounted.
        this.draft.settle();
        this.badgesDirty = true;
        if (this.view == View.CHANGED) {
            rebuild();
        }

        // Refusals take precedence over an empty applied list, which is reported as no answer;
        // otherwise the success notice counts applied ids and uses the shared-files wording when
        // world files are shared.
        if (!this.refused.isEmpty()) {
            say(class_2561.method_43471(PanelText.key("not_saved")),
                class_2561.method_43469(PanelText.key("refused"), this.refused.size()), "bad");
        } else if (applied.isEmpty()) {
            say(class_2561.method_43471(PanelText.key("not_saved")),
                class_2561.method_43471(PanelText.key("no_answer")), "bad");
        } else {
            final String key = Services.PLATFORM.worldFilesShared() ? "applied.shared" : "applied.body";
            final class_2561 body = applied.size() == 1
                ? class_2561.method_43471(PanelText.key(key + ".one"))
                : class_2561.method_43469(PanelText.key(key), applied.size());
            say(class_2561.method_43471(PanelText.key(
                Services.PLATFORM.worldFilesShared() ? "applied.title.shared" : "applied.title")), body, "good");
            SoundVolumes.ui(class_3417.field_14627, 1f);
        }
    }

    private void say(final class_2561 title, final class_2561 text, final String role) {
        // Stores the notice and restarts its countdown, then narrates the title and text joined
        // with ". ".
        this.messageTitle = title;
        this.message = text;
        this.messageRole = role;
        this.messageTicks = MESSAGE_TICKS;
        Narration.say(class_2561.method_43473().method_10852(title).method_27693(". ").method_10852(text));
    }

    @Override
    public void method_25393() {
        // Runs the base behaviour first, then this screen's timers.
        super.method_25393();
        // Drives the every-20th-tick work below.
        this.ticks++;
        if (this.messageTicks > 0) {
            this.messageTicks--;
        }
        // A request still unanswered when WorldSettingsClient reports a timeout is forgotten and
        // reported as not saved, which re-enables Apply.
        if (this.applying && WorldSettingsClient.timedOut()) {
            WorldSettingsClient.forget();
            this.applying = false;
            say(class_2561.method_43471(PanelText.key("not_saved")),
                class_2561.method_43471(PanelText.key("no_answer")), "bad");
        }

        // On every 20th tick the draft is settled against stored values and badges recounted, so
        // outside changes show without any input.
        if (this.ticks % 20 == 0) {
            this.draft.settle();
            this.badgesDirty = true;

            // A view-only panel closes as soon as access is no longer VIEW, with a refusal message
            // when field_1724 is non-null; the return skips refreshButtons on a closed screen.
            if (this.viewOnly) {
                final PanelAccess access = WorldSettingsClient.access(class_310.method_1551());
                if (access != PanelAccess.VIEW) {
                    close();
                    if (class_310.method_1551().field_1724 != null) {
                        ClientState.overlayMessage(class_310.method_1551(), WorldSettingsClient.refusal(access));
                    }
                    return;
                }
            }
        }
        refreshButtons();
    }

    private void refreshButtons() {
        // free is false while either modal is open, which disables every panel button behind it.
        final boolean free = !this.confirmLeave && this.picker == null;
        this.openFiles.widget().field_22763 = free;
        this.done.widget().field_22763 = free;
        this.advancedShow.widget().field_22763 = free;
        this.advancedHide.widget().field_22763 = free;
        // Discard and Apply also need pending edits, no batch in flight and an editable panel.
        this.discard.widget().field_22763 = free && !this.draft.isEmpty() && !this.applying && !this.viewOnly;
        this.apply.widget().field_22763 = free && !this.draft.isEmpty() && !this.applying && !this.viewOnly;
        // The Apply label changes while a batch is in flight.
        this.apply.label(class_2561.method_43471(PanelText.key(this.applying ? "applying" : "apply")));
        // Modal buttons are shown only while their overlay is open.
        this.stay.widget().field_22764 = this.confirmLeave;
        this.leave.widget().field_22764 = this.confirmLeave;
        this.pickerDone.widget().field_22764 = this.picker != null;
    }

    // ------------------------------------------------------------- closing

    private void requestClose() {
        // Each request closes one layer: the picker, then the editor without committing, then a
        // first request with pending edits asks for confirmation. Once confirmLeave is set, a
        // further request falls through to close().
        if (this.picker != null) {
            this.picker = null;
            return;
        }
        if (this.editing != null) {
            closeEditor(false);
            return;
        }
        if (!this.draft.isEmpty() && !this.confirmLeave) {
            this.confirmLeave = true;
            Narration.say(class_2561.method_43471(PanelText.key("leave.title")));
            return;
        }
        close();
    }

    private void close() {
        // Opens the parent screen through ClientState; lastPlace is saved by method_25432, not
        // here.
        ClientState.openScreen(class_310.method_1551(), this.parent);
    }

    @Override
    public void method_25419() {
        // Routes through requestClose, so this path also asks before losing pending edits.
        requestClose();
    }

    @Override
    public void method_25432() {
        // Remembers the page for the next opening and forgets any in-flight request, so its answer
        // cannot arrive for a screen that is gone.
        super.method_25432();
        lastPlace = new Place(this.view, this.category, this.mount, this.advanced);
        if (this.applying) {
            WorldSettingsClient.forget();
        }
    }

    private void openFiles() {
        // Acts only when method_1576 returns a server and the panel is editable.
        final class_1132 server = class_310.method_1551().method_1576();
        if (server != null && !this.viewOnly) {
            Folders.open(Services.PLATFORM.worldConfigDir(server));
        }
    }

    private static void clickSound() {
        // Shares the click sound of EncyclopediaScreen.
        EncyclopediaScreen.clickSound();
    }

    // ----------------------------------------------------------- text input

    private void openEditor(final SettingLine line, final int x, final int y, final int width) {
        // Ignored in view-only mode.
        if (this.viewOnly) {
            return;
        }
        // Commits any editor already open on another line before rebinding it.
        closeEditor(true);
        this.editing = line;
        final Object value = this.draft.value(line.row);
        // Decimals are shown through trim with commas removed, so 1500.0 appears as "1500" and
        // parses back unchanged; Integers are shown plainly and other values through
        // String.valueOf.
        this.editor.method_1852(value instanceof Double d ? trim(d).replace(",", "")
            : value instanceof Integer i ? String.valueOf(i) : String.valueOf(value));
        // The editor sits inset by 3 horizontally and 2 vertically within the given box, 6
        // narrower than it.
        this.editor.method_46421(x + 3);
        this.editor.method_46419(y + 2);
        this.editor.method_25358(width - 6);
        this.editor.field_22764 = true;
        // The text colour is reset on each open; drawControls recolours it on every frame to show
        // whether the text parses.
        this.editor.method_1868(Themes.current().text("field").color());
        method_25395(this.editor);
        this.editor.method_25365(true);
    }

    private void closeEditor(final boolean commit) {
        // Does nothing when no editor is open, so repeated calls are harmless.
        if (this.editing == null) {
            return;
        }
        final SettingLine line = this.editing;
        // The binding is cleared before committing, so the rest of this method acts on the line
        // captured above.
        this.editing = null;
        this.editor.field_22764 = false;
        this.editor.method_25365(false);
        // Releases focus only when the editor holds it, leaving focus elsewhere untouched.
        if (method_25399() == this.editor) {
            method_25395(null);
        }
        if (commit) {
            // A commit that fails to parse changes nothing: the typed text is dropped without a
            // message.
            parsed(line.row, this.editor.method_1882()).ifPresent(value -> set(line.row, value));
        }
    }

    private static Optional<Object> parsed(final PanelRow row, final String typed) {
        // Text settings keep the trimmed text only if PanelCatalog.accepts it; Bool, Choice and
        // Strings settings never parse and return empty.
        final String text = typed.trim();
        final Setting<?> setting = row.setting();
        try {
            if (setting instanceof Setting.Text) {
                return PanelCatalog.accepts(row, text) ? Optional.of(text) : Optional.empty();
            }
            // Number input is lower-cased and loses commas, every "x" and every "1 in", so "2.5x"
            // gives 2.5, "1,000" gives 1000 and "1 in 500" gives 500.
            String digits = text.toLowerCase(Locale.ROOT).replace(",", "").replace("x", "").replace("1 in", "").trim();
            double multiplier = 1;
            // Only SECONDS rows take a unit suffix: "1.5h" gives 5400, "2m" or "2min" give 120,
            // and a trailing "s" is dropped; other rows fail on any suffix.
            if (row.unit() == PanelRow.Unit.SECONDS) {
                if (digits.endsWith("h")) {
                    multiplier = 3600;
                    digits = digits.substring(0, digits.length() - 1);
                } else if (digits.endsWith("min") || digits.endsWith("m")) {
                    multiplier = 60;
                    digits = digits.replace("min", "").replace("m", "");
                } else if (digits.endsWith("s")) {
                    digits = digits.substring(0, digits.length() - 1);
                }
            }
            final double number = Double.parseDouble(digits.trim()) * multiplier;
            // Text like "1e400" parses to infinity and is refused here rather than clamped.
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return Optional.empty();
            }
            if (setting instanceof Setting.Decimal decimal) {
                // Decimals are rounded half-up to two places before the clamp, so 1.005 becomes
                // 1.01.
                final double v = java.math.BigDecimal.valueOf(number).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
                return Optional.of(Math.max(decimal.min(), Math.min(decimal.max(), v)));
            }
            if (setting instanceof Setting.Int integer) {
                // Integers are rounded to the nearest whole number and clamped in long before the
                // cast, so a huge input becomes the setting's max.
                final long v = Math.round(number);
                return Optional.of((int) Math.max(integer.min(), Math.min(integer.max(), v)));
            }
        } catch (final NumberFormatException ignored) {
            // Anything that is not a number is a cancel, never garbage.
        }
        return Optional.empty();
    }

    // -------------------------------------------------------------- picker
    private final class Picker {
        /**
         * The list row this picker edits; its value is read fresh from the draft on each check.
         */
        final PanelRow row;
        /**
         * Options are fixed when the picker opens and keep their order; toggling changes which are
         * chosen, never the list.
         */
        final List<String> options = new ArrayList<>();
        final Map<String, class_2561> names = new HashMap<>();
        /**
         * Scroll offset of the option list in GUI units, bounded by scrolled and pickerKey.
         */
        double offset;
        /**
         * Keyboard focus within options, or -1 for none.
         */
        int focus = -1;

        Picker(final PanelRow row) {
            this.row = row;
            /// Mounts are listed from the catalog; dimensions from the levels
            /// this client knows. Entries the list already holds are offered
            /// too, even when unknown.
            final Set<String> known = new LinkedHashSet<>();
            // The setting key decides the source: "excludedMounts" lists every mount in catalog
            // order with its display name, and any other list row takes each item of method_29356,
            // mapped through Levels.keyId, when method_1562 returns non-null.
            if (row.setting().key().equals("excludedMounts")) {
                for (final MountType type : MountCatalog.all()) {
                    known.add(type.id().toString());
                    this.names.put(type.id().toString(), EncyclopediaEntries.mountName(type));
                }
            } else {
                final class_634 connection = class_310.method_1551().method_1562();
                if (connection != null) {
                    connection.method_29356().forEach(level -> known.add(Levels.keyId(level).toString()));
                }
            }
            // Entries in the current value that match no known option are appended with the
            // unknown text, so they can still be unticked.
            for (final String entry : strings(WorldSettingsScreen.this.draft.value(row))) {
                if (known.stream().noneMatch(option -> sameText(option, entry))) {
                    known.add(entry);
                    this.names.put(entry, class_2561.method_43469(PanelText.key("pick.unknown"), entry));
                }
            }
            this.options.addAll(known);
        }

        boolean chosen(final String option) {
            // Compares through sameText, so an option counts as chosen when any entry parses to
            // the same id or, failing a parse, is the same text.
            return strings(WorldSettingsScreen.this.draft.value(this.row)).stream().anyMatch(entry -> sameText(option, entry));
        }

        /**
         * Blocked in view-only mode, so a viewer can open the picker but not change it.
         */
        void toggle(final String option) {
            if (WorldSettingsScreen.this.viewOnly) {
                return;
            }
            // Starts from the cleaned id list, so entries that fail to parse or repeat an id are
            // dropped on the first toggle.
            final List<String> next = new ArrayList<>(ids(strings(WorldSettingsScreen.this.draft.value(this.row))));
            if (chosen(option)) {
                next.removeIf(entry -> sameText(option, entry));
            } else {
                next.add(option);
            }
            // Goes through set(), so it is also ignored while a batch is in flight.
            WorldSettingsScreen.this.set(this.row, List.copyOf(next));
        }

        class_2561 name(final String option) {
            // Options without a stored name show their raw text.
            return this.names.getOrDefault(option, class_2561.method_43470(option));
        }
    }

    private static boolean sameText(final String a, final String b) {
        // Two texts match when both parse to the same id; when either fails to parse, they match
        // only when equal as strings.
        try {
            return Id.parse(a, "fantasy").equals(Id.parse(b, "fantasy"));
        } catch (final IllegalArgumentException ignored) {
            return a.equals(b);
        }
    }

    private int[] pickerBox() {
        // The box is at most 220 wide and 200 tall, centred in the main column 4 below the rows
        // top. Its list starts 20 below the box top and is 44 shorter than the box, figures
        // repeated in clickedPicker, scrolled, pickerKey and drawPicker.
        final int pw = Math.min(220, this.mainW - 20);
        final int ph = Math.min(this.rowsBottom - this.rowsTop + 10, 200);
        return new int[]{this.mainX + (this.mainW - pw) / 2, this.rowsTop + 4, pw, ph};
    }

    // -------------------------------------------------------------- input

    private boolean clicked(final double mx, final double my, final int button) {
        // Only button 0 is handled here.
        if (button != 0) {
            return false;
        }
        // The confirmation swallows every click; its own buttons are widgets handled before this
        // method is called.
        if (this.confirmLeave) {
            return true;
        }
        // Clicking outside the open editor commits it before the click does anything else.
        if (this.editing != null && !ThemePainter.inside(mx, my, this.editor.method_46426() - 3, this.editor.method_46427() - 2,
            this.editor.method_25368() + 6, 12)) {
            closeEditor(true);
        }
        // Clicking anywhere outside the search box takes focus away from it.
        if (!ThemePainter.inside(mx, my, this.search.method_46426(), this.search.method_46427(),
            this.search.method_25368(), this.search.method_25364())) {
            this.search.method_25365(false);
            if (method_25399() == this.search) {
                method_25395(null);
            }
        }
        // The picker is modal: every remaining click goes to it.
        if (this.picker != null) {
            return clickedPicker(mx, my);
        }

        final boolean mountsShown = this.view == View.MOUNTS && this.query.isBlank();
        // The sidebar shows the mount list on an unsearched Mounts page and the page list
        // otherwise; a click it uses ends here.
        if (mountsShown ? clickedMountList(mx, my) : clickedSidebar(mx, my)) {
            return true;
        }

        /// Puts every changed setting back to its shipped value.
        if (this.view == View.CHANGED && this.query.isBlank()) {
            // The all-back box exists only on a non-empty, editable Changed page with no search.
            final int[] box = allBackBox();
            if (box != null && ThemePainter.inside(mx, my, box[0], box[1], box[2], box[3])) {
                // Iterates a copy of the rows; each reset goes through set(), so the usual guards
                // hold, and the page is rebuilt once at the end.
                for (final PanelRow row : new ArrayList<>(this.catalog.rows())) {
                    if (!this.draft.changedFromShipped(row) && !this.draft.pending(row)) {
                        continue;
                    }
                    reset(row);
                }
                rebuild();
                return true;
            }
        }

        // The rows scrollbar is a strip 6 wide, 2 right of the rows, active only when the content
        // overflows; pressing it starts a drag and jumps there.
        if (contentH() > rowsViewH() && ThemePainter.inside(mx, my, this.rowsX + this.rowsW + 2, this.rowsTop, 6, this.rowsBottom - this.rowsTop)) {
            this.draggingBar = 1;
            scrollRowsTo(my);
            return true;
        }
        // A click outside the rows area is left to other handlers.
        if (!ThemePainter.inside(mx, my, this.rowsX, this.rowsTop, this.rowsW, this.rowsBottom - this.rowsTop)) {
            return false;
        }

        // Walks the lines summing heights from the scrolled top to find the clicked one, which
        // also becomes the focused line.
        final int viewTop = this.rowsTop + 1 - (int) this.scroll;
        int y = viewTop;
        for (int i = 0; i < this.lines.size(); i++) {
            final Line line = this.lines.get(i);
            if (my >= y && my < y + line.height()) {
                this.focused = i;
                return clickedLine(line, mx, my, y);
            }
            y += line.height();
        }
        // A click below the last line is still taken.
        return true;
    }

    private boolean clickedLine(final Line line, final double mx, final double my, final int y) {
        // A Note click shows the advanced rows.
        if (line instanceof Note) {
            setAdvanced(true);
            return true;
        }

        if (line instanceof AbilityLine ability) {
            if (this.viewOnly) {
                return true;
            }
            // The ability reset box turns the ability back on: the draft's state is compared with
            // an empty list, for which the ability is on, so it toggles only when the ability is
            // currently off.
            final int resetX = this.rowsX + this.rowsW - 2 - RESET_W;
            if (ThemePainter.inside(mx, my, resetX, y + 2, RESET_W, 12)) {
                if (abilityOff(ability, strings(this.draft.value(ability.list)))
                    != abilityOff(ability, List.of())) {
                    toggleAbility(ability);
                }
                return true;
            }
            // A click anywhere else on an ability row toggles it.
            toggleAbility(ability);
            return true;
        }

        /// A pair hands the click to the half under the pointer.
        if (line instanceof PairLine pair) {
            // Remembers the half under the pointer, so keyboard keys continue in that column, and
            // handles the click as that half at the same y.
            this.pairHalf = halfAt(pair, mx);
            return clickedLine(pair.half(this.pairHalf), mx, my, y);
        }

        if (line instanceof SettingLine s) {
            final PanelRow row = s.row();
            // Control positions come from the same controls() call that drawing uses, so a hit
            // always matches what is drawn.
            final Controls c = controls(s, y);

            // A viewer can open a list row's picker, which cannot change anything, while every
            // other click on the row does nothing.
            if (this.viewOnly) {
                if (row.setting() instanceof Setting.Strings && ThemePainter.inside(mx, my, c.controlX, y + 2, c.controlW, 12)) {
                    this.picker = new Picker(row);
                    clickSound();
                }
                return true;
            }

            /// The reset glyph puts a changed value back to its shipped default.
            if (ThemePainter.inside(mx, my, c.resetX, y + 2, RESET_W, 12)) {
                // The reset box acts only on a row that is pending or differs from its default.
                if (this.draft.pending(row) || this.draft.changedFromShipped(row)) {
                    reset(row);
                }
                return true;
            }

            final Setting<?> setting = row.setting();
            // A Bool has an on segment on the left and an off segment on the right.
            if (setting instanceof Setting.Bool) {
                if (ThemePainter.inside(mx, my, c.controlX, y + 2, TOGGLE_W, 12)) {
                    set(row, true);
                } else if (ThemePainter.inside(mx, my, c.controlX + TOGGLE_W, y + 2, TOGGLE_W, 12)) {
                    set(row, false);
                }
                return true;
            }
            // Choice segments are laid out in enum order, each as wide as its label plus 8, the
            // same widths drawControls uses.
            if (setting instanceof Setting.Choice<?> choice) {
                int x = c.controlX;
                for (final Object value : choice.type().getEnumConstants()) {
                    final int bw = choiceWidth(row, value);
                    if (ThemePainter.inside(mx, my, x, y + 2, bw, 12)) {
                        set(row, value);
                        return true;
                    }
                    x += bw;
                }
                return true;
            }
            // A Text row opens the editor only when its field is clicked.
            if (setting instanceof Setting.Text) {
                if (ThemePainter.inside(mx, my, c.controlX, y + 2, TEXT_W, 12)) {
                    openEditor(s, c.controlX, y + 1, TEXT_W);
                }
                return true;
            }
            // A list row opens the picker only when its button is clicked.
            if (setting instanceof Setting.Strings) {
                if (ThemePainter.inside(mx, my, c.controlX, y + 2, c.controlW, 12)) {
                    this.picker = new Picker(row);
                    clickSound();
                }
                return true;
            }
            // Pressing a multiplier slider starts a drag and sets the value at once.
            if (row.unit() == PanelRow.Unit.MULTIPLIER && ThemePainter.inside(mx, my, c.controlX, y + 2, c.controlW, 12)) {
                this.draggingSlider = s;
                slideTo(s, mx, c);
                return true;
            }
            // Other numbers get minus at controlX and plus STEP_W + 2 to its right, with Shift for
            // big steps.
            if (row.unit() != PanelRow.Unit.MULTIPLIER) {
                final boolean big = bigSteps();
                if (ThemePainter.inside(mx, my, c.controlX, y + 2, STEP_W, 12)) {
                    step(row, -1, big);
                    return true;
                }
                if (ThemePainter.inside(mx, my, c.controlX + STEP_W + 2, y + 2, STEP_W, 12)) {
                    step(row, 1, big);
                    return true;
                }
            }
            // Clicking the value text opens the editor over it, slightly wider than the value
            // column; clicks elsewhere on the row are taken and ignored.
            if (ThemePainter.inside(mx, my, c.valueX, y + 1, c.valueW, 14)) {
                openEditor(s, c.valueX - 2, y + 1, c.valueW + 4);
            }
            return true;
        }
        return true;
    }

    /// Sets the slider to the stop nearest the pointer's position along it.
    private void slideTo(final SettingLine line, final double mx, final Controls c) {
        // Stops are built from the saved value, not the draft, so the grid does not shift while
        // the knob moves.
        final Setting.Decimal number = (Setting.Decimal) line.row.setting();
        final double[] stops = stops(number, (Double) this.draft.saved(line.row));
        // The pointer's fraction along the slider picks a stop by index: with 11 stops, a pointer
        // 40 percent along gives round(0.4 * 10) = 4, the fifth stop. Pointers outside the slider
        // are held to its ends.
        final double fraction = Math.max(0, Math.min(1, (mx - c.controlX()) / (double) (c.controlW() - 1)));
        set(line.row, stops[(int) Math.round(fraction * (stops.length - 1))]);
    }

    private int halfAt(final PairLine pair, final double mx) {
        // The rate half starts 3 left of the rate slider; anything further left belongs to chance.
        // controls ignores y for pair halves, so 0 is passed.
        return mx >= controls(pair.rate(), 0).controlX() - 3 ? 1 : 0;
    }

    private boolean clickedPicker(final double mx, final double my) {
        final int[] box = pickerBox();
        // A click outside the box closes the picker.
        if (!ThemePainter.inside(mx, my, box[0], box[1], box[2], box[3])) {
            this.picker = null;
            return true;
        }
        final int listTop = box[1] + 20;
        final int listH = box[3] - 44;
        if (ThemePainter.inside(mx, my, box[0] + 6, listTop, box[2] - 12, listH)) {
            // The option index follows from the pointer offset into the scrolled list divided by
            // ROW_H; indexes past the last option do nothing.
            final int index = (int) ((my - listTop + this.picker.offset) / ROW_H);
            if (index >= 0 && index < this.picker.options.size()) {
                this.picker.toggle(this.picker.options.get(index));
            }
        }
        return true; // a modal routes every click to itself
    }

    /// Clicks on the category list below the search box.
    private boolean clickedSidebar(final double mx, final double my) {
        // Clicks outside the list area are left to other handlers.
        if (!ThemePainter.inside(mx, my, this.sideX, this.sideListTop, this.sideW, this.bodyBottom - this.sideListTop)) {
            return false;
        }
        // Walks the entries with the same heights drawSidebar uses; headers take space but cannot
        // be clicked.
        int y = this.sideListTop + 1 - (int) this.sideScroll;
        for (final SideEntry entry : sideEntries()) {
            final int eh = entry.header() ? SIDE_HEAD_H : SIDE_ROW_H;
            if (!entry.header() && my >= y && my < y + eh) {
                // Computed before the view changes. A non-blank query counts as a change, so
                // leaving search results always rebuilds even on the page already shown.
                final boolean changed = this.view != entry.view()
                    || entry.view() == View.CATEGORY && this.category != entry.category()
                    || !this.query.isBlank();
                this.view = entry.view();
                // Only category entries carry a category; other entries keep the last category for
                // when a category page is next opened.
                if (entry.category() != null) {
                    this.category = entry.category();
                }
                if (!this.query.isBlank()) {
                    this.search.method_1852("");
                }
                if (changed) {
                    this.scroll = 0;
                    this.focused = -1;
                    rebuild();
                    clickSound();
                }
                return true;
            }
            y += eh;
        }
        // Clicks on empty space in the list are still taken.
        return true;
    }

    /// The mount page's own menu: back, the three filters, and the species.
    private boolean clickedMountList(final double mx, final double my) {
        // The back row returns to Essentials.
        if (ThemePainter.inside(mx, my, this.sideX, this.sideListTop, this.sideW, SIDE_ROW_H)) {
            this.view = View.ESSENTIALS;
            this.scroll = 0;
            this.focused = -1;
            rebuild();
            clickSound();
            return true;
        }
        // The filter buttons sit 2 below the back row, three equal widths with 2 between them:
        // sideW 140 gives 45 each at offsets 0, 47 and 94.
        final int filtersY = this.sideListTop + SIDE_ROW_H + 2;
        final int each = (this.sideW - 4) / 3;
        for (final MountFilter candidate : MountFilter.values()) {
            final int fx = this.sideX + candidate.ordinal() * (each + 2);
            if (ThemePainter.inside(mx, my, fx, filtersY, each, 12)) {
                // Choosing the active filter again does nothing; a new one resets the mount list
                // scroll and rebuilds, which may switch the mount.
                if (this.mountFilter != candidate) {
                    this.mountFilter = candidate;
                    this.mountScroll = 0;
                    rebuild();
                    clickSound();
                }
                return true;
            }
        }
        final int listTop = mountListTop();
        final int listH = this.bodyBottom - listTop;
        // The mount list scrollbar is a strip 6 wide at the sidebar's right edge, active only when
        // the list overflows.
        if (this.mounts.size() * ROW_H > listH - 2 && ThemePainter.inside(mx, my, this.sideX + this.sideW - 6, listTop, 6, listH)) {
            this.draggingBar = 2;
            scrollMountsTo(my);
            return true;
        }
        if (ThemePainter.inside(mx, my, this.sideX, listTop, this.sideW, listH)) {
            // The index comes from the pointer offset below the list's 1-unit inset plus the
            // scroll, divided by ROW_H; clicking the current mount does nothing.
            final int index = (int) ((my - listTop - 1 + this.mountScroll) / ROW_H);
            if (index >= 0 && index < this.mounts.size() && this.mounts.get(index) != this.mount) {
                this.mount = this.mounts.get(index);
                this.scroll = 0;
                this.focused = -1;
                rebuild();
                clickSound();
                Narration.say(EncyclopediaEntries.mountName(this.mount));
            }
            return true;
        }
        // Claims any other click within the sidebar's list area.
        return ThemePainter.inside(mx, my, this.sideX, this.sideListTop, this.sideW, this.bodyBottom - this.sideListTop);
    }

    private boolean dragged(final double mx, final double my) {
        if (this.draggingSlider != null) {
            // Measures the dragged line's y afresh, since the rows may have scrolled since the
            // drag began.
            final int y = lineY(this.draggingSlider);
            slideTo(this.draggingSlider, mx, controls(this.draggingSlider, y));
            return true;
        }
        if (this.draggingBar == 1) {
            scrollRowsTo(my);
            return true;
        }
        if (this.draggingBar == 2) {
            scrollMountsTo(my);
            return true;
        }
        // Returning false lets the base class handle drags that are not this screen's.
        return false;
    }

    private void released() {
        // Ends both kinds of drag on any button release.
        this.draggingSlider = null;
        this.draggingBar = 0;
    }

    private boolean scrolled(final double mx, final double my, final double amount) {
        // Behind the confirmation nothing scrolls, but a non-zero wheel amount is still reported
        // as used.
        if (amount == 0 || this.confirmLeave) {
            return amount != 0; // nothing scrolls behind the confirmation, but the wheel is still spent
        }
        if (this.picker != null) {
            final int[] box = pickerBox();
            // The picker list scrolls ROW_H per notch, limited to how far the options overflow the
            // list.
            final int max = Math.max(0, this.picker.options.size() * ROW_H - (box[3] - 44));
            this.picker.offset = Math.max(0, Math.min(max, this.picker.offset - amount * ROW_H));
            return true;
        }
        // Over the sidebar the wheel moves the mount list on an unsearched Mounts page and the
        // page list otherwise.
        if (ThemePainter.inside(mx, my, this.sideX, this.sideListTop, this.sideW, this.bodyBottom - this.sideListTop)) {
            if (this.view == View.MOUNTS && this.query.isBlank()) {
                this.mountScroll -= amount * ROW_H;
            } else {
                this.sideScroll -= amount * SIDE_ROW_H;
            }
            clampScroll();
            return true;
        }
        // The rows area counts its scrollbar strip, hence rowsW + 8.
        if (ThemePainter.inside(mx, my, this.rowsX, this.rowsTop, this.rowsW + 8, this.rowsBottom - this.rowsTop)) {
            this.scroll -= amount * ROW_H;
            clampScroll();
            return true;
        }
        return false;
    }

    private boolean key(final int code) {
        // Each layer in turn takes the key: the confirmation, the open editor, the focused search
        // box, the picker, then the page.
        if (this.confirmLeave) {
            if (code == 256) {
                this.confirmLeave = false;
                return true;
            }
            return false;
        }
        // While editing, only commit and cancel are handled here; other keys return false so the
        // base class can pass them to the editor.
        if (this.editing != null) {
            if (code == 257 || code == 335) {
                closeEditor(true);
                return true;
            }
            if (code == 256) {
                closeEditor(false);
                return true;
            }
            return false;
        }
        // From the focused search box, the first two codes leave it; the second also moves focus
        // to the first row.
        if (this.search.method_25370()) {
            if (code == 256) {
                method_25395(null);
                this.search.method_25365(false);
                return true;
            }
            if (code == 264 || code == 257) {
                method_25395(null);
                this.search.method_25365(false);
                focusNext(1);
                return true;
            }
            return false;
        }
        if (this.picker != null) {
            return pickerKey(code);
        }

        /// Ctrl+Up/Down steps through the sidebar; plain Up/Down walks the rows.
        if (this.ctrlHeld && (code == 265 || code == 264)) {
            // Moves down the sidebar for Down and up for Up.
            stepSidebar(code == 264 ? 1 : -1);
            return true;
        }

        // Read once here, so every branch of the switch uses the same Shift state.
        final boolean big = bigSteps();
        return switch (code) {
            case GLFW.GLFW_KEY_DOWN -> {focusNext(1); yield true;}
            case GLFW.GLFW_KEY_UP -> {focusNext(-1); yield true;}
            // Paging keeps one row of overlap between views.
            case 266 /*PAGE_UP*/ -> {this.scroll -= rowsViewH() - ROW_H; clampScroll(); yield true;}
            case 267 /*PAGE_DN*/ -> {this.scroll += rowsViewH() - ROW_H; clampScroll(); yield true;}
            default -> {
                // With no valid focus, line is null and no edit branch applies.
                Line line = this.focused >= 0 && this.focused < this.lines.size() ? this.lines.get(this.focused) : null;
                /// Tab switches between the two halves of a pair; the other
                /// keys act on the half you are standing in.
                if (line instanceof PairLine pair && method_25399() == null) {
                    // Tab flips the active half and narrates it; other keys act on the active
                    // half.
                    if (code == GLFW.GLFW_KEY_TAB) {
                        this.pairHalf = 1 - this.pairHalf;
                        sayLine(pair.half(this.pairHalf));
                        yield true;
                    }
                    line = pair.half(this.pairHalf);
                }

                // A viewer can open a list row's picker and show advanced rows; editing keys on
                // rows only narrate the view-only banner, and all else falls through.
                if (this.viewOnly) {
                    if (line instanceof SettingLine s && method_25399() == null
                        && s.row().setting() instanceof Setting.Strings
                        && (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER || code == GLFW.GLFW_KEY_SPACE)) {
                        this.picker = new Picker(s.row());
                        yield true;
                    }
                    if (line instanceof Note && method_25399() == null && code == GLFW.GLFW_KEY_ENTER) {
                        setAdvanced(true);
                        yield true;
                    }
                    if ((line instanceof SettingLine || line instanceof AbilityLine) && method_25399() == null
                        && (code == GLFW.GLFW_KEY_LEFT || code == GLFW.GLFW_KEY_RIGHT || code == GLFW.GLFW_KEY_DELETE
                        || code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER || code == GLFW.GLFW_KEY_SPACE)) {
                        /// A view-only panel says so instead of ignoring the key.
                        Narration.say(class_2561.method_43471(PanelText.key("view.banner")));
                        yield true;
                    }
                    yield false;
                }

                // Editing keys act only while no widget holds focus, so typing in a field cannot
                // also change a row.
                if (line instanceof SettingLine s && method_25399() == null) {
                    final PanelRow row = s.row();
                    if (code == GLFW.GLFW_KEY_RIGHT || code == GLFW.GLFW_KEY_LEFT) {
                        final int direction = code == GLFW.GLFW_KEY_RIGHT ? 1 : -1;
                        // For a Bool, Left turns it on and Right turns it off, matching the
                        // on-left, off-right segments.
                        if (row.setting() instanceof Setting.Bool) {
                            set(row, direction < 0);
                        } else {
                            step(row, direction, big);
                        }
                        yield true;
                    }
                    // Enter or Space toggles a Bool, steps a Choice forward with wrap, opens a
                    // list picker, or opens the editor on a Text field or on the value of anything
                    // else.
                    if (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER || code == GLFW.GLFW_KEY_SPACE) {
                        final Setting<?> setting = row.setting();
                        if (setting instanceof Setting.Bool) {
                            set(row, !(Boolean) this.draft.value(row));
                        } else if (setting instanceof Setting.Choice) {
                            step(row, 1, false);
                        } else if (setting instanceof Setting.Strings) {
                            this.picker = new Picker(row);
                        } else {
                            final int y = lineY(s);
                            final Controls c = controls(s, y);
                            if (setting instanceof Setting.Text) {
                                openEditor(s, c.controlX, y + 1, TEXT_W);
                            } else {
                                openEditor(s, c.valueX - 2, y + 1, c.valueW + 4);
                            }
                        }
                        yield true;
                    }
                    // Delete resets to the default; set() ignores it when the value already
                    // matches.
                    if (code == GLFW.GLFW_KEY_DELETE) {
                        reset(row);
                        yield true;
                    }
                } else if (line instanceof AbilityLine ability && method_25399() == null
                    && (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_SPACE
                    || code == GLFW.GLFW_KEY_LEFT || code == GLFW.GLFW_KEY_RIGHT)) {
                    toggleAbility(ability);
                    yield true;
                } else if (line instanceof Note && method_25399() == null && code == GLFW.GLFW_KEY_ENTER) {
                    setAdvanced(true);
                    yield true;
                }
                yield false;
            }
        };
    }

    /// Moves to the next or previous sidebar page, or to the next or previous
    /// mount while the mount list is shown.
    private void stepSidebar(final int direction) {
        // On an unsearched Mounts page this moves through the filtered mount list; otherwise
        // through the page entries.
        if (this.view == View.MOUNTS && this.query.isBlank()) {
            if (this.mounts.isEmpty()) {
                return;
            }
            // Movement stops at either end instead of wrapping.
            final int at = Math.max(0, Math.min(this.mounts.size() - 1, this.mounts.indexOf(this.mount) + direction));
            if (this.mounts.get(at) != this.mount) {
                this.mount = this.mounts.get(at);
                // Scrolls the mount list the least amount that keeps the new row in view: first so
                // its bottom edge shows, then so its top edge does.
                this.mountScroll = Math.max(this.mountScroll, (at + 1) * ROW_H - (this.bodyBottom - mountListTop() - 2));
                this.mountScroll = Math.min(this.mountScroll, at * ROW_H);
            }
            Narration.say(EncyclopediaEntries.mountName(this.mount));
        } else {
            // Header entries are skipped, so stepping lands only on pages.
            final List<SideEntry> entries = sideEntries().stream().filter(entry -> !entry.header()).toList();
            // When no entry matches the current page, the step starts from the first page.
            int at = 0;
            for (int i = 0; i < entries.size(); i++) {
                final SideEntry entry = entries.get(i);
                if (entry.view() == this.view && (this.view != View.CATEGORY || entry.category() == this.category)) {
                    at = i;
                }
            }
            final SideEntry next = entries.get(Math.max(0, Math.min(entries.size() - 1, at + direction)));
            this.view = next.view();
            if (next.category() != null) {
                this.category = next.category();
            }
            // Stepping pages also clears a search in progress.
            if (!this.query.isBlank()) {
                this.search.method_1852("");
            }
            Narration.say(next.text());
        }
        // Both branches end with a fresh page at the top and no focused row.
        this.scroll = 0;
        this.focused = -1;
        clampScroll();
        rebuild();
        clickSound();
    }

    private boolean pickerKey(final int code) {
        // Read once here for the bounds checks below.
        final int count = this.picker.options.size();
        switch (code) {
            case GLFW.GLFW_KEY_ESCAPE -> this.picker = null;
            // With a focused option, Enter and Space toggle it; with none, Enter closes the picker
            // and Space does nothing.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                if (this.picker.focus >= 0 && this.picker.focus < count) {
                    this.picker.toggle(this.picker.options.get(this.picker.focus));
                } else if (code != GLFW.GLFW_KEY_SPACE) {
                    this.picker = null;
                }
            }
            // Focus moves one option within bounds, the list scrolls the least amount to keep it
            // visible, and the option is narrated with its state.
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
                if (count > 0) {
                    this.picker.focus = Math.max(0, Math.min(count - 1, this.picker.focus + (code == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
                    final int listH = pickerBox()[3] - 44;
                    this.picker.offset = Math.max(this.picker.offset, (this.picker.focus + 1) * ROW_H - listH);
                    this.picker.offset = Math.min(this.picker.offset, this.picker.focus * ROW_H);
                    final String option = this.picker.options.get(this.picker.focus);
                    Narration.say(class_2561.method_43473().method_10852(this.picker.name(option)).method_27693(": ")
                        .method_10852(class_2561.method_43471(PanelText.key(this.picker.chosen(option) ? "value.on" : "value.off"))));
                }
            }
            default -> {return false;}
        }
        return true;
    }

    /// Walks the current page, skipping headers, so a keyboard user reaches
    /// every row without a mouse.
    private void focusNext(final int direction) {
        // Nothing happens on an empty page.
        if (this.lines.isEmpty()) {
            return;
        }
        // From -1, moving down reaches the first non-header line.
        int at = this.focused;
        do {
            at += direction;
        } while (at >= 0 && at < this.lines.size()
            && (this.lines.get(at) instanceof Head || this.lines.get(at) instanceof PairHead));
        // Running off either end leaves the focus where it was.
        if (at < 0 || at >= this.lines.size()) {
            return;
        }
        this.focused = at;
        keepInView(at);
        // Each newly focused line starts on its chance half.
        this.pairHalf = 0;
        final Line line = this.lines.get(at);
        if (line instanceof SettingLine s) {
            sayLine(s);
        } else if (line instanceof PairLine pair) {
            Narration.say(class_2561.method_43473().method_10852(pair.shown()).method_27693(": ")
                .method_10852(label(pair.chance().row())).method_27693(" ")
                .method_10852(valueText(pair.chance().row(), this.draft.value(pair.chance().row()))).method_27693(", ")
                .method_10852(label(pair.rate().row())).method_27693(" ")
                .method_10852(valueText(pair.rate().row(), this.draft.value(pair.rate().row()))));
        } else if (line instanceof AbilityLine ability) {
            Narration.say(ability.name);
        }
    }

    private void keepInView(final int at) {
        // Sums the heights above the line to find its offset from the content top, then scrolls
        // only as far as needed to show it whole.
        int y = 0;
        for (int i = 0; i < at; i++) {
            y += this.lines.get(i).height();
        }
        if (y < this.scroll) {
            this.scroll = y;
        } else if (y + this.lines.get(at).height() > this.scroll + rowsViewH()) {
            this.scroll = y + this.lines.get(at).height() - rowsViewH();
        }
        clampScroll();
    }

    private void sayLine(final SettingLine s) {
        // A pair half is spoken with its mount name and then its setting label, since both halves
        // share the mount name.
        final class_2561 name = s.half().isPresent()
            ? class_2561.method_43473().method_10852(s.shown()).method_27693(", ").method_10852(label(s.row())) : s.shown();
        Narration.say(class_2561.method_43473().method_10852(name).method_27693(": ")
            .method_10852(valueText(s.row(), this.draft.value(s.row()))));
    }

    private boolean bigSteps() {
        // Shift is the modifier for big steps.
        return this.shiftHeld;
    }

    private void shift(final int key, final boolean down) {
        // Both left and right keys count, for Shift and Control alike.
        if (key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            this.shiftHeld = down;
        }
        if (key == GLFW.GLFW_KEY_LEFT_CONTROL || key == GLFW.GLFW_KEY_RIGHT_CONTROL) {
            this.ctrlHeld = down;
        }
    }

    @Override
    public boolean method_25402(final class_11909 event, final boolean doubled) {
        // The base class handles the click first, so widgets take precedence over the panel's own
        // areas.
        return super.method_25402(event, doubled) || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25403(final class_11909 event, final double dx, final double dy) {
        // An active drag takes the event before the base class sees it.
        return dragged(event.comp_4798(), event.comp_4799()) || super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(final class_11909 event) {
        // Releasing ends any drag before the base class handles the event.
        released();
        return super.method_25406(event);
    }

    @Override
    public boolean method_16803(final class_11908 event) {
        // Key releases only update the modifier state.
        shift(event.comp_4795(), false);
        return super.method_16803(event);
    }

    @Override
    public boolean method_25404(final class_11908 event) {
        // Modifier state is recorded before anything else, so Shift and Control are known to
        // key().
        shift(event.comp_4795(), true);
        // Escape asks to leave only when no editor, picker, confirmation or focused search box is
        // there to take it first; otherwise key() handles it as a layer.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE && this.editing == null && this.picker == null && !this.confirmLeave && !this.search.method_25370()) {
            requestClose();
            return true;
        }
        return key(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_25401(final double x, final double y, final double scrollX, final double scrollY) {
        // Only vertical wheel movement is used.
        return scrolled(x, y, scrollY) || super.method_25401(x, y, scrollX, scrollY);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    // ------------------------------------------------------------ rendering

    private int contentH() {
        // Total height of the page, used to decide scrolling and to size the scrollbar.
        int total = 0;
        for (final Line line : this.lines) {
            total += line.height();
        }
        return total;
    }

    private int rowsViewH() {
        // The visible height, one unit inset from the top and bottom of the rows area.
        return this.rowsBottom - this.rowsTop - 2;
    }

    private void clampScroll() {
        // Each offset stays between 0 and how far its content overflows: content 400 in a view of
        // 150 allows at most 250.
        this.scroll = Math.max(0, Math.min(Math.max(0, contentH() - rowsViewH()), this.scroll));
        // The mount list is clamped even when not shown, so its offset stays valid for later.
        final int mountsH = this.bodyBottom - mountListTop() - 2;
        this.mountScroll = Math.max(0, Math.min(Math.max(0, this.mounts.size() * ROW_H - mountsH), this.mountScroll));
        // The sidebar's full height uses the same header and row heights as drawing.
        int sideH = 0;
        for (final SideEntry entry : sideEntries()) {
            sideH += entry.header() ? SIDE_HEAD_H : SIDE_ROW_H;
        }
        this.sideScroll = Math.max(0, Math.min(Math.max(0, sideH - (this.bodyBottom - this.sideListTop - 2)), this.sideScroll));
    }

    private void scrollRowsTo(final double my) {
        // Centres the view on the pointer's fraction of the track. With a 200-unit track, a
        // pointer 50 down and 800 of content give 0.25 * 800 - 198 / 2 = 101.
        final double fraction = (my - this.rowsTop) / (double) Math.max(1, this.rowsBottom - this.rowsTop);
        this.scroll = fraction * contentH() - rowsViewH() / 2.0;
        clampScroll();
    }

    private void scrollMountsTo(final double my) {
        final int listTop = mountListTop();
        final double fraction = (my - listTop) / (double) Math.max(1, this.bodyBottom - listTop);
        // The same centring for the mount list.
        this.mountScroll = fraction * this.mounts.size() * ROW_H - (this.bodyBottom - listTop) / 2.0;
        clampScroll();
    }

    private int lineY(final Line target) {
        // Returns the screen y of a line or of either half of a pair, using the current scroll; a
        // line not on the page yields the y just past the last line.
        int y = this.rowsTop + 1 - (int) this.scroll;
        for (final Line line : this.lines) {
            if (line == target || line instanceof PairLine pair && (pair.chance() == target || pair.rate() == target)) {
                return y;
            }
            y += line.height();
        }
        return y;
    }

    /// One sidebar entry: a group header, or a page to open.
    private record SideEntry(boolean header, class_2561 text, View view, PanelCategory category, UiIcon icon) {}

    private List<SideEntry> sideEntries() {
        // Rebuilt on every call, so clicking, drawing, clamping and stepping all read the same
        // order: Essentials, a world header with every category but MOUNTS, a mounts header with
        // the Mounts page, then a review header with Changed.
        final List<SideEntry> entries = new ArrayList<>();
        entries.add(new SideEntry(false, class_2561.method_43471(PanelText.key("essentials")), View.ESSENTIALS, null, UiIcon.RIBBON));
        entries.add(new SideEntry(true, class_2561.method_43471(PanelText.key("group.world")), null, null, null));
        for (final PanelCategory candidate : PanelCategory.values()) {
            if (candidate == PanelCategory.MOUNTS) {
                continue; // mounts have their own page
            }
            entries.add(new SideEntry(false, class_2561.method_43471(PanelText.category(candidate)),
                View.CATEGORY, candidate, icon(candidate)));
        }
        entries.add(new SideEntry(true, class_2561.method_43471(PanelText.key("group.mounts")), null, null, null));
        entries.add(new SideEntry(false, class_2561.method_43469(PanelText.key("mounts"), MountCatalog.all().size()),
            View.MOUNTS, null, UiIcon.FACE_NEUTRAL));
        entries.add(new SideEntry(true, class_2561.method_43471(PanelText.key("group.review")), null, null, null));
        entries.add(new SideEntry(false, class_2561.method_43471(PanelText.key("changed")),
            View.CHANGED, null, UiIcon.HOURGLASS));
        return entries;
    }

    private static UiIcon icon(final PanelCategory category) {
        // Maps each category to its sidebar icon; the switch has a case for every constant,
        // including MOUNTS, which the sidebar skips.
        return switch (category) {
            case RIDING -> UiIcon.SKY;
            case ABILITIES -> UiIcon.THUNDER;
            case LEVELLING -> UiIcon.POINT;
            case STATS -> UiIcon.HEART;
            case SKILLS -> UiIcon.FULL_MOON;
            case TAMING -> UiIcon.FACE_PASSIVE;
            case SPAWNING -> UiIcon.SUN;
            case WILD -> UiIcon.DAWN;
            case WHISTLE -> UiIcon.MOON;
            case LOOKS -> UiIcon.PAINT;
            case QUESTS -> UiIcon.QUESTION;
            case BIOMES -> UiIcon.WATER;
            case MOUNTS -> UiIcon.FACE_NEUTRAL;
        };
    }

    /// How many settings are pending or away from their shipped values, per
    /// destination, cached until marked dirty.
    private Map<Object, Integer> badges() {
        // Recounts only when dirty; the sidebar and footer call this on every frame.
        if (!this.badgesDirty) {
            return this.badges;
        }
        // Keys mix types: a category row counts under its PanelCategory, a mount row under
        // View.MOUNTS, every counted row under View.CHANGED, and essentials rows also under
        // View.ESSENTIALS.
        final Map<Object, Integer> counts = new java.util.HashMap<>();
        final Set<PanelRow> essentials = new HashSet<>(this.catalog.essentials());
        for (final PanelRow row : this.catalog.rows()) {
            if (!this.draft.pending(row) && !this.draft.changedFromShipped(row)) {
                continue;
            }
            // Only rows pending or away from their shipped value are counted.
            counts.merge(row.category() == PanelCategory.MOUNTS ? View.MOUNTS : row.category(), 1, Integer::sum);
            counts.merge(View.CHANGED, 1, Integer::sum);
            if (essentials.contains(row)) {
                counts.merge(View.ESSENTIALS, 1, Integer::sum);
            }
        }
        this.badges = counts;
        this.badgesDirty = false;
        return counts;
    }

    @Override
    public void method_25420(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
        // The panel body is drawn here, after the base class.
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        draw(new GuiCanvas(graphics), mouseX, mouseY);
    }

    @Override
    public void method_25394(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Cleared at the start of this call, so tooltips added while drawing this frame are drawn
        // by finish.
        this.tip.clear();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Overlays and tooltips are drawn after the base rendering.
        finish(new GuiCanvas(graphics), mouseX, mouseY);
    }

    private void finish(final GuiCanvas canvas, final int mx, final int my) {
        final ThemePainter p = new ThemePainter(canvas, this.field_22793);
        // Either modal blocks button tooltips.
        final boolean blocked = this.confirmLeave || this.picker != null;
        // Button state is refreshed every frame as well as every tick, so a change made by a click
        // shows at once.
        refreshButtons();

        if (this.picker != null) {
            canvas.above(() -> drawPicker(p, mx, my));
        }
        // The notice is drawn above the page but not while the confirmation is open; the
        // confirmation is drawn last, on top of everything.
        if (this.messageTicks > 0 && this.message != null && !this.confirmLeave) {
            canvas.above(() -> drawNotice(p));
        }
        if (this.confirmLeave) {
            canvas.above(() -> drawConfirm(p));
        }

        // Button tooltips are suppressed under a modal so they do not show through it.
        if (!blocked) {
            buttonTips(mx, my);
        }
        this.tip.draw(p, mx, my, this.field_22789, this.field_22790);
    }

    private void buttonTips(final int mx, final int my) {
        if (this.openFiles.tipShown(mx, my)) {
            this.tip.line(class_2561.method_43471(PanelText.key("open_files.tooltip"))).anchor(this.openFiles.widget());
        } else if (this.apply.tipShown(mx, my)) {
            this.tip.line(class_2561.method_43471(PanelText.key("apply.tooltip"))).anchor(this.apply.widget());
        } else if (this.discard.tipShown(mx, my)) {
            this.tip.line(class_2561.method_43471(PanelText.key("discard.tooltip"))).anchor(this.discard.widget());
        } else if (this.advancedShow.tipShown(mx, my) || this.advancedHide.tipShown(mx, my)) {
            this.tip.line(class_2561.method_43471(PanelText.key("advanced.tooltip")));
        }
    }

    private void draw(final GuiCanvas canvas, final int mx, final int my) {
        this.lastMouseX = mx;
        this.lastMouseY = my;
        final boolean blocked = this.confirmLeave || this.picker != null;
        // Under a modal, hover coordinates move far off screen, so nothing behind it highlights.
        final int hx = blocked ? Integer.MIN_VALUE : mx;
        final int hy = blocked ? Integer.MIN_VALUE : my;

        final ThemePainter p = new ThemePainter(canvas, this.field_22793);
        // Cleared so drawRows chooses the described line afresh each frame.
        this.described = null;

        p.window(this.left, this.top, this.w, this.h);

        drawHeader(p);

        final boolean mountsShown = this.view == View.MOUNTS && this.query.isBlank();
        if (mountsShown) {
            drawMountList(p, hx, hy);
        } else {
            drawSidebar(p, hx, hy);
        }

        // rowsX and rowsW are set here each frame, so clicks before the first frame miss the rows.
        this.rowsX = this.mainX;
        // The rows area stops 8 short of the column edge to leave room for its scrollbar.
        this.rowsW = this.left + this.w - 8 - this.rowsX - 8;
        drawHeading(p, hx, hy, mountsShown);
        drawRows(p, hx, hy);

        drawInfo(p);
        drawFooter(p);
    }

    private void drawHeader(final ThemePainter p) {
        // The title follows the icon; x advances past each drawn piece.
        ICON.draw(p, this.left + 6, this.top + 2);
        int x = this.left + 26;
        x += p.text("title", this.field_22785, x, this.top + 7) + 8;

        final class_2561 host = class_2561.method_43471(PanelText.key(this.viewOnly ? "view" : "host"));
        final int hostW = p.width("chip", host) + 8;
        // The host or view chip is drawn only when it ends more than 100 left of the advanced
        // switch.
        if (x + hostW < this.advancedShow.widget().method_46426() - 100) {
            p.skin(this.viewOnly ? "chip.accent" : "chip.good", x, this.top + 5, hostW, 12);
            p.text(this.viewOnly ? "accent" : "good", host, x + 4, this.top + 7);
        }

        /// The advanced switch is drawn as two segments, the current one selected.
        final class_2561 label = class_2561.method_43471(PanelText.key("advanced"));
        p.textRight("dim", label, this.advancedShow.widget().method_46426() - 5, this.top + 7);
        drawToggleHalf(p, this.advancedShow, this.advanced);
        drawToggleHalf(p, this.advancedHide, !this.advanced);

        p.skin("divider", this.left + 7, this.top + 20, this.w - 14, 2);

        // Banner order and count match the banners counted in method_25426: only the view banner
        // when view-only, else shared files then LAN.
        int bannerY = this.top + 23;
        if (this.viewOnly) {
            banner(p, bannerY, UiIcon.LOCK, class_2561.method_43471(PanelText.key("view.banner")), "accent");
            return;
        }
        if (Services.PLATFORM.worldFilesShared()) {
            banner(p, bannerY, UiIcon.LOCK, class_2561.method_43471(PanelText.key("shared")), "accent");
            bannerY += 13;
        }
        if (WorldSettingsClient.openToLan(class_310.method_1551())) {
            final class_634 connection = class_310.method_1551().method_1562();
            // Counts others as one less than method_2880's size, never below zero; 0 picks the
            // alone text, 1 the singular text and more the counted text.
            final int others = connection == null ? 0 : Math.max(0, connection.method_2880().size() - 1);
            final class_2561 lan = others == 0 ? class_2561.method_43471(PanelText.key("lan.alone"))
                : others == 1 ? class_2561.method_43471(PanelText.key("lan.one"))
                : class_2561.method_43469(PanelText.key("lan"), others);
            banner(p, bannerY, UiIcon.SKY, lan, "picked");
        }
    }

    private void banner(final ThemePainter p, final int y, final UiIcon icon, final class_2561 text, final String role) {
        /// One card strip with an icon; text too long to fit is shown whole
        /// in a tooltip.
        p.skin("card", this.left + 8, y, this.w - 16, 12);
        // The icon is drawn at half scale at the strip's left.
        p.canvas().scaled(this.left + 11, y + 2, 0.5f, () -> p.icon(icon, 0, 0));
        // Text is cut to fit; when it was cut and the pointer is over the strip, the whole text
        // goes to the tooltip.
        p.text(role, p.fit(role, text, this.w - 34), this.left + 22, y + 2);
        if (p.width(role, text) > this.w - 34 && ThemePainter.inside(this.lastMouseX, this.lastMouseY, this.left + 8, y, this.w - 16, 12)) {
            this.tip.line(text);
        }
    }

    private void drawToggleHalf(final ThemePainter p, final ThemedButton button, final boolean on) {
        final class_4185 widget = button.widget();
        // Hover only shows on the half that is not selected.
        final boolean hover = widget.method_49606();
        p.skin(on ? "toggle.selected" : hover ? "toggle.hover" : "toggle",
            widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364());
        final String role = on ? "tab_selected" : "tab";
        p.textCentred(role, button.label(), widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + 2);
    }

    private void drawSidebar(final ThemePainter p, final int mx, final int my) {
        // The search box's frame is drawn by the painter and its text colour taken from the theme
        // each frame.
        p.skin(this.search.method_25370() ? "field.focused" : "field", this.sideX, this.bodyTop, this.sideW, 14);
        this.search.method_1868(p.theme().text("field").color());

        p.skin("list", this.sideX, this.sideListTop, this.sideW, this.bodyBottom - this.sideListTop);
        final int viewTop = this.sideListTop + 1;
        final int viewH = this.bodyBottom - this.sideListTop - 2;
        final Map<Object, Integer> counts = badges();
        final boolean searching = !this.query.isBlank();

        // Entries are clipped to the list's inner area, and the finally block always ends the
        // clip.
        p.canvas().clip(this.sideX + 1, viewTop, this.sideX + this.sideW - 1, viewTop + viewH);
        try {
            int y = viewTop - (int) this.sideScroll;
            int row = 0;
            for (final SideEntry entry : sideEntries()) {
                if (entry.header()) {
                    p.text("list_dim", p.fit("list_dim", entry.text(), this.sideW - 10), this.sideX + 5, y + 2);
                    y += SIDE_HEAD_H;
                    continue;
                }
                // No entry is marked selected while searching, since the page then shows results
                // rather than any entry.
                final boolean on = !searching && entry.view() == this.view
                    && (this.view != View.CATEGORY || entry.category() == this.category);
                final boolean hover = ThemePainter.inside(mx, my, this.sideX + 1, Math.max(y, viewTop), this.sideW - 2, SIDE_ROW_H);
                // Alternate striping counts page entries only, restarting nowhere, so headers do
                // not break the pattern.
                final boolean alt = (row++ & 1) == 1;
                p.skin(on ? "row.selected" : hover ? "row.hover" : alt ? "row.alt" : "row",
                    this.sideX + 1, y, this.sideW - 2, SIDE_ROW_H);
                p.canvas().scaled(this.sideX + 5, y + 3, 0.5f, () -> p.icon(entry.icon(), 0, 0));

                // Category entries look up their badge by category and others by view, matching
                // the keys badges() uses.
                final Integer count = counts.get(entry.view() == View.CATEGORY ? entry.category() : entry.view());
                final class_2561 badge = count == null ? null : class_2561.method_43470(String.valueOf(count));
                final int badgeW = badge == null ? 0 : p.width("badge", badge) + 5;
                final String role = on ? "list_selected" : "list";
                p.text(role, p.fit(role, entry.text(), this.sideW - 20 - badgeW - 4), this.sideX + 16, y + 3);
                if (badge != null) {
                    final int bx = this.sideX + this.sideW - 4 - badgeW;
                    p.skin("badge", bx, y + 2, badgeW, 10);
                    p.text("badge", badge, bx + 3, y + 3);
                    if (hover) {
                        this.tip.line(class_2561.method_43469(PanelText.key("mount.changed"), count));
                    }
                }
                y += SIDE_ROW_H;
            }
        } finally {
            p.canvas().endClip();
        }
    }

    /// Where the species list of the mount page begins, below its back row
    /// and filters: one definition, so drawing, drag and click can never
    /// disagree about where a species is.
    private int mountListTop() {
        // The species list starts below the back row (14), a gap (2), the filter row (12) and
        // another gap (2): sideListTop + 30.
        return this.sideListTop + SIDE_ROW_H + 2 + 12 + 2;
    }

    private void drawMountList(final ThemePainter p, final int mx, final int my) {
        p.skin(this.search.method_25370() ? "field.focused" : "field", this.sideX, this.bodyTop, this.sideW, 14);
        this.search.method_1868(p.theme().text("field").color());

        final boolean overBack = ThemePainter.inside(mx, my, this.sideX, this.sideListTop, this.sideW, SIDE_ROW_H);
        p.skin(overBack ? "button.hover" : "button", this.sideX, this.sideListTop, this.sideW, SIDE_ROW_H);
        p.text("button", p.fit("button", class_2561.method_43471(PanelText.key("back")), this.sideW - 8),
            this.sideX + 5, this.sideListTop + 3);

        final int filtersY = this.sideListTop + SIDE_ROW_H + 2;
        final int each = (this.sideW - 4) / 3;
        // Filter buttons use the same slots as clickedMountList.
        for (final MountFilter candidate : MountFilter.values()) {
            final int fx = this.sideX + candidate.ordinal() * (each + 2);
            final boolean on = candidate == this.mountFilter;
            final boolean hover = ThemePainter.inside(mx, my, fx, filtersY, each, 12);
            p.skin(on ? "toggle.selected" : hover ? "toggle.hover" : "toggle", fx, filtersY, each, 12);
            final class_2561 label = class_2561.method_43471(PanelText.key("filter." + candidate.name().toLowerCase(Locale.ROOT)));
            final String role = on ? "tab_selected" : "tab";
            p.textCentred(role, p.fit(role, label, each - 4), fx + each / 2, filtersY + 2);
        }

        final int listTop = mountListTop();
        final int listH = this.bodyBottom - listTop;
        p.skin("list", this.sideX, listTop, this.sideW, listH);
        final int viewTop = listTop + 1;
        final int viewH = listH - 2;
        // When the list overflows, rows narrow by 6 to make room for its scrollbar.
        final boolean scrolls = this.mounts.size() * ROW_H > viewH;
        final int rowW = this.sideW - 2 - (scrolls ? 6 : 0);

        p.canvas().clip(this.sideX + 1, viewTop, this.sideX + 1 + rowW, viewTop + viewH);
        try {
            // Starts at the first row the scroll reaches and stops once a row starts below the
            // view.
            for (int i = Math.max(0, (int) (this.mountScroll / ROW_H)); i < this.mounts.size(); i++) {
                final int y = viewTop + i * ROW_H - (int) this.mountScroll;
                if (y >= viewTop + viewH) {
                    break;
                }
                final MountType type = this.mounts.get(i);
                final boolean on = type == this.mount;
                final boolean hover = ThemePainter.inside(mx, my, this.sideX + 1, Math.max(y, viewTop), rowW, ROW_H);
                p.skin(on ? "row.selected" : hover ? "row.hover" : (i & 1) == 1 ? "row.alt" : "row", this.sideX + 1, y, rowW, ROW_H);
                egg(type).draw(p, this.sideX + 2, y);

                // A disabled mount is dimmed and marked off; an enabled one without wild spawns
                // gets its own mark.
                final boolean off = !(Boolean) this.draft.value(mountRow(type, "enabled"));
                final boolean noWild = !(Boolean) this.draft.value(mountRow(type, "wildSpawns"));
                final long changed = this.catalog.mountRows(type).values().stream().flatMap(List::stream)
                    .filter(row -> this.draft.pending(row) || this.draft.changedFromShipped(row)).count();

                final String role = on ? "list_selected" : off ? "list_dim" : "list";
                final class_2561 mark = off ? class_2561.method_43471(PanelText.key("mount.state.off"))
                    : noWild ? class_2561.method_43471(PanelText.key("mount.state.no_wild")) : null;
                final int markW = mark == null ? 0 : p.width("list_dim", mark) + 3;
                // A mount with changes gets a small dot; its count appears in the tooltip on
                // hover.
                final int badgeW = changed > 0 ? 7 : 0;
                p.text(role, p.fit(role, EncyclopediaEntries.mountName(type), rowW - 22 - markW - badgeW), this.sideX + 20, y + 4);
                if (mark != null) {
                    p.text("list_dim", mark, this.sideX + 1 + rowW - markW - badgeW, y + 4);
                }
                if (changed > 0) {
                    p.skin("badge", this.sideX + 1 + rowW - 6, y + 5, 4, 6);
                    if (hover) {
                        this.tip.line(class_2561.method_43469(PanelText.key("mount.changed"), changed));
                    }
                }
            }
        } finally {
            p.canvas().endClip();
        }
        if (scrolls) {
            EncyclopediaScreen.scrollBar(p, this.sideX + this.sideW - 6, viewTop, viewH, this.mountScroll, this.mounts.size() * ROW_H);
        }
    }

    private Icon egg(final MountType type) {
        // Mounts without a spawn egg get a question icon.
        return this.eggs.computeIfAbsent(type, key -> {
            final var egg = ModEntities.spawnEggs().get(key);
            return egg == null ? Icon.of(UiIcon.QUESTION) : new Icon.Item(new class_1799(egg.get()));
        });
    }

    private int[] allBackBox() {
        // No box on other pages, on an empty Changed page or for a viewer.
        if (this.view != View.CHANGED || this.lines.isEmpty() || this.viewOnly) {
            return null;
        }
        final class_2561 label = class_2561.method_43471(PanelText.key("changed.all_back"));
        final int bw = this.field_22793.method_27525(label) + 12;
        // Right-aligned with the rows area's outer edge, one unit above bodyTop; rowsX and rowsW
        // must have been set by draw.
        return new int[]{this.rowsX + this.rowsW + 8 - bw, this.bodyTop - 1, bw, 12};
    }

    private void drawHeading(final ThemePainter p, final int mx, final int my, final boolean mountsShown) {
        final String needle = this.query.trim();
        final class_2561 heading;
        final class_2561 line;
        // The heading follows the page: search results, the mount, Essentials, Changed or the
        // category.
        if (needle.length() >= 2) {
            heading = class_2561.method_43469(PanelText.key("found"), this.lines.size());
            line = class_2561.method_43469(PanelText.key("found.for"), needle);
        } else if (mountsShown) {
            heading = EncyclopediaEntries.mountName(this.mount);
            line = class_2561.method_43469(PanelText.key("mount.desc"), EncyclopediaEntries.mountName(this.mount));
        } else if (this.view == View.ESSENTIALS) {
            heading = class_2561.method_43471(PanelText.key("essentials"));
            line = class_2561.method_43471(PanelText.key("essentials.desc"));
        } else if (this.view == View.CHANGED) {
            heading = class_2561.method_43471(PanelText.key("changed"));
            line = class_2561.method_43471(PanelText.key(this.viewOnly ? "changed.desc.view" : "changed.desc"));
        } else {
            heading = class_2561.method_43471(PanelText.category(this.category));
            line = class_2561.method_43471(PanelText.category(this.category) + ".desc");
        }

        int x = this.rowsX;
        if (mountsShown) {
            egg(this.mount).draw(p, x, this.bodyTop - 4);
            x += 18;
        }
        final int[] allBack = allBackBox();
        // Heading and description stop 6 short of the all-back box, or at the list edge without
        // it.
        final int limit = (allBack != null ? allBack[0] - 6 : this.rowsX + this.rowsW + 8) - x;
        final int hw = p.text("heading", p.fit("heading", heading, limit), x, this.bodyTop + 1);
        p.text("dim", p.fit("dim", line, limit - hw - 8), x + hw + 8, this.bodyTop + 1);

        if (allBack != null) {
            final boolean hover = ThemePainter.inside(mx, my, allBack[0], allBack[1], allBack[2], allBack[3]);
            p.skin(hover ? "button.hover" : "button", allBack[0], allBack[1], allBack[2], allBack[3]);
            p.textCentred("button", class_2561.method_43471(PanelText.key("changed.all_back")),
                allBack[0] + allBack[2] / 2, allBack[1] + 2);
            if (hover) {
                this.tip.line(class_2561.method_43471(PanelText.key("changed.all_back.tooltip")));
            }
        }
    }

    private record Controls(int controlX, int controlW, int valueX, int valueW, int resetX) {}

    private static final String[] RESET_GLYPH = {
        "..####..",
        ".#....#.",
        "#......#",
        "#.......",
        "#....#..",
        ".#..###.",
        "..######",
        "........",
    };

    private Controls controls(final SettingLine line, final int y) {
        // Pair halves use the shared column layout rather than the full-width one.
        if (line.half().isPresent()) {
            return pairControls(line.half().get());
        }
        final PanelRow row = line.row();
        // Controls are laid right to left: reset box, value column, then the control. With rowsX
        // 160 and rowsW 400: resetX 546, valueX 485, and a slider at 485 - 4 - 70 = 411.
        final int resetX = this.rowsX + this.rowsW - 2 - RESET_W;
        final int valueX = resetX - 3 - VALUE_W;
        final int controlW = controlWidth(row);
        final Setting<?> s = row.setting();
        // Bool, Choice and Text controls show their value themselves, so they sit directly left of
        // the reset box.
        final boolean valueShown = !(s instanceof Setting.Bool) && !(s instanceof Setting.Choice) && !(s instanceof Setting.Text);
        final int controlX = (valueShown ? valueX - 4 : resetX - 4) - controlW;
        return new Controls(controlX, controlW, valueX, VALUE_W, resetX);
    }

    /// Two columns on one ruler: every mount's chance and rate are drawn over
    /// the same spans, so the values line up down the list. Both value widths
    /// are measured once, from sample strings.
    private Controls pairControls(final Half half) {
        // The sample strings fix both value widths once, so every mount's columns line up.
        if (this.pairRateValueW == 0) {
            this.pairRateValueW = this.field_22793.method_27525(class_2561.method_43469(PanelText.key("value.multiplier"), "2.25")) + 2;
            this.pairChanceValueW = Math.max(
                this.field_22793.method_27525(class_2561.method_43469(PanelText.key("value.multiplier"), "99.75")),
                this.field_22793.method_27525(class_2561.method_43471("fantasy.world_settings.setting.balance.mount.spawnChance.special")))
                + 2;
        }
        final int rateValueW = this.pairRateValueW;
        final int rateReset = this.rowsX + this.rowsW - 2 - RESET_W;
        final int rateValue = rateReset - 3 - rateValueW;
        // Laid right to left: rate reset, rate value, a 30-unit rate slider, 6 units of gap, then
        // chance reset, chance value and a 46-unit chance slider. With rowsX 160, rowsW 400 and
        // value widths 30 and 40: rate slider at 479, chance reset at 461, chance value at 418,
        // chance slider at 368.
        final int rateSlider = rateValue - 4 - 30;
        if (half == Half.RATE) {
            return new Controls(rateSlider, 30, rateValue, rateValueW, rateReset);
        }
        final int chanceValueW = this.pairChanceValueW;
        final int chanceReset = rateSlider - 6 - RESET_W;
        final int chanceValue = chanceReset - 3 - chanceValueW;
        return new Controls(chanceValue - 4 - 46, 46, chanceValue, chanceValueW, chanceReset);
    }

    private int controlWidth(final PanelRow row) {
        // Bool gets two segments, Choice the sum of its segments, Text its field, a list a button
        // sized to its label, multipliers a slider and other numbers the two steppers.
        final Setting<?> s = row.setting();
        if (s instanceof Setting.Bool) {
            return TOGGLE_W * 2;
        }
        if (s instanceof Setting.Choice<?> choice) {
            int total = 0;
            for (final Object value : choice.type().getEnumConstants()) {
                total += choiceWidth(row, value);
            }
            return total;
        }
        if (s instanceof Setting.Text) {
            return TEXT_W;
        }
        if (s instanceof Setting.Strings) {
            return this.field_22793.method_27525(class_2561.method_43471(PanelText.key("edit"))) + 12;
        }
        return row.unit() == PanelRow.Unit.MULTIPLIER ? SLIDER_W : STEP_W * 2 + 2;
    }

    private int choiceWidth(final PanelRow row, final Object value) {
        // Each segment is its value text's width plus 8.
        return this.field_22793.method_27525(valueText(row, value)) + 8;
    }

    private void drawRows(final ThemePainter p, final int mx, final int my) {
        p.skin("list", this.rowsX, this.rowsTop, this.rowsW + 8, this.rowsBottom - this.rowsTop);
        int viewTop = this.rowsTop + 1;
        final int viewH = rowsViewH();

        // An empty page shows wrapped text: the no-changes text on an unsearched Changed page,
        // otherwise the no-match text.
        if (this.lines.isEmpty()) {
            final class_2561 empty = class_2561.method_43471(PanelText.key(
                this.view == View.CHANGED && this.query.isBlank() ? "changed.none" : "no_match"));
            for (final class_5481 text : this.field_22793.method_1728(empty, this.rowsW - 10)) {
                p.line("list", text, this.rowsX + 6, viewTop + 6);
                viewTop += 10;
            }
            return;
        }

        final boolean scrolls = contentH() > viewH;
        p.canvas().clip(this.rowsX + 1, viewTop, this.rowsX + this.rowsW + 1, viewTop + viewH);
        try {
            int y = viewTop - (int) this.scroll;
            int stripe = 0;
            for (int i = 0; i < this.lines.size(); i++) {
                final Line line = this.lines.get(i);
                final int lh = line.height();
                // Only lines overlapping the view are drawn, but every line still advances y and
                // the stripe count.
                if (y + lh > viewTop && y < viewTop + viewH) {
                    // Hover is tested only over the visible part of a line partly scrolled out.
                    final boolean hover = ThemePainter.inside(mx, my, this.rowsX + 1, Math.max(y, viewTop), this.rowsW, Math.min(y + lh, viewTop + viewH) - Math.max(y, viewTop));
                    // A hovered line wins; otherwise the first focused line drawn is described,
                    // and a pair resolves to the half under the pointer or the active half.
                    if (hover || this.described == null && i == this.focused) {
                        this.described = line instanceof PairLine pair ? pair.half(hover ? halfAt(pair, mx) : this.pairHalf) : line;
                    }
                    if (line instanceof Head head) {
                        drawHead(p, head, y);
                    } else if (line instanceof PairHead pairHead) {
                        drawPairHead(p, pairHead, y);
                    } else if (line instanceof PairLine pair) {
                        drawPair(p, pair, y, hover, i == this.focused, stripe, mx, my);
                    } else if (line instanceof SettingLine s) {
                        drawSetting(p, s, y, hover, i == this.focused, stripe, mx, my);
                    } else if (line instanceof AbilityLine ability) {
                        drawAbility(p, ability, y, hover, i == this.focused, stripe);
                    } else if (line instanceof Note note) {
                        drawNote(p, note, y, hover);
                    }
                }
                // Stripes restart after each header, so every group begins on the same shade.
                stripe = line instanceof Head || line instanceof PairHead ? 0 : stripe + 1;
                y += lh;
            }
        } finally {
            p.canvas().endClip();
        }
        if (scrolls) {
            EncyclopediaScreen.scrollBar(p, this.rowsX + this.rowsW + 2, viewTop, viewH, this.scroll, contentH());
        }
    }

    private void drawHead(final ThemePainter p, final Head head, final int y) {
        final int hw = p.text("heading", p.fit("heading", head.text(), this.rowsW - 12), this.rowsX + 6, y + 5);
        // An empty hint is not drawn.
        if (!head.hint().getString().isEmpty()) {
            p.text("dim", p.fit("dim", head.hint(), this.rowsW - 20 - hw), this.rowsX + 6 + hw + 6, y + 5);
        }
    }

    private void drawPairHead(final ThemePainter p, final PairHead head, final int y) {
        final Controls chance = pairControls(Half.CHANCE);
        final Controls rate = pairControls(Half.RATE);
        // The title stops 12 before the chance column; the column titles are centred over each
        // half's span from control to value end.
        p.text("heading", p.fit("heading", head.text(), chance.controlX() - this.rowsX - 12), this.rowsX + 6, y + 5);
        final int chanceW = chance.valueX() + chance.valueW() - chance.controlX();
        final int rateW = rate.valueX() + rate.valueW() - rate.controlX();
        p.textCentred("dim", p.fit("dim", head.chance(), chanceW + 8), chance.controlX() + chanceW / 2, y + 5);
        p.textCentred("dim", p.fit("dim", head.rate(), rateW + 8), rate.controlX() + rateW / 2, y + 5);
    }

    private void drawPair(final ThemePainter p, final PairLine pair, final int y, final boolean hover,
                          final boolean isFocused, final int stripe, final int mx, final int my) {
        p.skin(hover ? "row.hover" : isFocused ? "row.selected" : (stripe & 1) == 1 ? "row.alt" : "row",
            this.rowsX + 1, y, this.rowsW, ROW_H);
        final PanelRow chance = pair.chance().row();
        final PanelRow rate = pair.rate().row();
        // The left marker covers both halves: refused beats pending, which beats changed from
        // shipped.
        final boolean bad = this.refused.contains(chance) || this.refused.contains(rate);
        final boolean pending = this.draft.pending(chance) || this.draft.pending(rate);
        final boolean changed = this.draft.changedFromShipped(chance) || this.draft.changedFromShipped(rate);
        if (pending || changed || bad) {
            final int mark = p.theme().text(bad ? "bad" : pending ? "accent" : "picked").color();
            p.canvas().fill(this.rowsX + 1, y + 2, this.rowsX + 3, y + ROW_H - 2, mark);
        }

        int labelX = this.rowsX + 6;
        egg(pair.type()).draw(p, labelX - 2, y);
        labelX += 16;
        final Controls left = controls(pair.chance(), y);
        final String role = "list";
        p.text(role, p.fit(role, pair.shown(), left.controlX() - 6 - labelX), labelX, y + 4);

        drawControls(p, pair.chance(), y, mx, my);
        drawControls(p, pair.rate(), y, mx, my);

        // The focused half gets an underline from its control to its reset box, hidden while the
        // pair is hovered.
        if (isFocused && !hover) {
            final Controls c = controls(pair.half(this.pairHalf), y);
            p.canvas().fill(c.controlX(), y + ROW_H - 2, c.resetX() + RESET_W, y + ROW_H - 1, p.theme().text("accent").color());
        }
    }

    private void drawNote(final ThemePainter p, final Note note, final int y, final boolean hover) {
        final int tw = p.text("dim", note.text(), this.rowsX + 6, y + 4);
        // The button is drawn right after the note's text.
        final int bw = this.field_22793.method_27525(note.button()) + 10;
        p.skin(hover ? "button.hover" : "button", this.rowsX + 6 + tw + 6, y + 2, bw, 12);
        p.text("button", note.button(), this.rowsX + 6 + tw + 11, y + 4);
    }

    private void drawSetting(final ThemePainter p, final SettingLine line, final int y, final boolean hover,
                             final boolean isFocused, final int stripe, final int mx, final int my) {
        final PanelRow row = line.row();
        final boolean pending = this.draft.pending(row);
        final boolean changed = this.draft.changedFromShipped(row);
        final boolean bad = this.refused.contains(row);

        p.skin(hover ? "row.hover" : isFocused ? "row.selected" : (stripe & 1) == 1 ? "row.alt" : "row",
            this.rowsX + 1, y, this.rowsW, ROW_H);
        // The marker at the left edge uses the same precedence as pairs: refused, then pending,
        // then changed.
        if (pending || changed || bad) {
            final int mark = p.theme().text(bad ? "bad" : pending ? "accent" : "picked").color();
            p.canvas().fill(this.rowsX + 1, y + 2, this.rowsX + 3, y + ROW_H - 2, mark);
        }

        final Controls c = controls(line, y);
        int labelX = this.rowsX + 6;
        if (line.icon().isPresent()) {
            egg(line.icon().get()).draw(p, labelX - 2, y);
            labelX += 16;
        }
        final String role = "list";
        // The label is cut to end 6 before the control.
        p.text(role, p.fit(role, line.shown(), c.controlX - 6 - labelX), labelX, y + 4);

        drawControls(p, line, y, mx, my);
    }

    private void drawControls(final ThemePainter p, final SettingLine line, final int y,
                              final int mx, final int my) {
        final PanelRow row = line.row();
        final boolean pending = this.draft.pending(row);
        final boolean changed = this.draft.changedFromShipped(row);
        final boolean bad = this.refused.contains(row);
        final Controls c = controls(line, y);
        final Object value = this.draft.value(row);
        final Setting<?> s = row.setting();

        /// A viewer cannot change anything, so a control that cannot be used
        /// is not drawn as if it could be.
        final boolean editingThis = this.editing == line;
        // A viewer gets no steppers, no reset box and no hover on controls.
        final boolean live = !this.viewOnly;

        if (s instanceof Setting.Bool) {
            // A Bool value must be a Boolean here.
            final boolean on = (Boolean) value;
            drawSegment(p, c.controlX, y + 2, TOGGLE_W, class_2561.method_43471(PanelText.key("value.on")), on,
                live && ThemePainter.inside(mx, my, c.controlX, y + 2, TOGGLE_W, 12));
            drawSegment(p, c.controlX + TOGGLE_W, y + 2, TOGGLE_W, class_2561.method_43471(PanelText.key("value.off")), !on,
                live && ThemePainter.inside(mx, my, c.controlX + TOGGLE_W, y + 2, TOGGLE_W, 12));
        } else if (s instanceof Setting.Choice<?> choice) {
            int x = c.controlX;
            for (final Object option : choice.type().getEnumConstants()) {
                final int bw = choiceWidth(row, option);
                drawSegment(p, x, y + 2, bw, valueText(row, option), option == value,
                    live && ThemePainter.inside(mx, my, x, y + 2, bw, 12));
                x += bw;
            }
        } else if (s instanceof Setting.Text) {
            p.skin(editingThis ? "field.focused" : "field", c.controlX, y + 1, TEXT_W, 14);
            if (!editingThis) {
                p.text("field", p.fit("field", class_2561.method_43470(String.valueOf(value)), TEXT_W - 8), c.controlX + 4, y + 4);
            } else {
                // While editing a Text field the editor draws itself; only its colour changes with
                // validity.
                final boolean valid = parsed(row, this.editor.method_1882()).isPresent();
                this.editor.method_1868(p.theme().text(valid ? "field" : "bad").color());
            }
        } else if (s instanceof Setting.Strings) {
            final boolean over = ThemePainter.inside(mx, my, c.controlX, y + 2, c.controlW, 12);
            p.skin(over ? "control.hover" : "control", c.controlX, y + 2, c.controlW, 12);
            p.textCentred("button", class_2561.method_43471(PanelText.key(this.viewOnly ? "view.list" : "edit")),
                c.controlX + c.controlW / 2, y + 4);
            if (over) {
                this.tip.line(class_2561.method_43471(PanelText.key(this.viewOnly ? "view.list.tooltip" : "edit.tooltip")));
            }
        } else if (row.unit() == PanelRow.Unit.MULTIPLIER) {
            // The slider is highlighted while hovered or while it is being dragged.
            drawSlider(p, row, c, y, (Double) value, live && (ThemePainter.inside(mx, my, c.controlX, y + 2, c.controlW, 12) || this.draggingSlider == line));
        } else if (live) {
            drawStep(p, c.controlX, y + 2, "-", ThemePainter.inside(mx, my, c.controlX, y + 2, STEP_W, 12));
            drawStep(p, c.controlX + STEP_W + 2, y + 2, "+",
                ThemePainter.inside(mx, my, c.controlX + STEP_W + 2, y + 2, STEP_W, 12));
        }

        final boolean valueShown = !(s instanceof Setting.Bool) && !(s instanceof Setting.Choice) && !(s instanceof Setting.Text);
        if (valueShown) {
            if (editingThis) {
                final boolean valid = parsed(row, this.editor.method_1882()).isPresent();
                p.skin("field.focused", c.valueX - 2, y + 1, c.valueW + 4, 14);
                this.editor.method_1868(p.theme().text(valid ? "field" : "bad").color());
            } else {
                // The value colour follows the same precedence as the marker, with plain value
                // colour when unchanged.
                final String role = bad ? "bad" : pending ? "accent" : changed ? "picked" : "value";
                final boolean overValue = ThemePainter.inside(mx, my, c.valueX, y + 1, c.valueW, 14);
                final class_2561 shown = valueText(row, value);
                p.textRight(role, p.fit(role, shown, c.valueW), c.valueX + c.valueW, y + 4);
                // Over a changed value, a viewer is shown the shipped value and an editor a hint
                // that the value can be typed.
                if (overValue && this.viewOnly && changed) {
                    this.tip.line(class_2561.method_43469(PanelText.key("view.shipped"), valueText(row, row.setting().defaultValue())));
                } else if (overValue && live && !(s instanceof Setting.Strings)) {
                    this.tip.line(class_2561.method_43471(PanelText.key("edit.type")));
                }
            }
        }

        /// The reset glyph, only when there is something to undo.
        if ((pending || changed) && live) {
            // The tooltip names the default the reset restores.
            final boolean over = ThemePainter.inside(mx, my, c.resetX, y + 2, RESET_W, 12);
            p.skin(over ? "control.hover" : "control", c.resetX, y + 2, RESET_W, 12);
            p.canvas().pixels(c.resetX + 2, y + 4, RESET_GLYPH, p.theme().text(over ? "accent" : "button").color());
            if (over) {
                this.tip.line(class_2561.method_43469(PanelText.key("reset.tooltip"), valueText(row, row.setting().defaultValue())));
            }
        }
    }

    private void drawSegment(final ThemePainter p, final int x, final int y, final int bw, final class_2561 label,
                             final boolean on, final boolean hover) {
        // The selected state wins over hover.
        p.skin(on ? "toggle.selected" : hover ? "toggle.hover" : "toggle", x, y, bw, 12);
        final String role = on ? "tab_selected" : "tab";
        p.textCentred(role, p.fit(role, label, bw - 4), x + bw / 2, y + 2);
    }

    private void drawStep(final ThemePainter p, final int x, final int y, final String sign, final boolean hover) {
        p.skin(hover ? "control.hover" : "control", x, y, STEP_W, 12);
        // The sign is centred one unit right of the button's middle.
        p.textCentred("button", class_2561.method_43470(sign), x + STEP_W / 2 + 1, y + 2);
    }

    private void drawSlider(final ThemePainter p, final PanelRow row, final Controls c, final int y,
                            final double value, final boolean hover) {
        final Setting.Decimal number = (Setting.Decimal) row.setting();
        final int x = c.controlX;
        final int width = c.controlW;
        // Stops come from the saved value, like slideTo, so drawing and dragging share one grid.
        final double[] stops = stops(number, (Double) this.draft.saved(row));
        final int at = nearestStop(stops, value);
        final int span = width - 1;
        // The knob sits at the nearest stop's share of the track. With 11 stops, a value at index
        // 5 and width 70, the span is 69 and the knob is at x + round(34.5) = x + 35.
        final int knob = x + (int) Math.round(span * (stops.length <= 1 ? 0 : (double) at / (stops.length - 1)));
        final int track = y + 6;

        p.skin("meter_track", x, track, width, 4);
        if (knob > x) {
            // The fill runs from the left to the knob, using the up skin when above the default.
            p.skin(value > number.defaultValue() ? "meter_fill.up" : "meter_fill", x, track, knob - x, 4);
        }

        // A tick marks where the shipped default falls on the stop grid.
        final int shipped = x + (int) Math.round(span * (double) nearestStop(stops, number.defaultValue()) / Math.max(1, stops.length - 1));
        p.canvas().fill(shipped, y + 3, shipped + 1, y + 13, p.theme().text("dim").color());

        // An accent mark at the right end appears when the special value equals the maximum.
        if (row.special() != null && row.special().doubleValue() == number.max()) {
            p.canvas().fill(x + span, y + 4, x + span + 1, y + 12, p.theme().text("accent").color());
        }

        p.skin(hover ? "button.hover" : "button.primary", knob - 2, y + 2, 5, 12);
    }

    private void drawAbility(final ThemePainter p, final AbilityLine line, final int y,
                             final boolean hover, final boolean isFocused, final int stripe) {
        final List<String> off = strings(this.draft.value(line.list));
        final List<String> savedOff = strings(this.draft.saved(line.list));
        final boolean isOff = abilityOff(line, off);
        // Pending means the draft's state differs from the saved list; changed means the saved
        // list already turns it off.
        final boolean pending = isOff != abilityOff(line, savedOff);
        // This reads the saved list only, so an ability turned off and saved keeps its marker.
        final boolean changed = abilityOff(line, savedOff);
        p.skin(hover ? "row.hover" : isFocused ? "row.selected" : (stripe & 1) == 1 ? "row.alt" : "row",
            this.rowsX + 1, y, this.rowsW, ROW_H);
        if (pending || changed) {
            p.canvas().fill(this.rowsX + 1, y + 2, this.rowsX + 3, y + ROW_H - 2,
                p.theme().text(pending ? "accent" : "picked").color());
        }
        line.icon.draw(p, this.rowsX + 6, y);

        final int resetX = this.rowsX + this.rowsW - 2 - RESET_W;
        final int chipX = resetX - 4 - (TOGGLE_W * 2);
        final String role = isOff ? "list_dim" : "list";
        // The name is limited to half the room before the switch; the description fills what is
        // left.
        final int nameW = p.text(role, p.fit(role, line.name, (chipX - 8 - (this.rowsX + 26)) / 2), this.rowsX + 26, y + 4);
        p.text("dim", p.fit("dim", line.description, chipX - 8 - (this.rowsX + 26 + nameW + 6)), this.rowsX + 26 + nameW + 6, y + 4);

        // The switch is drawn without hover, since clicks toggle the whole row.
        drawSegment(p, chipX, y + 2, TOGGLE_W, class_2561.method_43471(PanelText.key("value.on")), !isOff, false);
        drawSegment(p, chipX + TOGGLE_W, y + 2, TOGGLE_W, class_2561.method_43471(PanelText.key("value.off")), isOff, false);

        if ((changed || pending) && !this.viewOnly) {
            p.skin("control", resetX, y + 2, RESET_W, 12);
            p.canvas().pixels(resetX + 2, y + 4, RESET_GLYPH, p.theme().text("button").color());
        }
    }

    private void drawInfo(final ThemePainter p) {
        final int x = this.rowsX;
        final int iw = this.rowsW + 8;
        p.skin("card", x, this.infoTop, iw, this.infoH);
        final Line line = this.described;

        // An ability card shows its name, up to two description lines and, for unlock levels above
        // 1, the unlock level.
        if (line instanceof AbilityLine ability) {
            p.text("heading", p.fit("heading", ability.name, iw - 12), x + 6, this.infoTop + 5);
            final List<class_5481> abilityText = this.field_22793.method_1728(ability.description, iw - 12);
            int ty = this.infoTop + 17;
            for (int i = 0; i < Math.min(2, abilityText.size()); i++) {
                p.line("list", abilityText.get(i), x + 6, ty);
                ty += 10;
            }
            final class_2561 unlock = ability.spec.unlockLevel() > 1
                ? class_2561.method_43469(PanelText.key("mount.ability.unlock"), ability.spec.unlockLevel())
                : class_2561.method_43473();
            p.text("dim", unlock, x + 6, this.infoTop + this.infoH - 11);
            return;
        }

        if (line instanceof SettingLine s) {
            final PanelRow row = s.row();
            // The facts column takes a third of the card, at most 150.
            final int factsW = Math.min(150, iw / 3);

            /// The text column leaves room for the facts on the right.
            final int textW = iw - factsW - 18;
            // A mount row's heading is prefixed with the mount name.
            final class_2561 heading = row.mount().isPresent()
                ? class_2561.method_43473().method_10852(EncyclopediaEntries.mountName(row.mount().get())).method_27693(": ").method_10852(label(row))
                : label(row);
            p.text("heading", p.fit("heading", heading, textW), x + 6, this.infoTop + 5);
            final List<class_5481> help = helpLines(row, textW);
            // The card fits (infoH - 30) / 10 help lines, so 2 at height 50 and 3 at 60.
            final int room = (this.infoH - 30) / 10;
            int ty = this.infoTop + 16;
            for (int i = 0; i < Math.min(room, help.size()); i++) {
                p.line("list", help.get(i), x + 6, ty);
                ty += 10;
            }
            // When the help is cut and the pointer is over the card, the whole help is offered as
            // a tooltip wrapped at 220.
            if (help.size() > room && ThemePainter.inside(this.lastMouseX, this.lastMouseY, x, this.infoTop, iw, this.infoH)) {
                this.tip.title(label(row));
                this.tip.lines(this.field_22793.method_1728(row.subject() instanceof PanelRow.Subject.Skill ? helpText(row) : help(row), 220).stream()
                    .map(wrapped -> (class_2561) class_2561.method_43470(asString(wrapped))).toList(), "tooltip");
            }

            /// When the setting takes effect.
            final int by = this.infoTop + this.infoH - 11;
            // The bottom line says when the setting takes effect.
            final class_2561 when = class_2561.method_43473()
                .method_10852(class_2561.method_43471(PanelText.key("info.applies"))).method_27693(" ")
                .method_10852(appliesText(row));
            final int ww = p.text("good", p.fit("good", when, iw - 12), x + 6, by);
            /// The file and the key, only when there is room beside the line above.
            final class_2561 file = class_2561.method_43470(row.file().fileName() + "  " + row.setting().fullPath());
            // The file name and key are shown only when more than 60 units remain beside that
            // line.
            final int spare = iw - 12 - ww - 10;
            if (spare > 60) {
                final class_2561 shown = p.fit("list_dim", file, spare);
                p.textRight("list_dim", shown, x + iw - 6, by);
            }
            // Facts stack in 10-unit steps: current value, shipped value, range for numbers, then
            // a refusal notice.
            int fx = x + iw - factsW - 6;
            int fy = this.infoTop + 5;
            fact(p, fx, fy, factsW, "info.now", valueText(row, this.draft.value(row)), this.draft.pending(row) ? "accent" : "value");
            fact(p, fx, fy + 10, factsW, "info.shipped", valueText(row, row.setting().defaultValue()), "value");
            if (row.setting() instanceof Setting.Int number) {
                fact(p, fx, fy + 20, factsW, "info.range", class_2561.method_43469(PanelText.key("info.range_value"),
                    valueText(row, number.min()), valueText(row, number.max())), "value");
            } else if (row.setting() instanceof Setting.Decimal number) {
                fact(p, fx, fy + 20, factsW, "info.range", class_2561.method_43469(PanelText.key("info.range_value"),
                    valueText(row, number.min()), valueText(row, number.max())), "value");
            }
            if (this.refused.contains(row)) {
                fact(p, fx, fy + 30, factsW, "info.now", class_2561.method_43471(PanelText.key("refused.row")), "bad");
            }
            return;
        }

        final List<class_5481> hint = this.field_22793.method_1728(class_2561.method_43471(PanelText.key("info.hint")), iw - 12);
        int ty = this.infoTop + 6;
        for (final class_5481 text : hint) {
            p.line("dim", text, x + 6, ty);
            ty += 10;
        }
    }

    /// A skill's help lists its effects; any other setting has its own help.
    private List<class_5481> helpLines(final PanelRow row, final int width) {
        // Wraps the chosen help text to the given width.
        return this.field_22793.method_1728(row.subject() instanceof PanelRow.Subject.Skill ? helpText(row) : help(row), width);
    }

    private class_2561 helpText(final PanelRow row) {
        // A copy of the shared skill help, extended with each effect of the row's node when the
        // tree has it.
        final class_5250 text = class_2561.method_43471(PanelText.key("mount.skill.help")).method_27661();
        if (row.subject() instanceof PanelRow.Subject.Skill skill) {
            final var node = skillTree(skill.mount())
                .flatMap(tree -> tree.node(skill.node()));
            node.ifPresent(found -> found.effects().forEach(effect ->
                ProfileText.effect(effect, found.maxRank() > 1)
                    .forEach(part -> text.method_27693(" ").method_10852(part))));
        }
        return text;
    }

    private static String asString(final class_5481 line) {
        // Flattens a wrapped line back to plain text, one code point at a time, for the tooltip.
        final StringBuilder text = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    private void fact(final ThemePainter p, final int x, final int y, final int width, final String key,
                      final class_2561 value, final String role) {
        final class_2561 label = class_2561.method_43471(PanelText.key(key));
        // The label column is at least 36 wide, so values line up across facts.
        final int lw = Math.max(36, p.width("label", label) + 6);
        p.text("label", label, x, y);
        p.text(role, p.fit(role, value, width - lw), x + lw, y);
    }

    private void drawFooter(final ThemePainter p) {
        // The buttons draw themselves; the rest of this method fills the space between them.
        p.skin("divider", this.left + 7, this.footY - 4, this.w - 14, 2);
        this.openFiles.draw(p);
        this.discard.draw(p);
        this.apply.draw(p);
        this.done.draw(p);

        final int y = this.footY + 5;
        // A viewer's footer names the view-only state and the number of settings away from
        // shipped.
        if (this.viewOnly) {
            final int x = this.left + 10;
            final int limit = this.done.widget().method_46426() - 8 - x;
            final int changed = badges().getOrDefault(View.CHANGED, 0);
            p.canvas().scaled(x, y, 0.5f, () -> p.icon(UiIcon.LOCK, 0, 0));
            final int sw = p.text("dim", p.fit("dim", class_2561.method_43471(PanelText.key("view")), limit - 10), x + 10, y);
            final class_2561 hint = class_2561.method_43470("· ")
                .method_10852(class_2561.method_43469(PanelText.key("saved.changed"), changed));
            if (p.width("dim", hint) <= limit - 16 - sw) {
                p.text("picked", hint, x + 10 + sw + 6, y);
            }
            return;
        }

        final int x = this.openFiles.widget().method_46426() + this.openFiles.widget().method_25368() + 8;
        final int limit = this.discard.widget().method_46426() - 8 - x;
        // The pending count is taken from the draft itself, not from the badges.
        final int pending = this.draft.size();
        if (pending > 0) {
            p.canvas().fill(x, y + 2, x + 4, y + 6, p.theme().text("accent").color());
            final class_2561 count = pending == 1 ? class_2561.method_43471(PanelText.key("pending.one"))
                : class_2561.method_43469(PanelText.key("pending"), pending);
            final int cw = p.text("accent", p.fit("accent", count, limit - 8), x + 8, y);
            final class_2561 hint = class_2561.method_43470("· ").method_10852(class_2561.method_43471(PanelText.key("pending.hint")));
            // The hint is shown only when it fits beside the count.
            if (p.width("dim", hint) <= limit - 14 - cw) {
                p.text("dim", hint, x + 8 + cw + 6, y);
            }
        } else {
            final int changed = badges().getOrDefault(View.CHANGED, 0);
            p.icon(UiIcon.CHECK_SMALL, x, y + 2);
            final int sw = p.text("good", p.fit("good", class_2561.method_43471(PanelText.key("saved")), limit - 10), x + 10, y);
            final class_2561 hint = class_2561.method_43470("· ").method_10852(class_2561.method_43469(PanelText.key("saved.changed"), changed));
            if (p.width("dim", hint) <= limit - 16 - sw) {
                p.text("dim", hint, x + 10 + sw + 6, y);
            }
        }
    }

    private void drawNotice(final ThemePainter p) {
        final int nw = Math.min(240, this.rowsW - 12);
        final List<class_5481> body = this.field_22793.method_1728(this.message, nw - 12);
        // At most three body lines; the notice is 17 tall plus 10 per line.
        final int lines = Math.min(3, body.size());
        final int nh = 17 + lines * 10;
        // The notice sits at the rows area's right side, 4 below its top.
        final int nx = this.rowsX + this.rowsW + 4 - nw;
        final int ny = this.rowsTop + 4;
        p.skin("bad".equals(this.messageRole) ? "toast.bad" : "toast", nx, ny, nw, nh);
        p.text("bad".equals(this.messageRole) ? "toast_alert" : "toast_title", p.fit("toast_title", this.messageTitle, nw - 12), nx + 6, ny + 5);
        for (int i = 0; i < lines; i++) {
            p.line("toast", body.get(i), nx + 6, ny + 16 + i * 10);
        }
    }

    private void drawConfirm(final ThemePainter p) {
        // Dims the whole screen behind the box.
        p.canvas().fill(0, 0, this.field_22789, this.field_22790, p.theme().color("dim_overlay"));
        final int boxW = 240;
        final int boxX = (this.field_22789 - boxW) / 2;
        final int boxY = this.field_22790 / 2 - 30;
        // The box geometry must match the Stay and Leave buttons placed in method_25426.
        p.window(boxX, boxY, boxW, 66);
        p.text("heading", class_2561.method_43471(PanelText.key("leave.title")), boxX + 10, boxY + 8);

        final int pending = this.draft.size();
        final class_2561 body = pending == 1 ? class_2561.method_43471(PanelText.key("leave.body.one"))
            : class_2561.method_43469(PanelText.key("leave.body"), pending);
        int ty = boxY + 21;
        for (final class_5481 line : this.field_22793.method_1728(body, boxW - 20)) {
            p.line("list", line, boxX + 10, ty);
            ty += 10;
        }
        this.stay.draw(p);
        this.leave.draw(p);
    }

    private void drawPicker(final ThemePainter p, final int mx, final int my) {
        final int[] box = pickerBox();
        // Only the main column is dimmed, so the sidebar stays readable.
        p.canvas().fill(this.mainX, this.bodyTop, this.mainX + this.mainW, this.bodyBottom, p.theme().color("dim_overlay"));
        p.window(box[0], box[1], box[2], box[3]);
        final class_2561 title = this.viewOnly ? label(this.picker.row)
            : class_2561.method_43471(PanelText.key(this.picker.row.setting().key().equals("excludedMounts")
                ? "pick.mounts" : "pick.dimensions"));
        p.text("heading", p.fit("heading", title, box[2] - 16), box[0] + 8, box[1] + 7);

        final int listTop = box[1] + 20;
        final int listH = box[3] - 44;
        p.skin("list", box[0] + 6, listTop, box[2] - 12, listH);
        p.canvas().clip(box[0] + 7, listTop + 1, box[0] + box[2] - 7, listTop + listH - 1);
        try {
            for (int i = 0; i < this.picker.options.size(); i++) {
                final int y = listTop + 1 + i * ROW_H - (int) this.picker.offset;
                // Options wholly outside the list are skipped.
                if (y + ROW_H < listTop || y > listTop + listH) {
                    continue;
                }
                final String option = this.picker.options.get(i);
                final boolean on = this.picker.chosen(option);
                final boolean hover = ThemePainter.inside(mx, my, box[0] + 7, y, box[2] - 14, ROW_H);
                p.skin(i == this.picker.focus ? "row.selected" : hover ? "row.hover" : (i & 1) == 1 ? "row.alt" : "row",
                    box[0] + 7, y, box[2] - 14, ROW_H);
                p.skin(on ? "toggle.selected" : "toggle", box[0] + 10, y + 3, 10, 10);
                if (on) {
                    p.icon(UiIcon.CHECK_SMALL, box[0] + 11, y + 5);
                }
                final String role = on ? "list_selected" : "list";
                p.text(role, p.fit("list", this.picker.name(option), box[2] - 40), box[0] + 26, y + 4);
            }
        } finally {
            p.canvas().endClip();
        }

        // The Done button follows the box on every frame, since the box depends on the layout.
        this.pickerDone.widget().method_46421(box[0] + box[2] - 8 - this.pickerDone.widget().method_25368());
        this.pickerDone.widget().method_46419(box[1] + box[3] - 20);
        this.pickerDone.draw(p);
    }

    // ---------------------------------------------------------------------
    // Public hooks that drive the panel the way a player would.

    /// The draft behind the page: exactly the edits a player has made and not
    /// yet applied.
    public PanelDraft draft() {
        // Returns the live draft, not a copy.
        return this.draft;
    }

    /// Sends the pending edits, exactly as the Apply button does.
    public void pressApply() {
        // Subject to the same guards as the button.
        applyChanges();
    }

    public boolean applying() {
        // True while a sent batch awaits its answer.
        return this.applying;
    }

    /// Shows one category the way a click on the sidebar does.
    public void showCategory(final PanelCategory shown) {
        // Leaves the scroll and focus as they were, unlike a sidebar click.
        this.view = View.CATEGORY;
        this.category = shown;
        this.search.method_1852("");
        rebuild();
    }

    /// Filters the page the way typing in the search box does.
    public void searchFor(final String text) {
        // Sets only the box text; it calls no rebuild itself.
        this.search.method_1852(text);
    }

    /// Where the panel is standing, for telling one page from another.
    public String place() {
        // Reads like "ESSENTIALS", "CATEGORY:SPAWNING" or "MOUNTS:" plus the mount's name.
        return this.view + (this.view == View.CATEGORY ? ":" + this.category : "")
            + (this.view == View.MOUNTS ? ":" + this.mount.name() : "");
    }

    /// Opens the list editor on the setting an id names.
    public void openPicker(final String id) {
        // Throws NoSuchElementException for an unknown id; a viewer may open it, but toggles stay
        // blocked.
        this.picker = new Picker(this.catalog.row(id).orElseThrow());
    }

    public boolean pickerOpen() {
        return this.picker != null;
    }

    /// How many lines the current page holds.
    public int lineCount() {
        // Counts every line, headers included.
        return this.lines.size();
    }

    /// The mounts with a spawn pair on the current page, in order.
    public List<MountType> spawnPairs() {
        // Reads the current lines, so it is empty except on the spawning category page.
        return this.lines.stream().filter(PairLine.class::isInstance).map(line -> ((PairLine) line).type()).toList();
    }

    /// Clicks the value of one half of a mount's pair, and reports whether
    /// that opened its editor.
    public boolean clickPairValue(final MountType type, final boolean chance) {
        // Focuses the pair, scrolls it into view and clicks the middle of the chosen half's value
        // column at the row's vertical centre.
        for (int i = 0; i < this.lines.size(); i++) {
            if (!(this.lines.get(i) instanceof PairLine pair) || pair.type() != type) {
                continue;
            }
            final SettingLine half = chance ? pair.chance() : pair.rate();
            this.focused = i;
            keepInView(i);
            final int y = lineY(pair);
            final Controls c = controls(half, y);
            // True only when the click opened the editor on that very half.
            return clickedLine(pair, c.valueX() + c.valueW() / 2.0, y + 8.0, y) && this.editing == half;
        }
        return false;
    }

    /// Types a line into the open editor and commits it, as Enter would.
    public void typeIntoEditor(final String text) {
        // Commits at once; with no editor open, closeEditor returns early and nothing changes.
        this.editor.method_1852(text);
        closeEditor(true);
    }

    /// Turns to one mount's page.
    public void showMount(final MountType type) {
        // rebuild refilters the mount list, so a mount the current filter drops is replaced by the
        // first one kept.
        this.view = View.MOUNTS;
        this.mount = type;
        this.search.method_1852("");
        rebuild();
    }

    public boolean viewOnly() {
        return this.viewOnly;
    }

    public boolean editButtonsShown() {
        // True when any of the three editing buttons is visible.
        return this.apply.widget().field_22764 || this.discard.widget().field_22764 || this.openFiles.widget().field_22764;
    }

    /// Clicks across every control of one row, then presses each editing key
    /// on it.
    public boolean workEveryControl(final String id) {
        // Throws NoSuchElementException for an unknown id.
        final PanelRow row = this.catalog.row(id).orElseThrow();
        // Searching the full path puts the row on the page if it is searchable.
        searchFor(row.setting().fullPath());
        for (int i = 0; i < this.lines.size(); i++) {
            if (!(this.lines.get(i) instanceof SettingLine settingLine) || settingLine.row() != row) {
                continue;
            }
            this.focused = i;
            keepInView(i);
            final int y = lineY(settingLine);
            final Controls c = controls(settingLine, y);
            final double cy = y + 8.0;

            // Clicks every third unit from the control's left to the reset box's right, ending any
            // drag after each click.
            for (int x = c.controlX(); x < c.resetX() + RESET_W; x += 3) {
                clickedLine(settingLine, x, cy, y);
                released();
            }
            // Commits and closes whatever the clicks opened before the key presses.
            closeEditor(true);
            this.picker = null;

            // Each key is pressed with focus reset to the row, and any editor or picker it opens
            // is committed or closed.
            for (final int key : new int[]{GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT,
                GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_SPACE}) {
                this.focused = i;
                key(key);
                closeEditor(true);
                this.picker = null;
            }
            return true;
        }
        return false;
    }

    /// Rows the last apply refused.
    public Set<PanelRow> refusedRows() {
        // An immutable copy, so later answers do not change it.
        return Set.copyOf(this.refused);
    }

    /// The sidebar badges this draft implies, keyed by name.
    public Map<String, Integer> badgeCounts() {
        // Keys become strings through String.valueOf, so both categories and views appear by
        // constant name, such as "CHANGED" or "SPAWNING".
        final Map<String, Integer> named = new java.util.HashMap<>();
        badges().forEach((key, count) -> named.put(String.valueOf(key), count));
        return named;
    }
}
