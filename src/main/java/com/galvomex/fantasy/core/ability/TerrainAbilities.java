package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;

import java.util.OptionalInt;

/**
 * Abilities that change the ground or air around the mount: frost / lava walking, flower
 * bloom, forward-built sky bridges and a trail of temporary lights.
 *
 * <p>These are thin orchestration over {@link EffectSink} terrain methods, adding the
 * mechanic-specific <em>where</em> (trails around the move segment, a ground-column sample)
 * and <em>when</em>.
 */
final class TerrainAbilities {

    private TerrainAbilities() {}

    /**
     * Shared behaviour of frost walking and lava walking: turns the source liquid under and
     * <em>ahead</em> of the mount into a temporary crust block, each placed for a random time
     * between {@code minTicks} and {@code maxTicks}.
     *
     * <p>The crust leads the mount by a few ticks of travel plus the driver's latency (see
     * {@link #leadTicks}). On the ground it is laid at and just below the feet; while falling
     * it is laid at the liquid surface below the feet, or else below the predicted spot ahead.
     */
    static final class CrustWalk implements Ability {

        /** Existing crust is re-laid this often even while the mount stands still. */
        static final int REFRESH_TICKS = 10;
        /** Baseline number of ticks of motion the crust leads by. */
        static final int LEAD_TICKS = 4;
        /** Cap on the total lead in ticks, including the driver's latency. */
        static final int MAX_LEAD_TICKS = 20;
        /** Hard cap on crust lead distance. */
        static final double MAX_LEAD = 12.0;
        /** Base number of blocks probed below the feet while the mount is falling. */
        static final int LANDING_MARGIN = 2;
        /** At or below this speed the mount counts as standing still. */
        static final double STILL_SPEED = 0.01;

        private final BlockKind liquid;
        private final EffectSink.TemporaryBlock crust;
        private final int radius;
        private final int minTicks;
        private final int maxTicks;

        CrustWalk(final BlockKind liquid, final EffectSink.TemporaryBlock crust, final int radius,
                final int minTicks, final int maxTicks) {
            this.liquid = liquid;
            this.crust = crust;
            this.radius = radius;
            this.minTicks = minTicks;
            // Raising max to min keeps the random bound in lay positive when the parsed max is
            // smaller.
            this.maxTicks = Math.max(minTicks, maxTicks);
        }

        static CrustWalk frost(final JsonObjectReader params) {
            return new CrustWalk(
                    BlockKind.WATER_SOURCE,
                    EffectSink.TemporaryBlock.FROSTED_ICE,
                    params.integer("radius", 3, 1, 8),
                    params.integer("min_ticks", 60, 1, 1200),
                    params.integer("max_ticks", 120, 1, 1200));
        }

        static CrustWalk lava(final JsonObjectReader params) {
            return new CrustWalk(
                    BlockKind.LAVA_SOURCE,
                    EffectSink.TemporaryBlock.MAGMA_CRUST,
                    params.integer("radius", 2, 1, 8),
                    params.integer("min_ticks", 80, 1, 1200),
                    params.integer("max_ticks", 140, 1, 1200));
        }

        @Override
        public void onTick(final AbilityContext ctx) {
            final MountHost mount = ctx.mount();
            if (mount.isClientSide()) {
                return;
            }
            final Vec3 velocity = mount.velocity();
            // Refresh ticks fall on the same game ticks for every mount, once every 10 ticks.
            final boolean refresh = mount.gameTime() % REFRESH_TICKS == 0L;
            // On the ground the vertical velocity is ignored, so a small downward pull while
            // standing does not count as motion and does not wake the ability every tick.
            final double verticalVelocity = mount.onGround() ? 0.0D : velocity.y();
            final double speedSq = velocity.x() * velocity.x()
                    + verticalVelocity * verticalVelocity
                    + velocity.z() * velocity.z();
            // A still mount does nothing except on refresh ticks. Those re-lay the crust under it,
            // so it does not melt away while the mount waits.
            if (speedSq <= STILL_SPEED * STILL_SPEED && !refresh) {
                return; // standing still between refreshes
            }

            final Vec3 position = mount.position();
            final Vec3 ahead = ahead(mount, position, velocity);
            if (mount.onGround()) {
                final int feetY = BlockPos3.containing(position).y();
                // Both the feet layer and the layer below are laid. This covers liquid the mount
                // stands in as well as liquid it stands on.
                lay(ctx, feetY - 1, feetY, position, ahead, refresh);
            } else {
                // Mid-air: lay a single layer at the surface below the feet or the predicted landing spot.
                final OptionalInt landingY = landingLayer(ctx, position, ahead, velocity);
                landingY.ifPresent(y -> lay(ctx, y, y, position, ahead, refresh));
            }
        }

