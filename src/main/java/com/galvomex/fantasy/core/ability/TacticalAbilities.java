/*
 * Defines four abilities: marking a target, raising a temporary wall, leaving a lingering zone,
 * and leaving a decoy. Each is built by a static parse method that reads JSON keys, each with a
 * default and an allowed range. Its onActivate then does the work only when not on the client
 * side. All world changes go through ctx.effects(), and an activation returns false when the sink
 * accepted nothing, so the caller can tell a wasted use from a real one. Every ability reports 20
 * active ticks.
 */
package com.galvomex.fantasy.core.ability;

/** Marking, field control and counter-play: abilities that mark a target and
 *  pay back part of the cost, raise temporary walls from the ground, leave a
 *  lingering zone that harms foes, helps allies or both, and leave a decoy.
 *  @see BuiltinAbilities */
final class TacticalAbilities {

    private TacticalAbilities() {}

    /**
     * Wraps a minecraft-namespaced id in an Optional so it can serve as an Optional.or fallback,
     * as the decoy particle default does.
     */
    private static java.util.Optional<com.galvomex.fantasy.core.Id> mc(String path) {
        return java.util.Optional.of(com.galvomex.fantasy.core.Id.of("minecraft", path));
    }

    /* ----------------------------------------------------- mark prey */

    static final class MarkPrey implements Ability {
        /**
         * Line and particle colour used when the config gives no "color".
         */
        private static final int SILVER = 0xD8E4FF;
        private final double range;
        private final double halfAngle;
        private final int duration;
        private final int amplifier;
        /**
         * Fraction between 0 and 1, handed to the effect sink's mark call together with the
         * MARK_PREY id.
         */
        private final double refund;
        private final int lineColor;
        private final java.util.Optional<com.galvomex.fantasy.core.Id> sound;

        MarkPrey(double range, double halfAngle, int duration, int amplifier, double refund,
                 int lineColor, java.util.Optional<com.galvomex.fantasy.core.Id> sound) {
            this.range = range;
            this.halfAngle = halfAngle;
            this.duration = duration;
            this.amplifier = amplifier;
            this.refund = refund;
            this.lineColor = lineColor;
            this.sound = sound;
        }

        /**
         * Each reader call takes a key, a default and a range, for example range 24 within 4 to
         * 48, or amplifier 0 within 0 to 3.
         */
        static MarkPrey parse(com.galvomex.fantasy.core.json.JsonObjectReader reader) {
            java.util.OptionalInt color = AbilityParams.color(reader, "color");
            return new MarkPrey(
                    reader.number("range", 24.0, 4.0, 48.0),
                    reader.number("half_angle", 10.0, 2.0, 45.0),
                    reader.integer("duration_ticks", 200, 20, 1200),
                    reader.integer("amplifier", 0, 0, 3),
                    reader.number("refund", 0.5, 0.0, 1.0),
                    color.orElse(SILVER),
                    ActiveAbilities.soundOrNone(reader, com.galvomex.fantasy.core.Id.of(
                            "minecraft", "block.amethyst_block.resonate")));
        }

        @Override
        public boolean onActivate(AbilityContext ctx, com.galvomex.fantasy.core.port.EntityRef activator) {
            // On the client nothing is drawn or marked; it reports true and leaves the effect to
            // the server side.
            if (ctx.mount().isClientSide()) return true;
            com.galvomex.fantasy.core.math.Vec3 eyes = activator.eyePosition();
            com.galvomex.fantasy.core.math.Vec3 look =
                    com.galvomex.fantasy.core.math.Vec3.fromYawPitch(activator.yaw(), activator.pitch());
            // The configured duration passes through the rules before use, so the mark and its
            // amplifier last as long as the rules allow.
            int ticks = ctx.rules().effectTicks(duration);
            // Candidates are entities inside the cone of halfAngle around the look direction, up
            // to range away. The filter drops dead entities, and drops players unless PvP is
            // allowed.
            for (com.galvomex.fantasy.core.port.EntityRef candidate : ActiveAbilities.aimedAt(ctx, eyes,
                    look, range, halfAngle, e -> e.isAlive() && (!e.isPlayer() || ctx.rules().allowPvp()))) {
                // The sink may refuse a candidate; the loop then tries the next one, so only the
                // first accepted candidate is marked and the method returns right after it.
                if (!ctx.effects().mark(candidate, ticks, amplifier,
                        BuiltinAbilities.MARK_PREY, refund)) continue;
                // The half-height point is the shared target for the thread, the sound and the
                // burst of particles.
                com.galvomex.fantasy.core.math.Vec3 middle = candidate.position().add(
                        0.0, candidate.height() * 0.5, 0.0);
                thread(ctx, eyes, middle);
                sound.ifPresent(id -> ctx.effects().sound(id, middle, 1.2F, 1.0F));
                // Burst spread scales with the target: a 0.6-wide mob gives a spread of 0.36.
                ctx.effects().tintedParticles(lineColor, middle, 12, candidate.width() * 0.6);
                return true;
            }
            // Reached when no candidate was found or the sink refused every one.
            return false;
        }

