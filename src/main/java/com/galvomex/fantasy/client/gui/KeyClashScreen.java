package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.KeyClashes;
import com.galvomex.fantasy.client.KeyOwners;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.ClientKeys;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.platform.ClientServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2564;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

/**
 * The key-conflict assistant: each clashing control is a row showing its name, what it shares the
 * key with, its current binding and a field that records a new key (click it, or Enter/Space on the
 * highlighted row; Esc or a left click cancels). {@code Apply} binds every changed row at once;
 * {@code Close} goes back without changing anything.
 *
 * <p>A mapping can sit in more than one clash, so rows edit live {@link #chosen} keys, and
 * {@code apply} passes the final key of each changed row to {@link KeyClashes#apply}.
 *
 * <p>A "Don't check" box switches the launch-time keys check off or on at once, without Apply.
 */
public final class KeyClashScreen extends class_437 {
    private static final int MAX_W = 360;
    private static final int MIN_W = 250;
    private static final int ROW_H = 28;
    private static final int FOOT = 66;
    /** Side of the {@code "Don't check"} checkbox square. */
    private static final int BOX = 9;
    private static final int FIELD_W = 70;
    private static final int FIELD_H = 16;
    private static final class_2561 ARROW = class_2561.method_43470("→");

    private final class_437 parent;
    private List<KeyClashes.Clash> clashes;
    /** The key each mapping will take on {@code apply} — edited live by the recorder, the suggestion or current binding at first. */
    private final Map<class_304, class_3675.class_306> chosen = new IdentityHashMap<>();
    /** Mappings the player set themselves — {@code init} keeps their choice instead of the suggestion. */
    private final Set<class_304> picked = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Per row: the row's other holders, as described lines. */
    private final Map<class_304, List<class_2561>> others = new IdentityHashMap<>();
    /** Per row: what still contends once the row's chosen key is applied ({@link #computeStillShared}) — what the marker and tooltip read. */
    private final Map<class_304, List<class_304>> shared = new IdentityHashMap<>();

    private int left, top, w, h;
    private int head;
    private int rows, scroll;
    private int capturing = -1;
    /** The highlighted row — arrows move it, and Enter or Space records it. */
    private int selected = -1;
    /** The highlight was just moved from the keyboard, so its tooltip follows {@link #selected} rather than the cursor. */
    private boolean pickedByKeyboard;
    private List<class_5481> intro = List.of();
    private ThemedButton apply;
    private ThemedButton close;
    private ThemedButton controls;
    private class_4185 dontCheck;
    private final Tip tip = new Tip();

    public KeyClashScreen(class_437 parent, List<KeyClashes.Clash> clashes) {
        super(class_2561.method_43471("fantasy.keys.clash.title"));
        this.parent = parent;
        this.clashes = clashes;
        for (KeyClashes.Clash clash : clashes) {
            chosen.put(clash.mapping(),
                    clash.suggestion().orElse(ClientServices.CLIENT.boundKey(clash.mapping())));
        }
    }

    // —— accessors ——————————————————————————————————————————

    public class_437 parent() {
        return parent;
    }

    public List<KeyClashes.Clash> clashes() {
        return clashes;
    }

    public class_3675.class_306 chosen(class_304 mapping) {
        return chosen.get(mapping);
    }

    public int capturing() {
        return capturing;
    }

    /** The field rect of row {@code row}. */
    public int[] fieldBounds(int row) {
        // The 16 px field is 5 px below the row top, inside the 26 px drawn row.
        return new int[]{fieldX(), rowY(row) + 5, FIELD_W, FIELD_H};
    }

    public ThemedButton applyButton() {
        return apply;
    }

    public ThemedButton closeButton() {
        return close;
    }

    public ThemedButton controlsButton() {
        return controls;
    }

    /** The "Don't check" checkbox. */
    public class_4185 dontCheckBox() {
        return dontCheck;
    }

    /** Whether the launch-time keys check has been switched off. */
    public static boolean checkOff() {
        return !FantasyConfigs.client().get(FantasySettings.Client.KEYS_CHECK_AT_LAUNCH);
    }

