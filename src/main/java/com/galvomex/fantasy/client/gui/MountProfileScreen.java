package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.WorldSettingsClient;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.config.panel.PanelText;
import com.galvomex.fantasy.core.math.WheelNotches;
import com.galvomex.fantasy.core.move.LavaMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.SwimMode;
import com.galvomex.fantasy.core.progression.Loadout;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.progression.MountStat;
import com.galvomex.fantasy.core.progression.ProgressionRules;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.progression.StatBonus;
import com.galvomex.fantasy.core.progression.StatBonuses;
import com.galvomex.fantasy.core.progression.UnlockCheck;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountTraining;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The mount profile: a character sheet for one mount.
 *
 * <p>Two pages, switched from a tab strip:</p>
 * <ul>
 *   <li><b>Overview</b> - a portrait, the level and XP, quick-glance chips,
 *       the stat grid, the ability deck, and the road to the level cap with
 *       the milestones on it.</li>
 *   <li><b>Skills</b> - the skill tree, a card for the selected node, and the
 *       learn and reset buttons.</li>
 * </ul>
 *
 * <p>A third tab leads out to the mount's inventory, and small buttons beside
 * the strip open themes, the HUD editor and world settings.</p>
 */
public final class MountProfileScreen extends class_437 {

    // The window.
    static final int W = 318;
    static final int H = 226;
    /** The level road's line, below the ability deck. */
    private static final int ROAD_Y = 213;
    private static final int TREE_X = 8;
    private static final int TREE_Y = 32;
    private static final int TREE_W = 200;
    private static final int TREE_H = 186;
    private static final int SIDE_X = 214;
    private static final int SIDE_W = 96;
    private static final double MAX_DISTANCE = 16.0;

    /** Ticks after a learn before another one is sent. */
    private static final int LEARN_WAIT_TICKS = 20;

    /** The icon tabs along the strip: overview, skills and the inventory door. */
    private static final int TAB_W = 22;
    private static final int TAB_H = 20;
    private static final int TAB_Y = 5;
    private static final int TAB_X = 238;

    /** Dims the artwork of a tab that can't be used. */
    private static final int DIMMED = 0xA0202020;

    private enum Tab { OVERVIEW, SKILLS }

    private final FantasyBeast mount;
    private Tab tab = Tab.OVERVIEW;
    private int left;
    private int top;
    private String selected;
    /** The tree as the player has arranged it, learned skills included. */
    private SkillAllocation planned = SkillAllocation.EMPTY;
    /** What {@link #planned} was built on. */
    private SkillAllocation plannedOn = SkillAllocation.EMPTY;
    /** The level {@link #planned} was built at. */
    private int plannedAt;
    /** Ticks before "learn" sends again. */
    private int learnWait;
    private SkillTreeView treeView;
    private class_4185 learn;
    private class_4185 reset;
    private ThemedButton learnButton;
    private ThemedButton resetButton;
    private class_4185 inventoryTab;
    private class_4185 themeButton;
    private class_4185 worldButton;
    private class_4185 hudButton;
    private class_2561 learnTip = class_2561.method_43473();
    private class_2561 resetTip = class_2561.method_43473();
    private float mouseX;
    private float mouseY;
    /** A pan is in progress. */
    private boolean dragging;
    /** Turns wheel movement into whole notches, one rank each. */
    private final WheelNotches wheel = new WheelNotches();
    /** Which node's notches are accumulating. */
    private String wheelNode;
    /** The state the buttons were last refreshed for (see {@link #refreshButtons}). */
    private String buttonState = "";
    /** The one tooltip for the whole screen. */
    private final Tip tip = new Tip();
    /** The state the text caches below were built for. */
    private List<Object> textState = List.of();
    // Wrapped text, cached by key until the state changes.
    private final java.util.Map<String, List<class_5481>> wrapped = new java.util.HashMap<>();
    /** The stat grid as it shows now, formatted and ordered once. */
    private List<StatRow> shownStats;

    public MountProfileScreen(FantasyBeast mount) {
        super(class_2561.method_43469("fantasy.profile.title", mount.method_5476()));
        this.mount = mount;
    }

    /** The mount's training data: its rules, level and skills. */
    private MountTraining training() {
        return mount.training();
    }

    private boolean owner() {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        return minecraft.field_1724 != null && mount.isOwner(minecraft.field_1724);
    }

    @Override
    protected void method_25426() {
        // The window is centred and clamped so it never starts off-screen. At a height of 240 it
        // starts at (240 − 226) / 2 = 7.
        left = Math.max(0, (field_22789 - W) / 2);
        // From a height of 230 upward the top keeps at least 2 pixels of margin. Below that the
        // window may touch the edge.
        top = Math.max(field_22790 >= 230 ? 2 : 0, (field_22790 - H) / 2);
        clearText();
        // The inventory door is a tab of its own, among the other tabs. It is
        // disabled rather than hidden when it can't be used, with the reason
        // on hover.
        inventoryTab = method_37063(
            class_4185.method_46430(class_2561.method_43473(),
                    button -> backToInventory())
                .method_46434(tabX(2), top + TAB_Y, TAB_W, TAB_H)
                .method_46435(fallback -> class_4185
                    .method_32602(class_2561.method_43471("fantasy.profile.inventory")))
                .method_46431());
        inventoryTab.method_25350(0.0F);
        themeButton = method_37063(
            class_4185.method_46430(class_2561.method_43473(),
                    button -> openThemes())
                .method_46434(tabX(0) - 20, top + TAB_Y + 1, 18, 18)
                .method_46435(fallback -> class_4185
                    .method_32602(class_2561.method_43471("fantasy.theme.title")))
                .method_46431());
        themeButton.method_25350(0.0F);
        hudButton = method_37063(
            class_4185.method_46430(class_2561.method_43473(),
                    button -> openHudEditor())
                .method_46434(tabX(0) - 40, top + TAB_Y + 1, 18, 18)
                .method_46435(fallback -> class_4185
                    .method_32602(class_2561.method_43471("fantasy.hud.editor.title")))
                .method_46431());
        hudButton.method_25350(0.0F);
        worldButton = method_37063(
            class_4185.method_46430(class_2561.method_43473(),
                    button -> WorldSettingsClient.open(class_310.method_1551(), this))
                .method_46434(tabX(0) - 60, top + TAB_Y + 1, 18, 18)
                .method_46435(fallback -> class_4185
                    .method_32602(class_2561.method_43471(
                        com.galvomex.fantasy.core.config.panel.PanelText.key("title"))))
                .method_46431());
        worldButton.method_25350(0.0F);

        // Only shown where world settings can be opened from this client.
        worldButton.field_22764 = WorldSettingsClient.access(
            class_310.method_1551()).opens();
        // Built once with the tree; rebuilt in the tick only when the tree changes.
        java.util.Optional<com.galvomex.fantasy.core.progression.SkillTree> trees =
            training().progression()
                .flatMap(com.galvomex.fantasy.core.progression.MountProgression::tree);
        treeView = trees.map(SkillTreeView::new).orElse(null);
        if (treeView != null) {
            treeView.layout(left + TREE_X, top + TREE_Y, TREE_W, TREE_H);
        }

        // Anchored to the bottom of the side column.
        learnButton = ThemedButton.of(
            class_2561.method_43471("fantasy.skill.learn_skills"), button -> learnPicked(),
                left + SIDE_X, top + H - 8 - 14 - 18, SIDE_W, 14, () -> learnTip)
            .primary(true);
        learn = method_37063(learnButton.widget());

        resetButton = ThemedButton.of(
            class_2561.method_43471("fantasy.skill.reset"), button -> resetSkills(),
                left + SIDE_X, top + H - 8 - 14, SIDE_W, 14, () -> resetTip);
        reset = method_37063(resetButton.widget());

        // Forced once, rather than trusting the cache.
        buttonState = "";
        // A freshly built key always contains "|" separators, so it can never equal the empty
        // buttonState, and this first refresh always does its work.
        refreshButtons();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public class_2561 method_25435() {
        return class_2561.method_43473().method_10852(method_25440())
            .method_27693(", ").method_10852(tabName(tab));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft.field_1724 == null || mount.method_31481()
                || !mount.isTame() || !mount.mayManage(minecraft.field_1724)
                || mount.method_5858(minecraft.field_1724) > 256.0) {
            method_25419();
            return;
        }
        // The learn wait counts down once per tick. LEARN_WAIT_TICKS of 20 is therefore 20 ticks.
        if (learnWait > 0) {
            learnWait--;
        }
        // Recomputed every tick: riding and distance can change while the
        // profile is open.
        inventoryTab.field_22763 = inventoryBlocked(minecraft.field_1724) == null;
        // The view and the player's plan are only rebuilt when the tree itself
        // is replaced.
        java.util.Optional<com.galvomex.fantasy.core.progression.SkillTree> trees =
            training().progression()
                .flatMap(com.galvomex.fantasy.core.progression.MountProgression::tree);
        // The tree is compared by identity. A new tree object rebuilds the view and resets the
        // plan even when its content is equal, while an unchanged object keeps the player's picks.
        if (trees.isPresent() != (treeView != null)
                || (treeView != null && treeView.tree() != trees.get())) {
            treeView = trees.map(SkillTreeView::new).orElse(null);
            if (treeView != null) {
                treeView.layout(left + TREE_X, top + TREE_Y, TREE_W, TREE_H);
            }
            // Clearing the key forces the next refresh to rebuild, because the tree and the plan
            // it reads were just replaced.
            buttonState = "";
            planned = plannedOn = training().skills();
            plannedAt = training().level();
            clearText();
        }
        refreshButtons();
    }

    /** Whether the skill tree is showing. */
    private boolean treeShown() {
        return tab == Tab.SKILLS && treeView != null && training().rules().usesSkills();
    }

    /** Whether the local player may change the tree right now. */
    private boolean mayTrain() {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        return minecraft.field_1724 != null && training().mayTrain(minecraft.field_1724);
    }

    /**
     * The tree as the player has arranged it: what the mount knows, minus the
     * ranks they have marked to unlearn, plus the points they have picked.
     * Everything shown on the tree reads this.
     */
    private SkillAllocation planned() {
        SkillAllocation learned = training().skills();
        int level = training().level();
        // The cached plan is valid only while both the learned skills and the level still match
        // the values it was built on. Any change to either rebuilds it below.
        if (learned.equals(plannedOn) && level == plannedAt) {
            return planned;
        }

        // Picks and marks carry over only when the learned skills grew; any
        // other change starts the plan over from what is learned.
        boolean grew = learned.covers(plannedOn);
        // Picks are whatever the old plan held beyond what is learned now. Ranks the host has just
        // learned therefore stop counting as picks.
        SkillAllocation picks = grew ? planned.minus(learned) : SkillAllocation.EMPTY;
        // Marks are the learned ranks the old plan had taken off. They are measured against the
        // old learned set, not the new one.
        SkillAllocation marks = grew ? plannedOn.minus(planned) : SkillAllocation.EMPTY;
        // The learned skills moved under us, so a running wait no longer applies.
        if (!learned.equals(plannedOn)) {
            learnWait = 0;
        }
        plannedOn = learned;
        plannedAt = level;
        // Without a progression there is nothing to learn against, so the plan is simply the
        // learned skills and any picks are gone.
        planned = training().progression()
            .map(progression -> {
                // Take the marked ranks off, sanitize for the level, then
                // relearn the kept picks on top.
                SkillAllocation kept = learned;
                // Each mark lowers its node by the number of ranks marked. A mark of 1 on a node
                // learned at rank 2 leaves rank 1 in the kept set.
                for (java.util.Map.Entry<String, Integer> mark : marks.ranks().entrySet()) {
                    kept = kept.withRank(mark.getKey(),
                        kept.rank(mark.getKey()) - mark.getValue());
                }
                // The marks come off before sanitizing, and the picks go back on only afterwards.
                // The kept picks are therefore relearned against the reduced set and the current
                // level, not against the old plan.
                kept = progression.sanitize(kept, level);
                return progression.learnAll(kept, picks, level).skills();
            })
            .orElse(learned);
        return planned;
    }

    /** Picks not yet spent: which is also what Learn sends to the host. */
    private SkillAllocation picks() {
        // Picks and unlearning both derive from the one plan. A node can show ranks picked or
        // ranks unlearned, never both at once.
        return planned().minus(training().skills());
    }