        /** Draws a particle line from the eyes to the mark. */
        private void thread(AbilityContext ctx, com.galvomex.fantasy.core.math.Vec3 from,
                            com.galvomex.fantasy.core.math.Vec3 to) {
            // Particles start one block out from the eyes and are spaced 0.5 apart, stopping short
            // of the target. For a length of 5 the loop places d = 1.0, 1.5 … 4.5, eight
            // particles. A length of 1 or less draws none, which also keeps the d / length
            // division from being reached with a zero length.
            com.galvomex.fantasy.core.math.Vec3 line = to.subtract(from);
            double length = line.length();
            for (double d = 1.0; d < length; d += 0.5) {
                ctx.effects().tintedParticles(lineColor,
                        from.add(line.scale(d / length)), 1, 0.02);
            }
        }

        @Override
        public int activeTicks() {
            return 20;
        }
    }

    /* ----------------------------------------------- walls */

    /** What the wall is made of: the block it places, and how it announces itself. */
    enum WallMaterial {
        /**
         * Each material pairs the temporary block the sink places with a particle name and the
         * default placement sound.
         */
        CRYSTAL(com.galvomex.fantasy.core.port.EffectSink.TemporaryBlock.CRYSTAL_WALL,
                "end_rod", "block.amethyst_cluster.place"),
        RIME(com.galvomex.fantasy.core.port.EffectSink.TemporaryBlock.RIME_WALL,
                "snowflake", "block.glass.place");

        final com.galvomex.fantasy.core.port.EffectSink.TemporaryBlock block;
        final com.galvomex.fantasy.core.Id particle;
        final com.galvomex.fantasy.core.Id sound;

        WallMaterial(com.galvomex.fantasy.core.port.EffectSink.TemporaryBlock block, String particle,
                     String sound) {
            this.block = block;
            // Particle and sound names become minecraft-namespaced ids once, when the enum is
            // loaded.
            this.particle = com.galvomex.fantasy.core.Id.of("minecraft", particle);
            this.sound = com.galvomex.fantasy.core.Id.of("minecraft", sound);
        }
    }

    /**
     * Raises a row of temporary blocks across the rider's heading, a set distance ahead of the
     * mount. Each column stands on its own patch of ground.
     */
    static final class Barrier implements Ability {
        /** How far above the mount's feet the ground search starts. */
        private static final int GROUND_UP = 2;
        /** How far below the mount's feet the ground search reaches. */
        private static final int GROUND_DOWN = 4;
        private final double distance;
        private final int width;
        private final int height;
        private final int duration;
        private final WallMaterial material;
        private final java.util.Optional<com.galvomex.fantasy.core.Id> sound;

        Barrier(double distance, int width, int height, int duration, WallMaterial material,
                java.util.Optional<com.galvomex.fantasy.core.Id> sound) {
            this.distance = distance;
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.material = material;
            this.sound = sound;
        }

        /**
         * The material is read before the rest because its sound is the default for "sound".
         */
        static Barrier parse(com.galvomex.fantasy.core.json.JsonObjectReader reader) {
            WallMaterial material = reader.enumValue("material", WallMaterial.class,
                    WallMaterial.CRYSTAL);
            // Setting the low bit turns 4 into 5 and 8 into 9 while leaving odd values alone, so
            // the result stays within 1 to 9.
            int width = reader.integer("width", 5, 1, 9) | 1;   // always odd: a wall has a middle column
            return new Barrier(
                    reader.number("distance", 2.5, 1.0, 8.0),
                    width,
                    reader.integer("height", 3, 1, 5),
                    reader.integer("duration_ticks", 120, 20, 600),
                    material,
                    ActiveAbilities.soundOrNone(reader, material.sound));
        }

