package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.variant.SeasonWindow;

import java.time.MonthDay;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Passive mount abilities: auras, healing, concealment, trails and damage modifiers.
 */
final class PassiveAbilities {
    /**
     * Twenty ticks is one second at the game's standard rate, which matches the "once a second"
     * refresh.
     */
    private static final int AURA_REFRESH_TICKS = 20;

    private PassiveAbilities() {
    }

    //region Aura — refresh a status effect on the mount and its riders

    /** Re-applies the configured status effect once a second on the server. */
    static final class Aura implements Ability {
        private final EffectKind effect;
        private final int durationTicks;
        private final int amplifier;
        private final boolean onMount;
        private final boolean onRiders;

        Aura(EffectKind effect, int durationTicks, int amplifier, boolean onMount, boolean onRiders) {
            this.effect = effect;
            this.durationTicks = durationTicks;
            this.amplifier = amplifier;
            this.onMount = onMount;
            this.onRiders = onRiders;
        }

        static Aura parse(JsonObjectReader p, EffectKind effect, int defaultDuration) {
            return parse(p, effect, defaultDuration, 0);
        }

        static Aura parse(JsonObjectReader p, EffectKind effect, int defaultDuration,
                          int defaultAmplifier) {
            // The 21-tick floor on duration outlasts the 20-tick refresh by one tick, so the
            // effect never runs out between refreshes.
            return new Aura(effect,
                    p.integer("duration_ticks", defaultDuration, 21, 72000),
                    p.integer("amplifier", defaultAmplifier, 0, 4), p.bool("mount", true),
                    p.bool("riders", true));
        }

        private boolean refreshTick(AbilityContext ctx) {
            // The effect is applied only on the server, and only on game ticks divisible by 20.
            return !ctx.mount().isClientSide() && ctx.mount().gameTime() % AURA_REFRESH_TICKS == 0L;
        }

        @Override
        public void onTick(AbilityContext ctx) {
            if (onMount && refreshTick(ctx)) {
                ctx.effects().applyEffect(ctx.mount(), effect, durationTicks, amplifier);
            }
        }

        @Override
        public void onRiderTick(AbilityContext ctx, EntityRef rider) {
            // Riders get the aura only while the mount has an owner; an unowned mount still
            // refreshes its own effect.
            if (onRiders && ctx.mount().ownerUuid().isPresent() && refreshTick(ctx)) {
                ctx.effects().applyEffect(rider, effect, durationTicks, amplifier);
            }
        }
    }
    //endregion

    //region Sun mend — regenerate in daylight

    /** Heals the mount at intervals while it is day and the mount can see the sky. */
    static final class SunMend implements Ability {
        private final int interval;
        private final float heal;
        private final Id particle;

        SunMend(int interval, float heal, Id particle) {
            this.interval = interval;
            this.heal = heal;
            this.particle = particle;
        }