    /** Learned ranks the player has marked to unlearn. */
    private SkillAllocation unlearning() {
        return training().skills().minus(planned());
    }

    private int pickedPoints() {
        return treeView == null ? 0 : picks().spent(treeView.tree());
    }

    private int freedPoints() {
        return treeView == null ? 0 : unlearning().spent(treeView.tree());
    }

    /** Whether this screen may unlearn at all: only the owner, and only where respecs are allowed. */
    private boolean mayUnlearn() {
        return owner() && training().mayRespec();
    }

    /**
     * A node's readiness as the planned tree answers it: an unpicked node
     * excluded by a planned one reads as excluded, everything else asks the
     * training check against the plan.
     */
    private com.galvomex.fantasy.core.progression.UnlockCheck shownCheck(
            com.galvomex.fantasy.core.progression.SkillNode node) {
        SkillAllocation planned = planned();
        // A node with no planned rank that a planned node excludes reads as excluded. This holds
        // even where the training check, which does not see the exclusion, would allow it.
        if (planned.rank(node.id()) == 0
                && node.excludes().stream().anyMatch(planned::has)) {
            return com.galvomex.fantasy.core.progression.UnlockCheck.EXCLUDED;
        }
        return training().check(node.id(), planned);
    }

    /**
     * Shows the learn and reset buttons on the skills page and sets their
     * state, labels and tips. The work is skipped while nothing it reads has
     * changed.
     */
    private void refreshButtons() {
        boolean skills = treeShown();
        learn.field_22764 = skills;
        reset.field_22764 = skills;
        if (!skills) {
            return;
        }
        boolean owner = owner();
        boolean near = mayTrain();
        int points = pickedPoints();
        boolean respec = !unlearning().isEmpty();
        // Every value that affects the buttons' enabled state, label or tip goes into this key. A
        // value left out would leave the buttons stale until something else changed. The respec
        // wait is rounded up to whole seconds: 21 ticks give 2 and 20 give 1, and it only reads 0
        // when no unlearning is planned.
        String state = planned().encode() + "|" + training().skills().encode()
            + "|" + owner + "|" + near + "|" + training().resetReady()
                + "|" + (learnWait > 0) + "|" + training().resetMode()
                // The respec wait in whole seconds, so the tip follows its countdown.
                + "|" + (respec ? (training().respecWait() + 19L) / 20L : 0L);
        // Everything above the key runs each time, and only what follows is skipped.
        if (state.equals(buttonState)) {
            return;
        }
        buttonState = state;
        // Learn needs the player near and no pending wait. A plan that unlearns anything also
        // needs respecs to be allowed; otherwise at least one point must be picked.
        learn.field_22763 = near && learnWait == 0
                && (respec ? training().mayRespec() : points > 0);
        learnButton.label(respec
                ? class_2561.method_43471("fantasy.skill.save_skills")
                : points > 0
                    ? class_2561.method_43469("fantasy.skill.learn_skills_count", points)
                    : class_2561.method_43471("fantasy.skill.learn_skills"));
        // The owner check comes before distance, so a non-owner always sees the owner-only reason,
        // however close they are.
        learnTip = !owner ? class_2561.method_43471("fantasy.skill.owner_only")
                : !near ? class_2561.method_43471("fantasy.skill.too_far")
                : learnHint();

        boolean ready = training().resetReady();
        // Reset is enabled only when the host reports it ready and the mount has learned
        // something, since an empty set has nothing to undo.
        reset.field_22763 = near && ready && !training().skills().isEmpty();
        resetTip = class_2561.method_43471(!owner ? "fantasy.skill.owner_only"
                : !near ? "fantasy.skill.too_far"
                : ready ? "fantasy.skill.reset_tooltip_ready"
                : "fantasy.skill.reset_tooltip_need");
    }

    /** A point in screen space. */
    public record ScreenPoint(int x, int y) {}

    /** A rectangle in screen space. */
    public record ScreenBox(int x, int y, int width, int height) {

        /** The centre of the rectangle. */
        public ScreenPoint centre() {
            // The centre uses integer division and rounds toward the top-left on odd sizes.
            return new ScreenPoint(x + width / 2, y + height / 2);
        }

        /** Whether the point lies inside the rectangle inset by {@code margin}. */
        public boolean holds(ScreenPoint point, int margin) {
            // The margin shrinks every side, and the far edges are exclusive. A width of 20 with a
            // margin of 2 holds x + 2 through x + 17.
            return point.x() >= x + margin && point.x() < x + width - margin
                    && point.y() >= y + margin && point.y() < y + height - margin;
        }
    }

    /** The selected skill node's id, if any. */
    public java.util.Optional<String> selectedSkill() {
        return java.util.Optional.ofNullable(selected);
    }

    /** A node's centre on screen; empty while the tree isn't showing. */
    public java.util.Optional<ScreenPoint> skillCentre(String nodeId) {
        return treeShown()
            ? treeView.centre(nodeId).map(at -> new ScreenPoint(at[0], at[1]))
            : java.util.Optional.empty();
    }

    /** The tree viewport on screen; empty while the tree isn't showing. */
    public java.util.Optional<ScreenBox> skillTreeBox() {
        if (!treeShown()) {
            return java.util.Optional.empty();
        }
        int[] box = treeView.box();
        return java.util.Optional.of(new ScreenBox(box[0], box[1], box[2], box[3]));
    }

    /** The node under a screen point, if any. */
    public java.util.Optional<String> skillAt(int x, int y) {
        return treeShown()
            ? java.util.Optional.ofNullable(
                    treeView.nodeAt(x, y)).map(com.galvomex.fantasy.core.progression.SkillNode::id)
            : java.util.Optional.empty();
    }

    /** Where the skill card's icon sits, at the top of the side column. */
    public ScreenBox skillCardIcon() {
        return new ScreenBox(left + SIDE_X, top + TREE_Y, 24, 24);
    }

    /** The tooltip drawn last, if any. */
    public java.util.Optional<Tip.Drawn> shownTip() {
        return tip.drawn();
    }

    /** Whether the tooltip was drawn for this point. */
    public boolean drawnFor(int x, int y) {
        return tip.drawnFor(x, y);
    }

    /** The ranks picked but not yet learned: what Learn would send. */
    public SkillAllocation pickedRanks() {
        return picks();
    }

    /** The tab that leads to the skill tree. */
    public ScreenBox skillsTab() {
        return new ScreenBox(tabX(Tab.SKILLS.ordinal()), top + TAB_Y, TAB_W, TAB_H);
    }

    /** Where the HUD editor button sits. */
    public ScreenBox hudButton() {
        return new ScreenBox(hudButton.method_46426(), hudButton.method_46427(),
            hudButton.method_25368(), hudButton.method_25364());
    }

    /** Where the learn button sits. */
    public ScreenBox learnButton() {
        return new ScreenBox(learn.method_46426(), learn.method_46427(),
            learn.method_25368(), learn.method_25364());
    }

    /** The selected skill node, or {@code null} when there is none. */
    private SkillNode selectedNode() {
        // A selected id the current tree no longer has reads as no selection.
        return selected != null && treeView != null
            ? treeView.tree().node(selected).orElse(null) : null;
    }

    /** Opens the theme picker, returning here afterwards. */
    private void openThemes() {
        com.galvomex.fantasy.client.ClientState
            .openScreen(class_310.method_1551(), new ThemeScreen(this));
    }

    private void openHudEditor() {
        com.galvomex.fantasy.client.ClientState
            .openScreen(class_310.method_1551(), new HudEditorScreen(this));
    }

    /**
     * Why the inventory can't be opened, or {@code null} when it can.
     *
     * <p>The tab stays present and disabled rather than hidden, so the reason
     * can be shown on hover.</p>
     */
    private net.minecraft.class_2561 inventoryBlocked(net.minecraft.class_1657 player) {
        // The reasons are tried in order and the first one found is returned. A passenger who
        // cannot open the mount screen is told so before anything about riders or reach.
        if (mount.method_5626(player) && !mount.opensMountScreenFor(player)) {
            return class_2561.method_43471("fantasy.profile.inventory_passenger");
        }
        // A mount ridden by someone else blocks the inventory. The rider is caught by the check
        // above, not this one.
        if (mount.method_5782() && !mount.method_5626(player)) {
            return class_2561.method_43471("fantasy.profile.inventory_ridden");
        }
        // The reach rule is the training's own. It is checked last, so being too far only shows
        // when nothing else blocks.
        if (!training().withinReach(player)) {
            return class_2561.method_43471("fantasy.profile.inventory_far");
        }
        return null;
    }

    /** Asks the server to open the mount's inventory menu. */
    private void backToInventory() {
        Services.PLATFORM.sendToServer(MountNetwork.OPEN_MOUNT_MENU,
            new MountNetwork.OpenMenuPayload(mount.method_5628()));
    }

    private void learnPicked() {
        SkillAllocation picks = picks();
        boolean respec = !unlearning().isEmpty();
        // A plan with unlearning can be sent with no new picks at all, because a respec may only
        // take ranks away.
        if ((respec || !picks.isEmpty()) && mayTrain() && learnWait == 0) {
            // One message carries the whole set. A plan that unlearns anything
            // is sent whole as a respec; otherwise only the new picks are sent.
            Services.PLATFORM.sendToServer(MountNetwork.SKILL,
                new MountNetwork.SkillPayload(mount.method_5628(),
                    respec
                        ? MountNetwork.SkillOp.RESPEC
                        : MountNetwork.SkillOp.LEARN,
                    respec ? planned() : picks));
            // The wait blocks repeat sends for 20 ticks. It is cut short by planned() as soon as
            // the learned skills change.
            learnWait = LEARN_WAIT_TICKS;
            refreshButtons();
        }
    }

    /** The host applies the reset and enforces its rules. */
    private void resetSkills() {
        if (mayTrain()) {
            Services.PLATFORM.sendToServer(MountNetwork.SKILL,
                new MountNetwork.SkillPayload(
                    mount.method_5628(), MountNetwork.SkillOp.RESET,
                    SkillAllocation.EMPTY));
        }
    }

    /** Plans one rank up, if the node is available to the owner. */
    private boolean pick(SkillNode node) {
        // Only the owner may pick, and only nodes the plan reports as OK. An excluded, locked or
        // maxed node leaves the plan untouched.
        if (!owner()
                || shownCheck(node) != com.galvomex.fantasy.core.progression.UnlockCheck.OK) {
            return false;
        }
        planned = planned().plusRank(node.id());
        return true;
    }

    /**
     * Plans one rank off. Where this screen may not unlearn, only picks can be
     * taken back and the learned skills stay.
     */
    private boolean unpick(SkillNode node) {
        SkillAllocation before = planned();
        // An empty floor lets takeBack remove learned ranks too. Passing the learned skills as the
        // floor limits it to unspent picks.
        SkillAllocation kept = mayUnlearn() ? SkillAllocation.EMPTY : training().skills();
        SkillAllocation after = training().progression()
            .map(progression -> progression.takeBack(before, node.id(),
                kept, training().level()))
            .orElse(before);
        planned = after;
        // A change is judged by identity. Any new allocation returned by takeBack counts as
        // changed, even one equal to the plan before.
        return after != before;
    }

    /** Selects the node and moves it by {@code steps} ranks: up when positive, down when negative. */
    private void change(SkillNode node, int steps) {
        selected = node.id();
        boolean changed = false;
        // Each step runs on its own. One that fails does not stop the rest, and one success among
        // them makes the whole change count.
        for (int i = 0; i < Math.abs(steps); i++) {
            changed |= steps > 0 ? pick(node) : unpick(node);
        }
        // The pitch says what happened: higher for a pick, lower for an
        // unpick, plain when nothing changed.
        click(!changed ? 1.0F : steps > 0 ? 1.25F : 0.8F);
        refreshButtons();
        Narration.say(nodeNarration(node));
    }