        @Override
        public boolean onActivate(AbilityContext ctx, com.galvomex.fantasy.core.port.EntityRef activator) {
            com.galvomex.fantasy.core.port.MountHost mount = ctx.mount();
            if (mount.isClientSide()) return true;
            // Pitch is forced to 0 so the heading is level and the wall stands upright even when
            // the rider looks up or down.
            com.galvomex.fantasy.core.math.Vec3 heading =
                    com.galvomex.fantasy.core.math.Vec3.fromYawPitch(activator.yaw(), 0.0);
            // Perpendicular in the ground plane, whichever way the mount turns.
            com.galvomex.fantasy.core.math.Vec3 side = new com.galvomex.fantasy.core.math.Vec3(-heading.z(), 0.0, heading.x());
            // The wall centre is the given distance past the mount's half width. A 1.4-wide mount
            // with distance 2.5 puts it 3.2 ahead of the mount's position.
            com.galvomex.fantasy.core.math.Vec3 middle = mount.position().add(
                    heading.scale(mount.width() / 2.0 + distance));
            int raised = 0;
            // Columns run from -half to half, one block apart along side. Width 5 gives offsets -2
            // to 2; with heading (0,0,1), side is (-1,0,0).
            int half = width / 2;
            for (int i = -half; i <= half; i++) {
                // Every column searches from the mount's feet height rather than the centre's, so
                // the wall follows uneven terrain column by column. A column with no ground in
                // reach is skipped.
                java.util.Optional<com.galvomex.fantasy.core.port.BlockPos3> foot =
                        ground(ctx, middle.add(side.scale(i)), mount.position().y());
                if (foot.isEmpty()) continue;
                for (int up = 0; up < height; up++) {
                    com.galvomex.fantasy.core.port.BlockPos3 pos = foot.get().offset(0, up, 0);
                    // Never write over something the world is using.
                    if (ctx.world().blockAt(pos)
                            != com.galvomex.fantasy.core.port.BlockKind.AIR) break;
                    if (!ctx.effects().placeTemporaryBlock(pos, material.block, duration)) break;
                    raised++;
                    ctx.effects().particles(material.particle, pos.center(), 4, 0.4, 0.02);
                }
            }
            // An activation that raised no block is reported as failed; no sound plays.
            if (raised == 0) return false;
            // Pitch varies randomly between 0.8 and 1.0.
            sound.ifPresent(id -> ctx.effects().sound(id, middle, 1.2F,
                    0.8F + (float) ctx.rng().nextDouble() * 0.2F));
            return true;
        }

        /** The first air block above sight-stopping ground near {@code at}, searched
         *  downward from {@link #GROUND_UP} above the mount's feet to
         *  {@link #GROUND_DOWN} below them. */
        static java.util.Optional<com.galvomex.fantasy.core.port.BlockPos3> ground(
                AbilityContext ctx, com.galvomex.fantasy.core.math.Vec3 at, double feetY) {
            // The search starts GROUND_UP above the feet and makes seven checks downward. With
            // feet at y 64 it tests y 66 down to 60, and returns the first air block resting on a
            // block that stops sight.
            com.galvomex.fantasy.core.port.BlockPos3 top = com.galvomex.fantasy.core.port.BlockPos3.containing(
                    new com.galvomex.fantasy.core.math.Vec3(at.x(), feetY + GROUND_UP, at.z()));
            for (int down = 0; down <= GROUND_UP + GROUND_DOWN; down++) {
                com.galvomex.fantasy.core.port.BlockPos3 pos = top.offset(0, -down, 0);
                if (ctx.world().blockAt(pos)
                        != com.galvomex.fantasy.core.port.BlockKind.AIR) continue;
                if (ActiveAbilities.Shoot.stopsSight(ctx.world().blockAt(pos.below())))
                    return java.util.Optional.of(pos);
            }
            return java.util.Optional.empty();
        }

        @Override
        public int activeTicks() {
            return 20;
        }
    }

    /* --------------------------------------------------- zones */

    /** Where a zone is anchored: out where the rider aims, or at the mount. */
    enum Placement { AIM, SELF }

