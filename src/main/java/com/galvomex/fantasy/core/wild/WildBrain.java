package com.galvomex.fantasy.core.wild;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The wild behaviours of one mount: when to start one, which one, and how
 * long to rest between them. Everything that walks or acts sits behind
 * {@link WildActor}.
 */
public final class WildBrain {

    /** Plans tried per pick before giving up. */
    static final int PLANS_PER_PICK = 3;

    /** Ticks between looks for a reaction. */
    static final int REACTION_INTERVAL = 4;

    /** The least cooldown after a reaction ends. */
    static final int REACTION_MIN_COOLDOWN = 40;

    /** Ticks to wait before trying again when the mount can't start anything. */
    static final int NOT_FREE_RECHECK = 20;

    /** Ticks a joined run may wait to be started. */
    static final int JOIN_WINDOW = 20;

    private final WildSpec spec;
    private final WildMemory memory = new WildMemory();

    /** The running behaviour, null between runs. */
    private WildRun run;

    /** A joined run waiting to start. */
    private WildRun pendingJoin;
    private long pendingUntil;

    /** When the next timed pick may be made. */
    private long nextPick = Long.MIN_VALUE;

    private int sequence;

    /** When reactions were last looked for, and when each behaviour's cooldown ends. */
    private long lastReactionCheck = Long.MIN_VALUE;
    private final long[] cooldownUntil;
    private Outcome last;

    /** Failures not yet taken, at most one per behaviour. */
    private final List<Outcome> unreported = new ArrayList<>(1);

    /** Whether any reaction is allowed, per tame and baby status. */
    private final boolean[] reactions;

    /** Until when nothing may start, after the mount was found unable to. */
    private long idleUntil = Long.MIN_VALUE;

    public WildBrain(WildSpec spec) {
        this.spec = Objects.requireNonNull(spec, "spec");
        // Indexed by entry.index(), so every index must be below the number of behaviours.
        this.cooldownUntil = new long[spec.behaviors().size()];
        // One row per status: bit 2 is tame, bit 1 is baby.
        this.reactions = new boolean[4];
        // Rows: 0 wild adult, 1 wild baby, 2 tame adult, 3 tame baby. A row is true when some
        // reaction allows that status, which lets mayStart skip the reaction clock for the rest.
        for (int row = 0; row < reactions.length; row++) {
            for (WildEntry entry : spec.behaviors()) {
                reactions[row] |= entry.behavior().reaction()
                        && entry.allows((row & 2) != 0, (row & 1) != 0);
            }
        }
    }

    public WildSpec spec() { return spec; }

    public WildMemory memory() { return memory; }

    /** The running behaviour, if any. */
    public Optional<WildRun> run() { return Optional.ofNullable(run); }

    public boolean running() { return run != null; }

    /** True when the running behaviour is past its delay and shows in its phase. */
    public boolean showing() {
        // A positive delay is a joined run still waiting, which does not show.
        return run != null && run.delay <= 0
                && run.entry().behavior().showing(run.phase());
    }

    /** The current state, decoded from {@link #encodedState}. */
    public WildState state() { return WildState.decode(encodedState()); }

    public int encodedState() {
        // A delayed run encodes as nothing running. sequence is included so every start, end and
        // failure changes the value, even when the same behaviour restarts in the same phase.
        return run == null || run.delay > 0
                ? WildState.encode(-1, 0, false, sequence)
                : WildState.encode(run.entry().index(), run.phase(), run.hidden(), sequence);
    }

    /** A cheap check whether {@link #tryStart} could do anything now. */
    public boolean mayStart(long now, boolean tame, boolean baby) {
        // && binds tighter than ||: true while running or a join waits. Otherwise it needs
        // behaviours, a time past idleUntil, and either a reaction look due or the pick time
        // reached. It reads the reaction clock without stamping it.
        return run != null || pendingJoin != null
                || !spec.isEmpty() && now >= idleUntil
                && ((reactions[(tame ? 2 : 0) | (baby ? 1 : 0)]
                        && (lastReactionCheck == Long.MIN_VALUE
                                || now - lastReactionCheck >= REACTION_INTERVAL))
                    || nextPick == Long.MIN_VALUE || now >= nextPick);
    }

