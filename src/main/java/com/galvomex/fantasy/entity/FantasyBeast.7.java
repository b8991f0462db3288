package com.galvomex.fantasy.entity;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Drops;
import com.galvomex.fantasy.compat.Leads;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.move.AiPace;
import com.galvomex.fantasy.core.move.ControlStyle;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestGate;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.taming.ChallengeProgress;
import com.galvomex.fantasy.core.taming.ChallengeSpec;
import com.galvomex.fantasy.core.taming.FeedOutcome;
import com.galvomex.fantasy.core.taming.FeedState;
import com.galvomex.fantasy.core.taming.Feeding;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.taming.FoodEffect;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.core.taming.ItemTamingSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.taming.TemperTaming;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.core.taming.UnderwaterRideTaming;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.quest.EarnedMounts;
import com.galvomex.fantasy.whistle.MountLocations;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_7248;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    /** Owner UUID, synced as a string. */
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);

    private final MountType type;
    private final MountPorts ports = new MountPorts(this);
    private final MountInventory inventory = new MountInventory(this);
    /** See {@link FollowState}. */
    private final FollowState follow = new FollowState();
    /** See {@link MountTraining}. */
    private final MountTraining training = new MountTraining(this);
    private MountDefinition definition;

    private MovementController movement;
    private final MovementState movementState = new MovementState(0.0);

    /** 0..maxTemper progress for ride-taming. */
    private int temper;
    private final TrustList trusted = new TrustList();
    /** Per-rider challenge-taming progress (rider uuid → progress), so one player's
     *  progress doesn't credit another. At most 16 riders are kept per beast. */
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    /**
     * Shared key for progress that counts for every rider. setChallenge removes it on any write.
     */
    private static final UUID ANYONE = new UUID(0L, 0L);
    /** See {@link FoalKeepers}. */
    private final FoalKeepers foalKeepers = new FoalKeepers();
    /** Cached hands-off wild input, refreshed only when yaw or descend change. */
    private RiderInput wildInput;
    /** Input used while a wild beast is being steered. */
    private RiderInput wildSteer;
    /** Item carried while wild; dropped once owned. */
    private class_1799 carried = class_1799.field_8037;
    /** Home of a wild beast; cleared once owned. */
    private class_243 wildHome;

    /** Cached AI ride intent, computed once per tick. */
    private RiderInput aiInput;
    private long aiInputTick = Long.MIN_VALUE;
    /** Last read base movement speed and the pace factor derived from it, recomputed only
     *  when the base changes. */
    private double aiPaceBase = Double.NaN;
    private float aiPace = 1F;
    private RiderInput wildGlide;

    /** Pending gift offer. */
    private GiftOffer gift;

    /** Encoded gift offer for client rendering/prompting. */
    private static final class_2940<String> DATA_GIFT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Decoded-offer cache keyed on the synced string, so {@link #giftOffer} isn't a per-frame decode. */
    private String giftText = "";
    private java.util.Optional<GiftOffer> giftRead = java.util.Optional.empty();

    private boolean ghost;

    /** What, if anything, the player has offered us. The server reads the field;
     *  clients decode the synced string. */
    public java.util.Optional<GiftOffer> giftOffer() {
        if (method_73183().method_8608()) {
            String encoded = field_6011.method_12789(DATA_GIFT);
            // Decodes again only when the synced string changes, so repeated reads between updates
            // reuse giftRead.
            if (!encoded.equals(giftText)) {
                giftText = encoded;
                giftRead = GiftOffer.decode(encoded);
            }
            return giftRead;
        }
        return java.util.Optional.ofNullable(gift);
    }

    public void setGiftOffer(GiftOffer offer) {
        gift = offer;
        // Sets the server field and the synced string together, so server and client reads of
        // giftOffer agree.
        field_6011.method_12778(DATA_GIFT, offer == null ? "" : offer.encode());
    }

    static double ownerReach() {
        return 8.0;
    }

    /** Hands the beast to a new owner. */
    void giveAway(class_3222 newOwner) {
        // Release a lead held by anyone other than the new owner.
        if (method_60953() && method_60952() != newOwner) Leads.release(this);
        follow.stop();
        becomeOwnedBy(newOwner);
        // Trust granted by the old owner does not carry over.
        if (!trusted.isEmpty()) {
            trusted.clear();
            syncTrusted();
        }
        enforceDriverRights();
        MountLocations.record(this);
        method_73183().method_8421(this, (byte) 7);
    }

    private class_1269 tryFeed(class_1657 player, class_1799 stack, boolean client) {
        Optional<FoodEffect> food = definition.taming().foods()
                .find(Lookup.itemId(stack), id -> Lookup.itemIn(stack, id));
        if (food.isEmpty()) return class_1269.field_5811;
        // Love can be blocked outright, or held back until the player has earned breeding.
        boolean loveBlocked = method_6479()
                || !FantasyConfigs.breedingAllowed(type)
                || isTame() && !mayManage(player);
        Optional<QuestDefinition> unearned = loveBlocked
                ? Optional.empty()
                : EarnedMounts.heldBy(player, type, QuestGate.BREEDING);
        // Probe the feed without the hold-back to tell the player when love is withheld.
        boolean refused = unearned.isPresent() && Feeding
                .feed(definition.taming(), food.get(), new FeedState(
                        isTame(), method_5618(), false,
                        method_6032(), method_6063(), temper),
                        challengeOf(player))
                .startLove();
        if (refused) {
            EarnedMounts.tell(player, this,
                    QuestGate.BREEDING, unearned.get());
        }
        FeedState state = new FeedState(isTame(), method_5618(),
                loveBlocked || unearned.isPresent(),
                method_6032(), method_6063(), temper);
        FeedOutcome out = Feeding.feed(definition.taming(), food.get(),
                state, challengeOf(player));
        // If nothing was eaten but the player was told about the hold-back, the gesture still
        // counts as handled.
        if (!out.consumed()) return refused ? success(client) : class_1269.field_5811;

        if (!client) {
            if (out.heal() > 0) method_6025((float) (out.heal() * FantasyConfigs.foodHealing()));
            if (out.growth() > 0 && method_6109()) {
                method_5615(out.growth());
            }
            if (out.temperDelta() > 0) {
                // Temper never rises past maxTemper. Gain is scaled by the configured taming
                // speed.
                temper = Math.min(definition.taming().maxTemper(), temper
                        + TemperTaming.scaledGain(out.temperDelta(), FantasyConfigs.tamingSpeed()));
            }
            if (out.startLove()) method_6480(player);
            if (!player.method_31549().field_7477) stack.method_7934(1);
            training.onFed();
            method_5783(sound(definition.sounds().eat(), class_3417.field_15099), 1.0F,
                    1.0F + (field_5974.method_43057() - field_5974.method_43057()) * 0.2F);
        } else {
            // Client-side feedback particle.
            method_73183().method_8406(class_2398.field_11211,
                    method_23322(1.0), method_23319() + 0.5, method_23325(1.0),
                    0.0, 0.0, 0.0);
        }
        return success(client);
    }

    private class_1269 tryEquip(class_1657 player, class_1799 stack, boolean client) {
        // Equipping requires an owned adult and a player who may manage it.
        if (!isTame() || method_6109() || !mayManage(player)) return class_1269.field_5811;
        if (definition.equipment().saddle() && !hasSaddle() && MountInventory.isSaddle(stack)) {
            if (!client) {
                // In creative mode a one-item copy is fitted. Otherwise one item is split off the
                // held stack.
                inventory.setSaddle(player.method_31549().field_7477 ? stack.method_46651(1) : stack.method_7971(1));
                training.onTended();
            }
            return success(client);
        }
        if (inventory.chestRows() > 0 && !hasChest()
                && definition.equipment().chestItem().map(id -> Lookup.itemId(stack).equals(id)).orElse(false)) {
            if (!client) {
                if (!player.method_31549().field_7477) stack.method_7934(1);
                setFlag(4, true);
                method_5783(class_3417.field_14598, 1.0F, 1.0F);
                training.onTended();
            }
            return success(client);
        }
        if (definition.equipment().bodyArmor() && MountInventory.isArmor(stack)) {
            method_6722(player);
            return success(client);
        }
        if (definition.equipment().saddlebags()) return tryEquipSaddlebags(player, stack, client);
        return class_1269.field_5811;
    }

    /** Harness and saddlebag-container gestures. */
    private class_1269 tryEquipSaddlebags(class_1657 player, class_1799 stack, boolean client) {
        boolean isHarness = MountInventory.isHarness(stack);
        if (!isHarness && !MountInventory.isSaddlebagContainer(stack)) return class_1269.field_5811;
        // The client only reports handling. All fitting happens on the server.
        if (client) return class_1269.field_5812;
        // In creative mode a copy is fitted, leaving the held stack untouched.
        class_1799 one = player.method_31549().field_7477 ? stack.method_46651(1) : stack;
        // A negative result from fitContainer means no container slot was filled.
        boolean mounted = isHarness ? inventory.fitHarness(one) : inventory.fitContainer(one) >= 0;
        if (mounted) {
            training.onTended();
        } else if (isHarness) {
            this.method_6722(player);
        } else if (player instanceof class_3222 serverPlayer) {
            // Tell the player why the container did not fit.
            String why = switch (inventory.harness()) {
                case NONE -> "fantasy.saddlebags.no_harness";
                case BASIC -> "fantasy.saddlebags.full";
                case HEAVY -> "fantasy.saddlebags.full_heavy";
            };
            Players.actionBar(serverPlayer, class_2561.method_43471(why));
        }
        // Consume the gesture even when nothing was fitted.
        return class_1269.field_21466;
    }

    private class_1269 tryItemTaming(class_1657 player, class_1799 stack, boolean client) {
        TamingSpec taming = definition.taming();
        // Owned beasts and babies cannot be item-tamed or challenge-tamed.
        if (isTame() || method_6109()) return class_1269.field_5811;

        if (taming.method() == TamingSpec.Method.ITEM
                && taming.item().map(spec -> matches(stack, spec.item())).orElse(false)) {
            if (!client) {
                if (!player.method_31549().field_7477) stack.method_7934(1);
                // Each attempt draws from a fresh Random seeded from the beast's own random
                // source.
                if (taming.item().get().attempt(Rng.of(new Random(field_5974.method_43055())),
                        FantasyConfigs.tamingSpeed())) {
                    tameBy(player);
                } else {
                    method_73183().method_8421(this, (byte) 6);
                }
            }
            return success(client);
        }

        if (taming.method() == TamingSpec.Method.CHALLENGE
                && taming.challenge().map(spec -> matches(stack, spec.item())).orElse(false)) {
            // When this rider's challenge is not open, the item is not handled, on either side.
            if (!taming.challengeOpen(challengeOf(player))) return class_1269.field_5811;
            if (client) return success(client);
            ChallengeProgress.Step step = ChallengeProgress.offer(taming.challenge().get(),
                    challengeOf(player), wearsArmor(player));
            // Progress is stored before the switch, so a rejected offer still records the step's
            // progress.
            setChallenge(player, step.progress());
            switch (step.status()) {
                case COMPLETED -> {
                    if (!player.method_31549().field_7477) stack.method_7934(1);
                    if (taming.challenge().get().thenRide()) {
                        Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_then_ride"));
                    } else {
                        tameBy(player);
                    }
                }
                case PROGRESS -> {
                    if (!player.method_31549().field_7477) stack.method_7934(1);
                    Players.actionBar(player, class_2561.method_43469("fantasy.taming.challenge_progress",
                            step.remaining()));
                }
                // An armour rejection consumes no item.
                case REJECTED_ARMOR ->
                        Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_armor"));
                default -> {
                }
            }
            return success(client);
        }

        return class_1269.field_5811;
    }

    private static boolean matches(class_1799 stack, IdRef ref) {
        return ref.tag() ? Lookup.itemIn(stack, ref.id()) : Lookup.itemId(stack).equals(ref.id());
    }

    private static boolean wearsArmor(class_1657 player) {
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            // Any one of the four listed slots being non-empty counts as wearing armour.
            if (!player.method_6118(slot).method_7960()) return true;
        }
        return false;
    }

    public boolean gallopingOnSurface() {
        if (definition == null || movementMode() != MovementMode.SWIMMING_UNDERWATER) return false;
        class_1657 driver = this.method_5642() instanceof class_1657 p ? p : null;
        // On the client another player's input isn't known, so idle input stands in for it.
        if (driver != null && method_73183().method_8608() && !driver.method_7340()) {
            return movement.gallopsOnSurface(environment(), RiderInput.idle(method_36454()),
                    ControlStyle.KEYS);
        }
        RiderInput input = driver != null ? riderInput(driver) : wildRideInput();
        // On the client the configured flight control style is used. The server always assumes
        // LOOK.
        var style = method_73183().method_8608()
                ? FantasyConfigs.client()
                        .get(FantasySettings.Client.FLIGHT_CONTROLS)
                : ControlStyle.LOOK;
        return movement.gallopsOnSurface(environment(), input, style);
    }

    private RiderInput wildRideInput() {
        // Server-only, and only with no passengers. Other cases use the hands-off input below.
        if (!method_73183().method_8608() && method_5685().isEmpty()) {
            if (steeringWild()) return wildSteer;
            // The AI drives swimming beasts and wild flyers.
            boolean aquaticOrAir = movementState.mode() == MovementMode.SWIMMING_UNDERWATER
                    || movementState.mode() == MovementMode.SWIMMING_LAVA
                    || (!isTame() && type.navigation() == MountType.Navigation.FLYER);
            RiderInput ai = aquaticOrAir ? aiRideInput() : null;
            if (ai != null) return ai;
            if (!isTame() && movementState.mode().isAirborne()
                    && type.navigation() != MountType.Navigation.FLYER) {
                // Rebuilt only when yaw changes, so a gliding wild beast does not allocate a new
                // input every tick.
                if (wildGlide == null || wildGlide.yaw() != method_36454()) {
                    wildGlide = new RiderInput(0.35F, 0.0F, false, true, false,
                            method_36454(), 35.0F);
                }
                return wildGlide;
            }
        }

        // A wild beast ridden for underwater taming dives; otherwise it idles.
        boolean diving = divingWithWildRider();
        // Rebuilt when yaw or the dive state changes. The cache is reused otherwise.
        if (wildInput == null || wildInput.yaw() != method_36454()
                || wildInput.descend() != diving) {
            wildInput = diving
                    ? new RiderInput(0.7F, 0.0F, false, true, false, method_36454(), 25.0F)
                    : RiderInput.idle(method_36454());
        }
        return wildInput;
    }

    /** The AI's ride intent while it navigates: steer toward the move-control target. Cached
     *  for the tick. {@code null} when there is no target. */
    private RiderInput aiRideInput() {
        if (method_73183().method_8608() || field_6250 <= 0) return null;
        var nav = method_5942();
        // A null result makes wildRideInput fall through to the glide or idle input.
        if (!nav.method_23966()) return null;       // no live travel target
        long now = method_73183().method_75260();
        // One computation per world tick. The initial Long.MIN_VALUE forces the first call to
        // compute.
        if (aiInputTick == now) return aiInput;
        aiInputTick = now;
        aiInput = computeAiRideInput();
        return aiInput;
    }

    private RiderInput computeAiRideInput() {
        double dx = method_5962().method_6236() - method_23317();
        double dy = method_5962().method_6235() - method_23318();
        double dz = method_5962().method_6237() - method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Closer than 0.3 on both the horizontal and vertical axes counts as arrived.
        if (horizontal < 0.3 && Math.abs(dy) < 0.3) return null;     // arrived — let it drift
        // Positive pitch descends: the vertical error becomes a downward-positive pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.max(-50, Math.min(50, -Math.toDegrees(Math.atan2(
                dy, Math.max(0.01, horizontal)))));
        // Forward is 0.7 × the move-control speed, held within 0.2..1.0. Speed 1.0 gives 0.7.
        // Speed 2.0 gives 1.0.
        float forward = (float) Math.max(0.2, Math.min(1.0, method_5962().method_6242() * 0.7));
        // Only wild beasts rise on their own.
        boolean ascend = !isTame() && dy > 1.0;
        // Descends when the target is more than 1.5 below. Ascends only when wild and the target
        // is more than 1.0 above.
        return new RiderInput(forward, 0, ascend, dy < -1.5, false, yaw, pitch);
    }

    /** AI movement pace is scaled by the beast's base movement speed; ridden beasts are
     *  unaffected. */
    @Override
    public void method_6125(float speedModifier) {
        // Only unridden beasts on the server get the pace factor.
        if (!method_73183().method_8608() && method_5685().isEmpty()) {
            // Recompute the pace factor only when the base speed changes.
            double base = Attr.base(this, StatKey.MOVEMENT_SPEED);
            // aiPaceBase starts as NaN, which never equals a read value, so the first call always
            // computes the factor.
            if (base != aiPaceBase) {
                aiPaceBase = base;
                aiPace = (float) AiPace.of(base);
            }
            speedModifier *= aiPace;
        }
        super.method_6125(speedModifier);
    }

    private boolean divingWithWildRider() {
        return !isTame()
                && definition != null
                && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && method_31483() instanceof class_1657 && method_5799();
    }

    private void tickUnderwaterTaming(class_1657 rider) {
        if (divingWithWildRider()) {
            // While diving with a wild rider, the beast's yaw sways by up to ±4 degrees each tick,
            // following a sine of its age.
            method_36456(method_36454()
                    + (float) Math.sin(field_6012 / 30.0) * 4.0F);
            field_6283 = method_36454();
        }
        // Seconds are converted to ticks at 20 per second. For example, 10 seconds requires 200
        // ticks.
        int required = definition.taming().underwaterSeconds() * 20;
        UnderwaterRideTaming.Step step =
                UnderwaterRideTaming.tick(challengeOf(rider),
                        required, method_5799(), ports.eyesInWater(), rider.method_5669() > 0);
        int held = step.progressTicks();
        setChallenge(rider, held);
        switch (step.result()) {
            case TAMED -> tameBy(rider);
            case THROWN -> {
                method_5772();
                playAngrySound();
                method_73183().method_8421(this, (byte) 6);
                Players.actionBar(rider, class_2561.method_43471("fantasy.taming.underwater_thrown"));
            }
            case PROGRESS -> {
                // Messages go out once every 20 held ticks. (required - held + 19) / 20 rounds the
                // remaining seconds up. For example, 200 required with 180 held gives 39 / 20 = 1
                // second.
                if (held % 20 == 0) {
                    Players.actionBar(rider, class_2561.method_43469(
                            "fantasy.taming.underwater_hold", (required - held + 19) / 20));
                }
            }
            default -> {}
        }
    }

    /** Whether this player's challenge progress lets riding complete the taming. */
    private boolean tamedByRiding(class_1657 player) {
        return definition.taming().tamedByRiding(challengeOf(player));
    }

    /** The player's own progress or the progress credited to anyone, whichever is greater. */
    private int challengeOf(class_1657 player) {
        // A rider who has no entry of their own still sees progress stored under ANYONE.
        return Math.max(challengeProgress.getOrDefault(
                player.method_5667(), 0), challengeProgress.getOrDefault(ANYONE, 0));
    }

    private void setChallenge(class_1657 player, int progress) {
        // Removing both entries before the put moves this rider to the end of the insertion order,
        // so the loop below evicts the rider written least recently. Any progress credited to
        // anyone is dropped here; challengeOf already folded it into this rider's value. A
        // progress of 0 or less just clears the rider.
        challengeProgress.remove(ANYONE);
        challengeProgress.remove(player.method_5667());
        if (progress > 0) {
            challengeProgress.put(player.method_5667(), progress);
            // Keeps at most 16 riders. The first key in a LinkedHashMap is the oldest insertion.
            while (challengeProgress.size() > 16) {
                challengeProgress.remove(challengeProgress.keySet().iterator().next());
            }
        }
    }

    public boolean mayTame(class_1657 player) {
        return foalKeepers.mayTame(player.method_5667(), trustEnabled());
    }

    private void throwArmoured(class_1657 rider) {
        method_5772();
        playAngrySound();
        method_73183().method_8421(this, (byte) 6);
        standUp();
        Players.actionBar(rider, class_2561.method_43471("fantasy.taming.challenge_armor"));
    }

    private void tickTamingRide(class_1657 rider) {
        int check = 50;
        TemperTaming.RideResult result = TemperTaming.tick(temper, definition.taming().maxTemper(), check,
                Rng.of(new Random(field_5974.method_43055())));
        switch (result) {
            case TAMED -> tameBy(rider);
            case BUCKED -> {
                temper = TemperTaming.temperAfterBuck(temper, definition.taming().maxTemper(),
                        FantasyConfigs.tamingSpeed());
                method_5772();
                playAngrySound();
                method_73183().method_8421(this, (byte) 6);
                standUp();
            }
            default -> {
            }
        }
    }

    public void tameBy(class_1657 rider) {
        // Captured before becomeOwnedBy runs, so the value reflects the beast as it was while
        // wild.
        boolean wasShiny = !method_73183().method_8608() && isWildShiny();
        becomeOwnedBy(rider);
        if (rider instanceof class_3222 sp) {
            Players.triggerTame(sp, this);
            Discovery.onTamed(sp, type, wasShiny);
        }
        method_73183().method_8421(this, (byte) 7);
        enforceDriverRights();
    }

    public void giveTo(class_1657 owner) { becomeOwnedBy(owner); }
    /** Restore ownership to a player who is absent. */
    public void giveToAbsentOwner(UUID owner) {
        becomeOwnedBy(owner);
        enforceDriverRights();
    }

    private void becomeOwnedBy(class_1657 owner) { becomeOwnedBy(owner.method_5667()); }
    /** Sets the owner directly, without a player object. */
    public void ownForTests(UUID owner) { becomeOwnedBy(owner); }

    private void becomeOwnedBy(UUID owner) {
        setFlag(1, true);
        // Drop what the beast carried while wild, on the server only.
        if (!carried.method_7960() && !method_73183().method_8608()) {
            Drops.drop(this, carried);
            carried = class_1799.field_8037;
        }
        wildHome = null;
        follow.forgetStay();
        field_6011.method_12778(DATA_OWNER, owner.toString());
        // Taming progress no longer matters once the beast is owned.
        challengeProgress.clear();
        foalKeepers.clear();
        // Withdraw any pending gift offer.
        if (!method_73183().method_8608() && gift != null) setGiftOffer(null);
    }

}