    /** What pressing Learn would do, or why it can't. */
    private class_2561 learnHint() {
        int points = pickedPoints();
        // An unlearn outranks a buy: it is saved as a respec.
        if (!unlearning().isEmpty()) {
            if (!training().resetMode().respecs()) {
                return class_2561.method_43471("fantasy.skill.respec_off");
            }
            long wait = training().respecWait();
            if (wait > 0L) {
                return class_2561.method_43469("fantasy.skill.respec_wait",
                    MountTraining.clock(wait));
            }
            long cooldown = FantasyConfigs.respecCooldownTicks();
            return cooldown > 0L
                ? class_2561.method_43469("fantasy.skill.save_skills_tooltip",
                      freedPoints(), points, MountTraining.clock(cooldown))
                : class_2561.method_43469("fantasy.skill.save_skills_tooltip_free",
                      freedPoints(), points);
        }
        return points > 0
            ? class_2561.method_43469(
                training().resetMode().respecs()
                    ? "fantasy.skill.learn_skills_tooltip_respec"
                    : "fantasy.skill.learn_skills_tooltip",
                points)
            : class_2561.method_43471("fantasy.skill.learn_skills_none");
    }

    /** The UI click at normal pitch. */
    private void click() {
        click(1.0F);
    }

    /** The UI click at the given pitch. */
    private void click(float pitch) {
        com.galvomex.fantasy.client.SoundVolumes.ui(class_3417.field_15015, pitch);
    }

    private void selectTab(Tab wanted) {
        if (wanted != tab) {
            tab = wanted;
            click();
            refreshButtons();
            Narration.say(tabName(wanted));
        }
    }

    private void select(SkillNode node) {
        selected = node.id();
        click();
        refreshButtons();
        Narration.say(nodeNarration(node));
    }

    /** A tab's name: its tooltip and its narration are the same name. */
    private static class_2561 tabName(Tab candidate) {
        return candidate == Tab.OVERVIEW
            ? class_2561.method_43471("fantasy.profile.tab.overview")
            : class_2561.method_43471("fantasy.profile.tab.skills");
    }

    /** Name, ranks, and the node's state. */
    private class_2561 nodeNarration(SkillNode node) {
        int rank = planned().rank(node.id());
        int picked = rank - training().skills().rank(node.id());
        class_2561 state = picked > 0
            ? class_2561.method_43469("fantasy.skill.picked", picked)
            : picked < 0
                ? class_2561.method_43469("fantasy.skill.unlearning", -picked)
            : rank >= node.maxRank()
                ? class_2561.method_43471("fantasy.skill.learned_all")
            : !owner()
                ? class_2561.method_43471("fantasy.skill.owner_only")
            : class_2561.method_43471(shownCheck(node).translationKey());
        return class_2561.method_43469("fantasy.skill.narration",
            class_2561.method_43471(treeView.tree().nodeKey(node.id())),
            rank, node.maxRank(), state);
    }

    // --- Input ------------------------------------------------------------

    private boolean clicked(double x, double y, int button) {
        // Only the left button (0) and the right button (1) are handled here. The tabs react to
        // the left button only.
        boolean leftClick = button == 0;
        if (!leftClick && button != 1) {
            return false;
        }

        if (leftClick) {
            for (Tab candidate : Tab.values()) {
                if (overTab(candidate.ordinal(), x, y)) {
                    selectTab(candidate);
                    return true;
                }
            }
        }

        // A click anywhere inside the tree is consumed, even on empty space. It neither reaches
        // other handlers nor falls through.
        if (treeShown() && treeView.contains(x, y)) {
            SkillNode node = treeView.nodeAt(x, y);
            if (node != null) {
                // One click is one rank: left picks, right takes back.
                change(node, leftClick ? 1 : -1);
            }
            // A left press inside the tree starts a pan where the tree can pan.
            dragging = leftClick && treeView.pannable();
            // A pan starts only on a left press. A right press inside the tree never pans, even on
            // empty space.
            return true;
        }
        return false;
    }

    /** Drag-to-pan. */
    private boolean dragged(double dx, double dy) {
        if (dragging && treeView != null) {
            treeView.pan(dx, dy);
            return true;
        }
        return false;
    }

    private boolean key(int keyCode) {
        // The number keys switch tabs.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_1 || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_2) {
            selectTab(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_1 ? Tab.OVERVIEW : Tab.SKILLS);
            return true;
        }
        if (!treeShown()) {
            return false;
        }

        // Enter and keypad enter pick; backspace and delete take back.
        boolean enter = keyCode == 257 || keyCode == 335;
        if (enter || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) {
            if (enter && method_25399() != null) {
                // A focused widget gets enter.
                return false;
            }
            SkillNode node = selectedNode();
            if (node != null) {
                change(node, enter ? 1 : -1);
            }
            return true;
        }

