package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.progression.Companionship;
import com.galvomex.fantasy.core.progression.Loadout;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.progression.ProgressionRules;
import com.galvomex.fantasy.core.progression.ProgressionState;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillResetMode;
import com.galvomex.fantasy.core.progression.UnlockCheck;
import com.galvomex.fantasy.core.progression.XpLedger;
import com.galvomex.fantasy.core.progression.XpSource;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.registry.ModSounds;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

/**
 * The XP, skill tree and companionship model of one mount.
 *
 * <p>It holds the training operations — XP awards, level-ups and their messages, learning,
 * respecs and resets, the feeding of tonic and bond items — plus the save and sync mapping.</p>
 */
public final class MountTraining {

    /** The reset-tonic items. */
    public static final Id RESET_ITEMS = Id.fantasy("skill_reset_items");
    /** Interaction reach. */
    static final double REACH = 8.0D;
    /** Entity event: level-up. */
    static final byte LEVEL_UP_EVENT = 100;
    /** Entity event: bond. */
    static final byte BOND_EVENT = 103;
    /** Ticks between XP syncs. */
    private static final int XP_SYNC_TICKS = 20;
    /** Ticks between rules re-checks, so a config edit takes effect without a reload. */
    private static final int RULES_CHECK_TICKS = 100;
    /** The keys this class persists; any others are preserved untouched. */
    public static final Set<String> SAVE_KEYS = Set.of("Xp", "Skills", "ResetReady", "LastRespec",
            "RefundNotice", "CompanyTime", "CompanyTogether", "XpCaps");

    private static final String CAPS_KEY = "XpCaps";

    private final FantasyBeast mount;
    private final ProgressionState state = new ProgressionState();
    private final XpLedger ledger = new XpLedger();
    private final Companionship company = new Companionship();

    private MountProgression progression;
    private ProgressionRules rules = ProgressionRules.DEFAULT;
    private Loadout loadout;
    /**
     * -1 means "never synced". Only syncXp updates it, so serverTick compares against the last XP
     * sent by syncXp.
     */
    private long syncedXp = -1;

    /** Server-only: the position of the previous distance sample, for XP from covered ground. */
    private class_243 lastPos;
    /** Client-side: synced progression arrived and is applied on the next tick. */
    private boolean syncPending;
    /** Server-only: saved skills not yet refitted against the tree. */
    private boolean checkSaved;
    /** A mount tamed before mount levels, promoted to its veteran level once progression is bound. */
    private boolean veteran;
    /** Saved health to restore once the loadout exists (see {@link #restorePendingHealth()}). */
    private float pendingHealth = -1;
    /** Server-only: saved skills were refunded, so the owner is told (see {@link #tellRefund}). */
    private boolean refundNotice;
    /** Save keys this class doesn't know — kept and written back untouched. */
    private class_2487 preservedKeys = new class_2487();

    MountTraining(FantasyBeast mount) {
        this.mount = mount;
    }

    public Optional<MountProgression> progression() {
        return Optional.ofNullable(progression);
    }

    public Optional<Loadout> loadout() {
        return Optional.ofNullable(loadout);
    }

    /** 1-based level; 1 without progression. */
    public int level() {
        return progression == null ? 1 : state.level(progression);
    }

    /** Whether progression and loadout exist and no synced state is waiting to be applied. */
    public boolean settled() {
        return progression != null && loadout != null && !syncPending;
    }

    public int maxLevel() {
        return progression == null ? 1 : progression.maxLevel();
    }

    /** Whether the mount has reached the top of its level curve. */
    public boolean atHighestLevel() {
        // A curve whose max level is 1 never counts as the top, so such a mount is never mastered.
        return progression != null && progression.maxLevel() > 1 && level() >= progression.maxLevel();
    }

    public long xp() {
        return state.xp();
    }

    /** Takes a percentage share of the level's XP, then syncs; returns the XP taken. */
    public long loseLevelShare(int percent) {
        if (progression == null) return 0L;
        long lost = state.loseLevelShare(percent, progression);
        // Syncs only when XP was actually taken.
        if (lost > 0L) syncXp();
        return lost;
    }

    /** XP already past the current level's floor, for the level-up progress bar. */
    public long xpIntoLevel() {
        return progression == null ? 0 : progression.curve().xpIntoLevel(state.xp(), progression.maxLevel());
    }