    /** The last run's outcome, finished, interrupted or failed. */
    public Optional<Outcome> last() { return Optional.ofNullable(last); }

    /** Take in what changed since the last look. */
    public void observe(WildContext ctx) { memory.observe(ctx.mount()); }

    /**
     * Whether to run this tick's reaction check: one tick in
     * {@link #REACTION_INTERVAL} may search, and stamps the tick it did.
     */
    private boolean reactionDue(long now) {
        // The stamp is taken whether or not a reaction is then found, so one look uses up the
        // whole interval.
        if (lastReactionCheck != Long.MIN_VALUE
                && now - lastReactionCheck < REACTION_INTERVAL) return false;
        lastReactionCheck = now;
        return true;
    }

    // ── The loop ──────────────────────────────────────────────────────

    /**
     * Starts a behaviour if one is due.
     *
     * @return whether a behaviour is running
     */
    public boolean tryStart(WildContext ctx, Status status) {
        if (run != null) return true;
        long now = ctx.now();
        // Each refused call drops any waiting join and pushes idleUntil another 20 ticks on, which
        // mayStart honours.
        if (!status.free() || spec.isEmpty() || !ctx.rules().wildBehaviors()) {
            pendingJoin = null;
            idleUntil = now + NOT_FREE_RECHECK;
            return false; // not free, nothing to do, or behaviours off
        }

        // A joined run is started before anything else.
        if (pendingJoin != null) {
            WildRun pending = pendingJoin;
            pendingJoin = null;
            // An expired, disallowed or retired join is dropped, and the call goes on to reactions
            // and picks.
            if (now <= pendingUntil && pending.entry().allows(status.tame(), status.baby())
                    && !retired(pending.entry())) {
                begin(pending, status);
                return true;
            }
        }
        // Reactions come ahead of the rest, so they may start during it and before the first pick.
        if (reactionDue(now)) {
            Optional<WildRun> reaction = react(ctx, status, entry -> true);
            if (reaction.isPresent()) {
                begin(reaction.get(), status);
                return true;
            }
        }

        // A rest is rolled and waited out before the first pick.
        if (nextPick == Long.MIN_VALUE) {
            // Long.MIN_VALUE marks that no rest has been rolled yet.
            nextPick = now + rest(ctx);
            return false;
        }
        if (now < nextPick) return false;

        Optional<WildRun> picked = pick(ctx, status);
        if (picked.isEmpty()) {
            // Nothing planned: retry after a third of the least rest, scaled by activity, at least
            // 20 ticks. A least rest of 600 gives 200 at activity 1 and 400 at 0.5.
            nextPick = now + Math.max(20, Math.round((spec.rest().min() / 3.0) / activity(ctx)));
            return false;
        }
        begin(picked.get(), status);
        return true;
    }

