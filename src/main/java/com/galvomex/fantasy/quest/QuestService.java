/*
 * Runs the server half of a quest system: it offers quests, turns game events and periodic checks
 * into objective progress, pays rewards and keeps each client's quest log current. Entry points
 * (login, data reload, discovery, taming, kills, NPC use, journal actions, admin commands) all
 * change a QuestLog and hand the resulting QuestLog.Change to apply. apply saves the store, queues
 * feedback events, releases encounter creatures, pays or owes rewards, and then runs catchUp or
 * pass so newly due quests and newly met objectives follow at once. Per-player state is kept in
 * static maps (ride samples, tracking throttle, queued events, dirty set) and is dropped on
 * logout. onServerTick staggers passes across players, lands delayed tracking changes and then
 * flushes every dirty player through sync.
 */
package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Drops;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.progression.BondItem;
import com.galvomex.fantasy.core.quest.HandIns;
import com.galvomex.fantasy.core.quest.ObjectiveType;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestReward;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.core.quest.QuestTrigger;
import com.galvomex.fantasy.core.quest.QuestWhere;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.encyclopedia.JournalStore;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.QuestNpc;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.save.Migrations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_6025;
import net.minecraft.server.MinecraftServer;

/**
 * Drives the quest system on the server: offers quests, feeds objective
 * progress from game events, pays rewards and keeps the client's quest log
 * current.
 */
public final class QuestService {

    /** How often passive objectives (ride, witness, level, …) are evaluated. */
    public static final int PASS_TICKS = 20;

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private QuestService() {}

    /**
     * These read the server config on each call, so a changed setting takes effect on the next
     * call with nothing cached here.
     */
    public static boolean enabled() { return FantasyConfigs.server().get(FantasySettings.Server.QUESTS_ENABLED); }
    public static boolean encountersEnabled() { return FantasyConfigs.server().get(FantasySettings.Server.QUESTS_ENCOUNTERS); }
    public static boolean lockEncyclopedia() { return FantasyConfigs.server().get(FantasySettings.Server.QUESTS_LOCK_ENCYCLOPEDIA); }

    /** The quest book currently loaded. */
    public static QuestBook book() { return MountData.get(false).quests(); }

    /**
     * The store is looked up through the player's server each time; after editing a log, callers
     * must call store(player).changed() or the edit is not persisted.
     */
    static QuestStore store(class_3222 player) { return QuestStore.get(player.method_51469().method_8503()); }
    /**
     * Integer division turns game time into a whole day number: a time of 50000 gives day 2 and
     * 23999 gives day 0.
     */
    static long day(MinecraftServer server) { return server.method_30002().method_75260() / 24000L; }
    /**
     * Reads the same clock as day, so the day and the tick handed to the log always agree.
     */
    static long gameTime(MinecraftServer server) { return server.method_30002().method_75260(); }

    // ── offering ─────────────────────────────────────────────────────────

    public static void onLogin(class_3222 player) {
        // With quests off the client is still synced, so it gets the disabled flag carried in the
        // payload.
        if (!enabled()) { sync(player); return; }
        QuestLog log = store(player).log(player.method_5667());
        // The log is marked introduced before the quests are offered, so a later login does not
        // offer the introduction again even if an offer is refused.
        if (!log.introduced() && FantasyConfigs.server().get(FantasySettings.Server.QUESTS_INTRODUCTION)) {
            log.markIntroduced();
            store(player).changed();
            // JOIN quests are looked up with no subject, since joining involves no species.
            for (QuestDefinition quest : book().triggeredBy(QuestTrigger.Type.JOIN, Optional.empty())) {
                offer(player, log, quest, Optional.empty());
            }
        }
        // catchUp offers anything already due and runs a pass; sync then sends the result right
        // away instead of waiting for the tick's flush.
        catchUp(player);
        sync(player);
    }

    /** Data was reloaded: fit the player's log to the quest book now loaded. */
    public static void onDataSync(class_3222 player) {
        // Same disabled handling as onLogin: the client is told quests are off and nothing else
        // runs.
        if (!enabled()) { sync(player); return; }
        // Progress must fit the definitions now loaded; quests no longer in the book release their creatures.
        store(player).find(player.method_5667()).ifPresent(log -> {
            MinecraftServer server = player.method_51469().method_8503();
            // edited records whether fit changed the log, so the store is only marked changed when
            // something moved.
            boolean edited = log.fit(book(), Migrations.current());
            List<UUID> freed = log.releaseRemoved(book());
            QuestEncounters.release(server, freed);
            if (edited || !freed.isEmpty()) store(player).changed();
            // The active list is copied because apply can reach catchUp and offer, which start
            // quests and change the list while it is walked.
            for (QuestProgress active : List.copyOf(log.active())) {
                // A quest no longer in the book is skipped here; settle's change goes through
                // apply like any other progress.
                book().get(active.quest()).ifPresent(quest ->
                    apply(player, log, quest, log.settle(quest, day(server), gameTime(server))));
            }
        });
        catchUp(player);
        sync(player);
    }

    /** A mount species was first sighted — offers DISCOVER-triggered quests. */
    public static void onDiscovered(class_3222 player, MountType type) {
        triggered(player, QuestTrigger.Type.DISCOVER, type);
    }

    /** A mount was tamed — offers TAME-triggered quests. */
    public static void onTamed(class_3222 player, MountType type) {
        triggered(player, QuestTrigger.Type.TAME, type);
    }

    /** A witnessed habit — re-evaluates the player's objectives now. */
    public static void onWitnessed(class_3222 player, MountType type, String habit) {
        // Fake players are ignored; the habit is not stored here, because the pass reads witnessed
        // habits from the journal.
        if (!enabled() || !Players.isRealPlayer(player)) return;
        pass(player);
    }

    /**
     * Shared by onDiscovered and onTamed: only quests whose trigger names this kind of event and
     * this species are offered.
     */
    private static void triggered(class_3222 player, QuestTrigger.Type when, MountType type) {
        if (!enabled() || !Players.isRealPlayer(player)) return;
        QuestLog log = store(player).log(player.method_5667());
        // The biome at the player's block position is handed to offer and on to log.start.
        Optional<Id> biome = LevelPlace.biome(player.method_51469(), player.method_24515());
        for (QuestDefinition quest : book().triggeredBy(when, Optional.of(type.id()))) {
            offer(player, log, quest, biome);
        }
        // A pass follows at once so objectives that are already met by the journal count right
        // away.
        pass(player);
    }