    // —— lifecycle ——————————————————————————————————————————————

    @Override
    protected void method_25426() {
        // init runs again on every resize and on return from the controls screen, so the clashes are
        // found afresh; the player's own picks survive, everything else takes the new suggestion.
        Map<class_304, class_3675.class_306> before = new IdentityHashMap<>(chosen);
        clashes = KeyClashes.find(class_310.method_1551().field_1690);
        chosen.clear();
        Set<class_304> listed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (KeyClashes.Clash clash : clashes) {
            listed.add(clash.mapping());
            // Only a mapping the player recorded keeps its earlier choice. If it has no earlier
            // entry, kept is null and the row falls back to the suggestion, then to the current
            // binding.
            class_3675.class_306 kept = picked.contains(clash.mapping()) ? before.get(clash.mapping()) : null;
            chosen.put(clash.mapping(), kept != null ? kept
                    : clash.suggestion().orElse(ClientServices.CLIENT.boundKey(clash.mapping())));
        }
        // A pick is dropped once its mapping stops clashing, so if it clashes again later it
        // starts from the suggestion rather than an old recording.
        picked.retainAll(listed);
        refresh();
        capturing = -1;
        // Keeps the highlight on an existing row when the list shrinks; an empty list gives -1, so
        // no row is highlighted.
        selected = Math.min(selected, clashes.size() - 1);

        // Panel width is the screen width less 20, kept between 250 and 360; a 300-wide screen
        // gives 280.
        w = Math.max(MIN_W, Math.min(MAX_W, field_22789 - 20));
        intro = field_22793.method_1728(class_2561.method_43471("fantasy.keys.clash.intro"), w - 16);
        head = 24 + intro.size() * 10 + 4;
        // As many rows are shown as fit below the header and above the footer, at least 1 and
        // never more than there are clashes. Example: height 240 and three intro lines give head
        // 24 + 30 + 4 = 58. Then (240 - 16 - 58 - 66) / 28 = 3 rows, h = 58 + 84 + 66 = 208 and
        // top = (240 - 208) / 2 = 16.
        rows = Math.max(1, Math.min(Math.max(1, clashes.size()), (field_22790 - 16 - head - FOOT) / ROW_H));
        h = head + rows * ROW_H + FOOT;
        left = (field_22789 - w) / 2;
        top = Math.max(4, (field_22790 - h) / 2);

        // Three equal buttons fill the inner width with small gaps. For w = 280, btnW = 85, which
        // places them at left + 8, left + 97 and left + 187, the last flush with the right margin.
        int btnW = (w - 16 - 8) / 3;
        int btnY = top + h - 22;
        controls = ThemedButton.of(class_2561.method_43471("fantasy.keys.clash.controls"),
                b -> openControls(), left + 8, btnY, btnW, 14);
        close = ThemedButton.of(class_2561.method_43471("fantasy.keys.clash.close"),
                b -> method_25419(), left + 12 + btnW, btnY, btnW, 14, this::closeHint);
        apply = ThemedButton.of(class_2561.method_43471("fantasy.keys.clash.apply"),
                b -> apply(), left + w - 8 - btnW, btnY, btnW, 14, this::applyHint).primary(true);

        /*
         * The checkbox sits at the panel's bottom-left, above the buttons. The button itself is
         * invisible and only takes input and narration; drawDontCheck paints the box and label.
         */
        class_2561 dontCheckLabel = class_2561.method_43471("fantasy.keys.clash.dont_check");
        dontCheck = class_4185.method_46430(class_2561.method_43473(), b -> toggleCheck())
                .method_46434(left + 8, top + h - 36, Math.min(w - 16, BOX + 4 + field_22793.method_27525(dontCheckLabel)), 10)
                .method_46435(fallback -> class_2561.method_43469(
                        checkOff() ? "fantasy.keys.clash.ticked" : "fantasy.keys.clash.unticked", dontCheckLabel)
                        .method_27693(", ")
                        .method_10852(class_2561.method_43471("fantasy.keys.clash.dont_check_tooltip")))
                .method_46431();
        dontCheck.method_25350(0.0F);
        method_37063(dontCheck);
        method_37063(controls.widget());
        method_37063(close.widget());
        method_37063(apply.widget());
        clampScroll();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (clashes.isEmpty()) {
            // This is checked every tick, so when init finds no clashes left, for example after
            // the player fixed them in the controls screen, this screen hands back to the parent
            // on its own.
            ClientState.openScreen(class_310.method_1551(), parent);
        }
    }