    /** The whole XP span of the current level, or 0 at the cap. */
    public long xpForNextLevel() {
        int level = level();
        return progression == null || level >= progression.maxLevel()
                ? 0 : progression.curve().xpToNext(level);
    }

    public SkillAllocation skills() {
        return state.skills();
    }

    public Companionship company() {
        return company;
    }

    public XpLedger ledger() {
        return ledger;
    }

    public boolean resetReady() {
        return state.resetReady();
    }

    /** The configured skill reset mode. */
    public SkillResetMode resetMode() {
        return FantasyConfigs.skillResetMode();
    }

    /** Ticks until the next respec, or {@code 0} when one is available now. */
    public long respecWait() {
        return state.respecWait(mount.method_73183().method_75260(), FantasyConfigs.respecCooldownTicks());
    }

    /** Whether a respec is permitted right now. */
    public boolean mayRespec() {
        return resetMode().respecs() && respecWait() == 0;
    }

    /** A tick count as {@code m:ss}/{@code h:mm:ss} for the pacing messages. */
    public static String clock(long ticks) {
        // Rounds up to whole seconds, and negative ticks count as zero. For example, 21 ticks
        // gives 2 s, shown as "0:02", and 72000 ticks gives "1:00:00".
        long total = (Math.max(0, ticks) + 19) / 20;
        long hours = total / 3600;
        return hours > 0
                ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, (total / 60) % 60, total % 60)
                : String.format(java.util.Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /** Unspent skill points. */
    public int pointsAvailable() {
        return progression == null ? 0 : progression.pointsAvailable(level(), state.skills());
    }

    public ProgressionRules rules() {
        return rules;
    }

    /** Whether the owned skills satisfy a node. */
    public UnlockCheck check(String node) {
        return check(node, state.skills());
    }

    /** Whether a planned allocation would learn the node. */
    public UnlockCheck check(String node, SkillAllocation planned) {
        if (progression == null || !rules.usesSkills()) return UnlockCheck.NO_TREE;
        return progression.check(node, level(), planned);
    }

    // --- setup ----------------------------------------------------------------------------

    /** Binds the definition's progression and, on the server, fits the skills to the current tree. */
    void bind(MountDefinition definition) {
        progression = definition.progression();
        rules = FantasyConfigs.progressionRules(mount.mountType());
        boolean server = !mount.method_73183().method_8608();
        // When the new loadout changes max health, health keeps its ratio to it.
        float maxBefore = mount.method_6063();
        float healthBefore = mount.method_6032();
        if (server) {
            promoteVeteran();
            fitSkills();
        }
        refresh();
        if (server && pendingHealth <= 0f && maxBefore > 0f && healthBefore > 0f) {
            float maxAfter = mount.method_6063();
            if (maxAfter != maxBefore) {
                mount.method_6033(Math.min(maxAfter, healthBefore * maxAfter / maxBefore));
            }
        }
        restorePendingHealth();
    }

    /** Re-applies the loadout from the current state — after any change that affects the build. */
    void refresh() {
        if (progression == null) return;
        loadout = progression.loadout(level(),
                progression.sanitize(state.skills(), level()), rules, mount.season());
        // Combinations that couldn't be applied fall back to the ability or movement as defined.
        for (String conflict : progression.takeFailures()) {
            Fantasy.LOGGER.error("A skill combination of {} couldn't be applied, so it uses its ability or movement as defined: {}",
                    mount.mountType().id(), conflict);
        }
        mount.installLoadout(loadout);
    }

    /** Server-only: refunds stored ranks that no longer fit the skill tree. */
    private void fitSkills() {
        // Captured before fitTree changes the state, for the before/after log line.
        SkillAllocation before = state.skills();
        // checkSaved is cleared on both paths, so the saved skills are refitted only once per
        // load.
        if (progression == null || !state.fitTree(progression)) {
            checkSaved = false;
            return;
        }
        Fantasy.LOGGER.info("Refunded skills of {} {} that no longer fit its skill tree: {} -> {}",
                mount.mountType().id(), mount.method_5667(), before.encode(), state.skills().encode());
        // Only a tame mount has an owner to tell.
        refundNotice |= mount.isTame();
        syncSkills();
        checkSaved = false;
    }

    /** Applies the save migrations to the saved ranks. */
    private SkillAllocation migrated(SkillAllocation saved) {
        SkillAllocation now = Migrations.current().skills(mount.mountType().id(), saved);
        // An identity comparison: a different instance means the migrations renamed or removed
        // something.
        if (now != saved) {
            Fantasy.LOGGER.info("Skills of {} {} renamed or removed by this update: {} -> {}",
                    mount.mountType().id(), mount.method_5667(), saved.encode(), now.encode());
            // A saved node without a mapping was removed.
            boolean refunded = saved.ranks().keySet().stream()
                    .anyMatch(node -> Migrations.current().map(mount.mountType().id(), SaveMigrations.Kind.SKILL, node).isEmpty());
            refundNotice |= refunded && mount.isTame();
        }
        return now;
    }

    public boolean refundNoticePending() {
        return refundNotice;
    }

    /** Server-only: tells the online owner that skills were refunded. */
    private void tellRefund(class_3218 level) {
        // Checked once every 20 ticks with a per-mount offset. The notice stays pending until the
        // owner is online, and is dropped if the mount is no longer tame.
        if (!refundNotice || (mount.field_6012 + mount.method_5628()) % 20 != 0) return;
        if (!mount.isTame()) {
            refundNotice = false;
            return;
        }
        // A lookup that finds no online player maps to an empty Optional.
        var owner = mount.ownerUuid().map(uuid -> level.method_8503().method_3760().method_14602(uuid));
        if (owner.isPresent()) {
            owner.get().method_64398(class_2561.method_43469("fantasy.save.skills_refunded", mount.method_5476())
                    .method_27692(class_124.field_1065));
            refundNotice = false;
        }
    }

    // --- server tick ----------------------------------------------------------------------

    void serverTick(class_3218 level) {
        if (progression == null) return;
        if (checkSaved) {
            promoteVeteran();
            fitSkills();
            refresh();
            restorePendingHealth(); // the refit may have changed max health; restore the saved amount
        }
        checkRules();
        tellRefund(level);
        trackTravel();
        // Runs every 600 ticks, offset by a per-mount value so mounts don't all update on the same
        // tick. The owner counts as near within 24 blocks, compared squared.
        if ((mount.field_6012 + mount.method_5628()) % 600 == 0 && mount.isTame()) {
            boolean near = mount.ownerUuid()
                    .map(level::method_18470)
                    .filter(owner -> owner.method_5858(mount) <= 24.0 * 24.0)
                    .isPresent();
            // Company time counts while the owner is near or the mount is following here, but the
            // XP award needs the owner near.
            company.update(level.method_75260(), near || mount.followTargetHere());
            if (near) award(XpSource.NEAR_OWNER, 2.0);
        }
        // Sends XP at most once per XP_SYNC_TICKS, and only when it changed. A syncedXp below zero
        // means nothing was sent yet, so the first sync doesn't wait for the boundary.
        if (syncedXp != state.xp() && (mount.field_6012 % XP_SYNC_TICKS == 0 || syncedXp < 0)) {
            syncXp();
        }
    }

    /** XP from covered ground, ridden or following. */
    private void trackTravel() {
        class_243 pos = mount.method_73189();
        class_243 previous = lastPos;
        // The baseline moves every tick, even untamed or without a previous sample, so distance
        // never piles up across skipped ticks.
        lastPos = pos;
        if (previous == null || !mount.isTame()) return;
        double moved = pos.method_1022(previous);
        // More than 4 blocks in one tick is treated as a teleport.
        if (moved <= 0.001 || moved > 4.0) return; // standing still or teleported: no xp
        if (mount.method_5642() instanceof class_1657) {
            // Only actual steering by the rider counts, not drift.
            if (!mount.driverSteering() || moved < 0.1) return;
            // A steered ride earns a flat amount per tick, whatever the speed. Following earns by
            // distance: 1 XP per 10 blocks, so 0.3 blocks a tick gives 0.03.
            award(XpSource.RIDDEN, 0.075);
        } else if (mount.followTargetHere()) {
            award(XpSource.FOLLOWED, moved / 10.0);
        }
    }

    void clientTick() {
        if (syncPending && progression != null) {
            syncPending = false;
            applySynced();
        }
        // The client polls the rules too, so its loadout follows config edits.
        if (progression != null) checkRules();
    }

    /** Applies edited rules without waiting for a relog. */
    private void checkRules() {
        // Uses world time plus a per-mount offset, every RULES_CHECK_TICKS. The loadout is rebuilt
        // only when the rules actually differ.
        if ((mount.method_73183().method_75260() + mount.method_5628()) % RULES_CHECK_TICKS == 0L) {
            ProgressionRules current = FantasyConfigs.progressionRules(mount.mountType());
            if (!current.equals(rules)) {
                rules = current;
                refresh();
            }
        }
    }

    // --- awards ---------------------------------------------------------------------------

    void onAbilityUsed(AbilitySpec ability) {
        award(XpSource.ABILITY, XpSource.abilityXp(ability.cooldownTicks()));
    }

    void onDamageDealt(float amount) {
        award(XpSource.COMBAT, Math.min(10.0, amount * 1.5));
    }

    void onFed() {
        award(XpSource.FED, 3.0);
    }

    void onBred() {
        award(XpSource.BRED, 25.0);
    }

    void onTended() {
        award(XpSource.TENDED, 2.0);
    }

    private void award(XpSource source, double amount) {
        // Untamed mounts, disabled rules and the client never earn. Only the server adds XP, which
        // then reaches the client through the sync.
        if (progression == null || !mount.isTame() || !rules.enabled() || mount.method_73183().method_8608()) return;
        // Company-sourced XP scales with the companionship rate before the ledger applies its
        // caps, scale and multiplier.
        if (source.company()) amount *= company.rate();
        int granted = ledger.award(source, amount, FantasyConfigs.xpScale(source),
                FantasyConfigs.xpMultiplier(), mount.method_73183().method_75260());
        if (granted > 0) addXp(granted);
    }

    /** Adds Mount XP; crossing a threshold levels up immediately. */
    public void addXp(long amount) {
        if (progression == null) return;
        // A jump over several levels is announced once, covering the whole range.
        int before = state.addXp(amount, progression);
        int after = level();
        if (after > before) onLevelUp(before, after);
    }

    /** Sets the level outright, announcing any level-up it causes. */
    public void setLevel(int level) {
        if (progression == null) return;
        int before = level();
        state.setLevel(level, progression);
        // Prune skills the new level no longer supports.
        if (state.sanitize(progression)) {
            syncSkills();
        }
        // onLevelUp already refreshes and syncs XP, so only a drop or an unchanged level needs it
        // here.
        if (level() > before) {
            onLevelUp(before, level());
        } else {
            refresh();
            syncXp();
        }
    }

    /** Refunds every learned skill — the level and its XP are kept. */
    public void clearSkills() {
        state.clearSkills();
        refresh();
        syncSkills();
    }

    private void onLevelUp(int before, int after) {
        // Max health is captured before refresh() so the heal equals exactly the max health
        // gained. A dead mount isn't healed.
        float oldMax = mount.method_6063();
        refresh();
        syncXp();
        if (mount.method_6063() > oldMax && mount.method_5805()) {
            mount.method_6025(mount.method_6063() - oldMax); // heal by the max health gained
        }
        mount.method_73183().method_8421(mount, LEVEL_UP_EVENT);
        mount.method_5783(ModSounds.MILESTONE_LEVEL_UP.get(), 0.8f, 0.9f + mount.method_59922().method_43057() * 0.2f);
        // Messages go only to an online owner on a server world. The sound and entity event run on
        // either side.
        if (!(mount.method_73183() instanceof class_3218 level)) return;
        Optional<class_3222> owner = mount.ownerUuid()
                .map(level.method_8503().method_3760()::method_14602);
        if (owner.isEmpty()) return;
        class_3222 player = owner.get();
        // Points earned by this jump. Text about points appears only when skills are in use and a
        // tree exists.
        int gained = progression.pointsEarned(after) - progression.pointsEarned(before);
        class_2561 name = mount.method_5476();
        class_2561 message = class_2561.method_43469("fantasy.progression.level_up", name, after)
                .method_27692(class_124.field_1065);
        if (gained > 0 && rules.usesSkills() && progression.tree().isPresent()) {
            message = message.method_27661()
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(class_2561.method_43469(gained == 1 ? "fantasy.progression.point"
                            : "fantasy.progression.points", gained).method_27692(class_124.field_1054));
        }
        player.method_64398(message);
        for (AbilitySpec spec : unlockedBetween(before, after)) {
            player.method_64398(class_2561.method_43469("fantasy.progression.unlocked",
                    abilityName(spec.display()).method_27692(class_124.field_1075))
                    .method_27692(class_124.field_1080));
        }
        // Reaching the highest level counts as mastery.
        if (atHighestLevel()) Discovery.onMastered(player, mount.mountType());
    }

    /** The level-locked abilities whose unlock level this jump crossed. */
    private List<AbilitySpec> unlockedBetween(int before, int after) {
        List<AbilitySpec> gained = new ArrayList<>();
        if (!rules.locksByLevel()) return gained;
        for (MountProgression.Slot slot : progression.slots()) {
            int unlock = slot.base().unlockLevel();
            // Counts unlock levels in the half-open range (before, after]. For example, a jump
            // from 3 to 5 announces abilities unlocking at 4 and 5 but not 3. Granted slots and
            // disabled abilities are never announced.
            if (!slot.granted() && unlock > before && unlock <= after
                    && !rules.disabledAbilities().contains(slot.base().id())) {
                gained.add(slot.base());
            }
        }
        return gained;
    }

    /** An ability's translated display name (its {@code ability.<namespace>.<path>} key, '/' as '.'). */
    public static class_5250 abilityName(Id display) {
        return class_2561.method_43471("ability." + display.namespace() + "." + display.path().replace('/', '.'));
    }

    // --- skills ---------------------------------------------------------------------------

    /** Whether the player may operate the training screen right now. */
    public boolean mayTrain(class_1657 player) {
        return mount.method_5805() && mount.isTame() && !player.method_7325() && mount.isOwner(player)
                && withinReach(player);
    }

    /** Riding the mount, or within {@link #REACH} of it. */
    public boolean withinReach(class_1657 player) {
        // Compares squared distance: 8 blocks of reach is 64.
        return mount.method_5626(player) || player.method_5858(mount) <= REACH * REACH;
    }

    /** Server-only: learns the given ranks; a failed check shows its reason instead. */
    void learn(class_3222 player, SkillAllocation ranks) {
        if (progression == null || !mayTrain(player) || ranks.isEmpty()) return;
        if (!rules.usesSkills()) {
            Players.actionBar(player, class_2561.method_43471(UnlockCheck.NO_TREE.translationKey()));
            return;
        }
        UnlockCheck result = state.learnAll(ranks, progression);
        if (result != UnlockCheck.OK) {
            Players.actionBar(player, class_2561.method_43471(result.translationKey()));
            return;
        }
        refresh();
        syncSkills();
        mount.method_5783(ModSounds.MILESTONE_SKILL_LEARNED.get(), 0.8f, 1.1f);
        if (ranks.ranks().size() > 1) {
            Players.actionBar(player, class_2561.method_43469("fantasy.skill.learned_many", ranks.ranks().size()));
            return;
        }
        // Exactly one node was learned here; its message shows rank/max only for nodes with more
        // than one rank.
        String node = ranks.ranks().keySet().iterator().next();
        SkillNode learned = progression.tree().flatMap(tree -> tree.node(node)).orElseThrow();
        class_2561 name = class_2561.method_43471(progression.tree().get().nodeKey(node));
        Players.actionBar(player, learned.maxRank() > 1
                ? class_2561.method_43469("fantasy.skill.learned_rank", name, state.skills().rank(node), learned.maxRank())
                : class_2561.method_43469("fantasy.skill.learned", name));
    }

    /**
     * Server-only: changes the allocation to the target. A target that only adds ranks is learned;
     * anything else is a respec, refused while respecs are off or on cooldown.
     */
    void respec(class_3222 player, SkillAllocation draft) {
        if (progression == null || !mayTrain(player)) return;
        if (!rules.usesSkills()) {
            Players.actionBar(player, class_2561.method_43471(UnlockCheck.NO_TREE.translationKey()));
            return;
        }
        // A draft that only adds ranks is plain learning: the respec mode and the cooldown don't
        // apply to it.
        if (draft.covers(state.skills())) {
            SkillAllocation delta = draft.minus(state.skills());
            if (!delta.isEmpty()) learn(player, delta);
            return;
        }
        // The mode is checked before the cooldown, so with respecs off the player sees that
        // message, not a wait.
        if (!resetMode().respecs()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.respec_off"));
            return;
        }
        long wait = respecWait();
        if (wait > 0) {
            Players.actionBar(player, class_2561.method_43469("fantasy.skill.respec_wait", clock(wait)));
            return;
        }
        UnlockCheck result = state.respec(draft, progression, mount.method_73183().method_75260());
        if (result != UnlockCheck.OK) {
            Players.actionBar(player, class_2561.method_43471(result.translationKey()));
            return;
        }
        refresh();
        syncSkills();
        mount.method_5783(ModSounds.MILESTONE_SKILLS_CHANGED.get(), 0.8f, 1.2f);
        long cooldown = FantasyConfigs.respecCooldownTicks();
        Players.actionBar(player, cooldown > 0
                ? class_2561.method_43469("fantasy.skill.respec_done_wait", clock(cooldown))
                : class_2561.method_43471("fantasy.skill.respec_done"));
    }

    /** Server-only tonic reset: refunds every skill once a tonic has readied it. */
    void reset(class_3222 player) {
        if (progression == null || !mayTrain(player)) return;
        if (!state.reset()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.reset_needs_tonic"));
            return;
        }
        refresh();
        syncSkills();
        mount.method_5783(ModSounds.MILESTONE_SKILLS_CHANGED.get(), 0.8f, 1.2f);
        Players.actionBar(player, class_2561.method_43471("fantasy.skill.reset_done"));
    }

    /** Whether the stack is a reset tonic. */
    static boolean isResetItem(class_1799 stack) {
        return !stack.method_7960() && Lookup.itemIn(stack, RESET_ITEMS);
    }

    /**
     * The tonic's feeding: readies a reset. Only an owned mount with a tree and skills to reset
     * takes it. {@code client} answers the interaction only.
     */
    class_1269 feedResetItem(class_1657 player, class_1799 stack, boolean client) {
        if (client) return class_1269.field_5812;
        if (!mount.isTame() || !mount.isOwner(player)) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.tonic_owner_only"));
            return class_1269.field_21466;
        }
        if (progression == null || progression.tree().isEmpty() || !rules.usesSkills()) {
            Players.actionBar(player, class_2561.method_43471(UnlockCheck.NO_TREE.translationKey()));
            return class_1269.field_21466;
        }
        // With no skills and no reset already readied, the tonic has nothing to do. A readied
        // reset with no skills falls through to the "already" message.
        if (state.skills().isEmpty() && !state.resetReady()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.tonic_nothing"));
            return class_1269.field_21466;
        }
        // readyReset fails when a reset is already readied, so a tonic is never spent twice.
        if (!state.readyReset()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.tonic_already"));
            return class_1269.field_21466;
        }
        // Creative players keep the item.
        if (!player.method_31549().field_7477) stack.method_7934(1);
        syncSkills();
        mount.method_5783(ModSounds.MILESTONE_RENEWAL.get(), 1.0f, 1.0f);
        mount.method_5783(ModSounds.MILESTONE_LEVEL_UP.get(), 0.4f, 1.6f);
        mount.method_73183().method_8421(mount, LEVEL_UP_EVENT);
        Players.actionBar(player, class_2561.method_43471("fantasy.skill.tonic_ready"));
        return class_1269.field_21466;
    }

