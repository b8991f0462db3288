package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.EntityIO;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.move.FlightMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.galvomex.fantasy.core.revival.ReviveHold;
import com.galvomex.fantasy.core.whistle.StayPoint;
import com.galvomex.fantasy.core.wild.WildBrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildState;
import com.galvomex.fantasy.core.wild.WildView;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.platform.entity.LoaderMount;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.class_1282;
import net.minecraft.class_1316;
import net.minecraft.class_1352;
import net.minecraft.class_1379;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_7248;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {
    /**
     * Synced keys get their ids in the order they are registered on this class, and both sides
     * must register the same list, so reordering or inserting a key shifts every later id.
     */
    private static final class_2940<String> DATA_VARIANT = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_WILD = class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_SEASON = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Holds the downed share, and -1 means not downed: downed() tests for a value of at least 0,
     * and downedShare() clamps the -1 up to 0.
     */
    private static final class_2940<Float> DATA_DOWNED = class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Long> DATA_DOWNED_UNTIL = class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Float> DATA_REVIVE = class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_REVIVER = class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<Long> DATA_RETURNED_AT = class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Long> DATA_SICK_UNTIL = class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    /** Client-side hook that can make a beast glow for the local player. */
    public static volatile Predicate<FantasyBeast> clientGlowingVision = mount -> false;

    private final MountType type;
    private final MountPorts ports = new MountPorts(this);
    private final MountInventory inventory = new MountInventory(this);
    private final FollowState follow = new FollowState();
    private final WhistleStay stay = new WhistleStay(this);
    private final MountTraining training = new MountTraining(this);
    private final WildPorts wildPorts = new WildPorts(this);
    private MountDefinition definition;
    private MovementSpec movementSpec;
    private AbilityController abilities = new AbilityController(java.util.List.of());
    private WildBrain wildBrain;
    private WildContext wildContext;
    private RiderInput wildSteer;
    private boolean wildTakeOff;
    /**
     * Long.MIN_VALUE marks no steering; steeringWild checks wildSteer for null before it does any
     * arithmetic on this tick.
     */
    private long wildSteerTick = Long.MIN_VALUE;
    private int wildLight;
    private class_1799 carried = class_1799.field_8037;
    private class_243 wildHome;
    /**
     * Insertion order makes the first key the oldest web. rememberWeb removes and then re-puts a
     * position, so placing it again moves it to the newest end.
     */
    private final java.util.Map<class_2338, Long> webs = new java.util.LinkedHashMap<>();
    private int clientWildPacked;
    private int clientWildPhaseStart;
    private final java.util.Set<String> clientWildFailures = new java.util.HashSet<>();
    private int standCounter;
    private Rng abilityRng;
    private int strikeAnimationTicks;
    /**
     * Starts at half of Integer.MIN_VALUE so that subtracting it from the tick count cannot
     * overflow: 0 - (-1073741824) = 1073741824, which still fits in an int.
     */
    private int clientStrikeTick = Integer.MIN_VALUE / 2;
    private LegacyMountData pendingLegacy;
    @Override
    public void method_5711(byte id) {
        // Event 101 is the one swingForWild broadcasts. It stores the tick so the strike can be
        // timed on this side.
        if (id == 101) { clientStrikeTick = field_6012; showStrike(); return; }
        if (id == 102) { if (!canMoveThisSide()) showAirJump(); return; }
        if (id == 103) {
            for (int i = 0; i < 5; i++) method_73183().method_8406(class_2398.field_11201, method_23322(0.8), method_23318() + method_17682() * (0.6 + field_5974.method_43058() * 0.4), method_23325(0.8), 0.0, 0.0, 0.0);
            for (int i = 0; i < 12; i++) method_73183().method_8406(class_2398.field_11207, method_23322(0.9), method_23318() + field_5974.method_43058() * method_17682(), method_23325(0.9), 0.0D, 0.04D + field_5974.method_43058() * 0.04D, 0.0D);
            return;
        }
        if (id == 100) {
            for (int i = 0; i < 24; i++) {
                // The step is pi/12, so the 24 particles go once around a full circle.
                double angle = i * 0.2617993877991494, radius = method_17681() * 0.6 + 0.3;
                method_73183().method_8406(class_2398.field_11220, method_23317() + Math.cos(angle) * radius, method_23318() + 0.2 + field_5974.method_43058() * method_17682(), method_23321() + Math.sin(angle) * radius, Math.cos(angle) * 0.08, 0.18 + field_5974.method_43058() * 0.12, Math.sin(angle) * 0.08);
            }
            for (int i = 0; i < 10; i++) method_73183().method_8406(class_2398.field_11207, method_23322(0.8), method_23318() + method_17682() * (0.5 + field_5974.method_43058() * 0.6), method_23325(0.8), 0.0, 0.05, 0.0);
            return;
        }
        // Any id not handled above, apart from 6 and 7, falls through to the parent handler.
        if (id != 7 && id != 6) { super.method_5711(id); return; }
        for (int i = 0; i < 7; i++) method_73183().method_8406(id == 7 ? class_2398.field_11201 : class_2398.field_11251, method_23322(1.0), method_23319() + 0.5, method_23325(1.0), 0.0, 0.0, 0.0);
    }
    private void standUp() {
        setFlag(16, true);
        // Flag 16 stays raised for 20 ticks, and method_6007 lowers it when the count reaches 0.
        standCounter = 20;
    }
    @Override
    public void method_6007() {
        super.method_6007();
        // The count only drops while it is positive, and only when method_8608 is false, so the
        // flag is cleared once, on one side.
        if (!method_73183().method_8608() && standCounter > 0 && --standCounter == 0) setFlag(16, false);
        // When the strike count runs out while the melee goal is still running, the flag is left
        // on for that goal.
        if (!method_73183().method_8608() && strikeAnimationTicks > 0 && --strikeAnimationTicks == 0 && !meleeGoalRunning()) method_19540(false);
    }
    public FollowState follow() { return follow; }
    private void followOnlyWithItsWhistle(class_3218 level) {
        java.util.Optional<java.util.UUID> target = follow.target();
        if (target.isEmpty()) return;
        java.util.Optional<class_3222> player = Players.connected(level.method_8503(), target.get());
        // Following continues only while the target player is connected and still carries this
        // beast's whistle.
        if (player.isEmpty() || MountWhistleItem.carriedBy(player.get(), method_5667())) return;
        follow.stop();
        stayHere();
        Players.actionBar(player.get(), class_2561.method_43469("fantasy.whistle.dropped", method_5477()));
    }
    WhistleStay stay() { return stay; }
    public void stayHere() { stay.stayHere(); }
    public void stayAtForTests(class_243 at, String dimension) { follow.stayAt(new StayPoint(at.field_1352, at.field_1351, at.field_1350, dimension)); }

    public WildBrain wildBrain() { return wildBrain; }
    WildContext wildContext() {
        if (wildContext == null) {
            // The seed comes from the entity's own random. The same Rng is reused by
            // tickClientWild, so whichever runs first creates it.
            if (abilityRng == null) abilityRng = Rng.of(new java.util.Random(method_59922().method_43055()));
            wildContext = new WildContext(ports, ports, wildPorts, wildPorts, ports, FantasyConfigs.RULES, abilityRng);
        }
        return wildContext;
    }
    WildBrain.Status wildStatus() {
        // A beast is free for wild behaviour only if it has a definition, is alive, has no
        // passengers, is not riding, follows no one, has no target and has no legacy data still
        // waiting.
        boolean free = definition != null && method_5805() && method_5685().isEmpty()
            && !method_5765() && !method_60953() && !follow.active()
            && method_5968() == null && !method_6479() && pendingLegacy == null;
        return new WildBrain.Status(isTame(), method_6109(), free);
    }
    boolean wildIdle() { return wildBrain != null && !wildBrain.running() && wildStatus().free(); }
    public java.util.Optional<String> wildRunningName() { return wildRunning(); }
    java.util.Optional<String> wildRunning() {
        return wildBrain == null ? java.util.Optional.empty()
            : wildBrain.run().map(run -> run.entry().name());
    }
    boolean wildJoin(String behavior, java.util.UUID partner, int delayTicks) {
        return wildBrain != null && wildBrain.join(wildContext(), behavior, partner, delayTicks, wildStatus());
    }
    /**
     * An empty result means the behaviour started. Otherwise the result holds the reason it could
     * not.
     */
    public java.util.Optional<String> forceWild(String name, double pace) {
        if (wildBrain == null) return java.util.Optional.of("the mount has no definition yet");
        List<String> problems = wildBrain.check(wildContext(), name, wildStatus());
        if (!problems.isEmpty()) return java.util.Optional.of(String.join("; ", problems));
        if (wildBrain.force(wildContext(), name, pace, wildStatus()).isEmpty()) {
            return java.util.Optional.of("its kind found nothing to do it with here");
        }
        return java.util.Optional.empty();
    }
    public void triggerWander() {
        field_6201.method_35115().forEach(wrapped -> {
            class_1352 goal = wrapped.method_19058();
            if (goal instanceof class_1379 stroll) stroll.method_6304();
        });
    }
    public boolean wandering() {
        return field_6201.method_35115().stream().anyMatch(wrapped -> wrapped.method_19056()
            && wrapped.method_19058() instanceof class_1379);
    }
    public java.util.List<String> runningGoals() {
        java.util.List<String> names = new java.util.ArrayList<>();
        field_6201.method_35115().forEach(wrapped -> {
            if (wrapped.method_19056()) {
                String name = wrapped.method_19058().getClass().getSimpleName();
                // Anonymous goal classes have an empty simple name, so their superclass name is
                // reported instead.
                names.add(name.isEmpty() ? wrapped.method_19058().getClass().getSuperclass().getSimpleName() : name);
            }
        });
        return names;
    }
    public int wildPacked() { return field_6011.method_12789(DATA_WILD); }
    public WildState wildState() { return WildState.decode(field_6011.method_12789(DATA_WILD)); }
    public boolean wildHidden() { return WildState.hidden(field_6011.method_12789(DATA_WILD)); }
    public java.util.Optional<String> wildBehaviorName() { return wildBehaviorName(wildState()); }
    public java.util.Optional<String> wildBehaviorName(WildState state) {
        if (!state.active() || definition == null) return java.util.Optional.empty();
        return definition.wild().entry(state.index()).map(WildEntry::name);
    }
    /**
     * This converts ticks to seconds at 20 ticks each: 30 ticks since the phase began gives 1.5.
     * The max keeps the value at 0 or above.
     */
    public double wildPhaseSeconds() { return Math.max(0, field_6012 - clientWildPhaseStart) / 20.0D; }
    void setWildSteering(RiderInput input, boolean takeOff) {
        wildSteer = input;
        wildTakeOff = takeOff;
        wildSteerTick = method_73183().method_75260();
    }
    void clearWildSteering() { wildSteer = null; wildTakeOff = false; wildSteerTick = Long.MIN_VALUE; }
    void stopWild() {
        if (wildBrain != null && wildBrain.running()) wildBrain.interrupt(wildContext());
        method_5942().method_6340();
        clearWildSteering();
    }
    private boolean steeringWild() {
        // Steering counts only if it was set on this tick or the one before.
        return wildSteer != null && method_73183().method_75260() - wildSteerTick <= 1L;
    }
    public boolean flightInSeason() {
        return !abilities.has(BuiltinAbilities.SEASONAL_FLIGHT)
            || abilities.grantsFlight(abilityContext());
    }
    boolean wildCanFly() {
        return definition != null && !method_6109() && movementSpec().canFly()
            && movementSpec().flight().mode() != FlightMode.GLIDE
            && (!abilities.has(BuiltinAbilities.SEASONAL_FLIGHT)
            || abilities.grantsFlight(abilityContext()));
    }
    /** Starts the strike animation and tells clients to show it. */
    void swingForWild() {
        method_19540(true);
        // Taking the max stops a new swing from cutting short a longer animation that is already
        // running.
        strikeAnimationTicks = Math.max(strikeAnimationTicks, 18);
        method_73183().method_8421(this, (byte) 101);
    }
    class_1799 carried() { return carried; }
    void setCarried(class_1799 stack) { carried = stack; }
    class_243 wildHome() {
        // Home is fixed at the position the beast has the first time it is asked for, and it never
        // moves after that.
        if (wildHome == null) wildHome = method_73189();
        return wildHome;
    }
    private boolean savedHere(SaveReader record) {
        // A record with no "Dim" entry is treated as saved in this dimension.
        return record.getString("Dim").map(dim -> dim.equals(Levels.dimensionId(method_73183()))).orElse(true);
    }
    void rememberWeb(class_2338 pos, long until) {
        webs.remove(pos); webs.put(pos.method_10062(), until);
        // The cap is the configured value, but never more than 64. Oldest webs are evicted only on
        // a server level; anywhere else the loop exits at once and the map can grow past the cap.
        while (webs.size() > Math.min(64, FantasyConfigs.maxWebsPerSpider()) && method_73183() instanceof class_3218 serverLevel) {
            class_2338 oldest = webs.keySet().iterator().next();
            removeWeb(serverLevel, oldest); webs.remove(oldest);
        }
    }
    private void takeDownWebs(class_3218 level, boolean all) {
        long now = level.method_75260();
        webs.entrySet().removeIf(web -> {
            // Webs that have not yet expired are kept unless all of them are being taken down.
            if (!all && web.getValue() > now) return false;
            // Webs at unloaded positions stay tracked for a later pass, except when clearing
            // everything, where they are simply forgotten.
            if (!level.method_22340(web.getKey())) return all;
            removeWeb(level, web.getKey()); return true;
        });
    }
    private static void removeWeb(class_3218 level, class_2338 pos) {
        // The block is removed only if it is still field_10343, so any other block placed there
        // since is left alone.
        if (level.method_22340(pos) && level.method_8320(pos).method_27852(class_2246.field_10343)) level.method_8650(pos, false);
    }
    void requestWildLight(int light) { wildLight = Math.max(wildLight, light); }
    private void tickClientWild() {
        int packed = field_6011.method_12789(DATA_WILD);
        // The phase clock restarts whenever the packed state changes, ignoring the hidden bit, so
        // hiding or showing does not restart an animation.
        if (WildState.withoutHidden(packed) != clientWildPacked) {
            clientWildPhaseStart = field_6012;
            clientWildPacked = WildState.withoutHidden(packed);
        }
        // A zero low byte means nothing is drawn.
        if ((packed & 0xff) == 0) return;
        WildState state = WildState.decode(packed);
        java.util.Optional<WildEntry> running = definition.wild().entry(state.index());
        if (running.isEmpty()) return;
        WildEntry entry = running.get();
        // A phase index past the behaviour's phase list is skipped rather than drawn.
        if (state.phase() >= entry.behavior().phases().size()) return;
        if (abilityRng == null) abilityRng = Rng.of(new java.util.Random(method_59922().method_43055()));
        try {
            entry.behavior().clientTick(new WildView(ports, ports, wildPorts, ports, abilityRng,
                state.phase(), field_6012 - clientWildPhaseStart, state.hidden()));
        } catch (RuntimeException e) {
            // Each failing behaviour is logged only once per beast, keyed by its name.
            if (clientWildFailures.add(entry.name())) Fantasy.LOGGER.error("A {}'s wild behaviour {} failed to draw", type.name(), entry.name(), e);
        }
    }
    @Override public boolean method_5863() { return !ghost && !wildHidden() && super.method_5863(); }
    @Override public boolean method_5810() { return !ghost && !wildHidden() && !downed() && super.method_5810(); }
    @Override public boolean method_5931() { return !downed() && super.method_5931(); }

    private boolean ghost;
    private float ghostAlpha = 1.0F;
    public boolean isGhost() { return ghost; }
    public void makeGhost() { this.ghost = true; }
    /** How see-through a ghost draws. */
    public float ghostAlpha() { return ghostAlpha; }
    public void ghostAlpha(float alpha) { this.ghostAlpha = alpha; }
    private int ghostTint = 0xFFFFFF;
    private boolean ghostGlows;
    float downedPool;
    float downedLeft;
    /** RGB tint for a ghost; white by default. */
    public int ghostTint() { return ghostTint; }
    public boolean ghostGlows() { return ghostGlows; }
    public void ghostTint(int rgb, boolean glows) { ghostTint = rgb; ghostGlows = glows; }
    /** A projection carries the beast's real breed and look. */
    public void ghostLooks(String variant, String marking, boolean shiny, String season) {
        // Null looks are stored as empty strings.
        field_6011.method_12778(DATA_VARIANT, variant == null ? "" : variant);
        field_6011.method_12778(DATA_MARKING, marking == null ? "" : marking);
        setFlag(64, shiny);
        field_6011.method_12778(DATA_SEASON, cleanSeason(season == null ? "" : season));
    }
    /** Server tick the beast went down. */
    long downedAt = Long.MIN_VALUE;
    private int life;
    final ReviveHold reviveHold = new ReviveHold();
    private boolean finishing;
    private int pendingXpLoss;
    /** How far the client tips the model while downed; downedLeanO is the previous tick's value. */
    float downedLean;
    float downedLeanO;
    private boolean snapshotting;
    public boolean downed() { return field_6011.method_12789(DATA_DOWNED) >= 0.0F; }
    public float downedShare() { return Math.max(0.0F, field_6011.method_12789(DATA_DOWNED)); }
    public long downedUntil() { return field_6011.method_12789(DATA_DOWNED_UNTIL); }
    public float reviveProgress() { return field_6011.method_12789(DATA_REVIVE); }
    public int reviverId() { return field_6011.method_12789(DATA_REVIVER); }
    /** Server time the beast left the spirit world. */
    public long returnedAt() { return field_6011.method_12789(DATA_RETURNED_AT); }
    public long sickUntil() { return field_6011.method_12789(DATA_SICK_UNTIL); }
    void setSickUntil(long until) { field_6011.method_12778(DATA_SICK_UNTIL, until); }
    /** How far the client should currently tip the model, eased between ticks. */
    public float downedLean(float partialTick) {
        return downedLeanO + (downedLean - downedLeanO) * partialTick;
    }
    public int life() { return life; }
    void setDownedState(float share, long until) {
        field_6011.method_12778(DATA_DOWNED, share);
        field_6011.method_12778(DATA_DOWNED_UNTIL, until);
    }
    void setReviveProgress(float progress, int reviver) {
        field_6011.method_12778(DATA_REVIVE, progress);
        field_6011.method_12778(DATA_REVIVER, reviver);
    }
    void playHurtSoundFor(class_1282 source) {
        class_3414 sound = method_6011(source);
        if (sound != null) method_5783(sound, method_6107(), method_6017());
    }
    /** A saved copy of the whole mount, without its passengers. */
    public class_2487 snapshot() {
        // snapshotting() reports true while the save runs. The finally block resets the flag even
        // if saving throws.
        snapshotting = true;
        // Passengers are stripped so the copy holds only this mount.
        try { class_2487 tag = EntityIO.save(this); tag.method_10551("Passengers"); return tag; }
        finally { snapshotting = false; }
    }
    boolean snapshotting() { return snapshotting; }
    /** Ends the beast for good, clearing its downed state first. */
    public void finishOff(class_3218 level) {
        // Downed state is cleared and any revive hold is cancelled before the hurt. If the beast
        // is still alive afterwards, it is removed outright.
        finishing = true;
        setDownedState(-1.0F, 0L);
        reviveHold.cancel();
        WorldActions.hurt(this, level, level.method_48963().method_51847(), Float.MAX_VALUE);
        if (method_5805()) method_31472();
    }
    /** Brings the beast back from the spirit world at full health; its gear is left untouched. */
    public void returnFromSpirit(int newLife, int xpLossPercent, long now) {
        life = newLife;
        setDownedState(-1.0F, 0L);
        downedAt = Long.MIN_VALUE;
        reviveHold.cancel();
        setReviveProgress(0.0F, -1);
        // A negative loss percent is stored as 0.
        pendingXpLoss = Math.max(0, xpLossPercent);
        field_6011.method_12778(DATA_RETURNED_AT, now);
        // Health is set to the maximum, and training restores its own health as well.
        method_6033(method_6063()); training.restoreHealth(Float.MAX_VALUE);
        method_5646();
    }
    public void dropGear() { inventory.dropAll(); dropChestItem(); }
    /** The looks recorded in a mount's saved form, read from the saved NBT. */
    public record SavedLooks(String variant, String marking, boolean shiny, String season) {}
    public static SavedLooks savedLooks(class_2487 save) {
        // When "FantasyMount" is missing or is not a compound, every look is empty and shiny is
        // false.
        if (!(save.method_10580("FantasyMount") instanceof class_2487 mount)) {
            return new SavedLooks("", "", false, "");
        }
        return new SavedLooks(text(mount, "Variant"), text(mount, "Marking"),
            mount.method_10580("Shiny") instanceof class_2514 shiny && Nbt.intValue(shiny) != 0,
            text(mount, "Season"));
    }
    /**
     * A key that is missing or not a string tag reads as empty.
     */
    private static String text(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2519 value ? Nbt.stringValue(value) : "";
    }
    public void restoreDowned(long until, long since) {
        if (method_73183() instanceof class_3218 level) MountDowned.restore(this, level, until, since);
    }
    /** Copies another beast's changed synced values, leaving the entity flags alone. */
    public void copyLooksFrom(FantasyBeast source) {
        java.util.List<class_2945.class_7834<?>> values = source.method_5841().method_46357();
        // Null means there is nothing to copy.
        if (values == null) return;
        int flags = field_5990.comp_2327();
        // The entry with the entity-flags id is filtered out so this beast keeps its own flags.
        java.util.List<class_2945.class_7834<?>> looks = values.stream()
            .filter(value -> value.comp_1115() != flags).toList();
        if (!looks.isEmpty()) field_6011.method_12779(looks);
        method_32317(0);
    }
    @Override public boolean method_5851() {
        // The glow hook is only consulted when method_8608 is true.
        return super.method_5851() || method_73183().method_8608() && clientGlowingVision.test(this);
    }
    public EffectSink effectSink() { return ports; }
    public WorldQuery worldQuery() { return ports; }
}