    /**
     * Drops a zone, either where the rider aims or under the mount, and hands it to the effect
     * sink to pulse damage and effects.
     */
    static final class LingeringZone implements Ability {
        private final Placement placement;
        private final double range;
        private final com.galvomex.fantasy.core.port.Zone zone;
        private final java.util.Optional<com.galvomex.fantasy.core.Id> sound;

        LingeringZone(Placement placement, double range, com.galvomex.fantasy.core.port.Zone zone,
                      java.util.Optional<com.galvomex.fantasy.core.Id> sound) {
            this.placement = placement;
            this.range = range;
            this.zone = zone;
            this.sound = sound;
        }

        static LingeringZone parse(com.galvomex.fantasy.core.json.JsonObjectReader reader) {
            // The "at" key picks the anchor and defaults to AIM.
            Placement placement = reader.enumValue("at", Placement.class, Placement.AIM);
            java.util.List<com.galvomex.fantasy.core.port.Zone.Dose> foes =
                    doses(reader, "effects");
            java.util.List<com.galvomex.fantasy.core.port.Zone.Dose> allies =
                    doses(reader, "ally_effects");
            // Damage is read as a double between 0 and 40 and narrowed to float for the zone.
            float damage = (float) reader.number("damage", 0.0, 0.0, 40.0);
            // The shape holds radius, lifetime, main particle (happy_villager by default), an
            // optional ring particle and an optional colour.
            var shape = new com.galvomex.fantasy.core.port.Zone.Shape(
                    reader.number("radius", 4.0, 1.0, 10.0),
                    reader.integer("duration_ticks", 160, 20, 600),
                    reader.optionalId("particle", "minecraft")
                            .orElse(com.galvomex.fantasy.core.Id.of("minecraft", "happy_villager")),
                    reader.optionalId("ring_particle", "minecraft"),
                    AbilityParams.color(reader, "color"));
            com.galvomex.fantasy.core.port.Zone zone = new com.galvomex.fantasy.core.port.Zone(
                    shape,
                    reader.bool("monsters_only", true),
                    damage,
                    reader.integer("pulse_ticks", 20, 5, 100),
                    foes,
                    allies,
                    reader.optionalId("pulse_sound", "minecraft"));
            // Checked after the zone is built so the zone's own harms and blesses tests decide.
            // The error is reported against the "effects" key.
            if (!zone.harms() && !zone.blesses()) {
                throw reader.error("effects",
                        "a zone needs damage, effects or ally_effects: one that does nothing is no zone");
            }
            // Range is only used for AIM placement, where it caps how far the sight point may be.
            return new LingeringZone(placement, reader.number("range", 16.0, 4.0, 32.0), zone,
                    ActiveAbilities.soundOrNone(reader, com.galvomex.fantasy.core.Id.of(
                            "minecraft", "block.respawn_anchor.charge")));
        }

        /**
         * Turns the parsed status effects under key into zone doses, keeping kind, ticks and
         * amplifier. A missing key yields an empty list.
         */
        private static java.util.List<com.galvomex.fantasy.core.port.Zone.Dose> doses(
                com.galvomex.fantasy.core.json.JsonObjectReader reader, String key) {
            return AbilityParams.effects(reader, key, java.util.List.of()).stream()
                    .map(e -> new com.galvomex.fantasy.core.port.Zone.Dose(
                            e.kind(), e.ticks(), e.amplifier()))
                    .toList();
        }

        @Override
        public boolean onActivate(AbilityContext ctx, com.galvomex.fantasy.core.port.EntityRef activator) {
            com.galvomex.fantasy.core.port.MountHost mount = ctx.mount();
            if (mount.isClientSide()) return true;
            // The centre is dropped onto the ground below the chosen point.
            com.galvomex.fantasy.core.math.Vec3 centre = placement == Placement.SELF
                    ? ActiveAbilities.CallLightning.ground(ctx, mount.position().add(0.0, 0.5, 0.0))
                    : ActiveAbilities.CallLightning.ground(ctx, ActiveAbilities.Shoot.sightPoint(ctx,
                    activator.eyePosition(),
                    com.galvomex.fantasy.core.math.Vec3.fromYawPitch(activator.yaw(), activator.pitch()),
                    range));
            // The mount's tint colours its zone unless the spell sets its own colour.
            com.galvomex.fantasy.core.port.Zone tinted = zone.shape().tint().isPresent()
                    || mount.particleTint().isEmpty()
                    ? zone
                    : new com.galvomex.fantasy.core.port.Zone(
                            new com.galvomex.fantasy.core.port.Zone.Shape(
                                    zone.radius(), zone.shape().lifetimeTicks(),
                                    zone.shape().particle(), zone.shape().ringParticle(),
                                    mount.particleTint()),
                            zone.monstersOnly(), zone.damage(), zone.pulseTicks(),
                            zone.onFoes(), zone.onAllies(), zone.pulseSound());
            ctx.effects().zone(tinted, activator, centre);
            sound.ifPresent(id -> ctx.effects().sound(id, centre, 1.2F,
                    0.9F + (float) ctx.rng().nextDouble() * 0.2F));
            // Reports success once the zone is handed over; the sink call gives back nothing to
            // check.
            return true;
        }