    private void clampScroll() {
        // Scroll stays between 0 and the last start that still fills the list. With 5 clashes and
        // 3 rows that is 0 to 2; with fewer clashes than rows it is 0.
        scroll = Math.max(0, Math.min(scroll, clashes.size() - rows));
    }

    /** The rows {@code apply} would change — those whose chosen key differs from their current binding. */
    private Map<class_304, class_3675.class_306> changes() {
        Map<class_304, class_3675.class_306> changes = new LinkedHashMap<>();
        for (KeyClashes.Clash clash : clashes) {
            class_3675.class_306 key = chosen.get(clash.mapping());
            // A row whose chosen key equals its current binding is left out, so Apply never
            // rebinds a key to itself. The LinkedHashMap keeps the rows' order.
            if (key != null && !key.equals(ClientServices.CLIENT.boundKey(clash.mapping()))) {
                changes.put(clash.mapping(), key);
            }
        }
        return changes;
    }

    private class_2561 applyHint() {
        int n = changes().size();
        // Only exactly one change takes the singular text; zero uses the counted one.
        return n == 1 ? class_2561.method_43471("fantasy.keys.clash.apply_hint_one")
                : class_2561.method_43469("fantasy.keys.clash.apply_hint", n);
    }

    /** Apply the changed rows and return to the parent screen. */
    public void apply() {
        Map<class_304, class_3675.class_306> changes = changes();
        // With nothing changed, Apply skips binding and narration but still returns to the parent.
        if (!changes.isEmpty()) {
            KeyClashes.apply(class_310.method_1551(), changes);
            Narration.say(class_2561.method_43471("fantasy.keys.clash.applied"));
        }
        ClientState.openScreen(class_310.method_1551(), parent);
    }

    /** Close without applying anything. */
    @Override
    public void method_25419() {
        ClientState.openScreen(class_310.method_1551(), parent);
    }

    /** Flips the launch-time keys check — it takes effect at once, unlike every other control on this screen. */
    public void toggleCheck() {
        // checkOff() is the negation of the stored setting, so storing it flips the setting. The
        // narration below reads checkOff() again after the write, so it tells the new state.
        FantasyConfigs.client().set(FantasySettings.Client.KEYS_CHECK_AT_LAUNCH, checkOff());
        SoundVolumes.ui(class_3417.field_15015, 1.0F);
        Narration.say(class_2561.method_43469(
                checkOff() ? "fantasy.keys.clash.ticked" : "fantasy.keys.clash.unticked",
                class_2561.method_43471("fantasy.keys.clash.dont_check")));
    }

    private class_2561 closeHint() {
        return class_2561.method_43471(checkOff()
                ? "fantasy.keys.clash.close_tooltip_off" : "fantasy.keys.clash.close_tooltip");
    }

    // —— geometry ——————————————————————————————————————————————

    private void openControls() {
        capturing = -1;
        ClientState.openScreen(class_310.method_1551(), ClientKeys.controls(this, class_310.method_1551().field_1690));
    }

    private int listTop() {
        return top + head;
    }

    private int rowY(int row) {
        return listTop() + (row - scroll) * ROW_H;
    }

    private int fieldX() {
        // The field sits in from the right edge by the 8 px margin plus a 14 px mark column. For w
        // = 280 it starts at left + 188 and ends at left + 258, with the mark at left + 261.
        return left + w - 8 - 14 - FIELD_W;
    }

    private boolean rowShown(int row) {
        return row >= scroll && row < scroll + rows && row < clashes.size();
    }

