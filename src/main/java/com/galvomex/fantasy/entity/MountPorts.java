package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.port.OreMemory;
import com.galvomex.fantasy.core.port.SurfaceProbe;
import com.galvomex.fantasy.core.port.Tornado;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.galvomex.fantasy.core.port.Zone;
import com.galvomex.fantasy.effect.WebbedEffect;
import com.galvomex.fantasy.registry.ModEffects;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_5819;

/**
 * Exposes a {@link FantasyBeast} to the platform-free {@code core.*} classes.
 *
 * <p>The core works through small <em>ports</em> —
 * {@link MountHost} describes the body, {@link WorldQuery} probes the
 * world, {@link EffectSink} changes the world, and {@link SurfaceProbe}
 * tests the body's faces.  A <em>MountPorts</em> instance answers each port
 * for the wrapped {@link #mount}.
 *
 * <p>The core may read the world on either side, but changes are made only
 * on the server: {@link #server()} yields a level only there, and the
 * mutators do nothing on the client instead of throwing.
 */
final class MountPorts implements MountHost, WorldQuery, EffectSink, SurfaceProbe {

    /** The creature these ports serve. */
    private final FantasyBeast mount;

    /** Recently found ores, recalled instead of rescanning every time. */
    private final OreMemory oreMemory = new OreMemory();

    MountPorts(FantasyBeast mount) { this.mount = mount; }

    private class_1937 level() { return mount.method_73183(); }
    private Optional<class_3218> server() {
        return level() instanceof class_3218 serverLevel ? Optional.of(serverLevel) : Optional.empty();
    }

    // MountHost — the body
    @Override public UUID uuid() { return mount.method_5667(); }
    @Override public Vec3 position() { return EntityView.toCore(mount.method_73189()); }
    @Override public Vec3 eyePosition() { return EntityView.toCore(mount.method_33571()); }
    @Override public float yaw() { return mount.method_36454(); }
    @Override public float bodyYaw() { return mount.field_6283; }
    @Override public float pitch() { return mount.method_36455(); }
    @Override public double width() { return mount.method_17681(); }
    @Override public double height() { return mount.method_17682(); }
    @Override public boolean isPlayer() { return false; }
    @Override public boolean isHostile() { return false; }
    @Override public boolean isAlive() { return mount.method_5805(); }
    @Override public boolean isSmall() { return false; }

    /** The body's last sampled position, for measuring driven movement. */
    private class_243 lastPosition;
    /** Anything past this is a teleport or glitch, not a step worth following. */
    private static final double MAX_STEP_SQUARED = 100.0;
    /** The previous per-tick step, averaged with the current one. */
    private Vec3 lastStep = Vec3.ZERO;
    /** The creature's smoothed per-tick motion. */
    private Vec3 observedMotion = Vec3.ZERO;

    /**
     * Samples the position once and updates the smoothed motion from the
     * step since the previous sample.
     */
    void trackMotion() {
        class_243 now = mount.method_73189();
        // The first sample after construction has no previous position and yields a zero step.
        Vec3 step = lastPosition == null ? Vec3.ZERO
                : EntityView.toCore(now.method_1020(lastPosition));
        // The position is stored even after a teleport, so the next step is measured from where
        // the body landed.
        lastPosition = now;
        // 100 squared is 10 blocks in one sample. A larger jump clears both the step history and
        // the smoothed motion, so the next sample is averaged against zero.
        if (step.lengthSquared() > MAX_STEP_SQUARED) {         // a teleport or glitch, not a step
            lastStep = Vec3.ZERO;
            observedMotion = Vec3.ZERO;
        } else {
            // Averages this step with the previous one. Steps of (0.2, 0, 0) then (0.4, 0, 0) give
            // (0.3, 0, 0).
            observedMotion = step.add(lastStep).scale(0.5);
            lastStep = step;
        }
    }

    @Override
    public Vec3 velocity() {
        // Server with a player driving: report the smoothed observed motion
        // rather than the entity's own velocity.
        if (!level().method_8608() && mount.method_5642() instanceof class_1657) return observedMotion;
        if (level().method_8608() && !mount.canMoveThisSide()) {
            // A client copy that does not move itself: derive motion from the
            // position step since last tick, ignoring teleport-sized jumps.
            Vec3 step = EntityView.toCore(mount.method_73189()
                    .method_1023(mount.field_6014, mount.field_6036, mount.field_5969));
            return step.lengthSquared() > MAX_STEP_SQUARED ? Vec3.ZERO : step;
        }
        // All remaining cases report the entity's own velocity.
        return EntityView.toCore(mount.method_18798());
    }

    @Override
    public void setVelocity(Vec3 velocity) {
        mount.method_18799(EntityView.toMc(velocity));
        Players.syncVelocity(mount);  // the server must tell the client, or it keeps its own physics
    }

    @Override public boolean onGround() { return mount.method_24828(); }
    @Override public boolean inWater() { return mount.method_5799(); }
    @Override public boolean eyesInWater() { return mount.method_5777(class_3486.field_15517); }
    @Override public boolean inLava() { return mount.method_5771(); }
    @Override public boolean horizontalCollision() { return mount.field_5976; }
    @Override public double fallDistance() { return mount.field_6017; }
    @Override public void resetFallDistance() { mount.method_38785(); }