        @Override
        public int activeTicks() {
            return 20;
        }
    }

    /* -------------------------------------------------------- decoy */

    static final class Decoy implements Ability {
        private final int duration;
        private final double lureRadius;
        private final java.util.List<AbilityParams.StatusEffect> selfEffects;
        private final java.util.Optional<com.galvomex.fantasy.core.Id> particle;
        private final java.util.Optional<com.galvomex.fantasy.core.Id> sound;

        Decoy(int duration, double lureRadius,
              java.util.List<AbilityParams.StatusEffect> selfEffects,
              java.util.Optional<com.galvomex.fantasy.core.Id> particle,
              java.util.Optional<com.galvomex.fantasy.core.Id> sound) {
            this.duration = duration;
            this.lureRadius = lureRadius;
            // List.copyOf keeps an unmodifiable list, so later changes to the caller's list cannot
            // alter this ability.
            this.selfEffects = java.util.List.copyOf(selfEffects);
            this.particle = particle;
            this.sound = sound;
        }

        static Decoy parse(com.galvomex.fantasy.core.json.JsonObjectReader reader) {
            java.util.List<AbilityParams.StatusEffect> self =
                    AbilityParams.effects(reader, "self_effects", java.util.List.of());
            return new Decoy(
                    reader.integer("duration_ticks", 100, 20, 400),
                    reader.number("lure_radius", 12.0, 2.0, 24.0),
                    self,
                    reader.optionalId("particle", "minecraft").or(() -> mc("poof")),
                    ActiveAbilities.soundOrNone(reader, com.galvomex.fantasy.core.Id.of(
                            "minecraft", "entity.illusioner.mirror_move")));
        }

        @Override
        public boolean onActivate(AbilityContext ctx, com.galvomex.fantasy.core.port.EntityRef activator) {
            com.galvomex.fantasy.core.port.MountHost mount = ctx.mount();
            if (mount.isClientSide()) return true;
            // The decoy is placed at the mount's position and yaw with rule-adjusted ticks and the
            // lure radius. If the sink refuses it, no particles, sound or self effects follow and
            // the activation fails.
            if (!ctx.effects().decoy(mount.position(), mount.yaw(),
                    ctx.rules().effectTicks(duration), lureRadius)) return false;
            com.galvomex.fantasy.core.math.Vec3 middle = mount.position().add(
                    0.0, mount.height() * 0.5, 0.0);
            // Spread is half the mount's width but never under 0.4: a 1.4-wide mount gives 0.7, a
            // 0.6-wide one gives 0.4.
            particle.ifPresent(id -> ctx.effects().particles(id, middle, 24,
                    Math.max(0.4, mount.width() * 0.5), 0.02));
            sound.ifPresent(id -> ctx.effects().sound(id, middle, 1.0F, 1.0F));
            // Self effects go to the mount and to every rider.
            for (AbilityParams.StatusEffect self : selfEffects) {
                // Ticks are computed once per effect, so the mount and all riders get the same
                // duration and amplifier.
                int ticks = ctx.rules().effectTicks(self.ticks());
                ctx.effects().applyEffect(mount, self.kind(), ticks, self.amplifier());
                for (com.galvomex.fantasy.core.port.EntityRef rider : mount.riders()) {
                    ctx.effects().applyEffect(rider, self.kind(), ticks, self.amplifier());
                }
            }
            return true;
        }

        @Override
        public int activeTicks() {
            return 20;
        }
    }
}