    private int rowAt(double mx, double my) {
        // Outside the list's inner width or the visible row band, nothing is hit. A point inside
        // the band but below the last clash returns -1 at the check below.
        if (mx < left + 8 || mx >= left + w - 8 || my < listTop() || my >= listTop() + rows * ROW_H) {
            return -1;
        }
        // Example: a point 60 px below the list top lies 60 / 28 = 2 rows past the first shown
        // row.
        int row = scroll + (int) ((my - listTop()) / ROW_H);
        return row < clashes.size() ? row : -1;
    }

    private int fieldAt(double mx, double my) {
        int row = rowAt(mx, my);
        if (row < 0) {
            return -1;
        }
        int[] b = fieldBounds(row);
        return ThemePainter.inside(mx, my, b[0], b[1], b[2], b[3]) ? row : -1;
    }

    // —— input ————————————————————————————————————————————————

    /** Start recording row {@code row}'s next key. */
    public void capture(int row) {
        // Out-of-range rows, including -1, are ignored.
        if (row < 0 || row >= clashes.size()) {
            return;
        }
        capturing = row;
        selected = row;
        SoundVolumes.ui(class_3417.field_15015, 1.0F);
        Narration.say(class_2561.method_43469("fantasy.keys.clash.press_narration", name(clashes.get(row).mapping())));
    }

    /** Finish row {@link #capturing}'s capture: a key, or {@code null} to cancel keeping the old one. */
    public void take(class_3675.class_306 key) {
        if (capturing < 0) {
            return; // nothing is being recorded
        }
        class_304 mapping = clashes.get(capturing).mapping();
        // Cleared before the narration and before refresh, so the row stops showing the recording
        // prompt whether the key is taken or cancelled.
        capturing = -1;
        if (key == null) {
            Narration.say(class_2561.method_43469("fantasy.keys.clash.cancelled", name(mapping), chosen.get(mapping).method_27445()));
            return;
        }
        chosen.put(mapping, key);
        picked.add(mapping); // a deliberate bind, so a following init keeps it
        refresh();
        Narration.say(class_2561.method_43469("fantasy.keys.clash.set_narration", name(mapping), key.method_27445())
                .method_27693(". ").method_10852(stateNarration(mapping)));
    }

    /**
     * Recompute what drives the panel: every row's other holders as described lines, and what still
     * shares each row's chosen key; the owners of all still-sharing mappings are then looked up in a
     * single {@link KeyOwners#find} call. Called only when the rows or a choice change, not per frame.
     */
    private void refresh() {
        others.clear();
        shared.clear();
        for (KeyClashes.Clash clash : clashes) {
            others.put(clash.mapping(), described(clash.others()));
            shared.put(clash.mapping(), computeStillShared(clash));
        }
        KeyOwners.find(shared.values().stream().flatMap(Collection::stream).toList());
    }

    /** What would still contend with {@code mapping} if {@code mapping} took its current {@code chosen} key. */
    public List<class_304> stillShared(class_304 mapping) {
        return shared.getOrDefault(mapping, List.of());
    }

    /**
     * What would still contend with a row's mapping if it takes the {@code chosen} key.
     *
     * <ul>
     *   <li><b>no key or unbound</b> → nothing is left to share;</li>
     *   <li><b>unchanged</b> → the row's own current other-holders, less the rows moving off its key;</li>
     *   <li><b>another key</b> → every mapping holding it once the rows being moved have left their
     *       current keys, plus every other row whose {@code chosen} key moves it onto the same key.</li>
     * </ul>
     */
    private List<class_304> computeStillShared(KeyClashes.Clash row) {
        class_304 mapping = row.mapping();
        class_3675.class_306 key = chosen.get(mapping);
        if (key == null || key.equals(class_3675.field_16237)) {
            return List.of();
        }
        if (key.equals(ClientServices.CLIENT.boundKey(mapping))) {
            return row.others().stream().filter(other -> clashes.stream()
                    .noneMatch(clash -> clash.mapping() == other && !key.equals(chosen.get(other)))).toList();
        }
        // Every row whose chosen key differs from its binding is about to leave its current key,
        // so it is passed to holders as excluded. Otherwise a mapping that is moving away would
        // still count as a holder of the target key.
        Set<class_304> moving = Collections.newSetFromMap(new IdentityHashMap<>());
        moving.add(mapping);
        for (KeyClashes.Clash clash : clashes) {
            if (!chosen.get(clash.mapping()).equals(ClientServices.CLIENT.boundKey(clash.mapping()))) {
                moving.add(clash.mapping());
            }
        }
        List<class_304> still = new ArrayList<>(KeyClashes.holders(class_310.method_1551().field_1690, key, moving));
        // Rows moving onto this same key are not holders yet, so they are added here. A row that
        // keeps its binding on this key is already counted by holders above. Example: if A and C
        // both choose K while bound elsewhere, each lists the other.
        for (KeyClashes.Clash clash : clashes) {
            if (clash.mapping() != mapping && key.equals(chosen.get(clash.mapping()))
                    && !key.equals(ClientServices.CLIENT.boundKey(clash.mapping()))) {
                still.add(clash.mapping());
            }
        }
        return still;
    }

