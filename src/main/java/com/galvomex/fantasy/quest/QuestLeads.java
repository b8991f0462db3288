package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.quest.LeadWatch;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.mojang.datafixers.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * Leads for quests: finds, off the server thread, the nearest biome a player's tracked quest asks for and
 * keeps it as that player's lead. Stages that ask for no biome run no searches.
 */
public final class QuestLeads {

    /** The search radius, in blocks. */
    static final int RADIUS = 6400;
    /** The horizontal sampling step of both passes. */
    static final int STEP = 32;
    /** The vertical sampling step of the coarse pass. */
    static final int STEP_UP = 64;
    /** The vertical sampling step of the fitting pass. */
    static final int STEP_FIT = 4;

    /**
     * A plain HashMap is enough because the worker never touches this map; finish reaches it only
     * through server.execute.
     */
    private static final Map<UUID, LeadWatch> WATCHES = new HashMap<>();
    /** The token of each player's open search, whether queued or running. */
    private static final Map<UUID, Long> CURRENT = new ConcurrentHashMap<>();
    /** Each player's queued task, so a new search can replace it rather than stack behind it. */
    private static final Map<UUID, Runnable> QUEUED = new ConcurrentHashMap<>();
    /** Bumped when the server stops, so no search from before is answered. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * One low-priority daemon worker, shared by every player and level. A player's new search replaces
     * their queued one, and a running search is abandoned once it is no longer wanted.
     */
    private static final ThreadPoolExecutor SEARCHES = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            task -> {
                Thread thread = new Thread(task, "Fantasy quest biome search");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    private QuestLeads() {
    }

    /** What a player is currently pointed at. */
    public static Optional<QuestLead> lead(class_3222 player) {
        LeadWatch watch = WATCHES.get(player.method_5667());
        return watch == null ? Optional.empty() : watch.lead();
    }

    private static final int STALE_CHECK_EVERY = 256;

    /** Starts a search for {@code player} when one is due, and marks the player dirty when the lead changed. */
    static void tick(class_3222 player, QuestLog log, LevelPlace place) {
        // A player whose level is not a class_3218 is skipped, and their lead stays as it was.
        if (!(player.method_51469() instanceof class_3218 level)) return;
        LeadWatch watch = WATCHES.computeIfAbsent(player.method_5667(), id -> new LeadWatch());
        Optional<LeadWatch.Need> need = need(log, place);
        if (need.isEmpty()) {
            watch.clear();
        } else {
            // A search starts only when the watch hands one back as due.
            watch.due(need.get(), player.method_23317(), player.method_23321(),
                            QuestService.gameTime(level.method_8503()))
                    .ifPresent(search -> start(level, player, search));
        }
        // With no search under way, nothing of the player's needs to stay queued.
        if (watch.searchUnderWay().isEmpty()) drop(player.method_5667());
        // The player is marked dirty only when the lead actually changed.
        if (watch.takeChanged()) QuestService.markDirty(player);
    }

    /** Forgets the player's lead and any pending search. */
    static void clear(class_3222 player) {
        LeadWatch watch = WATCHES.get(player.method_5667());
        if (watch != null) {
            watch.clear();
            if (watch.takeChanged()) QuestService.markDirty(player);
        }
        drop(player.method_5667());
    }

    /** Ends a player's open search: its token leaves {@link #CURRENT} and its queued task leaves the queue. */
    private static void drop(UUID player) {
        // With its token gone, a running search fails its next still-wanted check and stops with
        // Stale. Removing the task from the queue keeps a queued one from ever running.
        CURRENT.remove(player);
        Runnable queued = QUEUED.remove(player);
        if (queued != null) SEARCHES.remove(queued);
    }

    /** The biomes the tracked quest's current stage asks to find, if it asks for any. */
    private static Optional<LeadWatch.Need> need(QuestLog log, LevelPlace place) {
        // A quest that is set aside counts as untracked, so it gets no lead.
        Optional<QuestProgress> progress = log.tracked().flatMap(log::progress).filter(p -> !p.setAside());
        Optional<QuestDefinition> quest = progress.flatMap(p -> QuestService.book().get(p.quest()));
        if (progress.isEmpty() || quest.isEmpty()) return Optional.empty();
        QuestProgress p = progress.get();
        QuestDefinition q = quest.get();
        // The stage is clamped to the last one. For example, stage 5 of a three-stage quest reads
        // index 2. This needs at least one stage.
        int stageIndex = Math.min(p.stage(), q.stages().size() - 1);
        QuestStage stage = q.stage(stageIndex);
        OptionalInt step = stage.biomeToFind(q, p.counts(), p.site().isPresent(), place);
        if (step.isEmpty()) return Optional.empty();
        List<IdRef> biomes = stage.objectives().get(step.getAsInt()).where().biomeList(q);
        return Optional.of(new LeadWatch.Need(q.id(), stageIndex, step.getAsInt(), biomes,
                place.dimension()));
    }

    private static void start(class_3218 level, class_3222 player, LeadWatch.Search search) {
        // The generation is captured now, so a server stop before the run makes the task answer
        // nobody.
        Task task = new Task(level, player.method_5667(), player.method_24515(), search,
                GENERATION.get());
        // The token goes into CURRENT before the task is queued, so the check in run always finds
        // it. Replacing QUEUED also pulls the older task out of the queue.
        CURRENT.put(task.player, search.token());
        Runnable waiting = QUEUED.put(task.player, task);
        if (waiting != null) SEARCHES.remove(waiting);
        SEARCHES.execute(task);
    }

    /**
     * One biome search for one player. Carries everything it needs from the tick, so the worker reads
     * nothing else of the player.
     */
    private static final class Task implements Runnable {

        final class_3218 world;
        final UUID player;
        final class_2338 from;
        final LeadWatch.Search search;
        final long generation;

        Task(class_3218 world, UUID player, class_2338 from, LeadWatch.Search search, long generation) {
            this.world = world;
            this.player = player;
            this.from = from;
            this.search = search;
            this.generation = generation;
        }

        @Override
        public void run() {
            // The two-argument remove clears only this task's entry, never a newer task's.
            QUEUED.remove(player, this);
            long token = search.token();
            // Skip a search that was replaced or belongs to an earlier generation.
            if (GENERATION.get() != generation || !Long.valueOf(token).equals(CURRENT.get(player))) return;
            MinecraftServer server = world.method_8503();
            Optional<QuestLead> found = Optional.empty();
            try {
                found = find(world, from, search.need(),
                        () -> GENERATION.get() == generation && Long.valueOf(token).equals(CURRENT.get(player)));
            } catch (Stale stale) {
                return; // no longer wanted; nothing to report
            } catch (Throwable failure) {
                Fantasy.LOGGER.warn("Couldn't look for {} for quest {}", search.need().biomes(),
                        search.need().quest(), failure);
                if (failure instanceof VirtualMachineError fatal) {
                    // Report an empty answer so the player's open search is released, then rethrow.
                    report(server, player, token, generation, Optional.empty());
                    throw fatal;
                }
            }
            // The result is reported even when empty, so finish releases the player's entry in
            // CURRENT.
            report(server, player, token, generation, found);
        }
    }

    /**
     * Thrown into a search that is no longer wanted, to cut it short. Shared and built without a stack
     * trace, since it signals rather than reports a failure.
     */
    static final class Stale extends RuntimeException {
        static final Stale INSTANCE = new Stale();

        private Stale() {
            // With no stack trace and no suppression, one shared instance can be thrown from any
            // search.
            super("no longer wanted", null, false, false);
        }
    }

    private static void report(MinecraftServer server, UUID id, long token,
                               long generation, Optional<QuestLead> found) {
        // The result is applied on the server thread, where WATCHES and the player live.
        server.execute(() -> finish(server, id, token, generation, found));
    }

    /** Applies an answer on the server thread, if its generation is current and the player is still here. */
    private static void finish(MinecraftServer server, UUID id, long token,
                               long generation, Optional<QuestLead> found) {
        // This removes only the token it carries, so a newer search's entry survives. It runs even
        // when the answer is then dropped.
        CURRENT.remove(id, token);
        LeadWatch watch = WATCHES.get(id);
        class_3222 player = server.method_3760().method_14602(id);
        // An answer from a stale generation, or for a player who left, changes nothing.
        if (GENERATION.get() != generation || watch == null || player == null) return;
        watch.found(token, found);
        if (watch.takeChanged()) QuestService.markDirty(player);
    }

    /** Searches synchronously, never abandoning the search. */
    static Optional<QuestLead> find(class_3218 level, class_2338 from, LeadWatch.Need need) {
        // This supplier always says yes, so Stale is never thrown here.
        return find(level, from, need, () -> true);
    }

    static Optional<QuestLead> find(class_3218 level, class_2338 from, LeadWatch.Need need,
                                    BooleanSupplier stillWanted) {
        // Every 256 samples, checks the search is still wanted and abandons it if not.
        int[] samples = {0};
        Predicate<class_6880<class_1959>> wanted = holder -> {
            // The counter lives in a one-element array because the lambda cannot assign a local.
            // The first check falls on the 256th sample. The & 255 test still works after the int
            // wraps.
            if ((++samples[0] & 255) == 0 && !stillWanted.getAsBoolean()) throw Stale.INSTANCE;
            for (IdRef wantedBiome : need.biomes()) {
                if (LevelPlace.biomeIs(holder, wantedBiome)) return true;
            }
            return false;
        };
        int minY = Levels.minY(level);
        // The start height is clamped to minY+1 .. minY+height-1. For example, with minY -64 and
        // height 384 it lies in -63..319, so a player at 400 searches from 319.
        int y = Math.max(minY + 1, Math.min(minY + level.method_31605() - 1, from.method_10264()));
        // This coarse pass uses radius RADIUS, horizontal STEP and vertical STEP_UP.
        Pair<class_2338, class_6880<class_1959>> near = level.method_42108(wanted,
                new class_2338(from.method_10263(), y, from.method_10260()), RADIUS, STEP, STEP_UP);
        if (near == null) return Optional.empty();
        // A second pass over the found column with a finer vertical step.
        Pair<class_2338, class_6880<class_1959>> fit = level.method_42108(wanted,
                new class_2338(near.getFirst().method_10263(), y, near.getFirst().method_10260()), 0, STEP, STEP_FIT);
        Pair<class_2338, class_6880<class_1959>> best = fit != null ? fit : near;
        Optional<Id> biome = best.getSecond().method_40230()
                .map(key -> Lookup.id(Levels.keyId(key)))
                .filter(id -> id.toString().length() <= 128
                        && need.dimension().toString().length() <= 128);
        class_2338 at = best.getFirst();
        return biome.map(found -> new QuestLead(need.quest(), need.stage(), need.objective(), found,
                new QuestSite(need.dimension(), at.method_10263(), at.method_10264(), at.method_10260())));
    }

    /** Drops a player's lead and pending search. */
    static void onLogout(class_3222 player) {
        // The watch is removed before it is cleared, so a late finish finds no watch and changes
        // nothing.
        LeadWatch watch = WATCHES.remove(player.method_5667());
        if (watch != null) watch.clear();
        drop(player.method_5667());
    }

    /** Drops everything, and makes any search still running answer nobody. */
    static void onServerStopped() {
        // The generation is bumped first, so a running search fails its still-wanted check and its
        // answer is dropped in finish.
        GENERATION.incrementAndGet();
        // The queue is cleared directly, so QUEUED is cleared with it to keep the two in step.
        SEARCHES.getQueue().clear();
        QUEUED.clear();
        CURRENT.clear();
        WATCHES.values().forEach(LeadWatch::clear);
        WATCHES.clear();
    }

    /** Searches of this player's waiting in the worker's queue. */
    public static int queued(class_3222 player) {
        int queued = 0;
        for (Runnable task : SEARCHES.getQueue()) {
            // Only Task entries are counted. Because start replaces a queued task, this is
            // normally at most one.
            if (task instanceof Task search && search.player.equals(player.method_5667())) queued++;
        }
        return queued;
    }

    /** Whether this player has a search open, queued or running. */
    public static boolean searching(class_3222 player) {
        return CURRENT.containsKey(player.method_5667());
    }
}