        /**
         * How many ticks of current velocity the crust leads by: the baseline
         * {@link #LEAD_TICKS} plus the driver's latency, capped at {@link #MAX_LEAD_TICKS}.
         */
        static int leadTicks(final MountHost mount) {
            // A negative latency counts as zero. A latency of 3 gives 7 ticks, and a latency of 30
            // is capped at 20.
            return Math.min(MAX_LEAD_TICKS, LEAD_TICKS + Math.max(0, mount.driverLatencyTicks()));
        }

        /** Position the crust aims ahead at: the lead segment's far end, length-clamped to {@link #MAX_LEAD}. */
        static Vec3 ahead(final MountHost mount, final Vec3 position, final Vec3 velocity) {
            // Only horizontal velocity is projected. For example, 0.5 blocks per tick over 7 ticks
            // is 3.5 blocks, and no lead ever exceeds 12 blocks.
            final Vec3 drift = new Vec3(velocity.x(), 0.0D, velocity.z())
                    .scale(leadTicks(mount))
                    .clampLength(MAX_LEAD);
            return position.add(drift);
        }

        /**
         * The layer crust should be laid at while the mount is not on the ground: the liquid
         * surface below the <em>current</em> feet, else the one below the predicted spot ahead.
         * Empty in airborne mode or when nothing suitable is in reach below.
         */
        private OptionalInt landingLayer(
                final AbilityContext ctx, final Vec3 position, final Vec3 ahead, final Vec3 velocity) {
            final BlockPos3 center = BlockPos3.containing(position);
            // A mount in airborne mode never lays crust while off the ground.
            if (ctx.mode().isAirborne()) {
                return OptionalInt.empty();
            }
            // The probe reaches as far as the mount can fall during the lead. With a fall speed of
            // 0.8 and a lead of 4, that is 2 + ceil(3.2) = 6 cells. Rising adds nothing.
            final int probe = LANDING_MARGIN
                    + (int) Math.ceil(Math.max(0.0D, -velocity.y()) * leadTicks(ctx.mount()));
            final OptionalInt here = surfaceBelow(ctx, new BlockPos3(center.x(), center.y() - 1, center.z()), probe);
            if (here.isPresent()) {
                return here;
            }
            final BlockPos3 aimed = BlockPos3.containing(ahead);
            // The ahead probe starts from the current feet height, not from the height of the
            // predicted spot.
            return surfaceBelow(ctx, new BlockPos3(aimed.x(), center.y() - 1, aimed.z()), probe);
        }

        private OptionalInt surfaceBelow(final AbilityContext ctx, final BlockPos3 top, final int probe) {
            for (int dy = 0; dy < probe; dy++) {
                final BlockPos3 cell = top.offset(0, -dy, 0);
                final BlockKind kind = ctx.world().blockAt(cell);
                // The first cell that is not open space ends the probe. It counts only if it is
                // the liquid or our own crust with air above. Any other block yields empty, and
                // nothing below it is searched.
                if (kind == BlockKind.AIR || kind == BlockKind.PASSABLE) {
                    continue; // keep falling through open space
                }
                final boolean source = kind == liquid
                        || ctx.world().isTemporaryBlock(cell, crust); // or our own crust
                final boolean landable = source && ctx.world().blockAt(cell.offset(0, 1, 0)) == BlockKind.AIR;
                return landable ? OptionalInt.of(cell.y()) : OptionalInt.empty();
            }
            return OptionalInt.empty();
        }