    private static class_2561 name(class_304 mapping) {
        return class_2561.method_43471(mapping.method_1431());
    }

    /** One control, named and attributed to its mod or, failing that, its category. */
    public static class_2561 describe(class_304 mapping) {
        return class_2561.method_43469("fantasy.keys.clash.control",
                name(mapping),
                KeyOwners.of(mapping).<class_2561>map(owner -> class_2561.method_43470(owner.name()))
                        .orElseGet(() -> ClientKeys.category(mapping)));
    }

    /**
     * {@link #describe} with the owning mod spelled out (with its id when that differs from its name),
     * and the category added when it is not the mod's name. A control whose owner is unknown falls
     * back to {@link #describe}.
     */
    public static class_2561 detail(class_304 mapping) {
        class_2561 category = ClientKeys.category(mapping);
        return KeyOwners.of(mapping).<class_2561>map(owner -> {
            // Name and id are compared ignoring case, so an id that differs from the name only in
            // case is not shown twice.
            class_2561 mod = owner.modId().equalsIgnoreCase(owner.name())
                    ? class_2561.method_43470(owner.name())
                    : class_2561.method_43469("fantasy.keys.clash.mod", owner.name(), owner.modId());
            // The category is left out when its text equals the mod name, so that name is not
            // repeated.
            return category.getString().equals(owner.name())
                    ? class_2561.method_43469("fantasy.keys.clash.control_from", name(mapping), mod)
                    : class_2561.method_43469("fantasy.keys.clash.control_from_listed", name(mapping), mod, category);
        }).orElseGet(() -> describe(mapping));
    }

    private static List<class_2561> described(List<class_304> mappings) {
        return mappings.stream().map(KeyClashScreen::describe).toList();
    }

    private static class_2561 list(List<class_2561> parts) {
        return class_2564.method_37112(parts, class_2561.method_43470(", "));
    }

    // —— narration ———————————————————————————————————————————

    /** The text read on opening: title, intro and how to use the screen. */
    @Override
    public class_2561 method_25435() {
        return class_5244.method_37111(field_22785,
                class_2561.method_43471("fantasy.keys.clash.intro"),
                class_2561.method_43471("fantasy.keys.clash.hint"),
                class_2561.method_43471("fantasy.keys.clash.keyboard_hint"));
    }

    // —— events ————————————————————————————————————————————

    /** While recording, any non-left mouse button is bound as the key; a left click cancels. */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (capturing >= 0) {
            // While recording, the default handling is skipped, so a click over a button or the
            // checkbox is taken as the key or the cancel, not as a press of that widget.
            return clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
        }
        // Widgets get the click first; only a click they do not take reaches the rows.
        return super.method_25402(event, doubleClick) || clicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    private boolean clicked(double mx, double my, int button) {
        if (capturing >= 0) {
            if (button == 0) {
                take(null); // a left click cancels
            } else {
                // Any other button number becomes a mouse key, so a side or middle button can be
                // bound.
                take(class_3675.class_307.field_1672.method_1447(button));
            }
            return true;
        }
        if (button != 0) {
            return false;
        }
        pickedByKeyboard = false; // the click names its own target, which the tooltip must follow
        int field = fieldAt(mx, my);
        if (field >= 0) {
            capture(field);
            return true;
        }
        int row = rowAt(mx, my);
        if (row >= 0) {
            selected = row;
            return true;
        }
        return false;
    }