    /**
     * One tick of the running behaviour, or {@code false} when it is
     * finished. A mount that is no longer free or allowed the behaviour is
     * interrupted.
     */
    public boolean tick(WildContext ctx, Status status) {
        if (run == null) return false;
        // Checked before the delay, so a waiting joined run is dropped too.
        if (!status.free() || !ctx.rules().wildBehaviors() || !run.entry().allows(status.tame(), status.baby())) {
            interrupt(ctx);
            return false;
        }
        // While delayed, neither the behaviour nor reactions are ticked.
        if (run.delay > 0) {
            run.delay--;
            return true;
        }

        // A reaction may interrupt this run, when it yields to one.
        WildRun current = run;
        Predicate<WildEntry> may = entry -> entry != current.entry()
                && current.entry().behavior().yields(entry.behavior(), current.phase());
        // reactionDue runs first and stamps the clock even when this run yields to no reaction.
        if (reactionDue(ctx.now()) && yieldsToAny(current)) {
            Optional<WildRun> reaction = react(ctx, status, may);
            if (reaction.isPresent()) {
                // Ending first rolls the interrupted run's cooldown and the rest before the
                // reaction begins.
                end(ctx, true);
                begin(reaction.get(), status);
                return true;
            }
        }

        WildRun running = run;
        WildEntry entry = running.entry();
        // Refreshed each tick, as tameness may change during a run.
        running.tame = status.tame();
        boolean more;
        try {
            more = entry.behavior().tick(ctx, running);
        } catch (RuntimeException e) {
            // failed clears the run and retires the behaviour.
            failed(ctx, entry, e);
            return false;
        }
        if (run != running) return false; // the run was ended during its tick
        // advance runs even on the last tick, before end.
        running.advance();
        if (!more) {
            end(ctx, false);
            return false;
        }
        return true;
    }

    /** Stop now, dropping any pending join. */
    public void interrupt(WildContext ctx) {
        pendingJoin = null;
        if (run != null) end(ctx, true);
    }

    /**
     * Offer to join a partner's run of the named behaviour, to be started
     * within {@link #JOIN_WINDOW} ticks.
     *
     * @return whether the offer was taken
     */
    public boolean join(WildContext ctx, String name, UUID leader, int delay, Status status) {
        // Only one joined run may wait at a time.
        if (run != null || pendingJoin != null || !status.free() || !ctx.rules().wildBehaviors()) {
            return false;
        }
        Optional<WildEntry> entry = spec.entry(name);
        if (entry.isEmpty() || !entry.get().allows(status.tame(), status.baby())
                || retired(entry.get())) {
            return false;
        }
        Optional<WildRun> joined;
        try {
            joined = entry.get().behavior().join(ctx, entry.get(), leader, delay, 1.0);
        } catch (RuntimeException e) {
            failed(ctx, entry.get(), e); // the behaviour is retired rather than crashing the tick
            return false;
        }
        if (joined.isEmpty()) return false;
        joined.get().leader = false;
        // The run waits at least the delay the leader asked for.
        joined.get().delay = Math.max(joined.get().delay, delay);
        pendingJoin = joined.get();
        // If tryStart does not start it within this window, it is dropped.
        pendingUntil = ctx.now() + JOIN_WINDOW;
        return true;
    }

    /**
     * Why the named behaviour could not be forced on this mount now.
     *
     * @return empty when it could
     */
    public List<String> check(WildContext ctx, String name, Status status) {
        List<String> why = new ArrayList<>();
        Optional<WildEntry> entry = spec.entry(name);
        if (entry.isEmpty()) {
            why.add("no behaviour named " + name);
            return why;
        }
        // Every problem is listed, not just the first; rest and cooldowns are not looked at.
        if (!status.free()) why.add("the mount isn't free (ridden, led or busy)");
        if (!entry.get().allows(status.tame(), status.baby())) {
            why.add(status.tame() ? "a tame mount doesn't do it" : "a baby doesn't do it");
        }
        if (!ctx.rules().wildBehaviors()) why.add("wild behaviours are off on this server");
        if (!entry.get().when().holds(ctx)) why.add("its conditions don't hold here and now");
        if (retired(entry.get())) why.add("it failed earlier and was retired");
        return why;
    }

    /**
     * Run the named behaviour now, regardless of rest and cooldowns, ending
     * whatever was running. Refused when {@link #check} finds a problem.
     */
    public Optional<WildRun> force(WildContext ctx, String name, double demandScale, Status status) {
        if (!check(ctx, name, status).isEmpty()) return Optional.empty();
        WildEntry entry = spec.entry(name).orElseThrow();
        Optional<WildRun> planned;
        try {
            // Planned before the current run is ended, so a refusal leaves that run going.
            planned = entry.behavior().plan(ctx, entry, demandScale);
        } catch (RuntimeException e) {
            failed(ctx, entry, e);
            return Optional.empty();
        }
        if (planned.isEmpty()) return Optional.empty();
        if (run != null) end(ctx, true);
        begin(planned.get(), status);
        return planned;
    }