    /**
     * Offer every quest that is due by the player's log and journal — not only
     * those the player just did something to trigger.
     */
    static void catchUp(class_3222 player) {
        // Builds the discovered and tamed species sets from the journal; a player with no journal
        // gets two empty sets, so only quests due without them are offered.
        QuestLog log = store(player).log(player.method_5667());
        Optional<RiderJournal> journal = JournalStore.get(player.method_51469().method_8503())
            .find(player.method_5667());
        Set<Id> discovered = new HashSet<>();
        Set<Id> tamed = new HashSet<>();
        // Every journal entry counts as discovered; only entries flagged tamed also join the tamed
        // set.
        journal.ifPresent(j -> j.entries().forEach(entry -> {
            discovered.add(entry.mount());
            if (entry.tamed()) tamed.add(entry.mount());
        }));
        // book().due decides which quests are due from the log and these two sets; each is offered
        // with no biome.
        for (QuestDefinition quest : book().due(log, discovered, tamed)) {
            offer(player, log, quest, Optional.empty());
        }
        pass(player);
    }

    /** Add a quest to the log and announce it; returns whether it was actually offered. */
    static boolean offer(class_3222 player, QuestLog log, QuestDefinition quest, Optional<Id> biome) {
        // Rejections come first and return false with no event: the log must allow starting, and a
        // quest whose giver species is disabled is not offered.
        if (!log.canStart(quest)) return false;
        // A quest with no giver, or a giver id the catalog does not know, resolves to
        // orElse(false) and passes this check.
        if (quest.giver().flatMap(MountCatalog::byId)
                .map(type -> !FantasyConfigs.enabled(type)).orElse(false)) return false;
        MinecraftServer server = player.method_51469().method_8503();
        // start can still refuse; an unchanged result returns false without any event.
        QuestLog.Change change = log.start(quest, day(server), gameTime(server), biome);
        if (!change.changed()) return false;
        // STARTED is queued before apply, so the client sees it ahead of any stage or completion
        // events the start itself produced.
        event(player, new QuestEvent(QuestEvent.Kind.STARTED, quest.id(), 0, -1, 0));
        apply(player, log, quest, change);
        pass(player);
        return true;
    }

    // ── kills (delegate veto) ────────────────────────────────────────────

    public static void onKilled(class_1309 victim, class_1282 source) {
        // Does nothing when the victim's level reports method_8608 or quests are disabled.
        if (victim.method_73183().method_8608() || !enabled()) return;
        class_3222 killer = killer(source, victim);
        // Which stage each quest is on BEFORE the death is handled — so a kill can
        // only advance a quest whose stage didn't move because of it.
        Map<Id, Integer> before = new HashMap<>();
        // Only the killer's log is snapshotted; with no killer the map stays empty and the method
        // returns right after onDeath.
        if (killer != null) {
            store(killer).log(killer.method_5667()).active()
                .forEach(p -> before.put(p.quest(), p.stage()));
        }
        // onDeath runs for every death, credited or not, so encounter bookkeeping does not depend
        // on kill credit.
        QuestEncounters.onDeath(victim, killer);
        // Player victims never give kill credit.
        if (killer == null || victim instanceof class_1657
                // A quest mob belonging to another player gives no kill credit.
                || QuestEncounters.questPlayer(victim).filter(owner -> !owner.equals(killer.method_5667())).isPresent()) return;
        QuestLog log = store(killer).log(killer.method_5667());
        LevelPlace place = LevelPlace.of(killer);
        // Copied because add can finish a quest, and apply then changes the active list.
        for (QuestProgress progress : List.copyOf(log.active())) {
            Optional<QuestDefinition> definition = book().get(progress.quest());
            if (definition.isEmpty()) continue;
            if (progress.setAside()) continue;
            // Integer.valueOf(...).equals handles a missing entry: a quest started during onDeath
            // has no before value, so it gets no credit from this kill.
            if (!Integer.valueOf(progress.stage()).equals(before.get(progress.quest()))) continue;
            // The stage index is clamped to the last stage: a progress stage of 3 on a three-stage
            // quest reads stage 2.
            int stageIndex = Math.min(progress.stage(), definition.get().stages().size() - 1);
            QuestStage stage = definition.get().stage(stageIndex);
            // One kill may credit several objectives, but once the stage moves on
            // the scan stops.
            for (int slot = 0; slot < stage.objectives().size()
                    && log.progress(progress.quest()).map(p -> p.stage() == stageIndex).orElse(false); slot++) {
                QuestObjective objective = stage.objectives().get(slot);
                // An objective is credited only if it is a KILL objective, the victim matches its
                // entities and the killer stands where it asks.
                if (objective.type() == ObjectiveType.KILL
                        && QuestMatch.entity(victim, objective.entities())
                        && objective.where().test(place, definition.get())) {
                    // Each matching objective gains exactly one per kill.
                    add(killer, log, definition.get(), slot, 1);
                }
            }
        }
    }

    /**
     * The direct attacker is tried first, then the entity returned by the victim's method_6124;
     * any result that is not a real player is dropped.
     */
    private static class_3222 killer(class_1282 source, class_1309 victim) {
        class_3222 player = answerable(victim, source.method_5529());
        if (player == null) player = answerable(victim, victim.method_6124());
        return player != null && Players.isRealPlayer(player) ? player : null;
    }

    /**
     * The player behind an attacker: the player itself, the driver of a mount,
     * or the connected owner of a tame beast or pet.
     */
    private static class_3222 answerable(class_1309 victim, class_1297 attacker) {
        // A player attacker is credited directly, and a FantasyBeast whose method_5642 is a player
        // credits that player.
        if (attacker instanceof class_3222 player) return player;
        if (attacker instanceof FantasyBeast mount && mount.method_5642() instanceof class_3222 rider) return rider;

        Optional<UUID> owner = Optional.empty();
        // Without such a player, the owner of a tame FantasyBeast, or the owner WorldActions
        // reports for a class_6025, is used instead.
        if (attacker instanceof FantasyBeast mount) owner = mount.isTame() ? mount.ownerUuid() : Optional.empty();
        else if (attacker instanceof class_6025 pet) owner = WorldActions.ownerOf(pet);

        // The owner counts only while connected; with no server there is no player to credit.
        MinecraftServer server = victim.method_73183().method_8503();
        return server == null ? null
            : owner.flatMap(id -> Players.connected(server, id)).orElse(null);
    }

    // ── progress application ─────────────────────────────────────────────

