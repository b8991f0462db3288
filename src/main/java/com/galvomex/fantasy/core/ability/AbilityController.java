package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.ControlStyle;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Cooldown and active-window bookkeeping for one mount's ability slots. Only unlocked slots run
 * their hooks; every slot's cooldown counts down each tick.
 *
 * <p>The slot list is the full move list; a parallel boolean array marks which slots are
 * unlocked - all of them unless told otherwise.
 */
public final class AbilityController {

    /** Outcome of an activation attempt. */
    public enum Activation { FIRED, ON_COOLDOWN, REFUSED, LOCKED, NOT_BOUND }

    /**
     * applyLoadout replaces this list. The arrays below keep their size because a loadout must
     * have the same slot count.
     */
    private List<AbilitySpec> slots;
    private boolean[] unlocked;
    /**
     * A cached list of the unlocked specs, rebuilt whenever the slots or the unlock flags change.
     */
    private List<AbilitySpec> unlockedView;
    private final int[] cooldowns;
    /** Remaining ticks of the current active window, per slot; 0 = not active. */
    private final int[] activeLeft;
    /** Who fired each slot's current window (null for triggered windows and bare begin()s). */
    private final UUID[] activators;
    /** Cooldowns keyed by seat, for crew activations. */
    private final Map<String, Integer> crewCooldowns = new java.util.LinkedHashMap<>();
    /** Bumped on state changes. */
    private int revision;

    public AbilityController(List<AbilitySpec> species) {
        this(species, allUnlocked(species.size()));
    }

    public AbilityController(List<AbilitySpec> species, boolean[] locks) {
        // There is one flag per slot, and true means unlocked.
        if (species.size() != locks.length) {
            throw new IllegalArgumentException("one lock flag per slot: " + species.size() + " slots, "
                    + locks.length + " flags");
        }
        // Copies are taken, so later changes to the caller's list or array do not reach this
        // controller.
        this.slots = List.copyOf(species);
        this.unlocked = locks.clone();
        this.unlockedView = buildUnlockedView();
        this.cooldowns = new int[slots.size()];
        this.activeLeft = new int[slots.size()];
        this.activators = new UUID[slots.size()];
    }

    private static boolean[] allUnlocked(int n) {
        boolean[] on = new boolean[n];
        Arrays.fill(on, true);
        return on;
    }