    /** Whether the running behaviour yields to any reaction at all in its phase. */
    private boolean yieldsToAny(WildRun current) {
        for (WildEntry candidate : spec.behaviors()) {
            if (candidate != current.entry()
                    && candidate.behavior().reaction()
                    && (current.entry().behavior()).yields(candidate.behavior(), current.phase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first reaction, in file order, that is off cooldown, allowed,
     * passes {@code may}, holds, is triggered and plans.
     */
    private Optional<WildRun> react(WildContext ctx, Status status, Predicate<WildEntry> may) {
        long now = ctx.now();
        // File order is priority: the first reaction that plans wins.
        for (WildEntry entry : spec.behaviors()) {
            if (!entry.behavior().reaction() || now < cooldownUntil[entry.index()]
                    || !entry.allows(status.tame(), status.baby()) || !may.test(entry)) continue;
            try {
                // Inside the try, so a throwing reaction is retired and the search goes on to the
                // next.
                if (!entry.when().holds(ctx) || !entry.behavior().triggered(ctx, memory)) continue;
                Optional<WildRun> planned = entry.behavior().plan(ctx, entry, 1.0);
                if (planned.isEmpty()) continue;
                return planned;
            } catch (RuntimeException e) {
                failed(ctx, entry, e);
            }
        }
        return Optional.empty();
    }

    /** A weighted pick among ready behaviours, trying up to {@link #PLANS_PER_PICK} of them. */
    private Optional<WildRun> pick(WildContext ctx, Status status) {
        long now = ctx.now();
        List<WildEntry> candidates = new ArrayList<>();
        int total = 0;
        // Reactions are never picked by weight.
        for (WildEntry entry : spec.behaviors()) {
            if (entry.behavior().reaction() || now < cooldownUntil[entry.index()]
                    || !entry.allows(status.tame(), status.baby())) continue;
            try {
                if (entry.when().holds(ctx)) {
                    candidates.add(entry);
                    total += entry.weight();
                }
            } catch (RuntimeException e) {
                failed(ctx, entry, e);
            }
        }
        for (int attempt = 0; attempt < PLANS_PER_PICK && !candidates.isEmpty(); attempt++) {
            // Weights 3 and 1 give a total of 4: points 0 to 2 choose the first, 3 the second.
            int point = ctx.rng().nextInt(total);
            // Used only if the loop ends without a match.
            WildEntry chosen = candidates.get(candidates.size() - 1);
            for (WildEntry candidate : candidates) {
                point -= candidate.weight();
                if (point < 0) { chosen = candidate; break; }
            }
            Optional<WildRun> planned;
            try {
                planned = chosen.behavior().plan(ctx, chosen, 1.0);
            } catch (RuntimeException e) {
                failed(ctx, chosen, e);
                // null marks a throw, as distinct from a refusal, so the retired mark is not
                // overwritten below.
                planned = null;
            }
            if (planned != null && planned.isPresent()) return planned;
            if (planned != null) { // planned but refused: a shorter cooldown
                // Half the least cooldown, scaled by activity, at least 100 ticks: a least
                // cooldown of 400 at activity 1 gives 200.
                cooldownUntil[chosen.index()] = now + Math.max(100,
                        Math.round((chosen.cooldown().min() / 2.0) / activity(ctx)));
            }
            // Removed so that each attempt plans a different behaviour.
            candidates.remove(chosen);
            total -= chosen.weight();
        }
        return Optional.empty();
    }

    private void begin(WildRun started, Status status) {
        run = started;
        started.tame = status.tame();
        started.started();
        // Wraps within 0 to 255.
        sequence = (sequence + 1) & 0xFF;
    }

    /**
     * A behaviour that threw is retired for good, stopped if it was
     * running, and its failure recorded.
     */
    private void failed(WildContext ctx, WildEntry entry, RuntimeException error) {
        // Only a running failure is stopped; run is cleared before stop, so nothing the stop calls
        // finds it still running.
        if (run != null && run.entry() == entry) {
            WildRun stopping = run;
            run = null;
            nextPick = ctx.now() + rest(ctx);
            try {
                entry.behavior().stop(ctx, stopping, true);
            } catch (RuntimeException ignored) {
                ctx.actor().stop(); // the body must not be left moving
            }
        }
        // Long.MAX_VALUE is the retired mark: now is never past it, and retired() tests for it.
        cooldownUntil[entry.index()] = Long.MAX_VALUE;
        last = new Outcome(entry.name(), false, true, ctx.now(), String.valueOf(error));
        // Caps the list at the number of behaviours; last is set regardless.
        if (unreported.size() < spec.behaviors().size()) unreported.add(last);
        sequence = (sequence + 1) & 0xFF;
    }

    /** Retired behaviours are never started again. */
    private boolean retired(WildEntry entry) {
        return cooldownUntil[entry.index()] == Long.MAX_VALUE;
    }

    /** True while some failure has not yet been taken. */
    public boolean hasFailures() { return !unreported.isEmpty(); }

    /** Hand over the failures not yet taken, and forget them. */
    public List<Outcome> takeFailures() {
        if (unreported.isEmpty()) return List.of();
        List<Outcome> taken = List.copyOf(unreported);
        unreported.clear();
        return taken;
    }

    /** The error message of the last outcome, if it was a failure. */
    public Optional<String> failure() {
        return last == null ? Optional.empty() : Optional.ofNullable(last.error());
    }

    // ── Time helpers ──────────────────────────────────────────────────

    /** The activity scale, floored; the smaller it is, the longer the waits. */
    private static double activity(WildContext ctx) {
        // The floor keeps the divisions finite; at 0 or below, waits are 100 times their rolled
        // length.
        return Math.max(0.01, ctx.rules().wildActivity());
    }

    /** A rest, rolled and scaled by activity. */
    private long rest(WildContext ctx) {
        // At least one tick.
        return Math.max(1, Math.round(spec.rest().pick(ctx.rng()) / activity(ctx)));
    }

    private void end(WildContext ctx, boolean interrupted) {
        WildRun ended = run;
        // Cleared before stop, so a throwing stop that reaches failed does not stop it a second
        // time.
        run = null;
        long now = ctx.now();
        // Set before stop, so the rest holds even if stop throws.
        nextPick = now + rest(ctx);
        try {
            ended.entry().behavior().stop(ctx, ended, interrupted);
        } catch (RuntimeException e) {
            failed(ctx, ended.entry(), e);
            // Returning keeps the retired mark from being overwritten below.
            return;
        }
        last = new Outcome(ended.entry().name(), ended.done, interrupted, now, null);
        // Clamped to int, since a long rolled cooldown at low activity can exceed it.
        int cooldown = (int) Math.min(Integer.MAX_VALUE,
                Math.round(ended.entry().cooldown().pick(ctx.rng()) / activity(ctx)));
        // A reaction waits at least 40 ticks before it can fire again.
        if (ended.entry().behavior().reaction()) cooldown = Math.max(REACTION_MIN_COOLDOWN, cooldown);
        cooldownUntil[ended.entry().index()] = now + cooldown;
        sequence = (sequence + 1) & 0xFF;
    }

    /** What the brain needs to know about its mount this tick. */
    public record Status(boolean tame, boolean baby, boolean free) {}

    /** What ran and how it ended. */
    public record Outcome(String behavior, boolean done, boolean interrupted, long tick, String error) {}
}