    @Override public float health() { return mount.method_6032(); }
    @Override public void heal(float amount) { mount.method_6025(amount); }

    @Override public float maxHealth() { return mount.method_6063(); }

    @Override public boolean isBaby() { return mount.method_6109(); }

    @Override public float scale() { return (float) mount.sizeScale(); }

    @Override public boolean isClientSide() { return level().method_8608(); }
    @Override public long gameTime() { return level().method_75260(); }
    @Override public Optional<UUID> ownerUuid() { return mount.ownerUuid(); }
    @Override public OptionalInt particleTint() { return mount.particleTint(); }

    @Override
    public void tintedParticles(int rgb, Vec3 position, int count, double spread) {
        class_2394 dust = WorldActions.dust(rgb);
        if (level() instanceof class_3218 serverLevel) {
            // On the server one call sends the whole burst to nearby clients.
            serverLevel.method_65096(dust, position.x(), position.y(), position.z(),
                count, spread, spread * 0.5, spread, 0.0);
            return;
        }
        // On the client, spawn each particle locally with a random offset.
        for (int i = 0; i < count; i++) {
            level().method_8406(dust,
                    position.x() + (mount.method_59922().method_43058() - 0.5) * 2.0 * spread,
                    position.y() + (mount.method_59922().method_43058() - 0.5) * spread,
                    position.z() + (mount.method_59922().method_43058() - 0.5) * 2.0 * spread,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    public List<EntityRef> riders() {
        List<class_1297> passengers = mount.method_5685();
        // An empty result is the immutable List.of(). Otherwise a new list is built each call.
        if (passengers.isEmpty()) return List.of();
        List<EntityRef> riders = new java.util.ArrayList<>(passengers.size());
        for (class_1297 rider : passengers) riders.add(new EntityView(rider));
        return riders;
    }

    @Override
    public Optional<EntityRef> driver() {
        class_1297 driver = mount.method_5642();
        // No driver gives an empty result rather than a wrapped null.
        return driver == null ? Optional.empty() : Optional.of(new EntityView(driver));
    }

    // WorldQuery

    @Override
    public String dimension() {
        return Levels.dimensionId(level());
    }

    /**
     * The drop to the ground below the body. The ground scan is cached and
     * redone only when the tick, level or block position changes, so the
     * cache keys on the body's block rather than its exact altitude.
     */
    @Override
    public double heightAboveGround() {
        class_2338 at = mount.method_24515();
        // heightLevel starts null, so the first call always scans. Moving within one block in the
        // same tick reuses the stored ground top.
        if (heightTick != mount.field_6012 || heightLevel != level()
                || heightBlock != at.method_10063()) {
            heightTick = mount.field_6012;
            heightLevel = level();
            heightBlock = at.method_10063();
            groundTop = scanGroundTop(at);
        }
        // A NaN ground top means nothing was found within the probe depth; 64 is reported then,
        // matching FALL_PROBE_DEPTH. Otherwise, feet at 70.3 over ground topping out at 65 give
        // 5.3.
        return Double.isNaN(groundTop) ? 64.0 : mount.method_23318() - groundTop;
    }

    private int heightTick = -1;
    private class_1937 heightLevel;
    private long heightBlock;
    private double groundTop;

    /** How far below the body the ground scan looks. */
    private static final int FALL_PROBE_DEPTH = 64;

    private double scanGroundTop(class_2338 from) {
        class_2338.class_2339 cursor = from.method_25503();
        // The scan is clamped to the level's bottom and is inclusive at both ends, so it covers
        // the body's own block plus up to 64 below.
        int minY = Math.max(Levels.minY(level()), cursor.method_10264() - FALL_PROBE_DEPTH);
        for (int y = cursor.method_10264(); y >= minY; y--) {
            cursor.method_33098(y);
            class_2680 state = level().method_8320(cursor);
            // any collision shape or fluid counts as ground
            if (!state.method_26220(level(), cursor).method_1110()
                    || !state.method_26227().method_15769()) return y + 1;
        }
        return Double.NaN;
    }

    // EffectSink — mutators stand down when there is no server level

    @Override
    public void setNoGravity(boolean noGravity) {
        // Applied on either side; there is no server check.
        mount.method_5875(noGravity);
    }
    @Override public boolean movesOnThisSide() { return mount.canMoveThisSide(); }

    @Override
    public int driverLatencyTicks() {
        if (level().method_8608() || !(mount.method_5642() instanceof class_3222 driver)) return 0;
        // Rounds milliseconds up to 50 ms ticks: 0 gives 0, 50 gives 1, 120 gives (120 + 49) / 50
        // = 3.
        return (Players.latencyMillis(driver) + 49) / 50;
    }

    // SurfaceProbe

    @Override
    public boolean touches(Surface side, Vec3 offset) {
        // A thin slab just past the box face: far enough to catch a block the
        // skin grazes. The other axes shrink slightly so a body hugging an
        // edge does not claim a neighbouring wall.
        class_238 box = mount.method_5829().method_989(offset.x(), offset.y(), offset.z());
        // With these values the floor slab runs from 0.05 below the box bottom up to the bottom
        // itself, inset 0.01 on each horizontal side.
        double near = 0.05, in = 0.01;
        class_238 slab = switch (side) {
            case FLOOR   -> new class_238(box.field_1323 + in, box.field_1322 - near, box.field_1321 + in, box.field_1320 - in, box.field_1322, box.field_1324 - in);
            case CEILING -> new class_238(box.field_1323 + in, box.field_1325,        box.field_1321 + in, box.field_1320 - in, box.field_1325 + near, box.field_1324 - in);
            case NORTH   -> new class_238(box.field_1323 + in, box.field_1322 + in,   box.field_1321 - near, box.field_1320 - in, box.field_1325 - in, box.field_1321);
            case SOUTH   -> new class_238(box.field_1323 + in, box.field_1322 + in,   box.field_1324,        box.field_1320 - in, box.field_1325 - in, box.field_1324 + near);
            case WEST    -> new class_238(box.field_1323 - near, box.field_1322 + in, box.field_1321 + in,   box.field_1323,       box.field_1325 - in, box.field_1324 - in);
            case EAST    -> new class_238(box.field_1320,        box.field_1322 + in, box.field_1321 + in,   box.field_1320 + near, box.field_1325 - in, box.field_1324 - in);
        };
        // Any block collision found inside the slab counts as a touch.
        return level().method_20812(mount, slab).iterator().hasNext();
    }

    private static net.minecraft.class_2338 toMc(BlockPos3 p) { return new net.minecraft.class_2338(p.x(), p.y(), p.z()); }

    @Override
    public BlockKind blockAt(BlockPos3 pos) {
        net.minecraft.class_2338 at = toMc(pos);
        class_2680 state = level().method_8320(at);
        class_3610 fluid = state.method_26227();
        // The order matters. Air is tested first, then fluids before any block identity, so a
        // block holding fluid reports as that fluid.
        if (state.method_26215()) return BlockKind.AIR;
        // A source counts only when the fluid is a source and the state is also that specific
        // block. A fluid held by any other block reports as flowing.
        if (fluid.method_15767(class_3486.field_15517))            return fluid.method_15771() && state.method_27852(net.minecraft.class_2246.field_10382) ? BlockKind.WATER_SOURCE  : BlockKind.WATER_FLOWING;
        if (fluid.method_15767(class_3486.field_15518))            return fluid.method_15771() && state.method_27852(net.minecraft.class_2246.field_10164) ? BlockKind.LAVA_SOURCE   : BlockKind.LAVA_FLOWING;
        if (state.method_27852(net.minecraft.class_2246.field_10029)) return BlockKind.CACTUS;
        if (state.method_27852(net.minecraft.class_2246.field_10102) || state.method_27852(net.minecraft.class_2246.field_10534)) return BlockKind.SAND;
        if (state.method_27852(net.minecraft.class_2246.field_10477) || state.method_27852(net.minecraft.class_2246.field_10491) || state.method_27852(net.minecraft.class_2246.field_27879)) return BlockKind.SNOW;
        // Whatever is left is classed by its collision shape alone. An empty shape means PASSABLE.
        return state.method_26220(level(), at).method_1110() ? BlockKind.PASSABLE : BlockKind.SOLID;
    }

    @Override
    public boolean isTemporaryBlock(BlockPos3 pos, TemporaryBlock block) {
        return level().method_8320(toMc(pos)).method_27852(TemporaryBlocks.block(block));
    }

    @Override
    public boolean isSpaceFree(Vec3 feet, double width, double height) {
        class_238 box = boxAt(feet, width, height);
        // Free only when nothing collides and no fluid lies inside the box.
        return level().method_8587(mount, box) && !level().method_22345(box);
    }

    @Override
    public boolean isSpaceFreeForMount(Vec3 feet, double width, double height) {
        // Like isSpaceFree, but a fluid inside the box is accepted when the
        // mount can stand on it; any other fluid rejects the space.
        class_238 box = boxAt(feet, width, height);
        if (!level().method_8587(mount, box)) return false;
        // The same mutable position is reused for every cell, so anything keeping a reference to
        // it would see it change.
        net.minecraft.class_2338.class_2339 pos = new net.minecraft.class_2338.class_2339();
        // floor and ceil cover every block the box overlaps, with an exclusive top. A box from x
        // 2.3 to 3.7 checks x = 2 and 3, and one ending exactly at 4.0 does not check block 4.
        for (int x = class_3532.method_15357(box.field_1323); x < class_3532.method_15384(box.field_1320); x++) {
            for (int y = class_3532.method_15357(box.field_1322); y < class_3532.method_15384(box.field_1325); y++) {
                for (int z = class_3532.method_15357(box.field_1321); z < class_3532.method_15384(box.field_1324); z++) {
                    class_3610 fluid = level().method_8316(pos.method_10103(x, y, z));
                    if (!fluid.method_15769() && !mount.standsOnFluid(pos, fluid, feet.y())) return false;
                }
            }
        }
        return true;
    }

    private static class_238 boxAt(Vec3 feet, double width, double height) {
        // feet is the bottom centre and width is the full width, so a width of 1.4 spans 0.7 to
        // each side.
        double half = width / 2.0;
        return new class_238(feet.x() - half, feet.y(), feet.z() - half, feet.x() + half, feet.y() + height, feet.z() + half);
    }

    @Override
    public List<EntityRef> playersNear(Vec3 centre, double radius) {
        // Creative players are ignored unless the config opts them back in.
        boolean noticeCreative = FantasyConfigs.noticeCreativePlayers();
        return players(centre, radius,
                player -> player.method_5805() && (noticeCreative || !player.method_68878()),
                view -> true);
    }

    @Override
    public List<EntityRef> allPlayersNear(Vec3 centre, double radius, Predicate<EntityRef> filter) {
        return players(centre, radius, player -> true, filter);
    }

    /** Non-spectator players within {@code radius} of {@code centre}, not riding the mount, passing {@code keep} and {@code filter}. */
    private List<EntityRef> players(Vec3 centre, double radius, Predicate<class_1657> keep,
                                    Predicate<EntityRef> filter) {
        class_243 at = EntityView.toMc(centre);
        // Squared distances are compared, so no square root is taken per player.
        double reach = radius * radius;
        // The list is created only once something matches. An empty result is the shared immutable
        // List.of(), so callers must not add to it.
        List<EntityRef> found = null;

        for (class_1657 player : level().method_18456()) {
            if (player.method_73189().method_1025(at) > reach) continue;
            if (player.method_7325() || mount.method_5626(player) || !keep.test(player)) continue;

            EntityView view = new EntityView(player);
            if (filter.test(view)) {
                if (found == null) found = new java.util.ArrayList<>(2);
                found.add(view);
            }
        }
        return found == null ? List.of() : found;
    }

    @Override
    public List<EntityRef> entitiesNear(Vec3 centre, double radius, Predicate<EntityRef> filter) {
        // A cube is fetched first and then narrowed to the sphere by the distance test in the
        // predicate.
        net.minecraft.class_238 area = new net.minecraft.class_238(
                centre.x() - radius, centre.y() - radius, centre.z() - radius,
                centre.x() + radius, centre.y() + radius, centre.z() + radius);
        // Unlike players(), this always returns a new mutable list, even when empty.
        List<EntityRef> found = new java.util.ArrayList<>();
        for (class_1309 entity : level().method_8390(class_1309.class, area, e ->
                e != mount && !mount.method_5626(e) && !e.method_7325()
                        && !(e instanceof net.minecraft.class_1531 stand && stand.method_6912())
                        && e.method_73189().method_1025(EntityView.toMc(centre)) <= radius * radius)) {
            EntityView view = new EntityView(entity);
            if (filter.test(view)) found.add(view);
        }
        return found;
    }

    @Override
    public boolean allied(EntityRef other) {
        // False for the mount itself, its own riders, and any ref entityOf cannot resolve.
        return entityOf(other).filter(entity -> entity != mount && !mount.method_5626(entity))
                .filter(entity -> PlayerHarm.allied(mount, entity)).isPresent();
    }

    @Override
    public boolean hasLineOfSight(Vec3 from, Vec3 to) {
        // True only when the ray hits no block. The mount is passed as the ray's entity context.
        return level().method_17742(new net.minecraft.class_3959(
                EntityView.toMc(from), EntityView.toMc(to),
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348,
                mount)).method_17783() == net.minecraft.class_239.class_240.field_1333;
    }

    @Override
    public boolean biomeIn(Vec3 pos, String biomeTag) {
        // Biome tags may be written with a leading '#' ("#minecraft:is_ocean").
        Id tag = Id.parse(biomeTag.startsWith("#") ? biomeTag.substring(1) : biomeTag);
        return level().method_23753(net.minecraft.class_2338.method_49637(pos.x(), pos.y(), pos.z()))
                .method_40220(net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41236,
                        Lookup.identifier(tag)));
    }

    @Override
    public int lightAt(BlockPos3 pos) {
        return level().method_22339(toMc(pos));
    }

    @Override
    public boolean isNight() {
        return Levels.isNight(level());
    }

    @Override
    public boolean canSeeSky(BlockPos3 pos) {
        return level().method_8311(toMc(pos));
    }

    @Override
    public List<OreSighting> findOres(BlockPos3 centre, int radius, int limit) {
        return Ores.find(level(), toMc(centre), radius, limit);
    }

    /** The creature's remembered ores — what its ore memory holds right now. */
    List<OreSighting> rememberedOres() {
        return oreMemory.remembered();
    }

    @Override
    public List<OreSighting> recentOres(BlockPos3 centre, int radius, int limit, int maxAge) {
        return oreMemory.recall(centre, radius, limit, maxAge, level().method_75260(),
                () -> findOres(centre, radius, limit),
                pos -> Ores.colourAt(level(), toMc(pos)));
    }

    // EffectSink

    /** The live entity behind a ref, whichever adapter produced it. */
    private static Optional<class_1297> entityOf(EntityRef ref) {
        // Only these two adapters resolve. Any other EntityRef yields empty, and every mutator
        // below then does nothing for it.
        if (ref instanceof EntityView view) return Optional.of(view.entity());
        if (ref instanceof MountPorts ports) return Optional.of(ports.mount);
        return Optional.empty();
    }

    @Override
    public void applyEffect(EntityRef target, EffectKind effect, int durationTicks, int amplifier) {
        if (server().isEmpty()) return;
        // Effects that do not hinder reach any living target. Hindering ones also need the mount,
        // a rider, or harm permission.
        entityOf(target).filter(class_1309.class::isInstance).map(class_1309.class::cast)
                // a hindering effect only lands on the mount, its riders, or
                // a target it may harm
                .filter(living -> !effect.hinders() || living == mount
                        || mount.method_5626(living) || mayHarm(living))
                .ifPresent(living -> living.method_6092(Effects.instance(effect, durationTicks, amplifier)));
    }

    /** May this mount harm the target? PvP is governed by the config gate. */
    private boolean mayHarm(class_1297 victim) {
        return PlayerHarm.mayHarm(mount, victim, FantasyConfigs.RULES.allowPvp());
    }

    @Override
    public boolean damage(EntityRef target, float amount, DamageKind kind, Optional<EntityRef> attacker) {
        return damage(target, amount, kind, attacker, FantasyConfigs.RULES.allowPvp());
    }

    /**
     * Damage through vanilla, so armour and resistance apply, crediting the
     * <em>player</em> where one is involved (the given attacker if it is a
     * player, else the driver) and the mount otherwise.
     */
    @Override
    public boolean damage(EntityRef target, float amount, DamageKind kind,
                          Optional<EntityRef> attacker, boolean pvp) {
        Optional<class_3218> serverLevel = server();
        Optional<class_1297> entity = entityOf(target);
        // A non-positive amount, a client level, or an unresolved target returns false before any
        // credit or harm check.
        if (serverLevel.isEmpty() || entity.isEmpty() || amount <= 0f) return false;
        class_1297 victim = entity.get();

        // Only a player attacker is kept. Any other attacker is dropped and the driver is credited
        // instead, and the driver may be null or a non-player.
        class_1297 credited = attacker.flatMap(MountPorts::entityOf)
                .filter(class_1657.class::isInstance)
                .orElse(mount.method_5642());
        // The harm check uses the caller's PvP decision.
        if (!PlayerHarm.mayHarm(credited instanceof class_1657 p ? p : mount, victim, pvp))
            return false;

        // A non-player or missing driver falls through to a mob attack sourced from the mount.
        class_1282 source = credited instanceof class_1657 player
                ? mount.method_48923().method_48802(player)
                : mount.method_48923().method_48812(mount);

        // The caller's amount is scaled by the mount's damage factor. For example, 4 at a factor
        // of 1.5 deals 6.
        float dealt = (float) (amount * mount.damageFactor());
        // Health is read before the hit so the loss can be measured afterwards.
        float before = victim instanceof class_1309 living ? living.method_6032() : 0f;
        boolean hit = WorldActions.hurt(victim, serverLevel.get(), source, dealt);
        // Score what actually landed, measured from health before and after the hit.
        if (hit && victim instanceof class_1309 living) {
            // Scores the health actually lost, not the damage asked for. If 6 is dealt and armour
            // leaves health going from 20 to 16.5, the score is 3.5. The clamp keeps a victim that
            // healed during the hit from scoring negative, and a non-living victim scores nothing.
            mount.training().onDamageDealt(
                    Math.max(0f, before - living.method_6032()));
        }
        // Fire follows only a landed hit, lasting a fixed 3 seconds.
        if (hit && kind == DamageKind.FIRE) WorldActions.ignite(victim, 3.0F);
        if (hit) hitFlash(serverLevel.get(), victim, dealt);
        return hit;
    }

    /**
     * Hit feedback: a particle burst on every connecting strike, scaled with
     * the damage dealt, plus a sound at {@code HEAVY_HIT} damage or more.
     * Sent from the server so every nearby client sees it.
     */
    private static final float HEAVY_HIT = 5.0F;

    private static void hitFlash(net.minecraft.class_3218 level, class_1297 victim, float dealt) {
        double y = victim.method_23318() + victim.method_17682() * 0.6;
        double w = victim.method_17681() * 0.4;
        // The first burst has 4 + round(dealt) particles, capped at 16, which is reached from 11.5
        // damage. The second has 1 + round(dealt / 3), capped at 6 from 13.5. Dealing 6 gives 10
        // and 3.
        level.method_65096(net.minecraft.class_2398.field_11205, victim.method_23317(), y,
                victim.method_23321(), Math.min(16, 4 + Math.round(dealt)),
                w, victim.method_17682() * 0.3, w, 0.3);
        level.method_65096(net.minecraft.class_2398.field_11209, victim.method_23317(), y,
                victim.method_23321(), Math.min(6, 1 + Math.round(dealt / 3f)), 0.2, 0.1, 0.2, 0.2);
        // The pitch falls between 0.8 and 1.0.
        if (dealt >= HEAVY_HIT) {
            // heavy hits also play a sound with slightly varied pitch
            level.method_43128(null, victim.method_23317(), y, victim.method_23321(),
                    net.minecraft.class_3417.field_14840, net.minecraft.class_3419.field_15254,
                    0.9F, 0.8F + level.method_8409().method_43057() * 0.2F);
        }
    }

    @Override
    public void webSpray(Vec3 origin, Vec3 end, double halfAngleDegrees) {
        server().ifPresent(level -> WebSpray.spawn(level, EntityView.toMc(origin),
                EntityView.toMc(end), halfAngleDegrees));
    }

    @Override
    public boolean ensnare(EntityRef target, int ticks, boolean pvp) {
        if (server().isEmpty() || ticks <= 0) return false;
        // The driver, if any, is the source of the web; otherwise the mount.
        class_1297 source = mount.method_5642() != null ? mount.method_5642() : mount;
        Optional<class_1309> victim = entityOf(target)
                .filter(class_1309.class::isInstance).map(class_1309.class::cast)
                .filter(living -> WebbedEffect.mayCatch(living, source, pvp));
        // True only when a victim passed mayCatch and method_37222 reported success.
        return victim.isPresent() && victim.get().method_37222(
                ModEffects.webbed(ticks), source);
    }

    @Override
    public boolean carry(EntityRef target, int ticks, double throwSpeed) {
        // True only on the server and only when carry().start accepted the target.
        return server().isPresent() && entityOf(target)
                .filter(entity -> mount.carry().start(entity, ticks, throwSpeed))
                .isPresent();
    }

    @Override
    public void nudge(EntityRef target, Vec3 velocity) {
        entityOf(target).ifPresent(entity -> {
            // Players have no harm gate here and are moved on whichever side this runs, without a
            // syncVelocity call. Other entities move only on the server and are then synced.
            if (entity instanceof class_1657 player) {
                // Players are skipped in creative, spectator, while flying or
                // while riding something.
                if (!player.method_7340() || player.method_68878()
                        || player.method_7325() || player.method_31549().field_7479
                        || player.method_5765()) return;
                player.method_5762(velocity.x(), velocity.y(), velocity.z());
                return;
            }
            if (entity.method_73183().method_8608()) return; // server-authoritative only
            entity.method_5762(velocity.x(), velocity.y(), velocity.z());
            Players.syncVelocity(entity);
        });
    }

    @Override
    public void actionBar(EntityRef target, String key) {
        entityOf(target).filter(class_1657.class::isInstance).map(class_1657.class::cast)
                .ifPresent(player -> Players.actionBar(player, net.minecraft.class_2561.method_43471(key)));
    }

    @Override
    public void lookAt(Vec3 point) { mount.method_5988().method_20248(point.x(), point.y(), point.z()); }

    @Override
    public void knockback(EntityRef target, Vec3 push) {
        entityOf(target).ifPresent(entity -> {
            // Both knockback and yank refuse targets the mount may not harm.
            if (!mayHarm(entity)) return;
            entity.method_5762(push.x(), push.y(), push.z());        // adds to the current velocity
            Players.syncVelocity(entity);
        });
    }

    @Override
    public void yank(EntityRef target, Vec3 velocity) {
        entityOf(target).ifPresent(entity -> {
            if (!mayHarm(entity)) return;
            entity.method_18799(EntityView.toMc(velocity));          // replaces the current velocity
            Players.syncVelocity(entity);
        });
    }

    @Override
    public void ignite(EntityRef target, float seconds) {
        if (server().isEmpty()) return;
        // Needs the server, and only harmable targets catch fire.
        entityOf(target).filter(this::mayHarm)
                .ifPresent(entity -> WorldActions.ignite(entity, seconds));
    }

    @Override
    public boolean igniteBlock(BlockPos3 pos) {
        // A player driver answers for the fire; otherwise the mount does.
        class_1297 placer = mount.method_5642() instanceof class_1657 driver ? driver : mount;
        return server().map(level -> TemporaryBlocks.ignite(placer, level, toMc(pos)))
                .orElse(false);
    }

    @Override
    public boolean bloom(BlockPos3 pos) {
        // Needs mob griefing and permission to change the block above.
        class_1297 grower = mount.method_5642() instanceof class_1657 driver ? driver : mount;
        // The checks run in order, gamerule first, then permission for the block above, and only
        // then the bonemeal. A failed check stops the later ones.
        return server().map(level -> WorldActions.mobGriefing(level)
                        && TemporaryBlocks.mayChange(grower, level, toMc(pos).method_10084())
                        && WorldActions.bonemealGrass(level, toMc(pos)))
                .orElse(false);
    }

    @Override
    public void lightning(Vec3 position) {
        server().ifPresent(level -> WorldActions.visualLightning(level,
                EntityView.toMc(position)));
    }

    @Override
    public boolean placeTemporaryBlock(BlockPos3 pos, TemporaryBlock block, int ticks) {
        // A player driver answers for the placement; otherwise the mount does.
        class_1297 placer = mount.method_5642() instanceof class_1657 driver ? driver : mount;
        return server().map(level -> TemporaryBlocks.place(
                        placer, level, toMc(pos), block, ticks))
                .orElse(false);
    }

    @Override
    public void particles(Id particle, Vec3 position, int count, double spread, double speed) {
        Lookup.particle(particle).ifPresent(options -> {
            class_1937 currentLevel = level();
            if (currentLevel instanceof class_3218 serverLevel) {
                // Only the server passes speed as the burst speed. The client gives each particle
                // speed as upward velocity.
                serverLevel.method_65096(options, position.x(), position.y(), position.z(), count,
                        spread, spread * 0.5, spread, speed);
            } else {
                for (int i = 0; i < count; i++) {
                    level().method_8406(options, position.x() + (mount.method_59922().method_43058() - 0.5) * 2.0 * spread,
                            position.y() + (mount.method_59922().method_43058() - 0.5) * spread,
                            position.z() + (mount.method_59922().method_43058() - 0.5) * 2.0 * spread, 0.0, speed, 0.0);
                }
            }
        });
    }

    @Override
    public void particleJet(Id particle, Vec3 position, Vec3 velocity, int count, double spread, double jitter) {
        Lookup.particle(particle).ifPresent(options -> {
            class_5819 random = mount.method_59922();
            for (int i = 0; i < count; i++) {
                double x = position.x() + (random.method_43058() - 0.5) * 2.0 * spread;
                double y = position.y() + (random.method_43058() - 0.5) * spread;
                double z = position.z() + (random.method_43058() - 0.5) * 2.0 * spread;
                double dx = velocity.x() + (random.method_43058() - 0.5) * 2.0 * jitter;
                double dy = velocity.y() + (random.method_43058() - 0.5) * 2.0 * jitter;
                double dz = velocity.z() + (random.method_43058() - 0.5) * 2.0 * jitter;
                class_1937 currentLevel = level();
                if (currentLevel instanceof class_3218 serverLevel) {
                    // On the server each particle goes out in its own call, with its own
                    // randomised position and velocity.
                    serverLevel.method_65096(options, x, y, z, 0, dx, dy, dz, 1.0); // count 0 → explicit velocity
                } else {
                    level().method_8406(options, x, y, z, dx, dy, dz);
                }
            }
        });
    }

    @Override
    public void sound(Id sound, Vec3 position, float volume, float pitch) {
        Lookup.sound(sound).ifPresent(event -> {
            // When soundsFromBody accepts the position, the sound follows the body rather than
            // playing at a fixed point.
            if (mount.soundsFromBody(position)) {
                mount.playBoundSound(event, net.minecraft.class_3419.field_15254, volume, pitch);
                return;
            }
            // to everyone nearby, at the given position
            level().method_43128(null, position.x(), position.y(), position.z(), event,
                    net.minecraft.class_3419.field_15254, volume, pitch);
        });
    }

    @Override
    public void projectile(ProjectileKind kind, EntityRef shooterRef, Vec3 origin, Vec3 direction, float damage) {
        projectile(kind, shooterRef, origin, direction, damage, Optional.empty());
    }

    @Override
    public void projectile(ProjectileKind kind, EntityRef shooterRef, Vec3 origin, Vec3 direction,
                           float damage, Optional<Id> trail) {
        server().ifPresent(level -> {
            // the shooter is the given living ref, else the driver, else the mount
            class_1309 driver = mount.method_5642();
            // A non-living shooter ref is ignored in favour of the driver or mount.
            class_1309 shooter = entityOf(shooterRef).filter(class_1309.class::isInstance)
                    .map(class_1309.class::cast)
                    .orElse(driver != null ? driver : mount);
            net.minecraft.class_243 from = EntityView.toMc(origin);
            net.minecraft.class_243 velocity = EntityView.toMc(direction);
            // Scaled by ability power, but the small fireball branch is not passed the damage at
            // all.
            float dealt = (float) (damage * mount.abilityPower());
            switch (kind) {
                case ARROW -> WorldActions.shootArrow(level, shooter, from, velocity, dealt);
                case SMALL_FIREBALL -> WorldActions.shootFireball(level, shooter, from, velocity);
                // the mod's own projectiles
                case SPIT, FOXFIRE, VENOM, SHARD ->
                        MountProjectile.launch(level, mount, shooter, kind, from, velocity, dealt, trail);
            }
        });
    }

    @Override
    public void tornado(Tornado tornado, EntityRef shooterRef, Vec3 base, Vec3 heading) {
        server().ifPresent(level -> {
            // the owner is the given ref, else the mount itself; damage is
            // scaled by the mount's ability power
            class_1297 owner = entityOf(shooterRef).orElse(mount);
            // Only the damage is scaled. Damage 4 at power 1.25 becomes 5, and every other field
            // is copied unchanged.
            Tornado powered = new Tornado(tornado.shape(), tornado.speed(),
                    (float) (tornado.damage() * mount.abilityPower()),
                    tornado.hitIntervalTicks(), tornado.fireSeconds(), tornado.pull(), tornado.lift());
            MountTornado.launch(level, mount, owner, powered,
                    EntityView.toMc(base), EntityView.toMc(heading));
        });
    }

    @Override
    public boolean teleportMount(Vec3 feet) {
        // Refused on the client. On the server the riders move with the mount.
        if (server().isEmpty()) return false;
        mount.teleportWithRiders(EntityView.toMc(feet));
        return true;
    }

    @Override
    public void emitLight(int level) {
        mount.setEmittedLight(level);
    }

    /** Bonemeals plants in a disc around {@code centre}, each with the given chance; returns how many grew. */
    @Override
    public int growCrops(Vec3 centre, int radius, double chance) {
        // a player driver answers for the growth; otherwise the mount does
        class_1297 grower = mount.method_5642() instanceof class_1657 driver ? driver : mount;
        return server().map(level -> {
            if (!WorldActions.mobGriefing(level)) return 0;
            // The centre is floored to a block.
            class_2338 middle = class_2338.method_49637(centre.x(), centre.y(), centre.z());
            int grown = 0;
            // The box spans the radius in x and z, from 8 blocks below the centre up to 1 above.
            for (class_2338 pos : class_2338.method_10097(
                    middle.method_10069(-radius, -8, -radius),
                    middle.method_10069(radius, 1, radius))) {
                int dx = pos.method_10263() - middle.method_10263();
                int dz = pos.method_10260() - middle.method_10260();
                // Keeps a disc. At radius 3, (2, 2) passes at 8 and (3, 1) is dropped at 10.
                if (dx * dx + dz * dz > radius * radius) continue;
                // each cell rolls independently
                if (mount.method_59922().method_43058() >= chance) continue;
                // Copied because the positions yielded by method_10097 are reused between
                // iterations.
                class_2338 at = pos.method_10062();
                if (WorldActions.isPlant(level.method_8320(at))
                        && TemporaryBlocks.mayChange(grower, level, at)
                        && WorldActions.bonemealPlant(level, at)) grown++;
            }
            return grown;
        }).orElse(0);
    }

    @Override
    public void extinguish(EntityRef target) {
        if (server().isEmpty()) return;
        entityOf(target).ifPresent(class_1297::method_5646);
    }

    @Override
    public void cleanse(EntityRef target) {
        if (server().isEmpty()) return;
        // Removes harmful effects only.
        entityOf(target).filter(class_1309.class::isInstance)
                .map(class_1309.class::cast).ifPresent(Effects::removeHarmful);
    }

    @Override
    public boolean taunt(EntityRef target, int ticks) {
        if (server().isEmpty() || ticks <= 0) return false;
        // Fails on the client, for non-positive ticks, for non-monsters, and for targets the mount
        // may not harm.
        return entityOf(target).filter(class_1308.class::isInstance)
                .map(class_1308.class::cast)
                // only monsters can be taunted
                .filter(mob -> mob instanceof net.minecraft.class_1569)
                // and only ones the mount may harm
                .filter(this::mayHarm)
                .filter(mob -> Taunts.taunt(mob, mount, ticks)).isPresent();
    }

    @Override
    public boolean mark(EntityRef target, int ticks, int amplifier, Id ability, double refund) {
        if (server().isEmpty() || ticks <= 0) return false;
        // Living prey only, and never the mount or its own riders.
        Optional<class_1309> prey = entityOf(target).filter(class_1309.class::isInstance)
                .map(class_1309.class::cast)
                .filter(living -> living.method_5805() && living != mount
                        && !mount.method_5626(living) && mayHarm(living));
        prey.ifPresent(living -> Marks.mark(living, mount, ticks, amplifier, ability, refund));
        return prey.isPresent();
    }

    @Override
    public void zone(Zone zone, EntityRef ownerRef, Vec3 centre) {
        server().ifPresent(level -> {
            // the owner is the given ref, else the mount itself; damage is
            // scaled by the mount's ability power
            class_1297 owner = entityOf(ownerRef).orElse(mount);
            // As with tornadoes, only the damage is scaled by ability power.
            Zone powered = new Zone(zone.shape(), zone.monstersOnly(),
                    (float) (zone.damage() * mount.abilityPower()),
                    zone.pulseTicks(), zone.onFoes(), zone.onAllies(), zone.pulseSound());
            MountZone.leave(level, mount, owner, powered, EntityView.toMc(centre));
        });
    }

    @Override
    public boolean decoy(Vec3 at, float yaw, int ticks, double lureRadius) {
        return server().map(level -> MountDecoy.leave(level, mount,
                EntityView.toMc(at), yaw, ticks, lureRadius)).orElse(false);
    }

    /** Whether nothing solid stands between {@code from} and the loot's middle. */
    private boolean inSight(class_3218 level, class_243 from, class_1297 loot) {
        // toward the loot's midsection, not its base
        class_243 to = loot.method_73189().method_1031(0.0, loot.method_17682() * 0.5, 0.0);
        return level.method_17742(new class_3959(from, to,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mount))
                .method_17783() == class_239.class_240.field_1333;
    }

    /** Top speed of the loot pull, in blocks per tick. */
    private static final double LOOT_PULL = 0.35;

    @Override
    public void attractLoot(Vec3 centre, double radius, EntityRef collector) {
        server().ifPresent(level -> entityOf(collector).ifPresent(target -> {
            // The collector's middle is the target, not its feet.
            class_243 goal = target.method_73189().method_1031(0.0, target.method_17682() * 0.5, 0.0);
            class_238 around = new class_238(centre.x() - radius, centre.y() - radius, centre.z() - radius,
                    centre.x() + radius, centre.y() + radius, centre.z() + radius);
            // item entities and experience orbs
            for (class_1297 loot : level.method_8333(null, around, entity -> entity.method_5805()
                    && ((entity instanceof class_1542 item && item.method_24921() == null)
                            || entity instanceof net.minecraft.class_1303))) {
                class_243 toward = goal.method_1020(loot.method_73189());
                double distance = toward.method_1033();
                // Loot outside the radius, already close, or out of sight is
                // left alone; the rest is pulled toward the collector at a
                // capped speed while its own velocity is halved.
                if (distance > radius || distance < 0.6) continue;
                // Sight is traced from the collector's middle to the loot's middle.
                if (!inSight(level, goal, loot)) continue;
                // Pull speed is 0.06 + 0.4 / distance, capped at 0.35. Distance 8 gives 0.11,
                // distance 2 gives 0.26, and anything closer than about 1.38 hits the cap.
                double speed = Math.min(LOOT_PULL, 0.06 + 0.4 / distance);
                // Halves the loot's own velocity and adds a pull of exactly speed along the unit
                // direction.
                loot.method_18799(loot.method_18798().method_1021(0.5)
                        .method_1019(toward.method_1021(speed / distance)));
                Players.syncVelocity(loot);
            }
        }));
    }
}