    // --- bonding item ---------------------------------------------------------------------------

    /**
     * Bond items: each item fed grants the owner's mount {@code xp} training XP. Sneaking feeds the
     * whole stack, but never more than the remaining XP to the highest level needs. {@code client}
     * answers the interaction only; every effect is server-side.
     */
    class_1269 feedBondItem(class_1657 player, class_1799 stack, int xp, boolean client) {
        if (client) return class_1269.field_5812;
        if (!mount.isTame() || !mount.isOwner(player)) {
            Players.actionBar(player, class_2561.method_43471("fantasy.skill.tonic_owner_only"));
            return class_1269.field_21466;
        }
        if (progression == null || !rules.enabled()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.profile.disabled"));
            return class_1269.field_21466;
        }
        int maxLevel = progression.maxLevel();
        if (level() >= maxLevel) {
            Players.actionBar(player, class_2561.method_43469("fantasy.bond.max_level", mount.method_5476()));
            return class_1269.field_21466;
        }
        // The XP still missing to the top level, at least 1, so a sneaking feed never spends more
        // items than the curve can absorb.
        long needed = Math.max(1L, progression.curve().totalFor(maxLevel) - state.xp());
        int count = player.method_21823() ? stack.method_7947() : 1;
        // Rounds the XP still needed up to whole items, caps it at the items offered and uses at
        // least one. For example, 250 XP needed at 100 per item uses 3 items even from a sneaking
        // feed of 64, and one item is always spent below the top level.
        int used = (int) Math.max(1L, Math.min(count, (needed + xp - 1L) / xp));
        if (!player.method_31549().field_7477) stack.method_7934(used);
        long before = state.xp();
        addXp((long) used * xp);
        // Reports the XP the state actually took rather than items times XP, so the message stays
        // right if the gain is clamped.
        long gained = state.xp() - before;
        mount.method_5783(class_3417.field_26980, 1.0f, 1.3f);
        mount.method_73183().method_8421(mount, BOND_EVENT);
        Players.actionBar(player, class_2561.method_43469("fantasy.quest.bond", mount.method_5476(),
                String.format(java.util.Locale.ROOT, "%,d", gained)).method_27692(class_124.field_1060));
        return class_1269.field_21466;
    }