    /**
     * The whole screen is keyboarded: arrows walk the rows (scrolling to keep the highlight shown),
     * {@code Enter} or {@code Space} records the highlighted row's key, and {@code Enter} with no row
     * highlighted presses {@code Apply}. {@code Esc} is left to the default, which calls
     * {@link #method_25419}.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        if (capturing >= 0) {
            // Esc cancels the recording and keeps the old key.
            take(event.comp_4795() == 256 ? null : ClientKeys.pressed(event));
            return true;
        }
        // The list's keys are tried before the default, so arrows and Enter act on the rows. Esc,
        // code 256, is not matched in key and falls through.
        return key(event.comp_4795()) || super.method_25404(event);
    }

    private boolean key(int keyCode) {
        if (keyCode == 265 || keyCode == 264) { // up, down
            if (clashes.isEmpty()) {
                return false;
            }
            int step = keyCode == 264 ? 1 : -1;
            // The first arrow press with nothing highlighted jumps to the first row (down) or the
            // last row (up). After that the highlight stops at either end instead of wrapping.
            selected = selected < 0 ? (step > 0 ? 0 : clashes.size() - 1)
                    : Math.max(0, Math.min(clashes.size() - 1, selected + step));
            // Scrolls just enough to show the highlight. Example: with 3 visible rows at scroll 0,
            // moving down to row 3 sets scroll to 3 - 3 + 1 = 1.
            if (selected < scroll) {
                scroll = selected;
            } else if (selected >= scroll + rows) {
                scroll = selected - rows + 1;
            }
            method_25395(null);
            pickedByKeyboard = true;
            Narration.say(rowNarration(selected));
            return true;
        }
        // 257 and 335 are the main and keypad Enter in GLFW codes, and 32 is Space. Enter and
        // Space act on the list only while method_25399() is null; otherwise they fall through to
        // the default handling.
        boolean enter = keyCode == 257 || keyCode == 335;
        if ((enter || keyCode == 32) && method_25399() == null) {
            if (selected >= 0) {
                capture(selected);
                return true;
            }
            // With no highlighted row, Space does nothing here while Enter applies.
            if (enter) {
                apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Told when the arrows move onto a row: the row, its current binding and chosen key, what it
     * shares, and whether the chosen key is free.
     */
    private class_2561 rowNarration(int row) {
        KeyClashes.Clash clash = clashes.get(row);
        class_304 mapping = clash.mapping();
        return class_2561.method_43469("fantasy.keys.clash.row_narration",
                        name(mapping), mapping.method_16007(), chosen.get(mapping).method_27445())
                .method_27693(". ")
                .method_10852(class_2561.method_43469("fantasy.keys.clash.shared_with", list(others.get(mapping)))).method_27693(". ")
                .method_10852(stateNarration(mapping));
    }

    private class_2561 stateNarration(class_304 mapping) {
        List<class_304> still = stillShared(mapping);
        class_2561 key = chosen.get(mapping).method_27445();
        return still.isEmpty()
                ? class_2561.method_43469("fantasy.keys.clash.free", key)
                : class_2561.method_43469("fantasy.keys.clash.still_shared", key).method_27693(" ").method_10852(list(described(still)));
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        // Only the sign is used, so each wheel event moves one row whatever its size; clampScroll
        // keeps the result in range.
        scroll -= (int) Math.signum(scrollY);
        clampScroll();
        return true;
    }

    // —— paint ——————————————————————————————————————————————

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        super.method_25420(graphics, mouseX, mouseY, partialTicks);
        draw(new GuiCanvas(graphics), mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
        tip.draw(new ThemePainter(new GuiCanvas(graphics), field_22793), mouseX, mouseY, field_22789, field_22790);
    }