        // The right and down keys step +1, while left and up step −1. Any other key is passed on.
        int dx = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? 1 : keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT ? -1 : 0;
        int dy = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? -1 : 0;
        if (dx == 0 && dy == 0) {
            return false;
        }
        SkillNode from = selectedNode();
        // With nothing selected, an arrow key starts at the tree's first node instead of searching
        // from a position.
        SkillNode next = from == null ? treeView.tree().nodes().get(0) : nearest(from, dx, dy);
        if (next != null) {
            select(next);
        }
        return true;
    }

    /** The nearest node in a direction, or {@code null} when there is none. */
    private SkillNode nearest(SkillNode from, int dx, int dy) {
        SkillNode best = null;
        int bestScore = Integer.MAX_VALUE;
        for (SkillNode node : treeView.tree().nodes()) {
            // Distances are taken in the tree's own node coordinates. "Along" is the signed offset
            // in the pressed direction, and "across" is the offset on the other axis.
            int along = dx != 0 ? (node.x() - from.x()) * dx : (node.y() - from.y()) * dy;
            int across = dx != 0 ? Math.abs(node.y() - from.y()) : Math.abs(node.x() - from.x());
            // Only nodes strictly ahead in the pressed direction qualify. Nodes level with the
            // selection or behind it are skipped.
            if (along <= 0) {
                continue;
            }
            // Off-axis distance weighs more than distance along the direction.
            int score = along * 4 + across * 5;
            // Lower is better, and on a tie the node met first in the list keeps its place. Going
            // right, a node 10 ahead in line scores 40, while one 6 ahead and 4 across scores 24 +
            // 20 = 44, so the one in line wins.
            if (score < bestScore) {
                bestScore = score;
                best = node;
            }
        }
        return best;
    }

    /** On a node the wheel changes ranks, one per notch; elsewhere it pans the tree. */
    private boolean scrolled(double x, double y, double amount) {
        // A zero scroll, or one outside the tree, is not consumed, so other handlers still see it.
        if (!treeShown() || !treeView.contains(x, y) || amount == 0.0) {
            return false;
        }
        SkillNode node = treeView.nodeAt(x, y);
        if (node == null) {
            if (treeView.pannable()) {
                // Over empty tree space the wheel pans vertically, 12 units per unit of scroll. In
                // a tree that cannot pan, the scroll is passed on.
                treeView.pan(0.0, amount * 12.0);
                return true;
            }
            return false;
        }
        // Partial notches belong to one node. Moving the wheel onto another node discards them, so
        // a half-turn on one node cannot finish as a rank on the next.
        if (!node.id().equals(wheelNode)) {
            wheel.reset();
            wheelNode = node.id();
        }
        // Only whole notches change ranks, and a fast scroll can yield several at once. Their sign
        // decides between picking and taking back.
        int notches = wheel.add(amount);
        if (notches != 0) {
            change(node, notches);
        }
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // The widgets get the click first. The tree and the tabs only see clicks that no widget
        // took.
        return super.method_25402(click, doubleClick)
            || clicked(click.comp_4798(), click.comp_4799(), click.method_74245());
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // An active pan takes the drag before the widgets do.
        return dragged(dragX, dragY) || super.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // The pan ends on any release, whether or not a widget then takes it.
        dragging = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The profile key and the inventory key both close the screen.
        if (com.galvomex.fantasy.client.FantasyKeys.MOUNT_PROFILE.method_1417(input)
                || class_310.method_1551()
                    .field_1690.field_1822.method_1417(input)) {
            method_25419();
            return true;
        }
        return key(input.comp_4795())
            || super.method_25404(input);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        return scrolled(x, y, scrollY) || super.method_25401(x, y, scrollX, scrollY);
    }

    // --- Render -----------------------------------------------------------

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        draw(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The tooltip collected while drawing is painted after super, so it lies over the widgets
        // drawn there.
        tip.draw(new com.galvomex.fantasy.client.gui.theme.ThemePainter(new GuiCanvas(graphics), field_22793),
            mouseX, mouseY, field_22789, field_22790);
    }

    // Draws the window and the current page, and collects this frame's tooltip.
    private void draw(GuiCanvas canvas, int mx, int my, float partialTick) {
        this.mouseX = mx;
        this.mouseY = my;

        // The tooltip is rebuilt every frame.
        tip.clear();

        // The caches are checked before anything reads them. This lets a frame drawn after a
        // change rebuild its text and stat rows at once.
        checkText();
        com.galvomex.fantasy.client.gui.theme.ThemePainter p =
            new com.galvomex.fantasy.client.gui.theme.ThemePainter(canvas, field_22793);

        p.window(left, top, W, H);

        drawTabs(p, mx, my);

        if (tab == Tab.OVERVIEW) {
            drawOverview(p, mx, my);
        } else {
            drawSkills(p, mx, my, partialTick);
        }

        // The learn and reset buttons are drawn by the theme, and their tips
        // go through the screen's one tooltip.
        learnButton.draw(p);
        resetButton.draw(p);
        // Only one of the two button tips is added, and the learn button's tip takes precedence.
        if (learnButton.tipShown(mx, my)) {
            tip.line(learnTip).anchor(learn);
        } else if (resetButton.tipShown(mx, my)) {
            tip.line(resetTip).anchor(reset);
        }
    }

    private int tabX(int index) {
        // Tabs step 24 pixels: 22 wide with a 2-pixel gap. The third tab starts at left + 286 and
        // ends 10 pixels inside the window. The buttons at 20, 40 and 60 pixels left of the first
        // tab are 18 wide, leaving 2-pixel gaps.
        return left + TAB_X + index * (TAB_W + 2);
    }

    private boolean overTab(int index, double x, double y) {
        int tx = tabX(index);
        int ty = top + TAB_Y;
        // The bounds are half-open, so a point on the right or bottom edge belongs to no tab.
        return x >= tx && x < tx + TAB_W && y >= ty && y < ty + TAB_H;
    }

    // Overview, skills and inventory.
    private static final com.galvomex.fantasy.client.gui.theme.Icon[] TAB_ICONS = {
        com.galvomex.fantasy.client.gui.theme.Icon.vanilla("name_tag"),
        com.galvomex.fantasy.client.gui.theme.Icon.vanilla("enchanted_book"),
        com.galvomex.fantasy.client.gui.theme.Icon.vanilla("chest")
    };

    private void drawTabs(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int mx, int my) {
        // The themes launcher sits clear of the tabs because it opens another
        // screen rather than a page of this one.
        int themeX = themeButton.method_46426();
        int themeY = themeButton.method_46427();
        boolean overTheme = themeButton.method_25405(mx, my);
        p.skin(!overTheme && !themeButton.method_25370()
            ? "control" : "control.hover", themeX, themeY, 18, 18);
        p.icon(UiIcon.PAINT, themeX + 1, themeY + 1);
        if (overTheme
                || Tip.keyboardFocused(themeButton)) {
            tip.title(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.PAINT),
                class_2561.method_43471("fantasy.theme.title"));
            tip.line(class_2561.method_43471("fantasy.theme.button_tooltip"), "tooltip");
            tip.anchor(themeButton);
        }
        boolean overHud = hudButton.method_25405(mx, my);
        p.skin(!overHud && !hudButton.method_25370()
            ? "control" : "control.hover", hudButton.method_46426(), hudButton.method_46427(), 18, 18);
        p.icon(UiIcon.HUD,
            hudButton.method_46426() + 1, hudButton.method_46427() + 1);
        if (overHud
                || Tip.keyboardFocused(hudButton)) {
            tip.title(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.HUD),
                class_2561.method_43471("fantasy.hud.editor.title"));
            tip.line(class_2561.method_43471("fantasy.hud.button_tooltip"), "tooltip");
            tip.anchor(hudButton);
        }
        // Shown only where world settings can be opened.
        worldButton.field_22764 = WorldSettingsClient.access(
            class_310.method_1551()).opens();
        if (worldButton.field_22764) {
            boolean overWorld = worldButton.method_25405(mx, my);
            p.skin(!overWorld && !worldButton.method_25370()
                ? "control" : "control.hover", worldButton.method_46426(),
                worldButton.method_46427(), 18, 18);
            WorldSettingsScreen.ICON
                .draw(p, worldButton.method_46426() + 1, worldButton.method_46427() + 1);
            if (overWorld
                    || Tip.keyboardFocused(worldButton)) {
                tip.title(WorldSettingsScreen.ICON,
                    class_2561.method_43471(
                        com.galvomex.fantasy.core.config.panel.PanelText.key("title")));
                tip.line(class_2561.method_43471(com.galvomex.fantasy.core.config.panel.PanelText.key(
                        WorldSettingsClient.hosting(
                                class_310.method_1551())
                            ? "button.tooltip" : "button.tooltip.view")),
                    "tooltip");
                tip.anchor(worldButton);
            }
        }
        int points = training().pointsAvailable();
        boolean skills = treeView != null && training().rules().usesSkills();
        for (int i = 0; i < TAB_ICONS.length; i++) {
            int tx = tabX(i);
            int ty = top + TAB_Y;
            // The inventory tab is an exit, not a page, so it never selects.
            boolean selectedTab = i == tab.ordinal();
            // Disabled reads as disabled: dimmed artwork, no hover.
            boolean unavailable = i == 2 && !inventoryTab.field_22763;
            // Tab 2 is the inventory tab. Tab has only two values, so index 2 never matches the
            // current tab and the inventory tab is never drawn as selected.
            boolean hover = !unavailable
                && (overTab(i, mx, my) || (i == 2 && inventoryTab.method_25370()));
            p.skin(selectedTab ? "tab.selected"
                : hover ? "tab.hover" : "tab", tx, ty, TAB_W, TAB_H);
            int ix = tx + (TAB_W - 16) / 2;
            int iy = ty + (TAB_H - 16) / 2;
            TAB_ICONS[i].draw(p, ix, iy);
            if (unavailable) {
                // In front of the item icon, so the dimming covers it.
                p.canvas().inFrontOfItem(() ->
                    p.canvas().fill(ix, iy, ix + 16, iy + 16, DIMMED));
            }
            // The inventory tab's tip names why it is blocked, if it is.
            if (overTab(i, mx, my)
                    || (i == 2 && Tip.keyboardFocused(inventoryTab))) {
                tip.anchor(tx, ty, TAB_W, TAB_H);
                tip.title(i == 0 ? tabName(Tab.OVERVIEW)
                    : i == 1 ? tabName(Tab.SKILLS)
                    : class_2561.method_43471("fantasy.profile.inventory"));
                if (i == 1 && skills && points > 0) {
                    tip.line(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.GEM_SMALL),
                        class_2561.method_43469("fantasy.profile.tab_points", points),
                        "tooltip");
                } else if (i == 2) {
                    net.minecraft.class_2561 blocked = field_22787.field_1724 != null
                        ? inventoryBlocked(field_22787.field_1724) : null;
                    tip.line(blocked != null ? blocked
                        : class_2561.method_43471("fantasy.profile.inventory_tooltip"),
                        blocked != null ? "tooltip_dim" : "tooltip");
                }
            }
        }
        // The unspent point count, as a badge at the Skills tab's corner.
        if (skills && points > 0) {
            class_2561 count = class_2561.method_43470(String.valueOf(points));
            // The badge is at least 9 pixels wide and grows with the digits, plus 3 pixels of
            // padding.
            int bw = Math.max(9, field_22793.method_27525(count) + 3);
            // The badge ends at the inventory tab's left edge and overlaps the Skills tab's right
            // corner, which ends 2 pixels earlier. It rises 3 pixels above the tabs.
            int bx = tabX(2) - bw;
            int by = top + TAB_Y - 3;
            // In front of the tab icons it overlaps.
            p.canvas().inFrontOfItem(() -> {
                p.skin("badge", bx, by, bw, 9);
                p.text("badge", count,
                    bx + (bw - field_22793.method_27525(count) + 1) / 2, by + 1);
            });
        }
    }

    // --- Overview ---------------------------------------------------------

    private void drawOverview(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int mx, int my) {
        MountTraining training = training();
        int x = left;
        int y = top;

        // Portrait of the live mob, with the level medal over its corner.
        portrait(p, x + 8, y + 8, 80, 80);
        p.medal(x + 1, y + 63, 26, String.valueOf(training.level()));

        class_2561 name = mount.method_5476();
        var kind = kind();
        // Fitted to the space left of the corner buttons.
        int nameW = (worldButton.field_22764 ? worldButton : hudButton).method_46426() - 4 - (x + 96);
        // The name is fitted to the space that ends 4 pixels short of the leftmost shown corner
        // button. With no identity line it sits lower, at 15 rather than 9.
        p.text("title", p.fit("title", class_2561.method_43470(name.getString()), nameW),
            x + 96, y + (kind.isPresent() ? 9 : 15));
        kind.ifPresent(line -> p.text("dim", p.fit("dim", line, nameW), x + 96, y + 21));

        // --- Level and XP.
        long into = training.xpIntoLevel();
        long need = training.xpForNextLevel();
        p.text("heading", class_2561.method_43469("fantasy.profile.level", training.level()),
            x + 96, y + 34);
        // A next-level requirement of zero or below reads as the maximum level and fills the bar.
        class_2561 xpLine = need <= 0
            ? class_2561.method_43471("fantasy.profile.max_level")
            : class_2561.method_43469("fantasy.profile.xp", grouped(into), grouped(need));
        p.textRight("dim", xpLine, x + W - 8, y + 35);
        bar(p, "xp_track", "xp_fill", x + 96, y + 45, 214, 5,
            need <= 0 ? 1.0 : (double) into / need);

        if (ThemePainter.inside(mx, my, x + 96, y + 33, 214, 18)
                || ThemePainter.inside(mx, my, x + 1, y + 63, 26, 26)) {
            tip.title(class_2561.method_43469("fantasy.profile.level_of",
                training.level(), training.maxLevel()));
            tip.line(class_2561.method_43469("fantasy.profile.xp_total",
                grouped(training.xp())), "tooltip");
            tip.lines(ProfileText.wrap(field_22793,
                class_2561.method_43471("fantasy.profile.xp_hint"), 180), "tooltip_dim");
        }

        int cx = x + 96;

        // --- Unspent points, where skills are in use.
        if (treeView != null && training.rules().usesSkills()) {
            int points = training.pointsAvailable();
            class_2561 text = class_2561.method_43469(
                points == 1 ? "fantasy.profile.point_short" : "fantasy.profile.points_short", points);
            int w = chip(p, cx, y + 56, com.galvomex.fantasy.client.gui.theme.Icon.vanilla("experience_bottle"),
                text, points > 0 ? "chip.accent" : "chip",
                points > 0 ? "chip_accent" : "chip");
            if (ThemePainter.inside(mx, my, cx, y + 56, w, CHIP_H)) {
                tip.line(class_2561.method_43469("fantasy.profile.points", points), "tooltip");
            }
            cx += w + 4;
        }

        Optional<AbilitySpec> next = nextUnlock();
        class_2561 nextText = next
            .map(spec -> class_2561.method_43469("fantasy.profile.next_short",
                MountTraining.abilityName(spec.display()), spec.unlockLevel()))
            .orElseGet(() -> class_2561.method_43471("fantasy.profile.all_unlocked"));
        // The next-unlock chip only means something where abilities lock by level.
        if (training.progression().isPresent() && training.rules().locksByLevel()) {
            com.galvomex.fantasy.client.gui.theme.Icon icon = next
                .map(com.galvomex.fantasy.client.gui.theme.MountIcons::ability)
                .orElseGet(() -> com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.CHECK));
            // Fitted to the space left in the row.
            class_2561 fitted = p.fit("chip", nextText, x + W - 8 - cx - 25);
            int w = chip(p, cx, y + 56, icon, fitted, "chip", "chip");
            if (ThemePainter.inside(mx, my, cx, y + 56, w, CHIP_H)) {
                next.ifPresentOrElse(spec -> {
                    tip.title(icon, MountTraining.abilityName(spec.display()));
                    tip.line(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.LOCK_SMALL),
                        class_2561.method_43469("fantasy.profile.ability.unlocks_at",
                            spec.unlockLevel()), "tooltip");
                }, () -> tip.line(nextText));
            }
        }

        // --- Stats -----------------------------------------------------
        p.skin("divider", x + 8, y + 95, W - 16, 2);
        int statsEnd = drawStats(p, x + 8, y + 100, mx, my);

        // --- Abilities.
        p.skin("divider", x + 8, statsEnd + 3, W - 16, 2);
        // With eight stat tiles the stats end at top + 142, so the deck starts at top + 149 and
        // (213 − 17 − 149) / 21 gives 2 rows. With four or fewer stats it starts at top + 127 and
        // gets 3.
        int abilitiesY = statsEnd + 7;
        // Cards are 20 tall in 21-pixel rows; as many rows as clear the road, one to three.
        int deckRows = Math.max(1, Math.min(3, (y + ROAD_Y - 17 - abilitiesY) / 21));
        drawAbilities(p, x + 8, abilitiesY, W - 16, deckRows, mx, my);

        // --- The level road, or why there is none.
        if (training.rules().enabled()) {
            drawLevelRoad(p, mx, my);
        } else {
            p.text("bad", class_2561.method_43471("fantasy.profile.disabled"),
                x + 8, y + H - 16);
        }
    }

    /** The identity line under the name, if there is one. */
    private Optional<class_2561> kind() {
        return ProfileText.kind(mount);
    }

    /** The live mob in a framed portrait, scaled by its size. */
    private void portrait(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, int w, int h) {
        float size = Math.max(mount.method_17681(), mount.method_17682());
        // The scale shrinks with the mob's larger dimension, and sizes under 0.5 count as 0.5. In
        // an 80-pixel frame a size of 2 gives round(27 × 80 / 52 / 2) = 21. A size of 1 would give
        // 42 and is held at 32, and very large mobs stop at 6.
        int scale = Math.max(6, Math.min(32, Math.round(27.0F * Math.min(w, h) / 52.0F
            / Math.max(size, 0.5F))));
        p.portrait(x, y, w, h, () -> p.canvas().entity(mount,
            x + 2, y + 2, x + w - 2, y + h - 3, scale, mouseX, mouseY));
    }

    // --- Stats tiles ------------------------------------------------------

    /** A number with digit grouping, e.g. "12,345". */
    private static String grouped(long value) {
        // The root locale keeps the digit grouping the same whatever the player's language.
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }

    /**
     * A rectangle of {@code track} with the first {@code fraction} of it filled,
     * rounded to whole pixels. No fill is drawn when nothing rounds up to one.
     */
    private static void bar(com.galvomex.fantasy.client.gui.theme.ThemePainter p, String track, String fill,
            int x, int y, int w, int h, double fraction) {
        p.skin(track, x, y, w, h);
        // The fraction is clamped to 0–1 first. On a 214-pixel bar, 0.001 rounds to 0 pixels and
        // draws no fill.
        int filled = (int) Math.round(w * Math.max(0.0, Math.min(1.0, fraction)));
        if (filled > 0) {
            p.skin(fill, x, y, filled, h);
        }
    }

    /** A chip's height. */
    private static final int CHIP_H = 18;

    /** An icon and a line of text in a skinned box; returns its width. */
    private int chip(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y,
            com.galvomex.fantasy.client.gui.theme.Icon icon, class_2561 text, String skin, String role) {
        // The width covers 19 pixels to the text, the text itself, and 4 pixels of padding.
        int w = 23 + p.width(role, text);
        p.skin(skin, x, y, w, CHIP_H);
        icon.draw(p, x + 1, y + 1);
        p.text(role, text, x + 19, y + 5);
        return w;
    }

    /** The ability the next level brings, or empty when the deck is complete. */
    private Optional<AbilitySpec> nextUnlock() {
        MountTraining training = training();
        if (training.progression().isEmpty() || !training.rules().locksByLevel()) {
            return Optional.empty();
        }
        // The first ability met at the lowest unlock level wins, since the comparison below is
        // strict.
        AbilitySpec next = null;
        java.util.Map<com.galvomex.fantasy.core.Id, String> replaced = replacedBy();
        for (MountProgression.Slot slot
                : training.progression().get().slots()) {
            AbilitySpec base = slot.base();
            // Granted, unlisted, or already reached abilities are not "next".
            if (slot.granted() || !base.ability().listed()
                    || base.unlockLevel() <= training.level()) {
                continue;
            }
            // A switched-off or replaced ability will never unlock.
            if (training.rules().disabledAbilities().contains(base.id())
                    || replaced.containsKey(base.id())) {
                continue;
            }
            if (next == null || base.unlockLevel() < next.unlockLevel()) {
                next = base;
            }
        }
        return Optional.ofNullable(next);
    }

    /**
     * One stat, as the grid shows it: the readout, its short form, the two
     * bonus parts, the unskilled base, the share of the way to the cap, and
     * the cap's own reading.
     */
    private record StatRow(com.galvomex.fantasy.core.progression.MountStat stat,
            class_2561 value, class_2561 shortValue,
            double percentBonus, double flatBonus,
            class_2561 base, Optional<Double> grown,
            class_2561 atCap) {}

    /** The order stats are shown in. */
    private static final List<com.galvomex.fantasy.core.progression.MountStat> TILE_ORDER =
        List.of(com.galvomex.fantasy.core.progression.MountStat.MAX_HEALTH,
            com.galvomex.fantasy.core.progression.MountStat.MOVEMENT_SPEED,
            com.galvomex.fantasy.core.progression.MountStat.FLIGHT_SPEED,
            com.galvomex.fantasy.core.progression.MountStat.STAMINA,
            com.galvomex.fantasy.core.progression.MountStat.SWIM_SPEED,
            com.galvomex.fantasy.core.progression.MountStat.JUMP_STRENGTH,
            com.galvomex.fantasy.core.progression.MountStat.ARMOR,
            com.galvomex.fantasy.core.progression.MountStat.ATTACK_DAMAGE,
            com.galvomex.fantasy.core.progression.MountStat.ARMOR_TOUGHNESS,
            com.galvomex.fantasy.core.progression.MountStat.KNOCKBACK_RESISTANCE,
            com.galvomex.fantasy.core.progression.MountStat.ABILITY_POWER,
            com.galvomex.fantasy.core.progression.MountStat.ABILITY_HASTE);

    /** A 4x2 grid; the last tile becomes "more" when there are extra stats. */
    private static final int STAT_TILES = 8;

    /** Converts the movement speed attribute to blocks per second. */
    static final double SPEED_TO_BLOCKS_PER_SECOND = 42.16;

    /**
     * The stat grid: four tiles across, two rows, each with the value on top
     * and the share of the way to the cap beneath. Returns the grid's bottom.
     */
    private int drawStats(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, int mx, int my) {
        // Built once and kept until the text state changes.
        if (shownStats == null) {
            java.util.ArrayList<StatRow> rows = new java.util.ArrayList<>(statRows());
            // Every row statRows builds is listed in TILE_ORDER. A stat missing from the list
            // would get index −1 and sort to the front.
            rows.sort(java.util.Comparator.comparingInt(row ->
                TILE_ORDER.indexOf(row.stat())));
            shownStats = List.copyOf(rows);
        }
        List<StatRow> rows = shownStats;
        // The grid shows at most eight tiles, four across in two rows.
        int shown = Math.min(STAT_TILES, rows.size());
        int tileW = 73;
        int tileH = 20;
        int col = 0;
        int row = 0;
        for (int i = 0; i < shown; i++) {
            StatRow stat = rows.get(i);
            // Tiles step 76 pixels across. Four of them span 3 × 76 + 73 = 301, inside the 302
            // available between the margins.
            int tx = x + col * (tileW + 3);
            int ty = y + row * (tileH + 2);
            boolean hover = ThemePainter.inside(mx, my, tx, ty, tileW, tileH);
            // With more than eight rows, the eighth tile lists the rest. With 10 rows, seven stats
            // show as tiles and the last tile lists 3.
            if (i == STAT_TILES - 1 && rows.size() > STAT_TILES) {
                // The overflow, as a tile listing the rest on hover.
                moreStats(p, tx, ty, rows.subList(i, rows.size()), hover);
            } else {
                p.skin(hover ? "tile.hover" : "tile", tx, ty, tileW, tileH);
                p.skin("socket", tx + 1, ty + 1, 18, 18);
                com.galvomex.fantasy.client.gui.theme.MountIcons.stat(stat.stat()).draw(p, tx + 2, ty + 2);

                boolean raised = stat.percentBonus() > 0 || stat.flatBonus() > 0;
                boolean lowered = stat.percentBonus() < 0 || stat.flatBonus() < 0;
                p.text("value", p.fit("value", stat.shortValue(), 42), tx + 22, ty + 3);
                // A drawn arrow marks a bonus, up or down.
                if (raised || lowered) {
                    arrow(p, tx + 66, ty + 4, raised);
                }

                stat.grown().ifPresent(fraction -> bar(p, "meter_track",
                    raised ? "meter_fill.up" : "meter_fill", tx + 22, ty + 14, 46, 3, fraction));

                if (hover) {
                    statTip(stat);
                }
            }
            col++;
            if (col >= 4) {
                col = 0;
                row++;
            }
        }
        // The height is counted in whole rows, with never fewer than one. Five tiles make 2 rows,
        // so the grid ends at y + 2 × 22 − 2 = y + 42.
        return y + Math.max(1, (shown + 3) / 4) * (tileH + 2) - 2;
    }

    /** The "more" tile: a count, and the remaining stats listed on hover. */
    private void moreStats(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, List<StatRow> rest,
            boolean hover) {
        p.skin(hover ? "tile.hover" : "tile", x, y, 73, 20);
        p.textCentred("dim",
            class_2561.method_43469("fantasy.profile.ability.more", rest.size()),
            x + 37, y + 6);
        if (hover) {
            for (StatRow more : rest) {
                tip.line(com.galvomex.fantasy.client.gui.theme.MountIcons.stat(more.stat()),
                    ProfileText.statName(more.stat()).method_27661()
                        .method_27693(": ").method_10852(more.value()),
                    "tooltip");
            }
        }
    }

    /** A small three-row arrow, up in the "good" colour or down in the "bad" one. */
    private static void arrow(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, boolean up) {
        int color = p.theme().text(up ? "good" : "bad").color();
        // Each row is one pixel tall and centred on x + 2.
        for (int row = 0; row < 3; row++) {
            // The widths from the top row down are 1, 3 and 5 pixels for up, and the reverse for
            // down, so the point faces the direction.
            int r = up ? row : 2 - row;
            p.canvas().fill(x + 2 - r, y + row, x + 3 + r, y + row + 1, color);
        }
    }

    private void statTip(StatRow row) {
        tip.title(com.galvomex.fantasy.client.gui.theme.MountIcons.stat(row.stat()),
            ProfileText.statName(row.stat()));
        tip.line(row.value(), "tooltip");
        if (row.base() != null) {
            tip.line(class_2561.method_43469("fantasy.profile.stat.base", row.base()),
                "tooltip_dim");
        }
        // Where the number came from: levels, skills, and what one more level adds.
        java.util.Optional<com.galvomex.fantasy.core.progression.Loadout> loadout = training().loadout();
        java.util.Optional<com.galvomex.fantasy.core.progression.MountProgression> progression = training().progression();
        if (loadout.isPresent() && progression.isPresent()) {
            com.galvomex.fantasy.core.progression.StatBonus total = loadout.get().stats().get(row.stat());
            // Level 1 carries no growth, so the level share is the growth times (level − 1). At
            // level 5 with +2% a level, that share is +8%.
            com.galvomex.fantasy.core.progression.StatBonus fromLevel = training().rules().growsStats()
                ? progression.get().spec().growth(row.stat()).times(training().level() - 1)
                : com.galvomex.fantasy.core.progression.StatBonus.NONE;
            // Skills are taken as whatever the total holds beyond the level share. A total of +12%
            // at level 5 with +2% a level leaves +4% from skills.
            com.galvomex.fantasy.core.progression.StatBonus fromSkills = new com.galvomex.fantasy.core.progression.StatBonus(
                total.percent() - fromLevel.percent(), total.flat() - fromLevel.flat());
            if (!fromLevel.isNone()) {
                tip.line(class_2561.method_43469("fantasy.profile.stat.from_level",
                        bonusText(fromLevel)), "good");
            }
            if (!fromSkills.isNone()) {
                tip.line(com.galvomex.fantasy.client.gui.theme.Icon.vanilla("enchanted_book"),
                    class_2561.method_43469("fantasy.profile.stat.from_skills",
                        bonusText(fromSkills)), "tooltip_effect");
            }
            com.galvomex.fantasy.core.progression.StatBonus perLevel = progression.get().spec().growth(row.stat());
            if (!perLevel.isNone()) {
                tip.line(class_2561.method_43469("fantasy.profile.stat.per_level",
                    bonusText(perLevel)), "tooltip_dim");
            }
        }
        if (row.grown().isPresent()) {
            tip.line(row.atCap(), "tooltip");
        }
    }

    /** A bonus as text: its percent part, its flat part, or both. */
    private static String bonusText(com.galvomex.fantasy.core.progression.StatBonus bonus) {
        String percent = bonus.percent() != 0 ? ProfileText.signed(bonus.percent()) + "%" : "";
        String flat = bonus.flat() != 0 ? ProfileText.signed(bonus.flat()) : "";
        return percent.isEmpty() ? flat : flat.isEmpty() ? percent : percent + " " + flat;
    }

    /**
     * What a stat bonus is worth at the maximum level: the growth per level
     * times the levels to the cap, plus the part that came from skills. Where
     * stats don't grow, the bonus as it is.
     */
    private com.galvomex.fantasy.core.progression.StatBonus atCap(
            com.galvomex.fantasy.core.progression.MountStat stat, com.galvomex.fantasy.core.progression.StatBonus total) {
        java.util.Optional<com.galvomex.fantasy.core.progression.MountProgression> progression = training().progression();
        if (progression.isEmpty() || !training().rules().growsStats()) {
            return total;
        }
        com.galvomex.fantasy.core.progression.StatBonus growth = progression.get().spec().growth(stat);
        // This is the same split as in the tip: the level share is growth times (level − 1), and
        // the rest is treated as coming from skills.
        com.galvomex.fantasy.core.progression.StatBonus fromLevel = growth.times(training().level() - 1);
        com.galvomex.fantasy.core.progression.StatBonus fromSkills = new com.galvomex.fantasy.core.progression.StatBonus(
            total.percent() - fromLevel.percent(), total.flat() - fromLevel.flat());
        // The skill share is kept while the level share is projected to the cap. With +2% a level,
        // a cap of 20 and +4% from skills, the result is 19 × 2 + 4 = 42%.
        return growth.times(training().maxLevel() - 1).plus(fromSkills);
    }

    /**
     * The share of the way to the cap, where the rules grow this stat; empty
     * where they do not.
     */
    private Optional<Double> grown(com.galvomex.fantasy.core.progression.MountStat stat, double now, double cap) {
        boolean grows = training().rules().growsStats()
            && training().progression().map(progression ->
                !progression.spec().growth(stat).isNone()).orElse(false);
        // A stat that does not grow, or a cap of zero or below, gets no meter at all rather than
        // an empty one.
        if (!grows || cap <= 0.0) {
            return Optional.empty();
        }
        // The share is clamped, so a value above its cap fills the meter without overflowing it.
        return Optional.of(Math.max(0.0, Math.min(1.0, now / cap)));
    }

    /** The value at the maximum level, in its unit. */
    private class_2561 capLine(double value, String unit) {
        class_2561 shown = unit.isEmpty()
            ? class_2561.method_43470(ProfileText.number(value))
            : class_2561.method_43469(unit, ProfileText.number(value));

        return class_2561.method_43469("fantasy.profile.stat.at_cap",
            training().maxLevel(), shown);
    }

    private List<StatRow> statRows() {
        List<StatRow> rows = new ArrayList<>();
        Optional<com.galvomex.fantasy.core.progression.Loadout> loadout = training().loadout();
        if (loadout.isEmpty()) {
            return rows;
        }
        com.galvomex.fantasy.core.progression.StatBonuses bonuses = loadout.get().stats();
        com.galvomex.fantasy.core.stats.RolledStats base = mount.baseStats();

        attributeRow(
            rows,
            com.galvomex.fantasy.core.progression.MountStat.MAX_HEALTH,
            base.get(com.galvomex.fantasy.core.stats.StatKey.MAX_HEALTH, 0.0),
            bonuses.get(com.galvomex.fantasy.core.progression.MountStat.MAX_HEALTH),
            "",
            "",
            1.0,
            false
        );
        attributeRow(
            rows,
            com.galvomex.fantasy.core.progression.MountStat.MOVEMENT_SPEED,
            base.get(com.galvomex.fantasy.core.stats.StatKey.MOVEMENT_SPEED, 0.0),
            bonuses.get(com.galvomex.fantasy.core.progression.MountStat.MOVEMENT_SPEED),
            "fantasy.unit.blocks_per_second",
            "fantasy.unit.short.speed",
            SPEED_TO_BLOCKS_PER_SECOND,
            false
        );

        // The jump is shown as a height in blocks, only for mounts with a
        // charged jump. The bonus applies to the jump strength, which is then
        // converted.
        if (mount.movementSpec().ground().chargedJump()) {
            double jumpBase = base.get(com.galvomex.fantasy.core.stats.StatKey.JUMP_STRENGTH, 0.0);
            com.galvomex.fantasy.core.progression.StatBonus bonus = bonuses.get(com.galvomex.fantasy.core.progression.MountStat.JUMP_STRENGTH);
            // The row only appears when the mount has a jump strength above zero, even if a bonus
            // exists.
            if (jumpBase > 0.0) {
                // The bonus applies to the strength, so a percent bonus does not raise the height
                // by the same percent.
                double now = jumpHeight(bonus.apply(jumpBase));
                double cap = jumpHeight(atCap(com.galvomex.fantasy.core.progression.MountStat.JUMP_STRENGTH, bonus).apply(jumpBase));
                rows.add(new StatRow(
                    com.galvomex.fantasy.core.progression.MountStat.JUMP_STRENGTH,
                    class_2561.method_43469("fantasy.unit.blocks", ProfileText.number(now)),
                    class_2561.method_43469("fantasy.unit.short.blocks", ProfileText.number(now)),
                    bonus.percent(), bonus.flat(),
                    class_2561.method_43469("fantasy.unit.blocks", ProfileText.number(jumpHeight(jumpBase))),
                    grown(com.galvomex.fantasy.core.progression.MountStat.JUMP_STRENGTH, now, cap),
                    capLine(cap, "fantasy.unit.blocks")
                ));
            }
        }

        MovementSpec movement = mount.movementSpec();
        if (movement.canFly()) {
            // The configured flight speed cap binds before the stat does.
            double cap = FantasyConfigs.RULES.flightMaxSpeed();
            // The configured cap limits the shown speed before the bonus is considered. Per-tick
            // speed times 20 gives blocks per second.
            double speed = Math.min(movement.flight().maxSpeed(), cap) * 20.0;
            com.galvomex.fantasy.core.progression.StatBonus bonus = bonuses.get(com.galvomex.fantasy.core.progression.MountStat.FLIGHT_SPEED);
            // The cap value divides out the current multiplier and applies the cap multiplier. It
            // is still bounded by the configured limit, so the meter can never point past it.
            double atCap = Math.min(speed * factor(atCap(
                com.galvomex.fantasy.core.progression.MountStat.FLIGHT_SPEED, bonus)) / factor(bonus), cap * 20.0);
            rows.add(new StatRow(com.galvomex.fantasy.core.progression.MountStat.FLIGHT_SPEED,
                class_2561.method_43469("fantasy.unit.blocks_per_second", ProfileText.number(speed)),
                class_2561.method_43469("fantasy.unit.short.speed", ProfileText.number(speed)),
                bonus.percent(), bonus.flat(), null,
                grown(com.galvomex.fantasy.core.progression.MountStat.FLIGHT_SPEED, speed, atCap),
                capLine(atCap, "fantasy.unit.blocks_per_second")));
            if (!movement.flight().stamina().unlimited()) {
                // Seconds on a full tank are max / drain / 20. A max of 100 draining 0.25 a tick
                // lasts 400 ticks, or 20 seconds. The drain is floored at 0.01 so it can never
                // divide by zero.
                com.galvomex.fantasy.core.move.MovementSpec.Stamina stamina = movement.flight().stamina();
                // Seconds of flight on a full tank.
                double seconds = stamina.max()
                    / java.lang.Math.max(0.01, stamina.drainPerTick()) / 20.0;
                // Unlike flight speed, the projected stamina has no configured limit on it.
                com.galvomex.fantasy.core.progression.StatBonus staminaBonus = bonuses.get(com.galvomex.fantasy.core.progression.MountStat.STAMINA);
                double staminaCap = seconds * factor(atCap(
                    com.galvomex.fantasy.core.progression.MountStat.STAMINA, staminaBonus)) / factor(staminaBonus);
                rows.add(new StatRow(
                    com.galvomex.fantasy.core.progression.MountStat.STAMINA,
                    class_2561.method_43469("fantasy.unit.seconds", ProfileText.number(seconds)),
                    class_2561.method_43469("fantasy.unit.seconds", ProfileText.number(seconds)),
                    staminaBonus.percent(), staminaBonus.flat(), null,
                    grown(com.galvomex.fantasy.core.progression.MountStat.STAMINA, seconds, staminaCap),
                    capLine(staminaCap, "fantasy.unit.seconds")));
            }
        }
        if (movement.swim().mode() == SwimMode.UNDERWATER
            || movement.lava().mode() == com.galvomex.fantasy.core.move.LavaMode.SWIM) {
            // The swim row appears for underwater swimmers and lava swimmers, and shows the faster
            // of the two speeds.
            double speed = Math.max(movement.swim().speed(), movement.lava().speed()) * 20.0;
            com.galvomex.fantasy.core.progression.StatBonus bonus = bonuses.get(com.galvomex.fantasy.core.progression.MountStat.SWIM_SPEED);
            double swimCap = speed * factor(atCap(
                com.galvomex.fantasy.core.progression.MountStat.SWIM_SPEED, bonus)) / factor(bonus);
            rows.add(new StatRow(com.galvomex.fantasy.core.progression.MountStat.SWIM_SPEED,
                class_2561.method_43469("fantasy.unit.blocks_per_second", ProfileText.number(speed)),
                class_2561.method_43469("fantasy.unit.short.speed", ProfileText.number(speed)),
                bonus.percent(), bonus.flat(), null,
                grown(com.galvomex.fantasy.core.progression.MountStat.SWIM_SPEED, speed, swimCap),
                capLine(swimCap, "fantasy.unit.blocks_per_second")));
        }
        // These only show when the mount has a base value or a bonus.
        attributeRow(rows, com.galvomex.fantasy.core.progression.MountStat.ARMOR,
            base.get(com.galvomex.fantasy.core.stats.StatKey.ARMOR, 0.0),
            bonuses.get(com.galvomex.fantasy.core.progression.MountStat.ARMOR), "", "", 1.0, true);
        attributeRow(rows, com.galvomex.fantasy.core.progression.MountStat.ARMOR_TOUGHNESS,
            base.get(com.galvomex.fantasy.core.stats.StatKey.ARMOR_TOUGHNESS, 0.0),
            bonuses.get(com.galvomex.fantasy.core.progression.MountStat.ARMOR_TOUGHNESS), "", "", 1.0, true);
        attributeRow(rows, com.galvomex.fantasy.core.progression.MountStat.ATTACK_DAMAGE,
            base.get(com.galvomex.fantasy.core.stats.StatKey.ATTACK_DAMAGE, 0.0),
            bonuses.get(com.galvomex.fantasy.core.progression.MountStat.ATTACK_DAMAGE), "", "", 1.0, true);
        double knockback = base.get(com.galvomex.fantasy.core.stats.StatKey.KNOCKBACK_RESISTANCE, 0.0);
        // Knockback resistance is capped at 1.0 and shown as a percentage.
        com.galvomex.fantasy.core.progression.StatBonus knockBonus = bonuses.get(com.galvomex.fantasy.core.progression.MountStat.KNOCKBACK_RESISTANCE);
        if (knockback > 0.0 || !knockBonus.isNone()) {
            // Both the current value and the cap are held at 1.0 before being shown as a
            // percentage, so neither can read above 100%.
            double value = Math.min(1.0, knockBonus.apply(knockback));
            double cap = Math.min(1.0, atCap(
                com.galvomex.fantasy.core.progression.MountStat.KNOCKBACK_RESISTANCE, knockBonus).apply(knockback));
            class_2561 shown = class_2561.method_43469("fantasy.unit.percent", ProfileText.number(value * 100.0));
            rows.add(new StatRow(
                com.galvomex.fantasy.core.progression.MountStat.KNOCKBACK_RESISTANCE,
                shown, shown, knockBonus.percent(), knockBonus.flat(),
                class_2561.method_43469("fantasy.unit.percent", ProfileText.number(knockback * 100.0)),
                grown(com.galvomex.fantasy.core.progression.MountStat.KNOCKBACK_RESISTANCE, value, cap),
                capLine(cap * 100.0, "fantasy.unit.percent")
            ));
        }

        // Ability power and haste are shown as their percent bonus.
        percentRow(rows, com.galvomex.fantasy.core.progression.MountStat.ABILITY_POWER, bonuses.get(com.galvomex.fantasy.core.progression.MountStat.ABILITY_POWER));
        percentRow(rows, com.galvomex.fantasy.core.progression.MountStat.ABILITY_HASTE, bonuses.get(com.galvomex.fantasy.core.progression.MountStat.ABILITY_HASTE));
        return rows;
    }

    /**
     * What a bonus multiplies by: {@code apply(1.0)}, kept at 0.01 or above so
     * it can be divided by.
     */
    private static double factor(com.galvomex.fantasy.core.progression.StatBonus bonus) {
        return Math.max(0.01, bonus.apply(1.0));
    }

    private void percentRow(List<StatRow> rows, com.galvomex.fantasy.core.progression.MountStat stat,
            com.galvomex.fantasy.core.progression.StatBonus bonus) {
        if (bonus.isNone()) {
            return;
        }
        class_2561 shown = class_2561.method_43470(ProfileText.signed(bonus.percent()) + "%");
        com.galvomex.fantasy.core.progression.StatBonus cap = atCap(stat, bonus);
        // Percent rows compare the multipliers, not the raw bonuses. A bonus of +10% against a cap
        // of +30% fills 110 / 130 ≈ 0.85 of the meter.
        rows.add(new StatRow(stat, shown, shown, bonus.percent(), 0.0, null,
            grown(stat, 100.0 + bonus.percent(), 100.0 + cap.percent()),
            // The cap line speaks in the bonus's own unit.
            class_2561.method_43469("fantasy.profile.stat.at_cap", training().maxLevel(),
                ProfileText.signed(cap.percent()) + "%")));
    }

    private void attributeRow(List<StatRow> rows, com.galvomex.fantasy.core.progression.MountStat stat,
            double base, com.galvomex.fantasy.core.progression.StatBonus bonus, String unit, String shortUnit,
            double scale, boolean onlyIfAny) {
        // A stat the mount has no value or bonus for doesn't apply.
        if (onlyIfAny && base <= 0.0 && bonus.isNone()) {
            return;
        }
        // The bonus is applied to the raw attribute before scaling. A movement speed of 0.25 shows
        // as 0.25 × 42.16 = 10.54 blocks per second.
        double value = bonus.apply(base) * scale;
        double cap = atCap(stat, bonus).apply(base) * scale;
        rows.add(new StatRow(stat, valueText(unit, value), valueText(shortUnit.isEmpty() ? unit : shortUnit, value),
                bonus.percent(), bonus.flat(), valueText(unit, base * scale),
                grown(stat, value, cap), capLine(cap, unit)));
    }

    private static class_2561 valueText(String unit, double value) {
        return unit.isEmpty() ? class_2561.method_43470(ProfileText.number(value))
            : class_2561.method_43469(unit, ProfileText.number(value));
    }

    /** Jump height in blocks for a jump strength, from a cubic fit; never below zero. */
    static double jumpHeight(double jump) {
        // Small strengths give a negative raw value. Below roughly 0.13 the height reads as 0.
        double h = -0.1817584952 * jump * jump * jump
            + 3.689713992 * jump * jump
            + 2.128599134 * jump
            - 0.343930367;
        return Math.max(0.0, h);
    }

    // --- Abilities --------------------------------------------------------

    private void drawAbilities(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, int w,
            int rows, int mx, int my) {
        Optional<MountProgression> progression = training().progression();
        if (progression.isEmpty()) {
            return;
        }
        List<MountProgression.Slot> slots = progression.get().slots();
        java.util.Map<com.galvomex.fantasy.core.Id, String> replaced = replacedBy();

        // Listed base slots, plus granted slots that are actually unlocked.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            MountProgression.Slot slot = slots.get(i);
            // A slot counts as unlocked only when the mount's own ability list reaches that index.
            // A shorter list leaves the trailing slots locked.
            boolean unlocked = i < mount.abilities().slots().size()
                && mount.abilities().isUnlocked(i);
            // Granted slots are hidden until unlocked. Listed base slots always show, locked or
            // not.
            if (slot.base().ability().listed() && (!slot.granted() || unlocked)) {
                shown.add(i);
            }
        }
        if (shown.isEmpty()) {
            return;
        }
        // Two columns while the deck fits in them, otherwise three; any
        // overflow goes into a last "more" card.
        int columns = shown.size() <= rows * 2 ? 2 : 3;
        // Two columns are used while the whole deck fits in them, otherwise three. The last card
        // becomes "more" only when even three columns cannot fit everything.
        int capacity = columns * rows;
        // Card widths fill the 302-pixel row with 2-pixel gaps: 150 for two columns and 99 for
        // three.
        int cardW = (w - (columns - 1) * 2) / columns;
        for (int n = 0; n < Math.min(capacity, shown.size()); n++) {
            int cx = x + (n % columns) * (cardW + 2);
            int cy = y + (n / columns) * 21;
            boolean hover = ThemePainter.inside(mx, my, cx, cy, cardW, 20);
            // The "more" card takes the last place and counts every slot from there on. Capacity 6
            // with 8 slots shown lists 3.
            if (n == capacity - 1 && shown.size() > capacity) {
                moreCard(p, cx, cy, cardW, shown.subList(n, shown.size()), slots, hover);
            } else {
                int index = shown.get(n);
                MountProgression.Slot slot = slots.get(index);
                boolean unlocked = index < mount.abilities().slots().size()
                    && mount.abilities().isUnlocked(index);
                // The mount's own ability is shown where it has one for the slot, falling back to
                // the slot's base.
                AbilitySpec spec = index < mount.abilities().slots().size()
                    ? mount.abilities().slots().get(index) : slot.base();
                abilityCard(p, cx, cy, cardW, slot, spec, unlocked, replaced, hover);
                if (hover) {
                    abilityTip(slot, spec, unlocked, replaced);
                }
            }
        }
    }

    private void abilityCard(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, int w,
            MountProgression.Slot slot, AbilitySpec spec,
            boolean unlocked, java.util.Map<com.galvomex.fantasy.core.Id, String> replaced, boolean hover) {
        p.skin(!unlocked ? "card.locked" : hover ? "card.hover" : "card", x, y, w, 20);
        p.skin(unlocked ? "socket" : "socket.dim", x + 1, y + 1, 18, 18);
        com.galvomex.fantasy.client.gui.theme.MountIcons.ability(spec).draw(p, x + 2, y + 2);
        if (!unlocked) {
            p.canvas().inFrontOfItem(() ->
                p.skin("socket_overlay", x + 1, y + 1, 18, 18, p.color("locked_overlay")));
        }
        // The hotkey, as a badge over the icon.
        String key = keyLabel(spec);
        // The badge is 9 pixels wide. A label over 7 pixels is cut to its first character.
        if (!key.isEmpty()) {
            // Cut to its first character when it is too wide for the badge.
            class_2561 k = class_2561.method_43470(field_22793.method_1727(key) > 7
                ? key.substring(0, 1) : key);
            // In front of the item icon it sits on.
            p.canvas().inFrontOfItem(() -> {
                p.skin("key", x + 11, y + 11, 9, 9);
                p.text("key", k, x + 11 + (10 - field_22793.method_27525(k)) / 2, y + 12);
            });
        }

        class_2561 name = MountTraining.abilityName(spec.display());
        p.text(unlocked ? "body" : "dim", p.fit("body", name, w - 25),
            x + 23, y + 2);

        int mx = x + 23;
        int my = y + 11;
        com.galvomex.fantasy.core.progression.ProgressionRules rules = training().rules();
        if (!unlocked) {
            // The locked line gives the first reason that applies: switched off, then replaced
            // (base slots only), then the unlock level.
            class_2561 why = rules.disabledAbilities().contains(slot.base().id())
                ? class_2561.method_43471("fantasy.profile.ability.off_short")
                : (!slot.granted() && replaced.containsKey(slot.base().id()))
                    ? class_2561.method_43471("fantasy.profile.ability.replaced_short")
                : class_2561.method_43469("fantasy.profile.ability.lv", slot.base().unlockLevel());
            p.icon(UiIcon.LOCK_SMALL, mx, my);
            p.text("dim", p.fit("dim", why, w - 35), mx + 9, my);
        } else if (slot.granted()) {
            // A granted ability's line names its source: a skill.
            p.text("accent", p.fit("accent",
                    class_2561.method_43471("fantasy.profile.ability.skill_short"), w - 25), mx, my);
        } else if (spec.key().isEmpty() && !seatAbility(spec)) {
            p.text("dim", p.fit("dim",
                    class_2561.method_43471("fantasy.profile.ability.passive"), w - 25), mx, my);
        } else if (spec.cooldownTicks() > 0) {
            p.icon(UiIcon.HOURGLASS_SMALL, mx, my + 1);
            p.text("dim", class_2561.method_43469("fantasy.profile.ability.cooldown_short",
                ProfileText.number(spec.cooldownTicks() / 20.0)), mx + 8, my);
        }
    }

    private void moreCard(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y, int w,
            List<Integer> rest, List<MountProgression.Slot> slots, boolean hover) {
        p.skin(hover ? "card.hover" : "card", x, y, w, 20);
        p.textCentred("dim", class_2561.method_43469("fantasy.profile.ability.more", rest.size()),
            x + w / 2, y + 6);
        if (hover) {
            // The mount's own ability in each slot where it has one, else the slot's base.
            for (int index : rest) {
                AbilitySpec spec = index < mount.abilities().slots().size()
                    ? mount.abilities().slots().get(index) : slots.get(index).base();
                tip.line(com.galvomex.fantasy.client.gui.theme.MountIcons.ability(spec),
                    MountTraining.abilityName(spec.display()), "tooltip");
            }
        }
    }

    /**
     * The hotkey as the card shows it: the ability's own key, or the gunner
     * key for an ability fired from a seat, or nothing.
     */
    private String keyLabel(AbilitySpec spec) {
        return spec.key().map(ProfileText::keyLabel)
            .orElseGet(() -> seatAbility(spec)
                ? MountHud.shortKeyName(com.galvomex.fantasy.client.FantasyKeys.GUNNER) : "");
    }

    /** Base abilities replaced by an unlocked granted slot, mapped to the granting skill node. */
    private java.util.Map<com.galvomex.fantasy.core.Id, String> replacedBy() {
        java.util.Map<com.galvomex.fantasy.core.Id, String> replaced = new java.util.HashMap<>();
        training().progression().ifPresent(progression -> {
            List<MountProgression.Slot> slots = progression.slots();
            for (int i = 0; i < slots.size(); i++) {
                MountProgression.Slot slot = slots.get(i);
                // Only an unlocked granted slot replaces anything. When two slots replace the same
                // ability, the later one's node is kept.
                if (slot.granted() && slot.replaces().isPresent()
                        && i < mount.abilities().slots().size()
                        && mount.abilities().isUnlocked(i)) {
                    // A granted slot without a node maps to the empty string.
                    replaced.put(slot.replaces().get(), slot.grantNode().orElse(""));
                }
            }
        });
        return replaced;
    }

    /** A skill's display name, or its id when there is no tree. */
    private class_2561 skillName(String node) {
        return training().progression()
            .flatMap(com.galvomex.fantasy.core.progression.MountProgression::tree)
            .map(tree -> class_2561.method_43471(tree.nodeKey(node)))
            .orElseGet(() -> class_2561.method_43470(node));
    }

    /** Whether any seat fires this ability. */
    private boolean seatAbility(AbilitySpec spec) {
        return mount.seats().map(seats -> seats.layout().seats().stream()
            .anyMatch(seat -> seat.ability().filter(spec.id()::equals).isPresent()))
            .orElse(false);
    }

    private void abilityTip(MountProgression.Slot slot, AbilitySpec spec,
            boolean unlocked, java.util.Map<com.galvomex.fantasy.core.Id, String> replaced) {
        tip.title(com.galvomex.fantasy.client.gui.theme.MountIcons.ability(spec),
            MountTraining.abilityName(spec.display()));

        // What it is bound to, its cooldown, and what it does.
        if (spec.key().isPresent()) {
            tip.line(class_2561.method_43469("fantasy.profile.ability.key",
                ProfileText.keyLabel(spec.key().get())), "tooltip");
        } else if (seatAbility(spec)) {
            tip.line(class_2561.method_43469("fantasy.profile.ability.seat",
                MountHud.shortKeyName(com.galvomex.fantasy.client.FantasyKeys.GUNNER)), "tooltip");
        } else {
            tip.line(class_2561.method_43471("fantasy.profile.ability.passive"), "tooltip");
        }
        // A cooldown is only listed for abilities that are fired, by their own key or from a seat.
        if (spec.cooldownTicks() > 0 && (spec.key().isPresent() || seatAbility(spec))) {
            tip.line(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.HOURGLASS),
                class_2561.method_43469("fantasy.profile.ability.cooldown",
                    ProfileText.number(spec.cooldownTicks() / 20.0)), "tooltip");
        }

        // The description, wrapped; skipped when it has no translation.
        String descKey = "ability." + spec.display().namespace() + "."
            + spec.display().path().replace('/', '.') + ".desc";
        // A missing translation falls back to an empty string. Empty lines are filtered out, so an
        // ability without a description adds nothing to the tip.
        tip.lines(ProfileText.wrap(field_22793, class_2561.method_48321(descKey, ""), 180)
            .stream().filter(line -> !line.getString().isEmpty()).toList(), "tooltip_effect");

        // Why it is off, granted, replaced or locked.
        com.galvomex.fantasy.core.progression.ProgressionRules rules = training().rules();
        if (rules.disabledAbilities().contains(slot.base().id())) {
            tip.line(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.CROSS),
                class_2561.method_43471("fantasy.profile.ability.off"), "bad");
        } else if (slot.granted()) {
            tip.line(com.galvomex.fantasy.client.gui.theme.Icon.vanilla("enchanted_book"),
                class_2561.method_43469("fantasy.profile.ability.from_skill",
                    skillName(slot.grantNode().orElse(""))), "tooltip_effect");
        } else if (replaced.containsKey(slot.base().id())) {
            tip.line(com.galvomex.fantasy.client.gui.theme.Icon.vanilla("enchanted_book"),
                class_2561.method_43469("fantasy.profile.ability.replaced_by",
                    skillName(replaced.get(slot.base().id()))), "tooltip_effect");
        } else if (!unlocked) {
            tip.line(com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.LOCK),
                class_2561.method_43469("fantasy.profile.ability.unlocks_at", slot.base().unlockLevel()), "accent");
        }
    }

    // --- Level road -------------------------------------------------------

    /**
     * The road from level 1 to the cap: progress along it, ticks at the
     * levels that open skill nodes, ability pins at their unlock levels, and
     * a marker at the current level.
     */
    private void drawLevelRoad(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int mx, int my) {
        MountTraining training = training();
        int max = training.maxLevel();
        // A cap of 1 or below would make the road's divisions by (max − 1) divide by zero, so no
        // road is drawn.
        if (max <= 1 || training.progression().isEmpty()) {
            return;
        }
        class_2561 last = class_2561.method_43470(String.valueOf(max));
        int x0 = left + 16;
        // Ends where the cap number begins.
        int x1 = left + W - 8 - p.width("dim", last) - 3;
        int y = top + ROAD_Y;
        // Progress counts whole levels past the first plus the share of the current one. Level 5
        // of 20 with half its XP gives 4.5 / 19 ≈ 0.24 of the road. At the cap the XP share is 0.
        double progress = (training.level() - 1) + (training.xpForNextLevel() > 0
            ? (double) training.xpIntoLevel() / training.xpForNextLevel() : 0.0);
        bar(p, "road_track", "road_fill", x0, y, x1 - x0, 4, progress / (max - 1));
        p.text("dim", class_2561.method_43470("1"), left + 8, y - 2);
        p.text("dim", last, x1 + 3, y - 2);

        // The levels above 1 at which skill nodes open.
        List<Integer> skillLevels = new ArrayList<>();
        training.progression().flatMap(MountProgression::tree)
            .ifPresent(tree -> {
                for (SkillNode node : tree.nodes()) {
                    // Each level gets one tick, however many nodes open at it. Level 1 is left out
                    // because it sits at the road's start.
                    if (node.level() > 1 && !skillLevels.contains(node.level())) {
                        skillLevels.add(node.level());
                    }
                }
            });
        boolean hovered = false;
        if (training.rules().usesSkills()) {
            for (int level : skillLevels) {
                int tx = roadX(level, max, x0, x1);
                boolean reached = training.level() >= level;
                p.skin(reached ? "road_tier.lit" : "road_tier", tx - 1, y + 1, 3, 2);
                // Only the first mark under the pointer adds a tip line, so overlapping marks
                // never stack their tips.
                if (!hovered && Math.abs(mx - tx) <= 2 && my >= y - 1 && my <= y + 5) {
                    tip.line(class_2561.method_43469("fantasy.profile.road.skills", level),
                        "tooltip_effect");
                    hovered = true;
                }
            }
        }
        // Abilities are pinned at their unlock level. Granted ones are skipped,
        // since their level depends on the skill chosen.
        int lastRight = Integer.MIN_VALUE;
        if (training.rules().locksByLevel()) {
            java.util.Map<com.galvomex.fantasy.core.Id, String> replaced = replacedBy();

            List<AbilitySpec> pins = new ArrayList<>();
            for (MountProgression.Slot slot
                    : training.progression().get().slots()) {
                AbilitySpec base = slot.base();
                if (slot.granted() || !base.ability().listed()
                        || base.unlockLevel() <= 1
                        || training.rules().disabledAbilities().contains(base.id())
                        || replaced.containsKey(base.id())) {
                    continue;
                }
                pins.add(base);
            }
            // Left to right, so overlapping pins can be pushed right.
            pins.sort(java.util.Comparator.comparingInt(AbilitySpec::unlockLevel));
            for (AbilitySpec base : pins) {
                // The stem stays at the exact level, while the pin itself may shift.
                int tx = roadX(base.unlockLevel(), max, x0, x1);
                // Pins at nearby levels slide right instead of overlapping; the
                // stem still marks the level itself.
                int px = Math.max(tx - 9, lastRight + 1);
                // Pins are kept from running past the road's end, even if that makes them overlap
                // there. Pins at x 100 and 104 land at 91 and then 110, one pixel past the first.
                px = Math.min(px, x1 - 18);
                lastRight = px + 18;
                boolean reached = training.level() >= base.unlockLevel();
                p.skin(reached ? "road_stem.lit" : "road_stem", tx, y - 3, 1, 3);
                p.skin(reached ? "socket.lit" : "socket", px, y - 21, 18, 18);
                com.galvomex.fantasy.client.gui.theme.MountIcons.ability(base)
                    .draw(p, px + 1, y - 20);
                // The unlock level over the icon, and a lock overlay until reached.
                int pinX = px;
                class_2561 level = class_2561.method_43470(String.valueOf(base.unlockLevel()));
                p.canvas().inFrontOfItem(() -> {
                if (!reached) {
                    p.skin("socket_overlay", pinX, y - 21, 18, 18, p.color("locked_overlay"));
                }
                p.textRight("pin", level, pinX + 18, y - 12);
                });

                if (!hovered && ThemePainter.inside(mx, my, px, y - 21, 18, 18)) {
                    tip.title(com.galvomex.fantasy.client.gui.theme.MountIcons.ability(base),
                        MountTraining.abilityName(base.display()));
                    tip.line(reached ? com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.CHECK)
                        : com.galvomex.fantasy.client.gui.theme.Icon.of(UiIcon.LOCK),
                        class_2561.method_43469("fantasy.profile.road.unlock",
                            base.unlockLevel(), MountTraining.abilityName(base.display())),
                        reached ? "good" : "tooltip");
                    hovered = true;
                }
            }
        }
        // A small triangle under the road at the current level.
        int here = roadX(training.level(), max, x0, x1);
        int color = p.color("here");
        // The three fills are 1, 3 and 5 pixels wide, centred on the level's position.
        p.canvas().fill(here, y + 5, here + 1, y + 6, color);
        p.canvas().fill(here - 1, y + 6, here + 2, y + 7, color);
        p.canvas().fill(here - 2, y + 7, here + 3, y + 8, color);
        // Any point on the road names its level and the total XP for it.
        if (!hovered && mx >= x0 && mx <= x1
                && my >= y - 1 && my <= y + 8) {
            // This inverts roadX, rounding to the nearest level. Any point on the road maps to a
            // level from 1 to the cap.
            int level = 1 + (int) Math.round(
                (double) (mx - x0) / (x1 - x0) * (max - 1));
            tip.line(class_2561.method_43469("fantasy.profile.road.level",
                level, grouped(training.progression()
                    .map(progression -> progression.curve().totalFor(level))
                    .orElse(0L))), "tooltip");
        }
    }

    /** A level's x position on the road. */
    private static int roadX(int level, int max, int x0, int x1) {
        // Level 1 maps to x0 and the cap to x1, with the levels between spread evenly and rounded.
        return x0 + (int) Math.round((double) (x1 - x0) * (level - 1) / (max - 1));
    }

	// --- Skill page -------------------------------------------------------

    private void drawSkills(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int mx, int my, float partialTick) {
        MountTraining training = training();
        int x = left;
        int y = top;

        p.medal(x + 4, y + 3, 24, String.valueOf(training.level()));
        p.text("title", p.fit("title",
            class_2561.method_43470(mount.method_5476().getString()), 176), x + 34, y + 6);

        if (treeView == null || !training.rules().usesSkills()) {
            class_2561 why = !training.rules().enabled()
                ? class_2561.method_43471("fantasy.profile.disabled")
                : !training.rules().skillTrees()
                    ? class_2561.method_43471("fantasy.profile.trees_off")
                    : class_2561.method_43471("fantasy.profile.no_tree");
            p.text("dim", why, x + 8, y + 40);
            return;
        }

        Optional<MountProgression> bound = training.progression();
        if (bound.isEmpty()) {
            return;
        }
        MountProgression progression = bound.get();
        int earned = progression.pointsEarned(training.level());
        int picked = pickedPoints();
        // The remaining count is read against the plan, so it drops as points are picked.
        int remaining = progression.pointsAvailable(training.level(), planned());
        p.icon(UiIcon.GEM_SMALL, x + 34, y + 17);
        int px = x + 46;
        px += p.text(remaining > 0 ? "accent" : "dim",
            class_2561.method_43469(remaining == 1
                ? "fantasy.profile.point_short" : "fantasy.profile.points_short",
                remaining), px, y + 18) + 6;
        if (picked > 0) {
            p.text("picked", class_2561.method_43469("fantasy.skill.picked_short", picked),
                px, y + 18);
        }
        if (ThemePainter.inside(mx, my, x + 34, y + 16, 160, 11)) {
            // The spent figure is what is earned minus what is still available on the learned
            // skills. Picks do not count toward it.
            tip.line(class_2561.method_43469("fantasy.skill.points_tooltip",
                earned, earned - training.pointsAvailable()));
            if (picked > 0) {
                tip.line(class_2561.method_43469("fantasy.skill.points_picked_tooltip",
                    picked), "tooltip_effect");
            }
        }

        // The tree, drawn against the learned skills and the plan.
        SkillAllocation planned = planned();
        SkillNode hovered = treeView.nodeAt(mx, my);
        treeView.draw(p, training.skills(), planned,
            node -> training.check(node.id(), planned), selected,
            hovered == null ? null : hovered.id(),
            mount.field_6012 + partialTick);

        if (hovered != null) {
            nodeTip(hovered);
        }

        // The selected node's card in the side column, above the buttons.
        int cardX = x + SIDE_X;
        drawNodeCard(p, cardX, y + TREE_Y, SIDE_W,
            y + H - 8 - 14 - 18 - 14, mx, my);
        // What a reset or respec would do, just above the learn button.
        drawResetStatus(p, cardX, y + H - 8 - 14 - 18 - 11, SIDE_W, mx, my);
    }

    /**
     * The card for a node - shared with its tooltip, so the two can never
     * answer differently about the same node.
     */
    private SkillCard card() {
        MountTraining training = training();
        SkillAllocation planned = planned();
        // Points left are counted against the plan, the same way the skills header counts them.
        int left = training.progression()
            .map(pr -> pr.pointsAvailable(training.level(), planned)).orElse(0);
        // Non-owners get no readiness check, and the card is built from the same values the header
        // and buttons read.
        return new SkillCard(treeView.tree(), treeView, training.skills(), planned,
            training.level(), left, mount.abilities().slots(),
            // Readiness as the planned tree answers it, and only for the owner.
            owner() ? this::shownCheck : null, mayUnlearn());
    }

    private void drawNodeCard(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y,
            int w, int bottom, int mx, int my) {
        SkillNode node = selectedNode();
        if (node == null) {
            int ty = y + 2;
            // The wrapped hint is cached per width. clearText drops it along with the other cached
            // text.
            for (class_5481 line : wrapped.computeIfAbsent("select|" + w,
                    key -> field_22793.method_1728(
                        class_2561.method_43471("fantasy.skill.select"), w))) {
                p.line("dim", line, x, ty);
                ty += 9;
            }
            return;
        }
        card().draw(p, node, x, y, w, bottom, mx, my, tip, wrapped);
    }

    /**
     * One status line about undoing skills: the points a save would free, a
     * ready reset, or the respec wait. Says nothing when none applies.
     */
    private void drawResetStatus(com.galvomex.fantasy.client.gui.theme.ThemePainter p, int x, int y,
            int w, int mx, int my) {
        MountTraining training = training();
        boolean hovered = ThemePainter.inside(mx, my, x, y - 1, w, 10);
        int freed = freedPoints();
        // The status gives only the first case that applies: freed points, then a ready reset,
        // then the respec wait.
        if (freed > 0) {
            p.text("bad", p.fit("bad",
                class_2561.method_43469("fantasy.skill.freed_short", freed), w), x, y);
            if (hovered) {
                tip.line(class_2561.method_43469(
                    "fantasy.skill.points_freed_tooltip", freed));
            }
            return;
        }
        // A ready reset is reported without a tip. The respec status is only reached when no reset
        // is ready.
        if (training.resetReady()) {
            p.text("good", p.fit("good",
                class_2561.method_43471("fantasy.skill.reset_ready_short"), w), x, y);
            return;
        }
        // The respec line is only for the owner, where respecs are on and something is learned.
        if (owner() && training.resetMode().respecs() && !training.skills().isEmpty()) {
            long wait = training.respecWait();
            class_2561 line = wait > 0L
                ? class_2561.method_43469("fantasy.skill.respec_wait_short",
                    MountTraining.clock(wait))
                : class_2561.method_43471("fantasy.skill.respec_ready_short");
            String role = wait > 0L ? "bad" : "good";
            p.text(role, p.fit(role, line, w), x, y);
            if (hovered) {
                long cooldown = FantasyConfigs.respecCooldownTicks();
                tip.line(cooldown > 0L
                    ? class_2561.method_43469("fantasy.skill.respec_tooltip",
                        MountTraining.clock(cooldown))
                    : class_2561.method_43471("fantasy.skill.respec_tooltip_free"));
            }
        }
    }

    /** Clears the text caches when anything they were built from has changed. */
    private void checkText() {
        MountTraining training = training();
        // Arrays.asList is used because it accepts nulls, and an absent progression or loadout
        // becomes null here. The flight speed setting is included because the flight row is capped
        // by it.
        List<Object> state = java.util.Arrays.asList(training.skills(),
            planned(), training.pointsAvailable(), training.level(),
            training.rules(), training.progression().orElse(null),
            training.loadout().orElse(null), mount.baseStats(),
            mount.movementSpec(), FantasyConfigs.RULES.flightMaxSpeed(), mayUnlearn());
        // Any difference in these values, including the plan, drops every cached wrap and the stat
        // rows together.
        if (!state.equals(textState)) {
            textState = state;
            clearText();
        }
    }

    private void clearText() {
        // Dropping shownStats makes the next drawStats rebuild and resort the grid from the
        // current values.
        wrapped.clear();
        shownStats = null;
    }

    private void nodeTip(SkillNode node) {
        card().tip(tip, node, field_22793);
    }

}