    private void syncXp() {
        syncedXp = state.xp();
        // The synced value is an int, so XP is clamped to Integer.MAX_VALUE rather than wrapping.
        mount.syncProgression((int) Math.min(Integer.MAX_VALUE, state.xp()), state.encodeSynced());
    }

    /** Pushes the XP and the allocation to the synced data. */
    private void syncSkills() {
        // Leaves syncedXp alone, unlike syncXp. The XP sent here is sent again by the next
        // throttled check in serverTick.
        mount.syncProgression((int) Math.min(Integer.MAX_VALUE, state.xp()), state.encodeSynced());
    }

    /** Marks new synced progression to apply on the next client tick. */
    void markSynced() {
        syncPending = true;
    }

    private void applySynced() {
        // -1 when no loadout exists yet, so the first synced state always refreshes.
        int before = loadout == null ? -1 : level();
        SkillAllocation skills = state.skills();
        state.restoreSynced(mount.syncedXp(), mount.syncedSkills());
        if (!state.skills().equals(skills) || level() != before) {
            refresh();
        }
    }

    // --- save and network ----------------------------------------------------------------

    /** XP, skills, companion time and the per-source caps; unknown keys preserved. */
    void save(SaveWriter out) {
        // Preserved keys are written first, so this class's own keys take precedence on a clash.
        Preserved.write(out, preservedKeys);
        out.putInt("Xp", (int) Math.min(Integer.MAX_VALUE, state.xp()));
        out.putString("Skills", state.skills().encode());
        out.putBoolean("ResetReady", state.resetReady());
        // Long.MIN_VALUE means "never". It isn't written, and load's default restores the same
        // value.
        if (state.lastRespec() != Long.MIN_VALUE) out.putLong("LastRespec", state.lastRespec());
        if (refundNotice) out.putBoolean("RefundNotice", true);
        // CompanyTogether is written only alongside CompanyTime, and both are skipped while
        // companionship has never updated.
        if (company.lastUpdate() != Long.MIN_VALUE) {
            out.putLong("CompanyTime", company.lastUpdate());
            out.putLong("CompanyTogether", company.together());
        }
        capsTag().ifPresent(tag -> out.putTag(CAPS_KEY, tag));
    }