    private void draw(GuiCanvas canvas, int mx, int my) {
        // The tip is rebuilt on every paint. It is filled here and drawn in method_25394 after the
        // super call, so it lies on top of what that call paints.
        tip.clear();
        ThemePainter p = new ThemePainter(canvas, field_22793);
        p.window(left, top, w, h);
        p.text("title", p.fit("title", field_22785, w - 16), left + 8, top + 7);
        p.skin("divider", left + 7, top + 19, w - 14, 2);

        for (int i = 0; i < intro.size(); i++) {
            p.line("body", intro.get(i), left + 8, top + 24 + i * 10);
        }

        p.skin("list", left + 7, listTop() - 2, w - 14, rows * ROW_H + 2);
        // Stops at the first row that is off the list or past the last clash.
        for (int row = scroll; rowShown(row); row++) {
            drawRow(p, row, mx, my);
        }
        // A scroll bar is drawn only when the clashes outnumber the visible rows.
        if (clashes.size() > rows) {
            EncyclopediaScreen.scrollBar(p, left + w - 7, listTop(), rows * ROW_H - 2,
                    scroll * ROW_H, clashes.size() * ROW_H);
        }

        p.text("dim", p.fit("dim",
                class_2561.method_43471("fantasy.keys.clash.hint"), w - 16), left + 8, top + h - 58);
        p.text("dim", p.fit("dim",
                class_2561.method_43471("fantasy.keys.clash.keyboard_hint"), w - 16), left + 8, top + h - 47);
        drawDontCheck(p);

        controls.draw(p);
        close.draw(p);
        apply.draw(p);

        if (close.tipShown(mx, my)) {
            tip.title(class_2561.method_43471("fantasy.keys.clash.close"));
            // The hint depends on whether the launch check is still on.
            tip.line(closeHint(), "tooltip");
            tip.anchor(close.widget());
        } else if (dontCheck.method_49606() || Tip.keyboardFocused(dontCheck)) {
            tip.title(class_2561.method_43471("fantasy.keys.clash.dont_check"));
            tip.line(class_2561.method_43471("fantasy.keys.clash.dont_check_tooltip"), "tooltip");
            tip.anchor(dontCheck);
        } else if (controls.tipShown(mx, my)) {
            tip.title(class_2561.method_43471("fantasy.keys.clash.controls"));
            tip.line(class_2561.method_43471("fantasy.keys.clash.controls_tooltip"), "tooltip");
            tip.anchor(controls.widget());
        } else if (apply.tipShown(mx, my)) {
            tip.title(class_2561.method_43471("fantasy.keys.clash.apply"));
            tip.line(applyHint(), "tooltip");
            tip.anchor(apply.widget());
        }
    }

    /**
     * Paints the checkbox over its invisible button: the box (lit on hover or focus), a tick when the
     * check is off, and the label beside it.
     */
    private void drawDontCheck(ThemePainter p) {
        int x = dontCheck.method_46426();
        int y = dontCheck.method_46427();
        boolean lit = dontCheck.method_49606() || dontCheck.method_25370();
        // The ticked skin wins over the hover skin, so a ticked box does not light up on hover.
        p.skin(checkOff() ? "toggle.selected" : lit ? "toggle.hover" : "toggle", x, y, BOX, BOX);
        if (checkOff()) { // ticked
            p.icon(UiIcon.CHECK_SMALL, x + (BOX - UiIcon.CHECK_SMALL.width()) / 2,
                    y + (BOX - UiIcon.CHECK_SMALL.height()) / 2);
        }
        class_2561 label = class_2561.method_43471("fantasy.keys.clash.dont_check");
        // The label width leaves room for the box and its gap, matching the button width set in
        // init.
        p.text("body", p.fit("body", label, w - 16 - BOX - 4), x + BOX + 4, y + 1);
    }