        /** Lays timed crust across every source cell between minY..maxY within radius of the move segment. */
        private void lay(
                final AbilityContext ctx,
                final int minY,
                final int maxY,
                final Vec3 from,
                final Vec3 to,
                final boolean refresh) {
            final double radiusSq = (double) radius * radius;
            final int minX = (int) Math.floor(Math.min(from.x(), to.x()) - radius);
            final int maxX = (int) Math.floor(Math.max(from.x(), to.x()) + radius);
            final int minZ = (int) Math.floor(Math.min(from.z(), to.z()) - radius);
            final int maxZ = (int) Math.floor(Math.max(from.z(), to.z()) + radius);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    final double dx = x + 0.5D;
                    final double dz = z + 0.5D;
                    if (distanceSquaredToPath(dx, dz, from, to) > radiusSq) {
                        continue; // outside the pill around the move segment
                    }
                    for (int y = minY; y <= maxY; y++) {
                        final BlockPos3 cell = new BlockPos3(x, y, z);
                        final boolean source = ctx.world().blockAt(cell) == liquid;
                        // Our own crust is only re-laid on refresh ticks. On other ticks, and for
                        // any other temporary block, the cell is left alone.
                        final boolean ownCrust = !source && refresh && ctx.world().isTemporaryBlock(cell, crust);
                        if (!source && !ownCrust) {
                            continue; // never touch other blocks or foreign temporary blocks
                        }
                        // Only cells with air above are crusted, so liquid under a covered surface
                        // is never turned.
                        if (ctx.world().blockAt(cell.offset(0, 1, 0)) == BlockKind.AIR) {
                            // The duration is drawn from min..max inclusive. With 60 and 120 that
                            // is 60 + nextInt(61). The constructor keeps max at least min, so the
                            // bound is never below 1.
                            final int duration = minTicks
                                    + (maxTicks > minTicks ? ctx.rng().nextInt(maxTicks - minTicks + 1) : 0);
                            ctx.effects().placeTemporaryBlock(cell, crust, duration);
                        }
                    }
                }
            }
        }

        /** Squared horizontal distance from (dx, dz) to the segment {@code from}..{@code to}. */
        static double distanceSquaredToPath(final double dx, final double dz, final Vec3 from, final Vec3 to) {
            final double segX = to.x() - from.x();
            final double segZ = to.z() - from.z();
            final double lengthSq = segX * segX + segZ * segZ;
            // A zero-length segment, such as a still mount, measures to the start point. Otherwise
            // t is clamped to 0..1, so points past either end measure to that end.
            final double t = lengthSq == 0.0D
                    ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((dx - from.x()) * segX + (dz - from.z()) * segZ) / lengthSq));
            final double px = from.x() + t * segX - dx;
            final double pz = from.z() + t * segZ - dz;
            return px * px + pz * pz;
        }
    }

    /**
     * Chance to bloom the ground near the mount every so many ticks while it is on the ground
     * and moving faster than {@code minSpeed}.
     */
    static final class BloomTrail implements Ability {

        private final double chance;
        private final int interval;
        private final double minSpeed;
        private final int radius;
        private final Id particle;

        BloomTrail(
                final double chance,
                final int interval,
                final double minSpeed,
                final int radius,
                final Id particle) {
            this.chance = chance;
            this.interval = interval;
            this.minSpeed = minSpeed;
            this.radius = radius;
            this.particle = particle;
        }

        static BloomTrail parse(final JsonObjectReader params) {
            return new BloomTrail(
                    params.number("chance", 0.30D, 0.0D, 1.0D),
                    params.integer("interval_ticks", 20, 1, 1200),
                    params.number("min_speed", 0.08D, 0.0D, 2.0D),
                    params.integer("radius", 1, 0, 4),
                    params.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "happy_villager")));
        }

        @Override
        public void onTick(final AbilityContext ctx) {
            final MountHost mount = ctx.mount();
            if (mount.isClientSide()
                    || mount.gameTime() % this.interval != 0L
                    || !mount.onGround()
                    || !ctx.movingFasterThan(this.minSpeed)) {
                return;
            }
            // A chance of 0 never blooms and a chance of 1 always does.
            if (ctx.rng().nextDouble() >= this.chance) {
                return;
            }
            // The offset ranges over -radius..radius on each axis, a square rather than a circle.
            // With radius 2 that is nextInt(5) - 2. A radius of 0 skips drawing from the random
            // source.
            final int dx = this.radius == 0 ? 0 : ctx.rng().nextInt(this.radius * 2 + 1) - this.radius;
            final int dz = this.radius == 0 ? 0 : ctx.rng().nextInt(this.radius * 2 + 1) - this.radius;
            // Half a block down selects the block the mount stands on.
            final BlockPos3 feet = BlockPos3.containing(mount.position().add(0.0D, -0.5D, 0.0D));
            final BlockPos3 ground = feet.offset(dx, 0, dz);
            // Particles show only when the bloom actually changed the ground.
            if (ctx.effects().bloom(ground)) {
                ctx.effects().particles(this.particle, ground.center().add(0.0D, 0.8D, 0.0D), 8, 0.6D, 0.0D);
            }
        }
    }

    /**
     * An activated ability: for {@link #activeTicks} it places temporary bridge blocks in the
     * air just below the mount's feet, along the same predicted segment {@link CrustWalk} uses
     * and widened to {@code radius} blocks. Clients show rainbow-tinted particles meanwhile.
     */
    static final class SkyBridge implements Ability {
        /** Rainbow hue cycle length in ticks. */
        private static final int RAINBOW_TICKS = 60;

        private final int duration;
        private final int radius;
        private final int minTicks;
        private final int maxTicks;
        private final Id sound;

        SkyBridge(
                final int duration,
                final int radius,
                final int minTicks,
                final int maxTicks,
                final Id sound) {
            this.duration = duration;
            this.radius = radius;
            this.minTicks = minTicks;
            this.maxTicks = Math.max(minTicks, maxTicks);
            this.sound = sound;
        }

        static SkyBridge parse(final JsonObjectReader params) {
            return new SkyBridge(
                    params.integer("duration_ticks", 200, 20, 1200),
                    params.integer("radius", 1, 0, 3),
                    params.integer("min_ticks", 50, 20, 1200),
                    params.integer("max_ticks", 80, 20, 1200),
                    params.optionalId("sound", "minecraft")
                            .orElse(Id.of("minecraft", "block.amethyst_block.resonate")));
        }

        @Override
        public boolean onActivate(final AbilityContext ctx, final EntityRef activator) {
            // The sound plays once per activation, from the server side only.
            if (!ctx.mount().isClientSide()) {
                ctx.effects().sound(this.sound, ctx.mount().position(), 1.5F, 1.2F);
            }
            return true;
        }

        @Override
        public int activeTicks() {
            return this.duration;
        }

        /**
         * The rainbow hue at cycle phase {@code hue} (0..1) as an {@code 0xRRGGBB} int.
         * Each channel floors at 0.35 so no phase of the cycle renders dark.
         */
        static int rainbow(final double hue) {
            int rgb = 0;
            int shift = 16;
            for (int k = 0; k < 3; k++) {
                final double offset = k / 3.0D;
                // Adding 1 before the remainder keeps the operand positive for hue in 0..1. t runs
                // from -1 to 2 and is clamped to 0..1. For hue 0 the channels are 255, 89 and 89,
                // which gives 0xFF5959.
                final double t = Math.abs((hue + 1.0D - offset) % 1.0D * 6.0D - 3.0D) - 1.0D;
                final double channel = Math.max(0.0D, Math.min(1.0D, t));
                // The shift is 16, 8 and then 0, so the channels land as red, green and blue.
                rgb |= (int) Math.round((0.35D + 0.65D * channel) * 255.0D) << shift;
                shift -= 8;
            }
            return rgb;
        }

        @Override
        public void onActiveTick(final AbilityContext ctx, final int ticksLeft) {
            final MountHost mount = ctx.mount();
            if (mount.isClientSide()) {
                // The hue sweeps from 0 to just under 1 once every 60 ticks.
                final double hue = (mount.gameTime() % RAINBOW_TICKS) / (double) RAINBOW_TICKS;
                ctx.effects().tintedParticles(
                        rainbow(hue),
                        mount.position().add(0.0D, 0.1D, 0.0D),
                        2,
                        mount.width() * 0.4D);
                return;
            }
            // The same predicted segment CrustWalk uses; existing bridge blocks are
            // re-laid every CrustWalk.REFRESH_TICKS ticks.
            final Vec3 here = mount.position();
            final Vec3 velocity = mount.velocity();
            final Vec3 ahead = CrustWalk.ahead(mount, here, velocity);
            // The small offset keeps a height that sits a rounding error below a block top from
            // flooring one block too low. The bridge goes in the layer below the feet block.
            final int y = (int) Math.floor(here.y() + 0.001D) - 1;
            // Using radius + 0.5 means a radius of 0 still covers the cells whose centres lie
            // within half a block of the path.
            final double radiusSq = (this.radius + 0.5D) * (this.radius + 0.5D);
            final int minX = (int) Math.floor(Math.min(here.x(), ahead.x()) - this.radius);
            final int maxX = (int) Math.floor(Math.max(here.x(), ahead.x()) + this.radius);
            final int minZ = (int) Math.floor(Math.min(here.z(), ahead.z()) - this.radius);
            final int maxZ = (int) Math.floor(Math.max(here.z(), ahead.z()) + this.radius);
            final boolean refresh = mount.gameTime() % CrustWalk.REFRESH_TICKS == 0L;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (CrustWalk.distanceSquaredToPath(x + 0.5D, z + 0.5D, here, ahead) > radiusSq) {
                        continue; // outside the pill around the move segment
                    }
                    final BlockPos3 cell = new BlockPos3(x, y, z);
                    // New bridge blocks only go into air. Existing bridge blocks are re-laid only
                    // on refresh ticks, and nothing else is replaced.
                    final boolean fresh = ctx.world().blockAt(cell) == BlockKind.AIR;
                    final boolean ownBridge = !fresh && refresh
                            && ctx.world().isTemporaryBlock(cell, EffectSink.TemporaryBlock.SKY_BRIDGE);
                    if (fresh || ownBridge) {
                        final int decay = this.minTicks
                                + (this.maxTicks > this.minTicks
                                        ? ctx.rng().nextInt(this.maxTicks - this.minTicks + 1)
                                        : 0);
                        ctx.effects().placeTemporaryBlock(cell, EffectSink.TemporaryBlock.SKY_BRIDGE, decay);
                    }
                }
            }
        }
    }

    /**
     * Every {@code interval} ticks, while the mount has an owner, places a temporary wisp light
     * at the mount's mid-height if that spot is air and no brighter than {@code maxLight}.
     */
    static final class LightTrail implements Ability {

        private final int interval;
        private final int maxLight;
        private final int duration;

        LightTrail(final int interval, final int maxLight, final int duration) {
            this.interval = interval;
            this.maxLight = maxLight;
            this.duration = duration;
        }

        static LightTrail parse(final JsonObjectReader params) {
            return new LightTrail(
                    params.integer("interval_ticks", 10, 1, 200),
                    params.integer("max_light", 5, 0, 13),
                    params.integer("duration_ticks", 1200, 20, 24000));
        }

        @Override
        public void onTick(final AbilityContext ctx) {
            final MountHost mount = ctx.mount();
            if (mount.isClientSide()
                    || mount.gameTime() % this.interval != 0L
                    || mount.ownerUuid().isEmpty()) {
                return;
            }
            BlockPos3 pos = BlockPos3.containing(mount.position().add(0.0D, mount.height() * 0.5D, 0.0D));
            // When the mid-height cell is occupied, the cell above is tried once. It must still
            // pass the air and light checks below.
            if (ctx.world().blockAt(pos) != BlockKind.AIR) {
                pos = pos.offset(0, 1, 0); // try one block higher
            }
            // The light check stops wisps from piling up where it is already brighter than
            // maxLight.
            if (ctx.world().blockAt(pos) == BlockKind.AIR && ctx.world().lightAt(pos) <= this.maxLight) {
                ctx.effects().placeTemporaryBlock(pos, EffectSink.TemporaryBlock.WISP_LIGHT, this.duration);
            }
        }
    }
}