    void load(SaveReader in) {
        preservedKeys = Preserved.unknown(in, SAVE_KEYS);
        refundNotice = in.getBoolean("RefundNotice", false);
        // Negative saved XP is clamped to zero. A missing Skills entry decodes from the empty
        // string.
        state.restore(Math.max(0, in.getInt("Xp", 0)),
                migrated(SkillAllocation.decode(in.getString("Skills").orElse(""))),
                in.getBoolean("ResetReady", false), in.getLong("LastRespec", Long.MIN_VALUE));
        company.restore(in.getLong("CompanyTogether", 0L), in.getLong("CompanyTime", Long.MIN_VALUE));
        in.child(CAPS_KEY).ifPresent(caps -> {
            for (XpSource source : XpSource.values()) {
                caps.child(capKey(source)).ifPresent(window -> ledger.restore(source,
                        new XpLedger.Window(window.getLong("Start", 0L), window.getFloat("Earned", 0f))));
            }
        });
        // The saved skills are refitted to the tree on the next server tick.
        checkSaved = true;
        refresh();
        syncSkills();
    }

    /** Marks a mount tamed before mount levels, so it is promoted to its veteran level. */
    void loadVeteran() {
        // Without progression yet, promotion is deferred; the flag stays set until bind or the
        // next server tick.
        veteran = true;
        checkSaved = true;
        promoteVeteran();
        refresh();
        syncSkills();
    }