    private void drawRow(ThemePainter p, int row, int mx, int my) {
        KeyClashes.Clash clash = clashes.get(row);
        class_304 mapping = clash.mapping();
        int ry = rowY(row);
        int rw = w - 16;
        boolean taking = row == capturing;
        boolean hover = rowAt(mx, my) == row;

        // Selected while recording or highlighted, lit on hover.
        p.skin(taking || row == selected ? "row.selected" : hover ? "row.hover" : "row", left + 8, ry, rw, ROW_H - 2);

        // The current binding as a key cap, then an arrow pointing at the field with the chosen key.
        int[] field = fieldBounds(row);
        class_2561 current = mapping.method_16007();
        // The cap text is fitted to 60 px and padded 4 px on each side. It ends 14 px left of the
        // field, leaving room for the arrow drawn at field - 10.
        class_2561 cap = p.fit("key", current, 60);
        int capW = p.width("key", cap) + 8;
        int capX = field[0] - 14 - capW;
        int capY = field[1] + (field[3] - 12) / 2;
        p.skin("key", capX, capY, capW, 12);
        p.text("key", cap, capX + 4, capY + 2);
        p.text("dim", ARROW, field[0] - 10, field[1] + (field[3] - 8) / 2);

        // The name and shared-with lines take the space left between the row's text inset and 6 px
        // before the cap.
        int nameW = capX - 6 - (left + 12);
        p.text("list", p.fit("list", name(mapping), nameW), left + 12, ry + 4);
        class_2561 with = class_2561.method_43469("fantasy.keys.clash.shared_with", list(others.getOrDefault(mapping, List.of())));
        p.text("list_dim", p.fit("list_dim", with, nameW), left + 12, ry + 15);

        boolean hoveringField = fieldAt(mx, my) == row;
        p.skin(!taking && !hoveringField ? "field" : "field.focused", field[0], field[1], field[2], field[3]);
        class_3675.class_306 chosenKey = chosen.get(mapping);
        class_2561 shown = taking ? class_2561.method_43471("fantasy.keys.clash.press") : chosenKey.method_27445();
        String role = taking ? "field_hint" : "field";
        p.textCentred(role, p.fit(role, shown, field[2] - 6), field[0] + field[2] / 2, field[1] + (field[3] - 8) / 2);

        List<class_304> shared = stillShared(mapping);
        // An unbound choice has nothing left to share, yet it is still marked with the cross, so
        // only a real key counts as free.
        boolean free = shared.isEmpty() && !chosenKey.equals(class_3675.field_16237);
        int markX = left + w - 8 - 11;
        p.icon(free ? UiIcon.CHECK_SMALL : UiIcon.CROSS_SMALL, markX, ry + 13 - 3);

        // A keyboard-selected row shows its tooltip like a hovered one.
        boolean keyboardTip = pickedByKeyboard && row == selected && rowAt(mx, my) < 0;
        if ((hover || keyboardTip) && !taking) {
            tip.title(name(mapping));
            tip.line(class_2561.method_43469("fantasy.keys.clash.shared_now", current), "tooltip_dim");
            clash.others().forEach(other -> tip.line(Icon.of(UiIcon.POINT), detail(other), "tooltip"));
            if (free) {
                tip.line(Icon.of(UiIcon.CHECK_SMALL), class_2561.method_43469("fantasy.keys.clash.free",
                        chosenKey.method_27445()), "good");
            } else {
                tip.line(Icon.of(UiIcon.CROSS_SMALL), class_2561.method_43469("fantasy.keys.clash.still_shared",
                        chosenKey.method_27445()), "bad");
                shared.forEach(other -> tip.line(Icon.of(UiIcon.POINT), detail(other), "tooltip"));
            }
            // From the keyboard the tooltip sits at the row and tells how to record; from the mouse
            // it tells what a click does.
            if (keyboardTip && !hover) {
                tip.line(class_2561.method_43471("fantasy.keys.clash.keyboard_hint"), "tooltip_dim");
                tip.anchor(left + 8, ry, w - 16, ROW_H - 2);
            } else {
                tip.line(class_2561.method_43471(hoveringField
                        ? "fantasy.keys.clash.click_field" : "fantasy.keys.clash.click_row"), "tooltip_dim");
            }
        }
    }
}