    private List<AbilitySpec> buildUnlockedView() {
        List<AbilitySpec> view = new ArrayList<>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i]) {
                view.add(slots.get(i));
            }
        }
        return List.copyOf(view);
    }

    /** The unlocked abilities, in slot order. */
    public List<AbilitySpec> abilities() {
        return unlockedView;
    }

    /** The whole move list, locked slots included. */
    public List<AbilitySpec> slots() {
        return slots;
    }

    /** Is this slot unlocked? */
    public boolean isUnlocked(int slot) {
        return unlocked[slot];
    }

    /** Has the mount unlocked this move? */
    public boolean has(Id ability) {
        return unlockedIndexOf(ability) >= 0;
    }

    /**
     * Swaps in a new loadout with the same move ids in the same slots; refuses (returns
     * {@code false}) otherwise. Cooldowns carry over per move id, capped at the new cooldowns;
     * active windows are capped at the new lengths and closed for locked slots.
     */
    public boolean applyLoadout(List<AbilitySpec> species, boolean[] locks) {
        // Every check runs before any state changes, so a refused loadout leaves everything
        // untouched.
        if (species.size() != slots.size() || locks.length != slots.size()) {
            return false;
        }
        for (int i = 0; i < slots.size(); i++) {
            if (!species.get(i).id().equals(slots.get(i).id())) {
                return false;
            }
        }
        // Slots sharing a move id share its longest remaining cooldown.
        Map<Id, Integer> shared = new java.util.HashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            // Example: two slots with id X holding 40 and 10 ticks both become 40, then each is
            // capped at its new full cooldown.
            shared.merge(slots.get(i).id(), cooldowns[i], Math::max);
        }
        // Cap running windows and cooldowns at the new loadout's lengths.
        for (int i = 0; i < slots.size(); i++) {
            int newMax = species.get(i).ability().activeTicks();
            // A true flag keeps the window, shortened if the new length is less. A false flag
            // closes it.
            activeLeft[i] = locks[i] ? Math.min(activeLeft[i], newMax) : 0;
            cooldowns[i] = Math.min(shared.get(slots.get(i).id()), fullCooldown(species.get(i)));
        }
        // Seat cooldowns are capped against the new loadout before it is stored.
        clampCrew(species);
        this.slots = List.copyOf(species);
        this.unlocked = locks.clone();
        this.unlockedView = buildUnlockedView();
        revision++;
        return true;
    }

    /**
     * Counts down cooldowns and windows, runs the tick hooks and fires triggered abilities.
     */
    public void tick(AbilityContext ctx, List<EntityRef> riders) {
        if (!crewCooldowns.isEmpty()) {
            // Seat cooldowns drop out at zero, so a missing seat always reads as ready.
            crewCooldowns.replaceAll((seat, left) -> left - 1);
            crewCooldowns.values().removeIf(left -> left <= 0);
        }
        for (int i = 0; i < slots.size(); i++) {
            if (cooldowns[i] > 0) {
                // Locked slots still count down, so a move unlocked later finds its cooldown
                // already spent.
                cooldowns[i]--;
            }
            if (!unlocked[i]) {
                continue;
            }
            Ability ability = slots.get(i).ability();
            ability.onTick(ctx);
            for (EntityRef rider : riders) {
                ability.onRiderTick(ctx, rider);
            }
            // Triggered abilities wait out an open window.
            if (cooldowns[i] == 0 && activeLeft[i] == 0 && !ctx.mount().isClientSide()
                    && ability.triggers(ctx)) {
                // This is reached only on the server, off cooldown, with no window open. A
                // cooldown of 1 can trigger in the same tick because the decrement came first.
                cooldowns[i] = fullCooldown(slots.get(i));
                // A window opened here is decremented below in this same tick, so onActiveTick
                // first sees activeTicks - 1.
                activeLeft[i] = ability.activeTicks();
                activators[i] = null; // a triggered window belongs to nobody
                revision++;
            }
            if (activeLeft[i] > 0) {
                // Example: a 3-tick window calls onActiveTick with 2, 1 and 0, then stays closed.
                activeLeft[i]--;
                ability.onActiveTick(ctx, activeLeft[i], activator(riders, i));
            }
        }
    }

    /** The cooldown a move starts with: its cooldown, plus its window when it rests after it. */
    private static int fullCooldown(AbilitySpec spec) {
        Ability ability = spec.ability();
        // Example: cooldownTicks 100 plus a 20-tick window that rests after gives 120. Without
        // resting it gives 100.
        return spec.cooldownTicks() + (ability.restsAfterWindow() ? ability.activeTicks() : 0);
    }

    /**
     * Activate the unlocked move bound to a key. Answers LOCKED when only locked moves are bound
     * to it, NOT_BOUND when none are.
     */
    public Activation activate(AbilityKey key, AbilityContext ctx, EntityRef activator) {
        // This remembers a locked slot bound to the key, only to tell LOCKED apart from NOT_BOUND.
        int ghost = -1;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).key().filter(key::equals).isPresent()) {
                if (unlocked[i]) {
                    // The first unlocked slot bound to the key wins, even when a locked slot with
                    // the same key comes earlier.
                    return activate(i, ctx, activator);
                }
                ghost = i;
            }
        }
        return ghost >= 0 ? Activation.LOCKED : Activation.NOT_BOUND;
    }

    /**
     * Activate by ability id. Answers LOCKED for a move the mount has but not unlocked.
     */
    public Activation activate(Id ability, AbilityContext ctx, EntityRef activator) {
        // With duplicate ids, the first unlocked slot is used.
        int i = unlockedIndexOf(ability);
        if (i >= 0) {
            return activate(i, ctx, activator);
        }
        return indexOf(ability) >= 0 ? Activation.LOCKED : Activation.NOT_BOUND;
    }

    /**
     * Activate by ability id for a seat. Same unlock gate and onActivate veto, but the cooldown
     * is kept per seat instead of per slot; the active window still opens.
     */
    public Activation activate(Id ability, String seatCategory, AbilityContext ctx, EntityRef activator) {
        int slot = unlockedIndexOf(ability);
        if (slot < 0) {
            return indexOf(ability) >= 0 ? Activation.LOCKED : Activation.NOT_BOUND;
        }
        // One seat's cooldown covers every move that seat fires. The slot's own cooldown is
        // neither checked nor set.
        if (crewCooldowns.getOrDefault(seatCategory, 0) > 0) {
            return Activation.ON_COOLDOWN;
        }
        AbilitySpec spec = slots.get(slot);
        if (!spec.ability().onActivate(ctx, activator)) {
            return Activation.REFUSED;
        }
        int cd = fullCooldown(spec);
        // A zero cooldown stores nothing, because a missing seat reads as ready.
        if (cd > 0) {
            crewCooldowns.put(seatCategory, cd);
        }
        startWindow(slot, activator);
        return Activation.FIRED;
    }

    private Activation activate(int i, AbilityContext ctx, EntityRef activator) {
        // onActivate is only asked once the slot is off cooldown.
        if (cooldowns[i] > 0) {
            return Activation.ON_COOLDOWN;
        }
        AbilitySpec spec = slots.get(i);
        if (!spec.ability().onActivate(ctx, activator)) {
            return Activation.REFUSED;
        }
        cooldowns[i] = fullCooldown(spec);
        startWindow(i, activator);
        return Activation.FIRED;
    }

    /** Open a move's active window and remember who fired it (null = nobody). */
    private void startWindow(int i, EntityRef activator) {
        // Any window already open for this slot restarts from its full length.
        activeLeft[i] = slots.get(i).ability().activeTicks();
        // Only the UUID is kept, so the rider is looked up again among each tick's riders.
        activators[i] = activator != null ? activator.uuid() : null;
        revision++;
    }

    /** The rider who fired a window, if they are still among the riders. */
    private java.util.Optional<EntityRef> activator(List<EntityRef> riders, int i) {
        UUID id = activators[i];
        if (id == null) {
            return java.util.Optional.empty();
        }
        for (EntityRef rider : riders) {
            // A rider who has dismounted yields empty, while the window itself stays open.
            if (id.equals(rider.uuid())) {
                return java.util.Optional.of(rider);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * The locked move bound to a key with the lowest unlock level - or empty when an unlocked
     * move is bound to the key or nothing is.
     */
    public java.util.Optional<AbilitySpec> lockedFor(AbilityKey key) {
        AbilitySpec best = null;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).key().filter(key::equals).isPresent()) {
                if (unlocked[i]) {
                    // Any unlocked move on the key means nothing is reported as locked.
                    return java.util.Optional.empty();
                }
                // On equal unlock levels, the earlier slot is kept.
                if (best == null || slots.get(i).unlockLevel() < best.unlockLevel()) {
                    best = slots.get(i);
                }
            }
        }
        return java.util.Optional.ofNullable(best);
    }

    /**
     * The first unlocked move bound to this key, if any.
     */
    public java.util.Optional<AbilitySpec> boundTo(AbilityKey key) {
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i] && slots.get(i).key().filter(key::equals).isPresent()) {
                return java.util.Optional.of(slots.get(i));
            }
        }
        return java.util.Optional.empty();
    }

    /** The unlocked move by id; empty for moves not unlocked. */
    public java.util.Optional<AbilitySpec> unlocked(Id ability) {
        int i = unlockedIndexOf(ability);
        return i < 0 ? java.util.Optional.empty() : java.util.Optional.of(slots.get(i));
    }

    /** Landing hook, passed to every unlocked ability. */
    public void onLand(AbilityContext ctx, double fallDistance) {
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i]) {
                slots.get(i).ability().onLand(ctx, fallDistance, activeLeft[i] > 0);
            }
        }
    }

    /**
     * Chain incoming-hit mutation through every unlocked ability. Stops at zero, so a later
     * ability cannot raise a hit another has cancelled.
     */
    public float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount) {
        float result = amount;
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i]) {
                result = slots.get(i).ability().modifyIncomingDamage(ctx, kind, result, activeLeft[i] > 0);
                // Negative results are reported as zero.
                if (result <= 0F) {
                    return 0F;
                }
            }
        }
        return result;
    }

    /**
     * Cuts an unlocked move's remaining cooldown by {@code fraction} of what is left.
     */
    public boolean shortenCooldown(Id ability, double fraction) {
        int i = unlockedIndexOf(ability);
        // This returns false with no revision bump when nothing is cooling down or the fraction is
        // not positive.
        if (i < 0 || cooldowns[i] <= 0 || fraction <= 0D) {
            return false;
        }
        // Fractions above 1 clear the whole cooldown. Example: 30 ticks left at 0.25 refunds
        // round(7.5) = 8, leaving 22.
        int refund = (int) Math.round(cooldowns[i] * Math.min(1D, fraction));
        // A short cooldown with a small fraction can round down to no refund.
        if (refund <= 0) {
            return false;
        }
        cooldowns[i] -= refund;
        revision++;
        return true;
    }

    /**
     * Death hook: the first unlocked move off cooldown whose onDeath returns {@code true} is put
     * on cooldown, and its id is returned.
     */
    public java.util.Optional<Id> onDeath(AbilityContext ctx) {
        for (int i = 0; i < slots.size(); i++) {
            // Locked or cooling-down moves are never asked, and later moves are skipped once one
            // accepts.
            if (unlocked[i] && cooldowns[i] == 0 && slots.get(i).ability().onDeath(ctx)) {
                cooldowns[i] = fullCooldown(slots.get(i));
                revision++;
                return java.util.Optional.of(slots.get(i).id());
            }
        }
        return java.util.Optional.empty();
    }

    /** True if some unlocked move grants flight right now. */
    public boolean grantsFlight(AbilityContext ctx) {
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i] && slots.get(i).ability().grantsFlight(ctx)) {
                return true;
            }
        }
        return false;
    }

    /** Is this move's active window open right now? */
    public boolean isActive(Id ability) {
        for (int i = 0; i < slots.size(); i++) {
            // Only the timer is checked here, not the unlock flag.
            if (activeLeft[i] > 0 && slots.get(i).id().equals(ability)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the velocity through every active window's propel hook, in slot order. */
    public Vec3 propel(AbilityContext ctx, Vec3 velocity, RiderInput input, ControlStyle style) {
        Vec3 result = velocity;
        Vec3 heading = null;
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                // The heading is only computed once a window needs it.
                if (heading == null) {
                    heading = MovementController.heading(input, style);
                }
                // Each window receives the previous window's result, so slot order changes the
                // outcome.
                result = slots.get(i).ability().propel(ctx, activeLeft[i], result, heading);
            }
        }
        return result;
    }

    /** The fastest declared speed among the active windows. */
    public double propelSpeed() {
        double fastest = 0D;
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                fastest = Math.max(fastest, slots.get(i).ability().propelSpeed());
            }
        }
        return fastest;
    }

    /** The fastest declared speed among the active windows, given their ticks left. */
    public double propelSpeed(AbilityContext ctx) {
        double fastest = 0D;
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                fastest = Math.max(fastest, slots.get(i).ability().propelSpeed(ctx, activeLeft[i]));
            }
        }
        return fastest;
    }

    /** The strongest camera shake among the active windows. */
    public float cameraShake() {
        float strongest = 0F;
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                strongest = Math.max(strongest, slots.get(i).ability().cameraShake(activeLeft[i]));
            }
        }
        return strongest;
    }

    /** True if some active window holds the mount. */
    public boolean holdsMount() {
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0 && slots.get(i).ability().holdsMount(activeLeft[i])) {
                return true;
            }
        }
        return false;
    }

    /** The first non-zero body pitch among the active windows. */
    public double bodyPitch() {
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                double pitch = slots.get(i).ability().bodyPitch(activeLeft[i]);
                if (pitch != 0D) {
                    return pitch;
                }
            }
        }
        return 0D;
    }

    /** The body lift of the window that supplies {@link #bodyPitch()}. */
    public double bodyLift() {
        for (int i = 0; i < slots.size(); i++) {
            // This uses the same test as bodyPitch, so the pitch and the lift always come from the
            // same slot.
            if (activeLeft[i] > 0 && slots.get(i).ability().bodyPitch(activeLeft[i]) != 0D) {
                return slots.get(i).ability().bodyLift(activeLeft[i]);
            }
        }
        return 0D;
    }

    /** The product of every active window's body scale, never below zero. */
    public double bodyScale(float partialTick) {
        double scale = 1D;
        for (int i = 0; i < slots.size(); i++) {
            if (activeLeft[i] > 0) {
                // Example: 5 ticks left at partial tick 0.25 asks for the scale at 4.75.
                scale *= slots.get(i).ability().bodyScale(Math.max(0D, activeLeft[i] - partialTick));
            }
        }
        return Math.max(0D, scale);
    }

    /** Opens an unlocked move's active window directly, without cooldown or onActivate. */
    public boolean begin(Id ability) {
        int i = unlockedIndexOf(ability);
        // Moves without a window are refused, since a zero-length window would never count as
        // open.
        if (i >= 0 && slots.get(i).ability().activeTicks() > 0) {
            startWindow(i, null);
            return true;
        }
        return false;
    }

    /** Is an unlocked move bound to this key? */
    public boolean hasKey(AbilityKey key) {
        return boundTo(key).isPresent();
    }

    /**
     * How spent the unlocked move bound to a key is: 0 ready, 1 just fired. 0 when nothing
     * unlocked is bound.
     */
    public float cooldownFraction(AbilityKey key) {
        for (int i = 0; i < slots.size(); i++) {
            AbilitySpec spec = slots.get(i);
            if (unlocked[i] && spec.key().filter(key::equals).isPresent()) {
                int full = fullCooldown(spec);
                // Example: a full cooldown of 120 with 30 ticks left reads 0.25. A zero full
                // cooldown reads 0 instead of dividing by zero.
                return full == 0 ? 0F : Math.min(1F, (float) cooldowns[i] / full);
            }
        }
        return 0F;
    }

    /**
     * Same ratio as {@link #cooldownFraction(AbilityKey)}, looked up by id. A move that is not
     * unlocked reads 0.
     */
    public float cooldownFraction(Id ability) {
        int i = unlockedIndexOf(ability);
        if (i < 0) return 0F;
        int full = fullCooldown(slots.get(i));
        return full == 0 ? 0F : Math.min(1F, (float) cooldowns[i] / full);
    }

    /** Fraction of a seat's cooldown, measured against the move's full cooldown. */
    public float cooldownFraction(Id ability, String seatCategory) {
        int i = unlockedIndexOf(ability);
        if (i < 0) return 0F;
        int full = fullCooldown(slots.get(i));
        // Seat cooldowns are capped at the loadout's longest full cooldown, which can exceed this
        // move's, hence the cap at 1.
        return full == 0 ? 0F : Math.min(1F, (float) crewCooldowns.getOrDefault(seatCategory, 0) / full);
    }

    // --- saving ------------------------------------------------------------------------------

    /** The running cooldowns, keyed by move id (the longest where slots share an id). */
    public Map<Id, Integer> saveCooldowns() {
        Map<Id, Integer> saved = new HashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            // Ready moves are left out, and restoreCooldowns reads a missing id as ready.
            if (cooldowns[i] > 0) {
                saved.merge(slots.get(i).id(), cooldowns[i], Math::max);
            }
        }
        return saved;
    }

    /**
     * Restores saved cooldowns, clamped to the current loadout; moves missing from the map
     * start ready.
     */
    public void restoreCooldowns(Map<Id, Integer> saved) {
        for (int i = 0; i < slots.size(); i++) {
            Integer left = saved.get(slots.get(i).id());
            cooldowns[i] = left == null
                    ? 0
                    : Math.max(0, Math.min(fullCooldown(slots.get(i)), left));
        }
        revision++;
    }

    public Map<String, Integer> saveCrewCooldowns() {
        return Map.copyOf(crewCooldowns);
    }

    public void restoreCrewCooldowns(Map<String, Integer> saved) {
        crewCooldowns.clear();
        // Non-positive entries are dropped.
        saved.forEach((seat, left) -> { if (left > 0) crewCooldowns.put(seat, left); });
        clampCrew(slots);
        revision++;
    }

    /** Caps seat cooldowns at the longest full cooldown in the given loadout. */
    private void clampCrew(List<AbilitySpec> species) {
        if (crewCooldowns.isEmpty()) {
            return;
        }
        int longest = 0;
        for (AbilitySpec spec : species) {
            longest = Math.max(longest, fullCooldown(spec));
        }
        final int cap = longest;
        // Example: with full cooldowns of 60 and 200, a seat value of 500 becomes 200. A loadout
        // with no cooldowns clears every seat.
        crewCooldowns.replaceAll((seat, left) -> Math.min(left, cap));
        crewCooldowns.values().removeIf(left -> left <= 0);
    }

    // --- sync --------------------------------------------------------------------------------

    /** Interleaved cooldown and active-window pairs - 2 ints per slot. */
    public int[] syncState() {
        int[] state = new int[slots.size() * 2];
        for (int i = 0; i < slots.size(); i++) {
            // The layout is [cd0, active0, cd1, active1, ...], which applySync reads back in the
            // same order.
            state[i * 2] = cooldowns[i];
            state[i * 2 + 1] = activeLeft[i];
        }
        return state;
    }

    /** Applies bare timers, clearing seat cooldowns and activators. */
    public void applySync(int[] state) {
        // The empty activator map clears every activator, and age 0 applies the timers as sent.
        applySync(new Sync(state, Map.of(), Map.of()), 0);
    }

    /** Bumps on state changes. */
    public int revision() {
        return revision;
    }

    /**
     * A full sync frame: timers, seat cooldowns and the activators of open windows.
     */
    public Sync sync() {
        Map<Integer, UUID> names = new LinkedHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            // Only open windows with a known rider are sent. Map.copyOf refuses null values.
            if (activeLeft[i] > 0 && activators[i] != null) {
                names.put(i, activators[i]);
            }
        }
        return new Sync(syncState(), Map.copyOf(crewCooldowns), Map.copyOf(names));
    }

    /**
     * One sync frame: interleaved timers, seat cooldowns and window activators by slot index.
     */
    public record Sync(int[] timers, Map<String, Integer> crew, Map<Integer, UUID> activators) {
        public Sync {
            // The array is cloned on the way in and on the way out, so a frame cannot change after
            // it is built.
            timers = timers.clone();
            crew = Map.copyOf(crew);
            activators = Map.copyOf(activators);
        }

        @Override
        public int[] timers() {
            return timers.clone();
        }

        @Override
        public boolean equals(Object other) {
            // Records would compare the array by identity, so these three methods compare its
            // contents instead.
            return other instanceof Sync that
                    && Arrays.equals(timers, that.timers)
                    && crew.equals(that.crew)
                    && activators.equals(that.activators);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * Arrays.hashCode(timers) + crew.hashCode()) + activators.hashCode();
        }

        @Override
        public String toString() {
            return "Sync[timers=" + Arrays.toString(timers) + ", crew=" + crew
                    + ", activators=" + activators + "]";
        }
    }

    /** Applies a frame that is [age] ticks old, counting every timer down by that much. */
    public void applySync(Sync sync, int age) {
        // Negative ages count as zero. Example: a timer sent as 10 in a frame 3 ticks old applies
        // as 7.
        int debt = Math.max(0, age);
        int[] timers = sync.timers();
        // A frame with a different slot count leaves the slot timers untouched, but seat cooldowns
        // are still replaced below.
        if (timers.length == slots.size() * 2) {
            for (int i = 0; i < slots.size(); i++) {
                cooldowns[i] = Math.max(0, timers[i * 2] - debt);
                activeLeft[i] = Math.max(0, timers[i * 2 + 1] - debt);
                // A window that is still open keeps its activator; a closed one does not.
                activators[i] = activeLeft[i] > 0 ? sync.activators().get(i) : null;
            }
        }
        // Seat cooldowns are replaced wholesale, and entries already spent by the frame's age are
        // dropped.
        crewCooldowns.clear();
        sync.crew().forEach((seat, left) -> {
            if (left - debt > 0) {
                crewCooldowns.put(seat, left - debt);
            }
        });
    }

    /** The slot by id, locked or not. */
    private int indexOf(Id id) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The slot by id, unlocked slots only. */
    private int unlockedIndexOf(Id id) {
        for (int i = 0; i < slots.size(); i++) {
            if (unlocked[i] && slots.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