    /** Raises a veteran mount to its progression's veteran level, once progression is bound. */
    private void promoteVeteran() {
        // Cleared before promoting so it runs only once. It only ever raises the level and never
        // lowers it.
        if (!veteran || progression == null) return;
        veteran = false;
        int keep = progression.veteranLevel();
        if (keep > level()) {
            state.setLevel(keep, progression);
            Fantasy.LOGGER.info("{} {} was tamed before mount levels: it starts at level {} to keep its abilities",
                    mount.mountType().id(), mount.method_5667(), keep);
        }
        syncXp();
    }

    /** Stores saved health to restore once the loadout exists. */
    void restoreHealth(float health) {
        pendingHealth = health;
        if (loadout != null) restorePendingHealth(); // otherwise restored after the first refresh
    }

    /**
     * Restores the pending health, clamped to max health, once the loadout exists; the pending value
     * is cleared either way.
     */
    private void restorePendingHealth() {
        // Pending health at or below zero is never applied, and the value is cleared even when
        // nothing is restored.
        if (pendingHealth > 0f && loadout != null) {
            mount.method_6033(Math.min(pendingHealth, mount.method_6063()));
        }
        pendingHealth = -1f;
    }

    /** The training state as a tag: XP, allocation, companion time and caps; unknown keys preserved. */
    class_2487 toTag() {
        class_2487 tag = preservedKeys.method_10553();
        tag.method_10569("Xp", (int) Math.min(Integer.MAX_VALUE, state.xp()));
        tag.method_10582("Skills", state.skills().encode());
        tag.method_10556("ResetReady", state.resetReady());
        if (state.lastRespec() != Long.MIN_VALUE) tag.method_10544("LastRespec", state.lastRespec());
        if (refundNotice) tag.method_10556("RefundNotice", true);
        if (company.lastUpdate() != Long.MIN_VALUE) {
            tag.method_10544("CompanyTime", company.lastUpdate());
            tag.method_10544("CompanyTogether", company.together());
        }
        capsTag().ifPresent(caps -> tag.method_10566(CAPS_KEY, caps));
        return tag;
    }