    static void add(class_3222 player, QuestLog log, QuestDefinition quest, int objective, int amount) {
        // The stage before the change is kept for the PROGRESS event; a quest with no progress
        // reports stage 0.
        MinecraftServer server = player.method_51469().method_8503();
        int before = log.progress(quest.id()).map(QuestProgress::stage).orElse(0);
        QuestLog.Change change = log.add(quest, objective, amount, day(server), gameTime(server));
        progressed(player, log, quest, before, objective, change);
    }

    /**
     * Same as add, but log.set receives an absolute count rather than an increment.
     */
    static void set(class_3222 player, QuestLog log, QuestDefinition quest, int objective, int count) {
        MinecraftServer server = player.method_51469().method_8503();
        int before = log.progress(quest.id()).map(QuestProgress::stage).orElse(0);
        QuestLog.Change change = log.set(quest, objective, count, day(server), gameTime(server));
        progressed(player, log, quest, before, objective, change);
    }

    /**
     * Does nothing for an unchanged result; otherwise it may report the count and always hands the
     * change to apply.
     */
    private static void progressed(class_3222 player, QuestLog log, QuestDefinition quest,
                                   int before, int objective, QuestLog.Change change) {
        if (!change.changed()) return;
        // Only report a raw count when no stage finished: a finished stage gets
        // its own event instead.
        if (change.stagesFinished().isEmpty()) {
            // The count is read after the change, so the event carries the new value for that
            // objective slot.
            int now = log.progress(quest.id()).map(p -> p.count(objective)).orElse(0);
            event(player, new QuestEvent(QuestEvent.Kind.PROGRESS, quest.id(), before, objective, now));
        }
        apply(player, log, quest, change);
    }

    /** Pay out completions, announce finished stages, and release creatures. */
    static void apply(class_3222 player, QuestLog log, QuestDefinition quest, QuestLog.Change change) {
        // An unchanged result is ignored, so callers may pass any change without checking it
        // first.
        if (!change.changed()) return;
        // The new progress lives in the save, so it must be persisted.
        store(player).changed();
        // Marked dirty so the next tick's flush sends the client the updated log.
        markDirty(player);
        // Creatures released by the change are freed before any events or rewards.
        QuestEncounters.release(player.method_51469().method_8503(), change.released());
        for (int stage : change.stagesFinished()) {
            // On completion the last stage gets no STAGE event: with three stages, stage 2 is
            // skipped and the COMPLETED event stands for it.
            if (change.completed() && stage >= quest.stages().size() - 1) continue;
            event(player, new QuestEvent(QuestEvent.Kind.STAGE, quest.id(), stage, -1, 0));
        }
        if (change.completed()) {
            // COMPLETED reports the last stage index, quest.stages().size() - 1.
            event(player, new QuestEvent(QuestEvent.Kind.COMPLETED, quest.id(), quest.stages().size() - 1, -1, 0));
            // A player who can't take rewards now has them owed in the log,
            // unless too many already wait.
            if (canTakeRewards(player)) reward(player, quest);
            else if (!log.oweRewards(quest.id())) Fantasy.LOGGER.warn(
                "Quest {} finished while {} couldn't take its rewards, and too many wait already: they are lost",
                quest.id(), Players.name(player));
            // Successors unlocked by this completion may now be due; offer them.
            catchUp(player);
        } else if (change.moved()) {
            // When a stage moved without finishing the quest, a pass checks the new stage's
            // objectives straight away.
            pass(player);
        }
    }

    // ── passive objectives and the objective scanner ─────────────────────

