package com.galvomex.fantasy.entity;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Leads;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.CrawlIntent;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.move.GroundModel;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.quest.QuestGate;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMath;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.item.BondExperienceItem;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.quest.EarnedMounts;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_1316;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3726;
import net.minecraft.class_7248;

/**
 * A rideable mount combining charged and air jumps, lava walking, surface crawling, the
 * interaction order for taming, feeding and boarding, and the list of trusted players.
 */
public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    /** Trusted player ids, synced to the client as text. */
    private static final class_2940<String> DATA_TRUSTED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);

    /** Synced ordinal of the surface a crawling mount is on. */
    private static final class_2940<Byte> DATA_SURFACE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);

    private final MountType type;
    private final MountPorts ports = new MountPorts(this);

    /** Rider key state. */
    private final MountControls controls = new MountControls();

    /** Training and bonding item handling. */
    private final MountTraining training = new MountTraining(this);

    private MountDefinition definition;
    private MovementSpec movementSpec;
    private final MovementState movementState = new MovementState(0.0);

    /** Active abilities. */
    private AbilityController abilities = new AbilityController(List.of());

    /** Surface-crawling logic; null for mounts that don't crawl. */
    private SurfaceCrawler crawler;

    /** Pose state of a crawling mount. */
    private final CrawlPose crawlPose = new CrawlPose();

    /** Game time of the last surface attach, so followSurface doesn't attach twice in one tick. */
    private long surfaceTick = Long.MIN_VALUE;

    /** Position at the previous followSurface call. */
    private class_243 lastCrawlPos;

    /** Distance crawled since the last step sound. */
    private double crawlStepDistance;

    /** Facing kept while on a wall. */
    private Vec3 wallFacing = Vec3.ZERO;
    /** The surface {@link #wallFacing} was computed for. */
    private Surface wallFacingOn = Surface.FLOOR;

    /** Players other than the owner who may manage this mount. */
    private final TrustList trusted = new TrustList();

    /**
     * Zero means no charged jump is pending.
     */
    private float playerJumpPendingScale;
    private boolean allowStandSliding;
    private int gallopSoundCounter;

    private class_243 pendingSeatHit;
    private UUID pendingSeatRider;

    /** Whether feet at {@code feetY} are above the lava surface this mount can walk on. */
    boolean standsOnFluid(class_2338 pos, class_3610 below, double feetY) {
        // With SURFACE_TOP at 0.5, lava at block y=64 holds the feet only above 64.5 minus the
        // tolerance; feet sitting exactly on the surface still count.
        return below.method_15771()
                && method_26319(below)
                && feetY > pos.method_10264() + SURFACE_TOP - SURFACE_TOLERANCE;
    }

    // ------------------------------------------------------------------------ walking on lava

    /** The surface a lava-walker stands on, in a block's own terms. */
    private static final class_265 LAVA_SURFACE = class_2248.method_9541(0, 0, 0, 16, 8, 16);
    /** {@link #LAVA_SURFACE} as a fraction of the block it sits in. */
    private static final double SURFACE_TOP =
            LAVA_SURFACE.method_1105(class_2350.class_2351.field_11052);
    /** Margin for floating-point error when comparing the feet to the surface. */
    private static final double SURFACE_TOLERANCE = 1.0e-5;
    /** Distance crawled between step sounds. */
    private static final double CRAWL_STEP = 1.6;
    /**
     * Reset on the ground and when no player rides.
     */
    private int airJumpsUsed;
    private GiftOffer gift;

    /** Keeps a lava-walker on top of lava, lifting it while it is submerged. */
    private void floatOnLava() {
        if (!walksOnLava() || !method_5771() || climbing() || !canMoveThisSide()) return;

        // The mount counts as standing only when it is on the half-block lava surface shape and
        // the fluid in the block above is not lava; otherwise it is still submerged and gets
        // lifted.
        boolean onIt = class_3726.method_16195(this)
                .method_16192(LAVA_SURFACE, method_24515(), true)
                && !method_73183().method_8316(method_24515().method_10084())
                    .method_15767(class_3486.field_15518);
        if (onIt) method_24830(true);
        else      method_18799(method_18798().method_1021(0.5).method_1031(0, 0.05, 0));
    }

    // ------------------------------------------------------------------ surface walkers

    /**
     * Attaches to a surface and moves along it. Returns {@code true} when the crawl handled this
     * tick's movement, {@code false} when the mount is on the floor.
     */
    private boolean crawl() {
        CrawlIntent intent = crawlIntent();
        Surface from = movementState.surface();
        SurfaceCrawler.Attachment att = crawler.attach(movementState, intent, ports,
                method_24828(), EntityView.toCore(method_18798()),
                ports.heightAboveGround(), Attr.stepHeight(this));
        Surface to = att.surface();
        movementState.setSurface(to);
        // Stamping the game time here makes followSurface skip its own attach this tick, so the
        // surface is not attached twice from two different motion vectors.
        surfaceTick = method_73183().method_75260();

        // Adjust motion when cresting an edge or letting go of a wall.
        if (att.crested()) {
            // Cresting an edge and letting go of a wall reshape the motion before the movement
            // mode is reapplied for the new surface.
            method_18799(EntityView.toMc(SurfaceCrawler.crestMotion(
                    from, EntityView.toCore(method_18798()))));
        } else if (from != Surface.FLOOR && to == Surface.FLOOR) {
            method_18799(EntityView.toMc(SurfaceCrawler.releaseMotion(
                    EntityView.toCore(method_18798()))));
        }
        applyMovementMode();

        // On the floor the normal travel code moves the mount; only surface crawling moves it here
        // and reports the tick as handled.
        if (to == Surface.FLOOR) return false; // normal movement takes over

        class_243 v = EntityView.toMc(crawler.velocity(
                to, EntityView.toCore(method_18798()), att.intent(), ports));
        method_18799(v);
        method_5784(class_1313.field_6308, v);
        method_29242(true);
        return true;
    }

    /**
     * Updates the surface from the distance moved since the last call and plays a step sound
     * every {@link #CRAWL_STEP} blocks while on a surface.
     */
    private void followSurface(class_3218 level) {
        class_243 p = method_73189();
        // The first call has no previous position, so it counts as no movement.
        class_243 moved = lastCrawlPos != null ? p.method_1020(lastCrawlPos) : class_243.field_1353;
        lastCrawlPos = p;

        // Attach only if the crawl has not already done so this tick.
        if (surfaceTick != level.method_75260()) {
            SurfaceCrawler.Attachment att = crawler.attach(movementState, crawlIntent(), ports,
                    method_24828(), EntityView.toCore(moved),
                    ports.heightAboveGround(), Attr.stepHeight(this));
            movementState.setSurface(att.surface());
        }

        Surface s = movementState.surface();
        // A jump of more than 2 blocks in one call (squared length above 4) is treated as a
        // teleport rather than a crawl, so it resets the step distance instead of playing a burst
        // of step sounds.
        if (s == Surface.FLOOR || moved.method_1027() > 4.0) {
            crawlStepDistance = 0;
            return;
        }

        crawlStepDistance += moved.method_1033();
        if (crawlStepDistance > CRAWL_STEP) {
            crawlStepDistance = 0;
            // The sound block is sought half the width (on a wall) or half the height (floor or
            // ceiling) plus 0.5 toward the surface; a mount 1.4 wide on a wall looks 1.2 blocks
            // out from its centre.
            double reach = (s.isWall() ? method_17681() : method_17682()) * 0.5 + 0.5;
            class_2338 peg = class_2338.method_49638(
                    method_5829().method_1005().method_1019(EntityView.toMc(s.towards().scale(reach))));
            method_5712(peg, level.method_8320(peg));
        }
    }

    /** What the crawl should do this tick: follow the driver, hold still, or head toward the move target. */
    private CrawlIntent crawlIntent() {
        if (method_5642() instanceof class_1657 rider) {
            if (abilities.holdsMount()) return CrawlIntent.HOLD;
            return new CrawlIntent.Rider(driverInput(rider), controls.jumpPressed() && !heldInPlace());
        }
        // Carrying passengers without a player driver keeps a crawler in place.
        if (method_5782()) return CrawlIntent.HOLD;
        // Heading toward the move target is only done on the server, and only while field_6250 is
        // positive.
        if (!method_73183().method_8608() && field_6250 > 0) {
            class_243 toward = new class_243(method_5962().method_6236() - method_23317(),
                    method_5962().method_6235() - method_23318(),
                    method_5962().method_6237() - method_23321());
            // A target closer than 0.01 blocks (squared length 1.0e-4) gives no usable direction,
            // so the mount idles instead.
            if (toward.method_1027() > 1.0e-4) return new CrawlIntent.Toward(EntityView.toCore(toward));
        }
        return CrawlIntent.IDLE;
    }

    /** Which way the head points: the yaw on the floor, the direction of travel on a wall. */
    private Vec3 crawlFacing() {
        Surface s = movementState.surface();
        if (!s.isWall()) {
            wallFacing = Vec3.ZERO;
            wallFacingOn = s;
            return Vec3.fromYawPitch(method_36454(), 0);
        }
        Vec3 moved = new Vec3(method_23317() - field_6014, method_23318() - field_6036,
                method_23321() - field_5969);
        // A facing from another surface is not carried over.
        Vec3 last = wallFacingOn == s ? wallFacing : Vec3.ZERO;
        // NaN tells headFirst that no player heading is available.
        double heading = method_5642() instanceof class_1657 rider ? rider.method_36454() : Double.NaN;
        wallFacing = CrawlIntent.headFirst(moved, last, s, heading);
        wallFacingOn = s;
        return wallFacing;
    }

    /** The surface reported by the synced data. */
    private Surface syncedSurface() {
        return Surface.byOrdinal(field_6011.method_12789(DATA_SURFACE));
    }

    /** The surface this creature clings to. */
    public Surface surface() {
        return movementState.surface();
    }

    public CrawlPose crawlPose() {
        return crawlPose;
    }

    public boolean climbing() {
        // A crawler climbs when off the floor; other mounts go by their movement mode.
        return crawler != null ? movementState.surface() != Surface.FLOOR : movementMode() == MovementMode.CLIMBING;
    }

    // ------------------------------------------------------------------------ movement spine

    @Override
    protected class_243 method_49482(class_1657 player, class_243 input) {
        if (definition == null) return class_243.field_1353;
        // A standing mount doesn't slide unless a jump is pending or sliding was allowed.
        if (method_24828() && playerJumpPendingScale == 0.0F && isStanding()
                && !allowStandSliding) return class_243.field_1353;
        if (abilities.holdsMount()) return class_243.field_1353;
        Vec3 travel = GroundModel.travelInput(riderInput(player), movementSpec().ground());
        // Rider input only ever drives horizontal travel; vertical motion comes from jumps and
        // gravity.
        return new class_243(travel.x(), 0, travel.z());
    }

    @Override
    protected float method_49485(class_1657 player) {
        float speed = (float) Attr.movementSpeed(this);
        if (definition != null && movementMode() == MovementMode.SWIMMING_SURFACE) {
            // On the water surface the mount moves at 60% of its speed but never below the swim
            // speed: 0.3 becomes 0.18, raised to a swim speed of 0.2.
            speed = (float) Math.max(speed * 0.6, movementSpec().swim().speed());
        }
        return speed;
    }

    @Override
    protected void method_49481(class_1657 player, class_243 input) {
        super.method_49481(player, input);

        // The mount takes the rider's yaw and half the rider's pitch, then head and body are
        // aligned to the yaw.
        method_5710(player.method_36454(), player.method_36455() * 0.5f);
        field_6241 = method_36454();
        field_6283 = field_6241;
        field_5982 = field_6241;

        // Any tick without forward input restarts the gallop sound count.
        if (input.field_1350 <= 0.0) gallopSoundCounter = 0;

        if (!canMoveThisSide()) return;

        if (method_24828()) {
            if (playerJumpPendingScale > 0 && !field_6282 && !heldInPlace()) {
                executeRidersJump(playerJumpPendingScale, input);
            }
            // A charged jump is consumed on landing even when it could not be executed, so it
            // never fires later.
            playerJumpPendingScale = 0;
            // Air jumps are counted per flight and start again from zero on the ground.
            airJumpsUsed = 0;
        } else if (definition != null && controls.jumpPressed() && !heldInPlace()
                && GroundModel.airJump(movementSpec().ground(), movementMode(), false, airJumpsUsed)) {
            airJumpsUsed++;
            executeAirJump();
            if (method_73183().method_8608()) showAirJump();
        }
    }

    /** Launches upward in midair, keeping horizontal motion. */
    private void executeAirJump() {
        class_243 v = method_18798();
        method_18800(v.field_1352, movementSpec().ground().airJumpVelocity(), v.field_1350);
        method_38785();
    }

    /**
     * Server side: counts air jumps of a ridden mount while airborne, with particles, sound and
     * the trail event; resets the count otherwise.
     */
    private void followAirJumps(class_3218 level) {
        MovementSpec.Ground g = movementSpec().ground();
        // Mounts without air jumps skip the counting entirely, so their count is never touched
        // here.
        if (g.airJumps() == 0) return;
        if (method_24828() || !(method_5642() instanceof class_1657)) {
            airJumpsUsed = 0;
            return;
        }
        if (controls.jumpPressed()
                && GroundModel.airJump(g, movementMode(), false, airJumpsUsed)) {
            airJumpsUsed++;
            method_38785();
            // Fourteen particles spread over 0.4 of the mount's width around the feet mark each
            // air jump.
            level.method_65096(class_2398.field_11204, method_23317(), method_23318() + 0.1, method_23321(),
                    14, method_17681() * 0.4, 0.05, method_17681() * 0.4, 0.02);
            method_5783(sound(definition.sounds().jump(), class_3417.field_14831), 0.5f, 1.4f);
            // Seasonal and shiny looks with a trail get entity event 102.
            if (seasonalLook().flatMap(Look::airJumpTrail).isPresent()
                    || shinyForm().flatMap(Look::airJumpTrail).isPresent()) {
                // Event 102 is only sent when the seasonal or shiny look actually has an air-jump
                // trail.
                level.method_8421(this, (byte) 102);
            }
        }
    }

    private void executeRidersJump(float scale, class_243 input) {
        double jumpBase = Attr.jumpStrength(this);
        double v = GroundModel.jumpVelocity(jumpBase, scale, method_23313(), 0);
        class_243 out = method_18798();
        method_18800(out.field_1352, v, out.field_1350);
        // The new vertical motion is pushed to the client right away.
        Players.syncVelocity(this);

        // Moving forward adds a forward leap boost.
        if (input.field_1350 > 0) {
            Vec3 boost = GroundModel.jumpForwardBoost(scale, method_36454(),
                    definition != null ? movementSpec().ground().leapBoost() : 1.0);
            method_18799(method_18798().method_1031(boost.x(), 0, boost.z()));
        }
    }

    // ---------------------------------------------------------------- player-mount protocol (jump bar)

    /** Stores the charged jump power; a non-negative amount also allows sliding while standing. */
    public void method_6154(int jumpAmount) {
        if (!method_6153()) return;
        // A negative amount is treated as 0 and, unlike any other amount, does not enable sliding
        // while standing.
        if (jumpAmount < 0) jumpAmount = 0;
        else this.allowStandSliding = true;
        this.playerJumpPendingScale = (float) GroundModel.jumpPower(jumpAmount);
    }

    /** Whether the charged-jump bar is available. */
    public boolean method_6153() {
        return this.definition != null && movementSpec().ground().chargedJump()
                && hasSaddleIfNeeded() && !movementMode().selfPropelled()
                && (method_24828() || movementSpec().ground().airJumps() == 0);
    }

    /** Start of a charged jump: allows sliding and plays the jump sound. */
    public void method_6155(int jumpPower) {
        this.allowStandSliding = true;
        method_5783(this.definition != null ? sound(this.definition.sounds().jump(), class_3417.field_14831)
                : class_3417.field_14831, 0.4f, 1.0f);
    }

    public void method_6156() {}

    // ------------------------------------------------------------------------------- riding

    /** Remembers where on the model the player clicked, for choosing a seat. */
    @Override
    public class_1269 method_5664(class_1657 player, class_243 location, class_1268 hand) {
        // The hit point is kept in model space together with the rider's id, for choosing a seat
        // when that player boards.
        pendingSeatHit = toModelSpace(location);
        pendingSeatRider = player.method_5667();
        return super.method_5664(player, location, hand);
    }

    private class_243 toModelSpace(class_243 relative) {
        Vec3 local = SeatMath.toModelSpace(EntityView.toCore(relative), Vec3.ZERO, field_6283, sizeScale());
        return EntityView.toMc(local);
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Without a definition, or with this mount type disabled, the default handling applies.
        if (definition == null || !FantasyConfigs.enabled(type)) return super.method_5992(player, hand);

        // A downed mount handles every interaction its own way before any item or riding logic.
        if (downed()) return MountDowned.interact(this, player, hand);

        class_1799 stack = player.method_5998(hand);
        boolean client = method_73183().method_8608();

        if (player instanceof class_3222 sp) Discovery.onContact(sp, this);

        // A whistle that registers on this mount ends the interaction with the result that the
        // taming and feeding steps use for "not handled".
        if (stack.method_7909() instanceof MountWhistleItem
                && MountWhistleItem.registersOn(stack, this, player)) return class_1269.field_5811;

        if (isTame() && MountTraining.isResetItem(stack)) {
            return training.feedResetItem(player, stack, client);
        }

        if (isTame() && isOwner(player) && stack.method_7909() instanceof BondExperienceItem bond) {
            if (!client && EarnedMounts.refuse(player, this, type, QuestGate.BOND_ITEMS)) {
                return class_1269.field_21466;
            }
            return training.feedBondItem(player, stack, bond.size().xp(), client);
        }

        OptionalInt bag = saddlebagLookedAt(player);

        // Sneaking with creatures aboard sets them down.
        if (!method_6109() && isTame() && (player.method_21823() && !method_5626(player)) && mayManage(player) && carriesCreatures()) {
            if (!client) setDownCreatures(mob -> true);
            return success(client);
        }

        // Sneaking opens the inventory.
        if (!method_6109() && isTame() && player.method_21823() && mayManage(player)) {
            openInventory(player, bag.orElse(-1));
            return success(client);
        }

        // Clicking the mount one already rides does nothing more.
        if (method_5782() && method_5626(player)) return class_1269.field_5811;

        if (!isTame() && !method_6109() && !mayTame(player)) {
            if (!client) Players.actionBar(player, class_2561.method_43471("fantasy.taming.not_your_foal"));
            return success(client);
        }

        if (!stack.method_7960()) {
            // The challenge item tames before it is treated as food or gear.
            if (!isTame() && definition.taming().challengeOpen(challengeOf(player))
                    && definition.taming().challenge().map(spec -> matches(stack, spec.item())).orElse(false)) {
                class_1269 offered = tryItemTaming(player, stack, client);
                // Each step returns field_5811 when it did not handle the item, so the next one is
                // tried.
                if (offered != class_1269.field_5811) return offered;
            }
            class_1269 fed = tryFeed(player, stack, client);
            if (fed != class_1269.field_5811) return fed;
            class_1269 equipped = tryEquip(player, stack, client);
            if (equipped != class_1269.field_5811) return equipped;
            class_1269 tamed = tryItemTaming(player, stack, client);
            if (tamed != class_1269.field_5811) return tamed;
        }

        if (bag.isPresent()) {
            openInventory(player, bag.getAsInt());
            return success(client);
        }

        if (method_6109()) return super.method_5992(player, hand);

        if (isTame() && mayManage(player) && boardLedMobs(player, client)) return success(client);

        // An untamed mount refuses to be mounted unless riding tames it or it is tamed by riding
        // underwater.
        if (!isTame() && !tamedByRiding(player) && definition.taming().method() != TamingSpec.Method.RIDE_UNDERWATER) {
            playAngrySound();
            return success(client);
        }
        if (!isTame() && definition.taming().ridingAsksNoArmor(challengeOf(player)) && wearsArmor(player)) {
            playAngrySound();
            if (!client) Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_armor"));
            return success(client);
        }
        if (!client) {
            if (isTame() && method_5642() == null && permitted(player)) EarnedMounts.refuse(player, this, type, QuestGate.RIDING);
            // The rider takes the mount's body yaw and pitch before boarding, so the view does not
            // jump.
            player.method_36456(field_6283);
            player.method_36457(method_36455());
            player.method_5804(this);
        }
        return success(client);
    }

    /**
     * Boards the mobs the player leads within 10 blocks; tamed pets only if they belong to the player.
     *
     * @return on the client, whether any mob could board; on the server, whether any did
     */
    private boolean boardLedMobs(class_1657 player, boolean client) {
        List<class_1308> led = Leads.ledBy(player, 10.0).stream()
                .filter(candidate -> candidate != this && welcomesCreature(candidate)
                        && (!(candidate instanceof class_1321 pet)
                                || !WorldActions.ownerOf(pet).filter(player.method_5667()::equals).isEmpty()))
                .toList();
        // The client only predicts whether boarding would work; mobs board only on the server.
        if (client) return !led.isEmpty();
        boolean boarded = false;
        for (class_1308 mob : led) {
            if (mob.method_5804(this)) {
                // The lead is only released from a mob that actually boarded.
                Leads.release(mob);
                boarded = true;
            }
        }
        return boarded;
    }

    private static class_1269 success(boolean client) {
        // The client and the server report a handled interaction with different results.
        return client ? class_1269.field_5812 : class_1269.field_21466;
    }

    /**
     * Whether the held item is refused: a lead, saddle or (on a saddled mount) carrot on a stick
     * from someone who may not manage a tame mount, or a lead from a non-owner while it carries
     * someone else. Tells the player on the server.
     */
    public boolean refusesHeldItem(class_1657 player, class_1799 stack) {
        boolean lead = stack.method_31574(class_1802.field_8719);
        // && binds tighter than ||, so a tame mount refuses a lead, a saddle, or (only when
        // saddled) a carrot on a stick from anyone who may not manage it; separately, a
        // non-owner's lead is refused whenever the mount carries others but not this player, tame
        // or not.
        boolean refused = isTame() && !mayManage(player)
                && (lead || stack.method_31574(class_1802.field_8448)
                        || stack.method_31574(class_1802.field_8868) && method_60953())
                || lead && method_5782() && !method_5626(player) && !isOwner(player);
        if (refused && !method_73183().method_8608()) Players.actionBar(player, class_2561.method_43471("fantasy.mount.not_yours"));
        return refused;
    }

    /** Owner or trusted player. */
    public boolean mayManage(class_1657 player) {
        return isOwner(player) || isTrusted(player);
    }

    @Override
    public boolean method_70984(class_1657 player) {
        // A tame mount refuses a null player and anyone who is neither owner nor trusted.
        if (isTame() && (player == null || !mayManage(player))) return false;
        return super.method_70984(player);
    }

    /** Whether the rider may open the mount screen: a manager sitting in the driver's seat. */
    public boolean opensMountScreenFor(class_1657 rider) {
        return isTame() && mayManage(rider) && seatOf(rider, false).filter(Seat::isDriver).isPresent();
    }

    @Override
    protected boolean method_5860(class_1297 passenger) {
        return false;
    }

    // ------------------------------------------------------------------------- who may ride

    public boolean isTrusted(class_1297 rider) {
        return trustEnabled() && trusted.contains(rider.method_5667());
    }

    public static boolean trustEnabled() {
        return FantasyConfigs.server().get(FantasySettings.Server.TRUSTED_RIDERS);
    }

    /**
     * Handles an owner's request to add a player by name or remove one by id. Only a living,
     * tame mount within range of its owner accepts it.
     */
    public void receiveTrust(class_3222 owner, boolean trusting, String name, UUID who) {
        if (!trustEnabled() || !method_5805() || owner.method_7325()
                || !isTame() || !isOwner(owner) || owner.method_5858(this) > 64.0) return;

        if (!trusting) {
            // Removing an id that is not on the list changes nothing, so nothing is synced.
            if (who != null && trusted.remove(who)) {
                syncTrusted();

                // Riders who lost their trust may lose their seats.
                enforceDriverRights();
            }
            return;
        }
        // Only online players can be added.
        class_3222 partner = name == null ? null
                : owner.method_51469().method_8503().method_3760().method_14566(name);
        if (partner == null) {
            Players.actionBar(owner, class_2561.method_43469("fantasy.trust.not_online", name == null ? "" : name));
            return;
        }
        trustPlayer(owner, partner);
    }

    /** Adds a player to the trust list and tells the owner the outcome. */
    public void trustPlayer(class_3222 owner, class_3222 partner) {
        if (!trustEnabled() || !isTame() || !isOwner(owner)) return;
        String name = Players.name(partner);
        switch (trusted.add(partner.method_5667(), name, owner.method_5667())) {
            case ADDED  -> {
                syncTrusted();

                Players.actionBar(owner, class_2561.method_43469("fantasy.trust.added", name));
            }
            // The limit shown in the message is the literal 16.
            case FULL   -> Players.actionBar(owner, class_2561.method_43469("fantasy.trust.full", 16));
            case OWNER  -> Players.actionBar(owner, class_2561.method_43471("fantasy.trust.self"));
            // Any other outcome is passed over silently.
            default     -> {}
        }
    }

    public List<TrustList.Entry> trustedPlayers() {
        return trusted.entries();
    }

    /** The synced trust list text. */
    public String trustedText() {
        return field_6011.method_12789(DATA_TRUSTED);
    }

    private void syncTrusted() {
        // Only the ids are synced; the client gets names separately through learnTrustedNames.
        field_6011.method_12778(DATA_TRUSTED, trusted.encodeIds());
    }

    /** Client: stores the names of trusted players sent by the server. */
    public void learnTrustedNames(List<TrustList.Entry> names) {
        trusted.learnNames(names);
    }

    private String giftText = "";
    private Optional<GiftOffer> giftRead = Optional.empty();
}