    /** The per-source XP cap windows, if any are running. */
    private Optional<class_2487> capsTag() {
        java.util.Map<XpSource, XpLedger.Window> windows = ledger.windows(mount.method_73183().method_75260());
        if (windows.isEmpty()) return Optional.empty();
        class_2487 caps = new class_2487();
        windows.forEach((source, window) -> {
            class_2487 sub = new class_2487();
            sub.method_10544("Start", window.start());
            // Earned is stored as a float, so a window loses precision past float range when saved
            // and reloaded.
            sub.method_10548("Earned", (float) window.earned());
            caps.method_10566(capKey(source), sub);
        });
        return Optional.of(caps);
    }

    private static String capKey(XpSource source) {
        // The lowercase enum name is the save key. Renaming an XpSource constant orphans its saved
        // cap windows.
        return source.name().toLowerCase(java.util.Locale.ROOT);
    }

    void fromTag(class_2487 tag) {
        preservedKeys = Preserved.unknown(tag, SAVE_KEYS);
        // A missing or wrongly typed entry falls back to the same default load uses. This must
        // stay in step with toTag and save.
        refundNotice = tag.method_10580("RefundNotice") instanceof class_2514 notice && Nbt.intValue(notice) != 0;
        int xp = tag.method_10580("Xp") instanceof class_2514 value ? Nbt.intValue(value) : 0;
        String skills = tag.method_10580("Skills") instanceof class_2519 value ? Nbt.stringValue(value) : "";
        boolean reset = tag.method_10580("ResetReady") instanceof class_2514 value && Nbt.intValue(value) != 0;
        long lastRespec = tag.method_10580("LastRespec") instanceof class_2514 value
                ? Nbt.longValue(value) : Long.MIN_VALUE;
        state.restore(Math.max(0, xp), migrated(SkillAllocation.decode(skills)), reset, lastRespec);
        long together = tag.method_10580("CompanyTogether") instanceof class_2514 value ? Nbt.longValue(value) : 0L;
        long lastUpdate = tag.method_10580("CompanyTime") instanceof class_2514 value
                ? Nbt.longValue(value) : Long.MIN_VALUE;
        company.restore(together, lastUpdate);
        if (tag.method_10580(CAPS_KEY) instanceof class_2487 caps) {
            for (XpSource source : XpSource.values()) {
                if (caps.method_10580(capKey(source)) instanceof class_2487 window
                        && window.method_10580("Start") instanceof class_2514 start
                        && window.method_10580("Earned") instanceof class_2514 earned) {
                    ledger.restore(source,
                            new XpLedger.Window(Nbt.longValue(start), Nbt.doubleValue(earned)));
                }
            }
        }
        checkSaved = true;
        refresh();
        syncSkills();
    }
}