    /** Pay out every reward of a quest. */
    static void reward(class_3222 player, QuestDefinition quest) {
        // Each reward kind is handled on its own; a reward of another kind is passed over.
        for (QuestReward reward : quest.rewards()) {
            if (reward instanceof QuestReward.MountXp gift) {
                // ITEMS delivery hands out bond items instead of adding experience to a beast.
                if (gift.delivery() == QuestReward.Delivery.ITEMS) {
                    giveBondItems(player, bondItems(gift));
                    continue;
                }
                // The scaled bond is capped at one million and rounded: an amount of 100 with a
                // balance factor of 1.5 and a multiplier of 2 gives 300; zero or less grants
                // nothing.
                long bond = Math.round(Math.min(scaledBond(gift), 1_000_000.0));
                // The reward's mount reference is resolved against the quest giver to choose which
                // species may receive the bond.
                if (bond > 0) bond(player, gift.mount().resolve(quest.giver()), bond);
            } else if (reward instanceof QuestReward.Item item) {
                Optional<class_1792> resolved = Lookup.item(item.item());
                // An item the game cannot resolve is logged and skipped, and the rest of the
                // rewards are still paid.
                if (resolved.isEmpty()) {
                    Fantasy.LOGGER.error("Quest {} rewards {}, which this game doesn't have", quest.id(), item.item());
                    continue;
                }
                give(player, resolved.get(), item.count());
            } else if (reward instanceof QuestReward.Experience experience) {
                // Levels are scaled and rounded half up: 3 levels at a factor of 0.5 gives
                // Math.round(1.5), which is 2; a result of zero or less grants none.
                int levels = (int) Math.round(experience.amount()
                    * FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_EXPERIENCE).doubleValue());
                if (levels > 0) player.method_7255(levels);
            }
        }
    }

    /** Hand out whole stacks, putting anything that won't fit at the feet. */
    static void give(class_3222 player, class_1792 item, int count) {
        // Splits the count into stacks no larger than method_7914 reports for one stack: 100 items
        // with a limit of 64 go out as 64, then 36.
        for (int remaining = count; remaining > 0; ) {
            class_1799 grant = new class_1799(item);
            int take = Math.min(remaining, grant.method_7914());
            grant.method_7939(take);
            remaining -= take;
            // Whatever the inventory call did not take is dropped at the player, unless the stack
            // ended up empty.
            if (!player.method_31548().method_7394(grant) && !grant.method_7960()) Drops.drop(player, grant);
        }
    }

    /** The bond a quest grant is worth after the server's balance settings. */
    public static double scaledBond(QuestReward.MountXp gift) {
        // Three factors multiply: the reward's amount, the QUEST_MOUNT_XP balance value and the
        // global xp multiplier.
        return gift.amount() * FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_MOUNT_XP).doubleValue()
            * FantasyConfigs.xpMultiplier();
    }

    /** That bond split into bond items, capped at one million. */
    public static List<BondItem.Count> bondItems(QuestReward.MountXp gift) {
        // Uses the same one-million cap as reward, so the items shown and the items given agree.
        return BondItem.split(Math.min(scaledBond(gift), 1_000_000.0));
    }

    private static void giveBondItems(class_3222 player, List<BondItem.Count> grants) {
        for (BondItem.Count grant : grants) give(player, ModItems.bondItem(grant.item()), grant.count());
    }

    /**
     * Both checks on the player must pass; apply uses this to decide between paying now and owing
     * rewards.
     */
    static boolean canTakeRewards(class_3222 player) {
        return player.method_5805() && !player.method_14239();
    }

    /** Pay out rewards that waited while the player couldn't take them. */
    static void giveRewardsDue(class_3222 player, QuestLog log) {
        // Returns early with nothing owed or while the player still cannot take rewards, so owed
        // rewards wait for a later pass.
        if (log.rewardsDue().isEmpty() || !canTakeRewards(player)) return;
        // Copied because rewarded changes the owed list while it is walked.
        for (Id id : List.copyOf(log.rewardsDue())) {
            Optional<QuestDefinition> quest = book().get(id);
            // A quest missing from the book stays owed, because rewarded is never called for it;
            // otherwise rewarded must accept the id before anything is paid.
            if (quest.isEmpty() || !log.rewarded(id)) continue;
            store(player).changed();
            // The notice goes out before the items, and the store is saved for each quest paid.
            player.method_64398(class_2561.method_43469("fantasy.quest.rewards_kept",
                class_2561.method_43471(QuestKeys.title(id))).method_27692(class_124.field_1060));
            reward(player, quest.get());
        }
    }

    /** Evaluate one player's passive objectives, encounters and leads. */
    static void pass(class_3222 player) {
        // A spectating, dead or fake player, or disabled quests, also clears the player's leads so
        // none stay on screen.
        if (!enabled() || player.method_7325() || !player.method_5805() || !Players.isRealPlayer(player)) {
            QuestLeads.clear(player);
            return;
        }
        QuestLog log = store(player).log(player.method_5667());
        // Waiting rewards are paid before the empty-log return below.
        giveRewardsDue(player, log);
        // Sampled on every pass so the ride position stays current.
        double ridden = rideDistance(player);
        // With no active quest the leads are cleared too; the ride sample above was still taken.
        if (log.active().isEmpty()) { QuestLeads.clear(player); return; }
        LevelPlace place = LevelPlace.of(player);
        Optional<RiderJournal> journal = JournalStore.get(player.method_51469().method_8503())
            .find(player.method_5667());

        // Copied because add and set can finish quests and change the active list.
        for (QuestProgress progress : List.copyOf(log.active())) {
            Optional<QuestDefinition> definition = book().get(progress.quest());
            // isActive is checked again because an earlier quest in this loop may have ended this
            // one through catchUp.
            if (definition.isEmpty() || progress.setAside() || !log.isActive(progress.quest())) continue;
            int stageIndex = Math.min(progress.stage(), definition.get().stages().size() - 1);
            QuestStage stage = definition.get().stage(stageIndex);
            // As in onKilled, the scan stops once the stage moves on, so later slots are not
            // judged against a stage that is no longer current.
            for (int slot = 0; slot < stage.objectives().size()
                    && log.progress(definition.get().id()).map(p -> p.stage() == stageIndex).orElse(false); slot++) {
                QuestObjective objective = stage.objectives().get(slot);
                int count = progress.count(slot);
                // done lets a LEVEL objective stay met once its goal was reached, even after the
                // beast is gone.
                OptionalCount sync = state(player, place, journal, definition.get(), objective, ridden, count >= objective.goal());
                // A positive add wins; otherwise a set of zero or more is written; NONE does
                // nothing.
                if (sync.add() > 0) add(player, log, definition.get(), slot, sync.add());
                else if (sync.set() >= 0) set(player, log, definition.get(), slot, sync.set());
            }
            // Encounters tick only if the quest is still on the stage just scanned, so a finished
            // stage does not spawn its creatures.
            log.progress(definition.get().id())
                .filter(p -> p.stage() == stageIndex)
                .ifPresent(p -> QuestEncounters.tick(player, log, definition.get(), p, stage, place));
        }
        // Leads are updated once, after every quest has been evaluated.
        QuestLeads.tick(player, log, place);
    }

    /**
     * set is an absolute count, with -1 meaning none; add is an increment, with 0 meaning none;
     * NONE carries neither.
     */
    private record OptionalCount(int set, int add) {
        static final OptionalCount NONE = new OptionalCount(-1, 0);
    }

    /** Convert an objective's measurable state into progress to accumulate. */
    private static OptionalCount state(class_3222 player, LevelPlace place, Optional<RiderJournal> journal,
                                       QuestDefinition quest, QuestObjective objective, double ridden, boolean done) {
        // An empty wanted id means any species in the catalog will do.
        Optional<Id> wanted = objective.mount().resolve(quest.giver());
        return switch (objective.type()) {
            // DISCOVER is met when the journal knows the wanted species, or, with no species
            // named, when any catalog species is discovered; no journal means not met.
            case DISCOVER -> met(journal.map(j -> wanted.map(j::knows).orElse(j.discovered(catalogIds()) > 0)).orElse(false));
            // TAME works the same way but requires the journal entry to be flagged tamed.
            case TAME -> met(journal.map(j -> wanted
                .map(id -> j.entry(id).map(RiderJournal.Entry::tamed).orElse(false))
                .orElse(j.tamed(catalogIds()) > 0)).orElse(false));
            case WITNESS -> met(witnessed(journal, wanted, objective.habits()));
            // VISIT is met while the player stands where the objective asks.
            case VISIT -> met(objective.where().test(place, quest));
            // LEVEL is met once done, or when a nearby owned beast reaches the required level.
            case LEVEL -> met(done || highestLevel(player, wanted) >= objective.level());
            case RIDE -> {
                // Riding counts only with distance this pass, on a FantasyBeast the player
                // controls, of a matching species and in the right place.
                boolean riding = ridden > 0 && player.method_5854() instanceof FantasyBeast b
                    && b.method_5642() == player && objective.mount().matches(b.mountType().id(), quest.giver())
                    && objective.where().test(place, quest);
                yield riding ? new OptionalCount(-1, wholeBlocks(player, ridden)) : OptionalCount.NONE;
            }
            // COLLECT reports the number of matching items held as an absolute count each pass,
            // and only while the player is in the right place.
            case COLLECT -> objective.where().test(place, quest)
                ? new OptionalCount(QuestMatch.count(player, objective.items()), 0) : OptionalCount.NONE;
            case KILL, DELIVER, RESCUE, BOSS -> OptionalCount.NONE; // event-driven
        };
    }

    /**
     * A met condition sets the count to 1; an unmet one reports nothing, so this path does not
     * lower an existing count.
     */
    private static OptionalCount met(boolean yes) { return yes ? new OptionalCount(1, 0) : OptionalCount.NONE; }

    private static Set<Id> catalogIds() { return Discovery.catalog(); }

    /**
     * An empty habits list accepts any entry with at least one witnessed habit; otherwise any
     * listed habit witnessed on a matching entry is enough.
     */
    private static boolean witnessed(Optional<RiderJournal> journal, Optional<Id> wanted, List<String> habits) {
        if (journal.isEmpty()) return false;
        for (RiderJournal.Entry entry : journal.get().entries()) {
            if (wanted.isPresent() && !wanted.get().equals(entry.mount())) continue;
            boolean ok = habits.isEmpty()
                ? !entry.habits().isEmpty()
                : habits.stream().anyMatch(entry::witnessed);
            if (ok) return true;
        }
        return false;
    }

    /**
     * Only tame beasts owned by the player inside the player's box grown by LEVEL_RANGE are
     * checked; with none found the result is 0.
     */
    private static int highestLevel(class_3222 player, Optional<Id> wanted) {
        int best = 0;
        for (FantasyBeast beast : player.method_51469().method_8390(FantasyBeast.class,
                player.method_5829().method_1014(LEVEL_RANGE), b -> b.isTame() && b.isOwner(player))) {
            if (wanted.isEmpty() || wanted.get().equals(beast.mountType().id())) {
                best = Math.max(best, beast.training().level());
            }
        }
        return best;
    }

    static final double LEVEL_RANGE = 64.0;
    /** Farther than this between two samples is teleportation, not riding. */
    static final double MAX_RIDE_PER_PASS = 40.0;

    /**
     * Per player: the last sampled x, y, z and, at index 3, the fraction of a block not yet
     * banked; the entry is removed when the player stops riding or logs out.
     */
    private static final java.util.Map<UUID, double[]> RIDES = new java.util.HashMap<>();

    /**
     * The first sample after mounting only stores the position and returns 0; later samples return
     * the straight-line distance since the previous one.
     */
    private static double rideDistance(class_3222 player) {
        double[] last = RIDES.get(player.method_5667());
        boolean riding = player.method_5854() instanceof FantasyBeast mount && mount.method_5642() == player;
        if (!riding) { RIDES.remove(player.method_5667()); return 0; }
        double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
        if (last == null) { RIDES.put(player.method_5667(), new double[]{x, y, z, 0}); return 0; }
        double dx = x - last[0], dy = y - last[1], dz = z - last[2];
        // The position is updated before the teleport check, so after a jump the next sample
        // measures from the new spot.
        last[0] = x; last[1] = y; last[2] = z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A jump of more than 40 blocks between samples counts as 0 instead of a long ride.
        return dist > MAX_RIDE_PER_PASS ? 0 : dist;
    }

    /** Whole blocks banked so far; the remainder carries to next pass. */
    private static int wholeBlocks(class_3222 player, double add) {
        double[] last = RIDES.get(player.method_5667());
        if (last == null) return 0;
        double total = last[3] + add;
        int whole = (int) Math.floor(total);
        last[3] = total - whole;
        return whole;
    }

    // ── journal-driven actions ───────────────────────────────────────────

    /**
     * Hand in items from the inventory for a DELIVER objective through the
     * journal, when no NPC takes that delivery.
     */
    public static void deliverFromJournal(class_3222 player, Id quest, int objective) {
        // Quests that are unknown, not in the log or set aside are ignored with no message.
        if (!enabled()) return;
        QuestLog log = store(player).log(player.method_5667());
        Optional<QuestDefinition> definition = book().get(quest);
        Optional<QuestProgress> progress = log.progress(quest);
        if (definition.isEmpty() || progress.isEmpty() || progress.get().setAside()) return;
        // The stage is clamped as elsewhere, and the objective index from the client is
        // bounds-checked before use.
        QuestStage stage = definition.get().stage(Math.min(progress.get().stage(), definition.get().stages().size() - 1));
        if (objective < 0 || objective >= stage.objectives().size()) return;
        QuestObjective target = stage.objectives().get(objective);
        // Only deliveries without an NPC, or with encounters off, go through the journal.
        boolean diegetic = target.type() == ObjectiveType.DELIVER
            && (target.npc().isEmpty() || !encountersEnabled());
        if (!diegetic) return;
        // Nothing is taken once the goal is met: owed is zero or less, taken stays 0 and the
        // player gets the message below.
        int owed = target.goal() - progress.get().count(objective);
        int taken = owed > 0 ? QuestMatch.take(player, target.items(), owed) : 0;
        // Tell the player when nothing was taken.
        if (taken == 0) {
            // A hidden objective gets the riddle message instead of the plain nothing-to-give one.
            Players.actionBar(player, class_2561.method_43471(target.hidden()
                ? "fantasy.quest.journal.riddle_wrong"
                : "fantasy.quest.journal.nothing_to_give"));
            return;
        }
        add(player, log, definition.get(), objective, taken);
    }

    /**
     * A player used a quest NPC: a rescue frees its captive, a delivery takes
     * what the NPC asks for. Returns whether the interaction was handled.
     */
    public static boolean onNpcInteract(class_3222 player, QuestNpc npc) {
        // Returns false only when quests are off or the player is not real; every later path
        // returns true as handled.
        if (!enabled() || !Players.isRealPlayer(player)) return false;
        // An NPC with no owner, or owned by someone else, only shows the someone-else message.
        if (npc.owner().filter(player.method_5667()::equals).isEmpty()) {
            // Another player's quest NPC.
            Players.actionBar(player, class_2561.method_43469("fantasy.quest.npc.someone_else", npc.method_5476()));
            return true;
        }
        QuestLog log = store(player).log(player.method_5667());
        Optional<QuestDefinition> definition = npc.quest().flatMap(book()::get);
        Optional<QuestProgress> progress = npc.quest().flatMap(log::progress);
        // An NPC whose quest is unknown, absent from the log or set aside departs.
        if (definition.isEmpty() || progress.isEmpty() || progress.get().setAside()) {
            // No active quest for this NPC: it leaves.
            npc.depart();
            return true;
        }
        // An NPC without a speaker, or not in the quest's spawned list, departs unless it is
        // already leaving.
        if (npc.speaker().isEmpty() || !progress.get().spawned().contains(npc.method_5667())) {
            if (!npc.leaving()) npc.depart();
            return true;
        }
        int slot = Math.min(progress.get().stage(), definition.get().stages().size() - 1);
        QuestStage stage = definition.get().stage(slot);
        // Take what each of this speaker's DELIVER objectives still needs.
        int[] taken = new int[stage.objectives().size()];
        int[] before = new int[taken.length];
        int[] goals = new int[taken.length];
        int claims = 0;
        // holdOut keeps the first delivery slot that could not be fully met, for the waiting
        // message.
        int holdOut = -1;
        for (int i = 0; i < stage.objectives().size(); i++) {
            QuestObjective objective = stage.objectives().get(i);
            // Objectives tied to another speaker, or to none, are passed over.
            if (objective.npc().filter(npc.speaker().get()::equals).isEmpty()) continue;
            int count = progress.get().count(i);
            // A RESCUE objective for this speaker settles the interaction at once, and no delivery
            // is taken.
            if (objective.type() == ObjectiveType.RESCUE) {
                // An already rescued captive just speaks its line again.
                if (count >= objective.goal()) { speak(player, definition.get(), objective.id()); return true; }
                // A captive can't be freed while guards remain.
                int guards = QuestEncounters.guardsLeft(player.method_51469().method_8503(), progress.get());
                if (guards > 0) {
                    Players.actionBar(player, class_2561.method_43469(
                        "fantasy.quest.npc.guarded", npc.method_5476(), guards));
                    // The first guarded attempt reveals the encounter, and that is saved and
                    // synced only once.
                    if (!progress.get().revealed()) { progress.get().reveal(); store(player).changed(); markDirty(player); }
                    return true;
                }
                progress.get().removeSpawned(npc.method_5667());
                npc.free(); // the captive walks
                speak(player, definition.get(), objective.id());
                set(player, log, definition.get(), i, objective.goal());
                return true;
            }
            if (objective.type() != ObjectiveType.DELIVER) continue;
            // claims counts this speaker's DELIVER objectives even when already met, so an NPC
            // with met deliveries does not depart.
            claims++;
            before[i] = count;
            goals[i] = objective.goal();
            int owed = objective.goal() - count;
            if (owed > 0) {
                // take returns how many matching items it removed, up to what is owed.
                taken[i] = QuestMatch.take(player, objective.items(), owed);
                if (taken[i] < owed && holdOut < 0) holdOut = i;
            }
        }
        // A speaker with nothing to receive departs.
        if (claims == 0) { npc.depart(); return true; } // nothing to deliver here
        int given = 0;
        for (int i = 0; i < taken.length; i++) {
            if (taken[i] <= 0) continue;
            // Credit is added only while the quest is still on the scanned stage, since an earlier
            // add may have finished it.
            if (log.progress(definition.get().id()).map(p -> p.stage() == slot).orElse(false)) {
                add(player, log, definition.get(), i, taken[i]);
                given += taken[i];
            }
        }
        // spokenAbout picks which objective's line to speak from the counts before, the goals and
        // what was taken; -1 means no line.
        int spoken = HandIns.spokenAbout(before, goals, taken);
        // When nothing was credited and some objective was short, the NPC names the missing
        // objective instead of speaking.
        if (given == 0 && holdOut >= 0) {
            QuestObjective missing = stage.objectives().get(holdOut);
            Players.actionBar(player, class_2561.method_43469("fantasy.quest.npc.waiting",
                npc.method_5476(), class_2561.method_43471(QuestKeys.objective(
                    definition.get().id(), stage.id(), missing.id()))));
        } else if (spoken >= 0) {
            speak(player, definition.get(), stage.objectives().get(spoken).id());
        }
        return true;
    }

    static void speak(class_3222 player, QuestDefinition quest, String line) {
        // A line with no conversation in the quest sends nothing.
        if (quest.conversation(line).isEmpty()) return;
        Services.PLATFORM.sendToPlayer(player, MountNetwork.QUEST_SPEECH,
            new MountNetwork.QuestSpeechPayload(quest.id(), line));
    }

    static void bond(class_3222 player, Optional<Id> mount, long xp) {
        Optional<FantasyBeast> match = bondTarget(player, mount);
        // A fitting beast gets the experience directly; otherwise the bond is paid out as items
        // with a notice.
        if (match.isPresent()) { giveXp(player, match.get(), xp); return; }
        // No fitting beast in reach: the bond is given as items instead.
        long granted = bondAsItems(player, xp);
        // The worth is formatted with digit grouping in the root locale: 12345 becomes "12,345".
        String gold = String.format(Locale.ROOT, "%,d", granted);
        player.method_64398(mount
            .map(id -> class_2561.method_43469("fantasy.quest.bond_as_items",
                class_2561.method_43471("entity." + id.namespace() + "." + id.path()), gold))
            .orElseGet(() -> class_2561.method_43469("fantasy.quest.bond_as_items_any", gold))
            .method_27692(class_124.field_1060));
    }

    /** Gives a bond grant as items and returns the worth of what was given. */
    private static long bondAsItems(class_3222 player, long bond) {
        // The split uses at least 250, so a bond of 100 still yields 250 worth of items; the
        // returned worth is the sum of item xp times count.
        List<BondItem.Count> grants = BondItem.split(Math.max(250L, bond));
        giveBondItems(player, grants);
        return grants.stream().mapToLong(g -> (long) g.item().xp() * g.count()).sum();
    }

    /** The beast a bond grant lands on: the one ridden, else the nearest fitting one. */
    static Optional<FantasyBeast> bondTarget(class_3222 player, Optional<Id> mount) {
        // The beast being ridden wins if it fits; otherwise the nearest fitting beast within
        // BOND_RANGE is chosen.
        if (player.method_5854() instanceof FantasyBeast riding && fits(riding, player, mount)) {
            return Optional.of(riding);
        }
        FantasyBeast best = null;
        for (FantasyBeast candidate : player.method_51469().method_8390(FantasyBeast.class,
                player.method_5829().method_1014(BOND_RANGE), beast -> fits(beast, player, mount))) {
            // Candidates are compared by method_5858 against the player, and the smallest value is
            // kept.
            if (best == null || candidate.method_5858(player) < best.method_5858(player)) best = candidate;
        }
        return Optional.ofNullable(best);
    }

    private static boolean fits(FantasyBeast beast, class_3222 player, Optional<Id> mount) {
        // A beast fits only if it passes method_5805, is tame, is owned by the player, has
        // progression and matches any species asked for.
        return beast.method_5805() && beast.isTame() && beast.isOwner(player)
            && beast.training().progression().isPresent()
            && (mount.isEmpty() || mount.get().equals(beast.mountType().id()));
    }

    static final double BOND_RANGE = 32.0;

    /** Add XP to one specific beast and notify the client. */
    private static void giveXp(class_3222 player, FantasyBeast beast, long xp) {
        // A BOND event carries the species id and the amount, so the client can report the grant.
        beast.training().addXp(xp);
        event(player, new QuestEvent(QuestEvent.Kind.BOND, beast.mountType().id(), 0, -1, xp));
        markDirty(player);
    }

    /** Handles a quest journal action sent by the client. */
    public static void onAction(class_3222 player, MountNetwork.QuestAction action, Id quest, String operand) {
        if (!enabled()) return;
        QuestLog log = store(player).log(player.method_5667());
        // changed decides whether the log is saved and synced afterwards.
        boolean changed = switch (action) {
            case TRACK -> track(player, log, Optional.of(quest));
            case UNTRACK -> track(player, log, Optional.empty());
            case SET_ASIDE -> {
                QuestLog.Change change = log.setAside(quest);
                QuestEncounters.release(player.method_51469().method_8503(), change.released());
                yield change.changed();
            }
            case RESUME -> log.resume(quest);
            case READ -> log.read(new QuestLog.Letter(quest, operand));
            case DELIVER -> {
                try { deliverFromJournal(player, quest, Integer.parseInt(operand)); }
                catch (NumberFormatException ignored) { /* a malformed index must not throw */ }
                // A delivery saves through add and apply itself, so it yields false here.
                yield false;
            }
        };
        if (changed) { store(player).changed(); markDirty(player); }
    }

    /** Minimum ticks between two changes of the tracked quest. */
    public static final int TRACK_GAP = 10;

    /**
     * TRACKED_AT holds the tick of each player's last landed tracking change; TRACK_WAITING holds
     * the latest change still waiting out the gap.
     */
    private static final java.util.Map<UUID, Long> TRACKED_AT = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Optional<Id>> TRACK_WAITING = new java.util.HashMap<>();

    /**
     * Changes the tracked quest at most once per TRACK_GAP ticks. A change
     * inside the gap waits instead of being dropped, and only the latest
     * waiting change lands.
     */
    private static boolean track(class_3222 player, QuestLog log, Optional<Id> quest) {
        long now = gameTime(player.method_51469().method_8503());
        Long last = TRACKED_AT.get(player.method_5667());
        // With the last change at tick 100, a request at 105 waits and one at 110 lands; a clock
        // that went backwards fails now >= last and lands at once.
        if (last != null && now >= last && now - last < TRACK_GAP) {
            TRACK_WAITING.put(player.method_5667(), quest);
            return false;
        }
        // A landed change drops anything waiting, so an older request cannot land afterwards.
        TRACK_WAITING.remove(player.method_5667());
        TRACKED_AT.put(player.method_5667(), now);
        return log.track(quest);
    }

    /** Lands waiting tracking changes whose gap has passed. */
    private static void trackWaiting(net.minecraft.server.MinecraftServer server) {
        // Each waiting change is retried once its gap has passed; a player who is no longer
        // connected loses it.
        if (TRACK_WAITING.isEmpty()) return;
        long now = gameTime(server);
        for (java.util.Map.Entry<UUID, Optional<Id>> waiting
                : List.copyOf(TRACK_WAITING.entrySet())) {
            class_3222 player = Players.connected(server, waiting.getKey()).orElse(null);
            Long last = TRACKED_AT.get(waiting.getKey());
            if (player == null) { TRACK_WAITING.remove(waiting.getKey()); continue; }
            if (last != null && now >= last && now - last < TRACK_GAP) continue;
            QuestLog log = store(player).log(player.method_5667());
            // Save only if tracking actually changed; the client is resynced either way.
            if (track(player, log, waiting.getValue())) store(player).changed();
            markDirty(player);
        }
    }

    // ── events, the tick, and the client sync ────────────────────────────

    static void event(class_3222 player, QuestEvent event) {
        // At most 64 events wait per player; later ones are dropped, but the player is still
        // marked dirty.
        List<QuestEvent> queue = EVENTS.computeIfAbsent(player.method_5667(), id -> new ArrayList<>());
        if (queue.size() < 64) queue.add(event);
        markDirty(player);
    }

    static void markDirty(class_3222 player) { DIRTY.add(player.method_5667()); }

    public static void onServerTick(net.minecraft.server.MinecraftServer server) {
        long tick = server.method_30002().method_75260();
        if (enabled()) {
            for (class_3222 player : server.method_3760().method_14571()) {
                // Stagger the passes so one tick is not the whole server's bill.
                if ((tick + player.method_5628()) % PASS_TICKS != 0) continue;
                pass(player);
            }
        }
        // Boss bars tick whether or not quests are enabled.
        if (tick % 5 == 0) QuestEncounters.tickBossBars(server, enabled());
        // Waiting tracking changes land before the flush, so they reach the client on the same
        // tick.
        trackWaiting(server);
        flush(server);
    }

    /** Re-sync every online player's quest log after the settings changed. */
    public static void onSettingsChanged(net.minecraft.server.MinecraftServer server) {
        // Only marks players dirty; the next tick's flush does the sending.
        for (class_3222 player : server.method_3760().method_14571()) markDirty(player);
    }

    public static void onServerStopped() {
        // Clears the tracking throttle and waiting changes, then resets the leads.
        TRACKED_AT.clear();
        TRACK_WAITING.clear();
        QuestLeads.onServerStopped();
    }

    /**
     * EVENTS queues feedback per player until sync sends and removes it; DIRTY is
     * insertion-ordered, so players are flushed in the order they were marked.
     */
    private static final java.util.Map<UUID, List<QuestEvent>> EVENTS = new java.util.HashMap<>();
    private static final Set<UUID> DIRTY = new LinkedHashSet<>();

    private static void flush(net.minecraft.server.MinecraftServer server) {
        if (DIRTY.isEmpty()) return;
        // Copied because sync removes each player from DIRTY; players no longer online are skipped
        // and dropped by the clear.
        for (UUID id : List.copyOf(DIRTY)) {
            class_3222 player = server.method_3760().method_14602(id);
            if (player != null) sync(player);
        }
        DIRTY.clear();
    }

    /** Send a player the current quest log plus any pending feedback events. */
    public static void sync(class_3222 player) {
        // A player with no log gets a fresh empty one for the payload, and it is not added to the
        // store.
        QuestLog log = store(player).find(player.method_5667()).orElseGet(QuestLog::new);
        // Events are removed as they are sent, so each reaches the client once.
        List<QuestEvent> events = EVENTS.remove(player.method_5667());
        DIRTY.remove(player.method_5667());
        Services.PLATFORM.sendToPlayer(player, MountNetwork.QUEST_LOG, new MountNetwork.QuestLogPayload(
            enabled(), lockEncyclopedia(), log.copy(), events == null ? List.of() : events,
            QuestLeads.lead(player), QuestEncounters.revealed(log)));
    }

    public static void onLogout(class_3222 player) {
        // Drops every per-player entry held here, then lets encounters and leads clean up their
        // own.
        RIDES.remove(player.method_5667());
        EVENTS.remove(player.method_5667());
        DIRTY.remove(player.method_5667());
        TRACKED_AT.remove(player.method_5667());
        TRACK_WAITING.remove(player.method_5667());
        QuestEncounters.onLogout(player);
        QuestLeads.onLogout(player);
    }

    // ── admin controls ───────────────────────────────────────────────────

    /** Command-facing operations; the store and its events stay behind this line. */
    public static final class Admin {

        private Admin() {}

        /**
         * Uses log rather than find, so a command on a new player creates the player's log.
         */
        public static QuestLog log(class_3222 player) { return store(player).log(player.method_5667()); }

        /** Start a quest, marking any unmet prerequisites complete first. */
        public static boolean start(class_3222 player, QuestDefinition quest) {
            QuestLog log = log(player);
            // Quests already active or complete are refused.
            if (log.isActive(quest.id()) || log.isComplete(quest.id())) return false;
            MinecraftServer server = player.method_51469().method_8503();
            // Prerequisites not yet done are completed first, releasing their creatures.
            List<Id> skipped = new ArrayList<>();
            // Unmet prerequisites are gathered first and then completed, along with any creatures
            // they release; only direct prerequisites are handled.
            for (Id prereq : quest.prerequisites()) if (!log.isComplete(prereq)) skipped.add(prereq);
            for (Id prereq : skipped) book().get(prereq)
                .ifPresent(q -> QuestEncounters.release(server, log.complete(q, day(server)).released()));
            if (!skipped.isEmpty()) store(player).changed();
            QuestLog.Change change = log.start(quest, day(server), gameTime(server),
                LevelPlace.biome(player.method_51469(), player.method_24515()));
            if (!change.changed()) return false;
            event(player, new QuestEvent(QuestEvent.Kind.STARTED, quest.id(), 0, -1, 0));
            apply(player, log, quest, change);
            pass(player);
            return change.changed();
        }

        /** Jump a quest to a stage and apply what that changed. */
        public static boolean stage(class_3222 player, QuestDefinition quest, int stage) {
            QuestLog log = log(player);
            // An unchanged jump passes through apply as a no-op; the pass still runs.
            QuestLog.Change change = log.jumpTo(quest, stage, gameTime(player.method_51469().method_8503()));
            apply(player, log, quest, change);
            pass(player);
            return change.changed();
        }

        /** Finish the current stage of an active quest. */
        public static boolean finishStage(class_3222 player, QuestDefinition quest) {
            QuestLog log = log(player);
            MinecraftServer server = player.method_51469().method_8503();
            QuestLog.Change change = log.finishStage(quest, day(server), gameTime(server));
            apply(player, log, quest, change);
            return change.changed();
        }

        /** Mark a quest complete (and run its completion effects). */
        public static boolean complete(class_3222 player, QuestDefinition quest) {
            QuestLog log = log(player);
            QuestLog.Change change = log.complete(quest, day(player.method_51469().method_8503()));
            apply(player, log, quest, change);
            return change.changed();
        }

        /** Forget one quest or all of them (the player may retake them). */
        public static int reset(class_3222 player, Optional<QuestDefinition> quest) {
            QuestLog log = log(player);
            // The return value is how many entries went away: three active and two completed
            // quests cleared gives 5.
            int before = log.active().size() + log.completed().size();
            if (quest.isPresent()) {
                log.forget(quest.get().id()).ifPresent(
                    released -> QuestEncounters.release(player.method_51469().method_8503(), released));
            }
            else QuestEncounters.release(player.method_51469().method_8503(), log.clear());
            int after = log.active().size() + log.completed().size();
            store(player).changed();
            markDirty(player);
            return before - after;
        }

        /**
         * Deliver a quest letter to the player's log. Returns false for an
         * unknown conversation, otherwise whether the log accepted the letter.
         */
        public static boolean letter(class_3222 player, QuestDefinition quest, String conversation) {
            if (quest.conversation(conversation).isEmpty()) return false;
            // The store is saved and synced whether or not the log accepted the letter.
            boolean accepted = log(player).deliverLetter(new QuestLog.Letter(quest.id(), conversation));
            store(player).changed();
            markDirty(player);
            return accepted;
        }

        /** Evaluate the player's passive objectives now. */
        public static void pass(class_3222 player) { QuestService.pass(player); }

        /** Forget every quest, completed ones included. */
        public static void quiet(class_3222 player) { reset(player, Optional.empty()); }

        /** Forget the introduction quests, then offer them again. */
        public static void introduce(class_3222 player) {
            // Forgetting first lets canStart accept these quests again; marking introduced keeps
            // the next login from offering them a second time.
            QuestLog log = log(player);
            for (QuestDefinition quest : book().triggeredBy(QuestTrigger.Type.JOIN, Optional.empty())) {
                log.forget(quest.id()).ifPresent(
                    released -> QuestEncounters.release(player.method_51469().method_8503(), released));
            }
            log.markIntroduced();
            for (QuestDefinition quest : book().triggeredBy(QuestTrigger.Type.JOIN, Optional.empty())) {
                offer(player, log, quest, Optional.empty());
            }
            store(player).changed();
            markDirty(player);
        }
    }

    static boolean standsIn(class_3222 player, QuestDefinition quest, QuestWhere where) {
        // Tests the place against the player's current location, with the quest passed for
        // context.
        return where.test(LevelPlace.of(player), quest);
    }
}