        static SunMend parse(JsonObjectReader p) {
            // Interval is at least 1, so the modulo in onTick never divides by zero. The defaults
            // heal 1.0 every 40 ticks, which is 0.5 per second.
            return new SunMend(p.integer("interval_ticks", 40, 1, 1200),
                    (float) p.number("heal", 1.0, 0.0, 100.0),
                    p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "happy_villager")));
        }

        @Override
        public void onTick(AbilityContext ctx) {
            MountHost mount = ctx.mount();
            if (mount.isClientSide() || mount.gameTime() % interval != 0) {
                return;
            }
            // The sky is tested at the top of the mount, not at its feet. A full-health mount is
            // skipped, so no particles appear when there is nothing to heal.
            if (mount.health() >= mount.maxHealth() || ctx.world().isNight()
                    || !ctx.world().canSeeSky(
                    BlockPos3.containing(mount.position().add(0.0, mount.height(), 0.0)))) {
                return;
            }
            mount.heal(heal);
            // Four particles are spawned at 80% of the mount's height, scattered over 0.4 of its
            // width.
            ctx.effects().particles(particle, mount.position().add(0.0, mount.height() * 0.8, 0.0),
                    4, mount.width() * 0.4, 0.0);
        }
    }
    //endregion

    //region Shadow meld — turn invisible in the dark when something is looking at the mount

    /** Turns the mount (and an owned mount's riders) invisible in the dark once an onlooker spots it. */
    static final class ShadowMeld implements Ability {
        static final int REFRESH_TICKS = 20;
        static final int LOOK_TICKS = 4;

        private final int maxLight;
        private final boolean nightOnly;
        private final double range;
        /** Cosine of the gaze cone's half-angle, compared against look/direction dot products. */
        private final double coneCos;
        private final int durationTicks;
        private final Id particle;

        ShadowMeld(int maxLight, boolean nightOnly, double range, double coneDegrees,
                   int durationTicks, Id particle) {
            this.maxLight = maxLight;
            this.nightOnly = nightOnly;
            this.range = range;
            // Degrees are converted once here. The default of 40 gives about 0.766, so an onlooker
            // looking within 40 degrees of the mount passes the cone test.
            this.coneCos = Math.cos(Math.toRadians(coneDegrees));
            this.durationTicks = durationTicks;
            this.particle = particle;
        }

        static ShadowMeld parse(JsonObjectReader p) {
            p.ignore("linger_ticks"); // accepted but unused
            // The meld is possible when the light level is at or below max_light, which is capped
            // at 14.
            return new ShadowMeld(p.integer("max_light", 7, 0, 14), p.bool("night_only", true),
                    p.number("range", 16.0, 2.0, 48.0), p.number("cone_degrees", 40.0, 5.0, 90.0),
                    p.integer("duration_ticks", 3600, 20, 12000),
                    p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "large_smoke")));
        }

        @Override
        public int activeTicks() {
            return durationTicks;
        }

        @Override
        public boolean restsAfterWindow() {
            return true;
        }

        /** The gaze scan uses line-of-sight checks, so it only runs every {@link #LOOK_TICKS} ticks. */
        @Override
        public boolean triggers(AbilityContext ctx) {
            // Order matters. The cheap modulo and light checks run first, so the onlooker scan and
            // line-of-sight tests only run in the dark and on every fourth tick.
            return ctx.mount().gameTime() % LOOK_TICKS == 0L && concealed(ctx) && spotted(ctx);
        }

        @Override
        public void onActiveTick(AbilityContext ctx, int ticksLeft) {
            MountHost mount = ctx.mount();
            // ticksLeft equal to durationTicks - 1 counts as the first active tick. It refreshes
            // regardless of the 20-tick cadence and adds the smoke burst.
            final boolean justFaded = ticksLeft == durationTicks - 1;
            // When the mount is no longer concealed the refresh is skipped, and the short
            // invisibility applied below soon lapses.
            if (mount.isClientSide() || (!justFaded && mount.gameTime() % REFRESH_TICKS != 0L)
                    || !concealed(ctx)) {
                return;
            }
            if (justFaded) {
                ctx.effects().particles(particle, centre(mount), 10, mount.width() * 0.5, 0.02);
            }
            // One tick longer than the refresh cadence, capped by the time left in the window,
            // so invisibility lapses soon after the mount is no longer concealed.
            final int ticks = Math.min(21, ticksLeft + 1);
            ctx.effects().applyEffect(mount, EffectKind.INVISIBILITY, ticks, 0);
            // Riders of an owned mount are hidden along with it
            if (mount.ownerUuid().isPresent()) {
                for (EntityRef rider : mount.riders()) {
                    ctx.effects().applyEffect(rider, EffectKind.INVISIBILITY, ticks, 0);
                }
            }
        }

        /**
         * Whether it is dark enough (and, if required, night) at the mount's position for the meld.
         */
        private boolean concealed(AbilityContext ctx) {
            // Light is sampled half a block above the mount's feet. With night_only false,
            // darkness alone is enough.
            return (!nightOnly || ctx.world().isNight())
                    && ctx.world().lightAt(
                            BlockPos3.containing(ctx.mount().position().add(0.0, 0.5, 0.0))) <= maxLight;
        }

        /** Whether any counted onlooker in range is looking at the mount with a clear line of sight. */
        private boolean spotted(AbilityContext ctx) {
            MountHost mount = ctx.mount();
            Vec3 centre = centre(mount);
            List<EntityRef> riders = mount.riders();
            Optional<UUID> owner = mount.ownerUuid();
            // Neither the owner nor the mount's own riders count as onlookers
            Predicate<EntityRef> counts = e -> e.isAlive() && owner.filter(e.uuid()::equals).isEmpty()
                    && !rides(riders, e);
            // An unridden mount only watches for players; a ridden one also for hostile mobs
            List<EntityRef> onlookers = riders.isEmpty()
                    ? ctx.world().allPlayersNear(centre, range, counts)
                    : ctx.world().entitiesNear(centre, range, e ->
                            (e.isPlayer() || e.isHostile()) && counts.test(e));
            // The first onlooker that passes both tests ends the scan.
            for (EntityRef onlooker : onlookers) {
                Vec3 eye = onlooker.eyePosition();
                Vec3 look = Vec3.fromYawPitch(onlooker.yaw(), onlooker.pitch());
                Vec3 toMount = centre.subtract(eye).normalize();
                // The cone test runs before the line-of-sight test, so the costlier check only
                // runs for onlookers facing the mount.
                if (look.dot(toMount) >= coneCos && ctx.world().hasLineOfSight(eye, centre)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether the entity is one of the steed's riders. */
        private static boolean rides(List<EntityRef> riders, EntityRef entity) {
            for (EntityRef rider : riders) {
                // Riders are matched by UUID, not by reference, because the onlooker and rider
                // lists come from separate queries.
                if (rider.uuid().equals(entity.uuid())) {
                    return true;
                }
            }
            return false;
        }

        private static Vec3 centre(MountHost mount) {
            // Half the mount's height; both the gaze target and the smoke burst use this point.
            return mount.position().add(0.0, mount.height() * 0.5, 0.0);
        }
    }
    //endregion

    //region Item magnet — pull nearby drops to the driver

    /** Pulls loose items near the mount toward its driver. */
    static final class ItemMagnet implements Ability {
        private final double radius;
        private final int interval;

        ItemMagnet(double radius, int interval) {
            this.radius = radius;
            this.interval = interval;
        }

        static ItemMagnet parse(JsonObjectReader p) {
            // The default interval of 2 pulls items on every other server tick.
            return new ItemMagnet(p.number("radius", 8.0, 1.0, 16.0),
                    p.integer("interval_ticks", 2, 1, 40));
        }

        @Override
        public void onTick(AbilityContext ctx) {
            MountHost mount = ctx.mount();
            if (mount.isClientSide() || mount.gameTime() % interval != 0) {
                return;
            }
            // Without a driver nothing is pulled.
            mount.driver().ifPresent(driver ->
                    ctx.effects().attractLoot(mount.position(), radius, driver));
        }
    }
    //endregion

    //region Glow — carry light

    /** Makes the mount emit light at the configured level. */
    static final class Glow implements Ability {
        private final int light;

        Glow(int light) {
            this.light = light;
        }

        static Glow parse(JsonObjectReader p) {
            return new Glow(p.integer("light", 10, 1, 15));
        }

        int light() {
            return light;
        }

        @Override
        public void onTick(AbilityContext ctx) {
            // Runs every tick on both sides, with no interval or side check.
            ctx.effects().emitLight(light);
        }
    }
    //endregion

    //region Trail — particles behind the mount

    /**
     * Spawns particles at body-frame points of the mount while it moves, rotated with the mount's
     * body yaw and scaled with its size. Without configured points the trail is drawn at the feet.
     * At most {@link #MAX_POINTS} points are allowed.
     */
    static final class Trail implements Ability {

        @Override
        public boolean listed() {
            return false;
        }

        /** The default point: just above the feet. */
        static final List<Vec3> FEET = List.of(new Vec3(0.0, 0.1, 0.0));

        /** How far tinted motes are lifted above the default feet point. */
        private static final double FEET_MOTE_LIFT = 0.3;

        static final int MAX_POINTS = 8;

        private final Id particle;
        private final int count;
        private final double minSpeed;
        private final boolean tinted;
        /** Mote colour used when the mount's own tint is not used. */
        private final OptionalInt color;
        private final List<Vec3> points;
        /** Lift of the tinted motes: above the feet by default, none for configured points. */
        private final double moteLift;
        /** Blocks of scatter, times the scale; NaN means half the body width. */
        private final double spread;
        /** Draw only while airborne and not in water or lava. */
        private final boolean flyingOnly;

        Trail(Id particle, int count, double minSpeed, boolean tinted, OptionalInt color,
              List<Vec3> points, double spread, boolean flyingOnly) {
            this.particle = particle;
            this.count = count;
            this.minSpeed = minSpeed;
            this.tinted = tinted;
            this.color = color;
            // Without configured points the shared FEET list is used. Otherwise the trail keeps
            // its own copy, so later changes to the caller's list have no effect.
            this.points = points.isEmpty() ? FEET : List.copyOf(points);
            // Tinted motes on the default point sit 0.1 + 0.3 = 0.4 above the feet; configured
            // points get no lift.
            this.moteLift = points.isEmpty() ? FEET_MOTE_LIFT : 0.0;
            this.spread = spread;
            this.flyingOnly = flyingOnly;
        }

        static Trail parse(JsonObjectReader p) {
            Id particle = p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "flame"));
            int count = p.integer("count", 2, 1, 20);
            double minSpeed = p.number("min_speed", 0.05, 0.0, 2.0);
            boolean tinted = p.bool("tinted", false);
            OptionalInt color = AbilityParams.color(p, "color");
            List<Vec3> points = p.vec3List("points");
            // An explicitly empty `points` list is rejected; omitting it means the feet
            if (p.has("points") && points.isEmpty()) {
                throw p.error("points",
                        "needs at least one [x, y, z] point (leave it out for the feet)");
            }
            // The cap bounds per-tick spawns: 8 points × count 20 = 160 particles, plus 21 tinted
            // motes per point.
            if (points.size() > MAX_POINTS) {
                throw p.error("points", "has " + points.size() + " points; at most "
                        + MAX_POINTS + " are allowed");
            }
            // NaN marks an absent spread. It is resolved each tick to half the current body width,
            // so the 0.5 default here is never used.
            double spread = p.has("spread") ? p.number("spread", 0.5, 0.0, 4.0) : Double.NaN;
            boolean flyingOnly = p.bool("flying", false);
            return new Trail(particle, count, minSpeed, tinted, color, points, spread, flyingOnly);
        }

        @Override
        public void onTick(AbilityContext ctx) {
            MountHost mount = ctx.mount();
            // Trails are drawn only on the client. A min_speed of 0 disables the speed check.
            if (!mount.isClientSide()
                    || (minSpeed > 0.0 && !ctx.movingFasterThan(minSpeed))) {
                return;
            }
            if (flyingOnly && (!ctx.mode().isAirborne() || mount.inWater() || mount.inLava())) {
                return;
            }
            // A tinted trail uses the mount's own tint when it has one, otherwise the configured colour
            final OptionalInt motes = tinted && mount.particleTint().isPresent()
                    ? mount.particleTint() : color;
            // An explicit spread scales with the mount: 0.5 at scale 2.0 gives 1.0 block. The NaN
            // fallback uses width directly, with no scale factor.
            final double scatter = Double.isNaN(spread)
                    ? mount.width() / 2.0
                    : spread * mount.scale();
            for (Vec3 point : points) {
                // Each point is scaled first, then rotated by body yaw. At scale 2, the point (0,
                // 1, -1) becomes (0, 2, -2) before rotation.
                Vec3 at = mount.position().add(point.scale(mount.scale()).rotateYaw(mount.bodyYaw()));
                ctx.effects().particles(particle, at, count, scatter, 0.01);
                if (motes.isPresent()) {
                    // One more tinted mote than regular particles is spawned at each point.
                    ctx.effects().tintedParticles(motes.getAsInt(),
                            at.add(0.0, moteLift, 0.0), count + 1, scatter);
                }
            }
        }
    }
    //endregion

    //region Lure — draw players toward an unowned mount in water

    /**
     * An unowned, unridden adult mount in water (at night, if required) shimmers and calls; players
     * looking at it within range are nudged toward it, and the server turns it to face the nearest.
     */
    static final class Lure implements Ability {
        /** Mote colour used when the mount has no particle tint of its own. */
        static final int DEFAULT_TINT = 0x7FC7A9;
        /** Client ticks between shimmer particles. */
        private static final int SHIMMER_TICKS = 4;
        /** Server ticks between action-bar messages to drawn players. */
        private static final int WHISPER_TICKS = 40;
        /** Server ticks between scans for drawn players. */
        private static final int SERVER_TICKS = 2;
        /** Largest vertical distance between a player and the mount at which the player is drawn. */
        static final double MAX_HEIGHT_DIFFERENCE = 4.0;

        private final double range;
        private final double coneCos;
        private final double pull;
        private final double stopDistance;
        private final boolean nightOnly;
        private final Id particle;
        private final Id sound;
        private final int callTicks;

        @Override
        public boolean listed() {
            return false;
        }

        Lure(double range, double coneDegrees, double pull, double stopDistance, boolean nightOnly,
             Id particle, Id sound, int callTicks) {
            this.range = range;
            // The default of 25 degrees gives about 0.906, a narrower cone than ShadowMeld's
            // default.
            this.coneCos = Math.cos(Math.toRadians(coneDegrees));
            this.pull = pull;
            this.stopDistance = stopDistance;
            this.nightOnly = nightOnly;
            this.particle = particle;
            this.sound = sound;
            this.callTicks = callTicks;
        }

        static Lure parse(JsonObjectReader p) {
            return new Lure(p.number("range", 12.0, 2.0, 32.0),
                    p.number("cone_degrees", 25.0, 5.0, 90.0),
                    p.number("pull", 0.06, 0.01, 0.3),
                    p.number("stop_distance", 2.5, 1.0, 8.0),
                    p.bool("night_only", true),
                    p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "glow")),
                    p.optionalId("sound", "minecraft").orElse(Id.of("minecraft", "entity.horse.ambient")),
                    p.integer("call_ticks", 120, 20, 1200));
        }

        /**
         * Only an unowned, unridden adult mount in water lures, and only at night when configured.
         */
        boolean luring(AbilityContext ctx) {
            MountHost mount = ctx.mount();
            return mount.ownerUuid().isEmpty() && !mount.isBaby() && mount.riders().isEmpty()
                    && mount.inWater() && (!nightOnly || ctx.world().isNight());
        }

        @Override
        public void onTick(AbilityContext ctx) {
            if (!luring(ctx)) {
                return;
            }
            MountHost mount = ctx.mount();
            Vec3 heart = mount.position().add(0.0, mount.height() * 0.6, 0.0);
            long time = mount.gameTime();

            // The client only shimmers and nudges and then returns. Sounds, messages and turning
            // happen on the server below.
            if (mount.isClientSide()) {
                if (time % SHIMMER_TICKS == 0L) {
                    ctx.effects().particles(particle, heart, 1, mount.width() * 0.6, 0.0);
                    ctx.effects().tintedParticles(mount.particleTint().orElse(DEFAULT_TINT),
                            heart, 2, mount.width() * 0.6);
                }
                // Players are nudged on the client every tick so the drift is smooth
                for (EntityRef player : ctx.world()
                        .allPlayersNear(heart, range, EntityRef::isAlive)) {
                    draw(heart, player).ifPresent(pull -> ctx.effects().nudge(player, pull));
                }
                return;
            }

            // call_ticks is at least 20, so the modulo never divides by zero.
            if (time % callTicks == 0) {
                ctx.effects().sound(sound, heart, 1.0F, 0.55F);
            }

            // Scanning for drawn players and turning the mount happen only on even ticks.
            if (time % SERVER_TICKS != 0) {
                return;
            }

            EntityRef nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (EntityRef player : ctx.world()
                    .allPlayersNear(heart, range, EntityRef::isAlive)) {
                // Players who are not currently drawn neither receive the message nor count for
                // facing.
                if (draw(heart, player).isEmpty()) {
                    continue;
                }
                // WHISPER_TICKS is a multiple of SERVER_TICKS, so this tick can fall inside the
                // every-other-tick scan. Otherwise the message would never be sent.
                if (time % WHISPER_TICKS == 0L) {
                    ctx.effects().actionBar(player, "fantasy.lure.drawn");
                }
                // Nearest is measured horizontally from the player's feet, ignoring height.
                double distance = player.position().subtract(heart).horizontalLength();
                if (distance < nearestDistance) {
                    nearest = player;
                    nearestDistance = distance;
                }
            }
            if (nearest != null) {
                mount.lookAt(nearest.eyePosition());
            }
        }

        /**
         * The horizontal pull toward the mount for a player looking at it, or empty when the player
         * is crouching, too far above or below, already close enough, or looking away.
         */
        Optional<Vec3> draw(Vec3 heart, EntityRef player) {
            // Crouching lets a player resist the lure. Players more than 4 blocks above or below
            // the mount's heart are ignored.
            if (player.crouching()
                    || Math.abs(player.position().y() - heart.y()) > MAX_HEIGHT_DIFFERENCE) {
                return Optional.empty();
            }
            // Only the horizontal offset is kept, so the pull never lifts or sinks the player.
            Vec3 level = heart.subtract(player.position()).withY(0.0);
            // At the default of 2.5 blocks, the pull stops once the player is that close
            // horizontally.
            if (level.horizontalLength() <= stopDistance) {
                return Optional.empty();
            }
            Vec3 look = Vec3.fromYawPitch(player.yaw(), player.pitch());
            // Aim is measured from the eyes while distance is measured from the feet, so a player
            // can be drawn while looking down at the mount.
            Vec3 toLure = heart.subtract(player.eyePosition()).normalize();
            if (look.dot(toLure) < coneCos) {
                return Optional.empty();
            }
            // The pull has a fixed length, 0.06 by default, regardless of how far away the player
            // is.
            return Optional.of(level.normalize().scale(pull));
        }
    }
    //endregion

    //region Immunity — shrug off a damage type

    /** Cancels all incoming damage of the given kinds. */
    static final class Immunity implements Ability {
        private final Set<DamageKind> kinds;

        Immunity(Set<DamageKind> kinds) {
            // The set is copied, so later changes to the caller's set do not alter the immunity.
            this.kinds = Set.copyOf(kinds);
        }

        static Immunity of(DamageKind first, DamageKind... rest) {
            // EnumSet.of needs at least one kind, which makes an empty immunity impossible through
            // this factory.
            return new Immunity(EnumSet.of(first, rest));
        }

        @Override
        public float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount) {
            return kinds.contains(kind) ? 0.0F : amount;
        }
    }
    //endregion

    //region Shell guard — brace when standing still

    /** Scales down attack, projectile and explosion damage while the mount stands still. */
    static final class ShellGuard implements Ability {
        private final float multiplier;

        ShellGuard(float multiplier) {
            this.multiplier = multiplier;
        }

        static ShellGuard parse(JsonObjectReader p) {
            return new ShellGuard((float) p.number("damage_multiplier", 0.5, 0.0, 1.0));
        }

        @Override
        public float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount) {
            // Only horizontal speed is tested, so a mount moving purely vertically still counts as
            // standing still.
            boolean still = ctx.mount().velocity().horizontalLength() < 0.02;
            boolean blockable = kind == DamageKind.MOB_ATTACK || kind == DamageKind.PLAYER_ATTACK
                    || kind == DamageKind.PROJECTILE || kind == DamageKind.EXPLOSION;
            // The defaults halve blocked damage, so 10 becomes 5. A multiplier of 0 cancels those
            // kinds entirely.
            return still && blockable ? amount * multiplier : amount;
        }
    }
    //endregion

    /** Passive traits whose effect lives entirely in other callbacks — pure capability grants. */
    static final class Marker implements Ability {
        /**
         * One stateless instance can be shared by every mount.
         */
        static final Marker INSTANCE = new Marker();
    }

    //region Seasonal flight — flight by date or time of day

    /**
     * Grants flight depending on the mode: within a month-day season window, always, never, only
     * at night, or only by day.
     */
    static final class SeasonalFlight implements Ability {
        private final MonthDay start;
        private final MonthDay end;
        private final String mode;

        SeasonalFlight(MonthDay start, MonthDay end, String mode) {
            this.start = start;
            this.end = end;
            this.mode = mode;
        }

        static SeasonalFlight parse(JsonObjectReader p) {
            // The default window, 12-15 to 01-05, spans the turn of the year.
            MonthDay start = monthDay(p, "start", "12-15");
            MonthDay end = monthDay(p, "end", "01-05");
            String mode = p.string("mode", "season");
            // Validation here means the switches below only ever see these five modes.
            if (!Set.of("season", "always", "never", "night", "day").contains(mode)) {
                throw p.error("mode", "must be season, always, never, night or day");
            }
            return new SeasonalFlight(start, end, mode);
        }

        private static MonthDay monthDay(JsonObjectReader p, String key, String fallback) {
            String text = p.string(key, fallback);
            return SeasonWindow.parseDay(text).orElseThrow(
                    () -> p.error(key, "expected MM-DD (e.g. 12-15) but got \"" + text + "\""));
        }

        /** Whether the calendar puts this day inside the season for the current mode. */
        boolean inSeason(MonthDay today) {
            return switch (mode) {
                case "always" -> true;
                case "never" -> false;
                // Not seasonal at all — answered by time of day in grantsFlight
                case "night", "day" -> false;
                // Given parse-time validation, only "season" reaches this branch.
                default -> new SeasonWindow(start, end).contains(today);
            };
        }

        @Override
        public boolean grantsFlight(AbilityContext ctx) {
            return switch (mode) {
                case "night" -> ctx.world().isNight();
                case "day" -> !ctx.world().isNight();
                // always, never and season are all answered through the calendar check.
                default -> inSeason(ctx.rules().today());
            };
        }
    }
    //endregion
}
