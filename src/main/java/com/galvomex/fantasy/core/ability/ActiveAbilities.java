package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.port.Tornado;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Predicate;

/** The abilities a mount triggers, and the helpers they share. */
final class ActiveAbilities {

  private ActiveAbilities() {}

  /**
   * Every entity in sight inside a cone around {@code look}, the one closest to the look direction
   * first. Riders and the mount itself are excluded here; {@code extra} narrows the rest.
   */
  static List<EntityRef> aimedAt(
      AbilityContext ctx,
      Vec3 eyes,
      Vec3 look,
      double range,
      double halfAngleDegrees,
      Predicate<EntityRef> extra) {
    // A target is inside the cone when the cosine between the look and the direction to it is at
    // least this. A half angle of 30 degrees gives 0.866.
    double cosLimit = Math.cos(Math.toRadians(halfAngleDegrees));
    List<Aimed> aimed = new ArrayList<>();
    for (EntityRef e :
        ctx.world()
            .entitiesNear(eyes, range + 2.0, e -> notRider(ctx, e) && extra.test(e))) {
      Vec3 to = e.position().add(0, e.height() * 0.5, 0).subtract(eyes);
      double dist = to.length();
      if (dist < 1.0e-6 || dist > range + e.width() * 0.5) continue;
      // This is a true cosine only if look is unit length.
      double cos = to.dot(look) / dist;
      if (cos < cosLimit) continue;
      if (!inSight(ctx, eyes, e)) continue;
      aimed.add(new Aimed(e, cos));
    }
    // Highest cosine first, so the best-aimed target leads the list. Stream.toList returns a list
    // that cannot be changed.
    aimed.sort(Comparator.comparingDouble(Aimed::cos).reversed());
    return aimed.stream().map(Aimed::entity).toList();
  }

  private record Aimed(EntityRef entity, double cos) {}

  /** Whether the middle of {@code target}'s body or its eyes can be seen from {@code from}. */
  static boolean inSight(AbilityContext ctx, Vec3 from, EntityRef target) {
    // Either ray is enough. A target half behind a low wall can still be struck through its eyes.
    return ctx.world().hasLineOfSight(from, target.position().add(0, target.height() / 2.0, 0))
        || ctx.world().hasLineOfSight(from, target.eyePosition());
  }

  /** The middle of the mount's body. */
  private static Vec3 middle(MountHost mount) {
    return mount.position().add(0, mount.height() * 0.5, 0);
  }

  /** Downward speed taken off each airborne tick. */
  private static final double GRAVITY = 0.08;

  /** The most ticks a leap is pushed or counted for. */
  private static final int MAX_LAUNCH_TICKS = 10;

  /** Multiplier on vertical speed each airborne tick, applied after gravity comes off it. */
  private static final double AIR_DRAG = 0.98;

  /**
   * How many ticks a leap with upward speed {@code launchHeight} keeps being pushed: one per step of
   * {@link #GRAVITY} it holds, at least one and at most {@link #MAX_LAUNCH_TICKS}.
   */
  static int leapWindow(double launchHeight) {
    // One tick per GRAVITY step of upward speed, kept within 1 to MAX_LAUNCH_TICKS. A launch of
    // 0.6 gives floor(7.5) = 7, 0.05 gives 1, and 1.0 gives 12, capped at 10.
    return (int) Math.max(1, Math.min(MAX_LAUNCH_TICKS, Math.floor(launchHeight / GRAVITY)));
  }

  /**
   * How many ticks a leap with upward speed {@code launchHeight} takes to come back down to where it
   * started, under gravity and drag: at least one, at most {@link #MAX_LAUNCH_TICKS}.
   */
  static int airTicks(double launchHeight) {
    double rise = 0.0;
    double up = launchHeight;
    int ticks = 0;
    // Steps the leap a tick at a time. Each tick adds the upward speed to the rise, then takes off
    // gravity and applies drag. It stops once the rise is back at or below zero. A launch of 0.08
    // rises 0.08, 0.08, then 0.0016, and drops below zero on tick 4.
    while (ticks < MAX_LAUNCH_TICKS) {
      rise += up;
      up = (up - GRAVITY) * AIR_DRAG;
      ticks++;
      // The check comes after the increment, so the tick that brings the mount back down is
      // counted. A zero or negative launch returns 1.
      if (rise <= 0.0) break;
    }
    return Math.max(1, ticks);
  }

  /**
   * Leaves out every rider (matched by UUID), the mount itself, and anything dead.
   */
  private static boolean notRider(AbilityContext ctx, EntityRef e) {
    for (EntityRef r : ctx.mount().riders()) {
      if (r.uuid().equals(e.uuid())) return false;
    }
    return e.isAlive() && !e.uuid().equals(ctx.mount().uuid());
  }

  /** The {@code sound} field: silent on {@code "none"}, otherwise the given id or the fallback. */
  static Optional<Id> soundOrNone(JsonObjectReader p, Id defaultSound) {
    // Checked before the id is read, so "none" means silence and is never taken as a sound id.
    if (p.optionalString("sound").filter("none"::equals).isPresent()) return Optional.empty();
    return Optional.of(p.optionalId("sound", "minecraft").orElse(defaultSound));
  }

  /**
   * A charge forward for {@code duration} ticks, striking whatever is in front of the mount. On the
   * ground it may leap ({@code lift}) and either drives the whole way ({@code sustain}) or bursts and
   * coasts; with {@code airborne} it can also start in flight. Underwater it surges along its motion
   * for as long as it lasts.
   */
  static final class Charge implements Ability {

    /** How a ground charge drives when it starts in flight. */
    record Airborne(double speed, int driveTicks) {
      static Airborne parse(JsonObjectReader p, double speed, int burstTicks) {
        // drive_ticks defaults to half the burst, at least 1. With duration 20 the burst is 7 and
        // the drive is 3, by integer division.
        var a = new Airborne(
            p.number("speed", speed, 0.1, 3.0), p.integer("drive_ticks", Math.max(1, burstTicks / 2), 1, 200));
        // finish is called only after every field of the nested object has been read.
        p.finish();
        return a;
      }
    }

    enum Medium {
      GROUND,
      UNDERWATER
    }

    /**
     * The fade covers the last quarter of the duration; see fade().
     */
    private static final double FADE_FRACTION = 0.25; // the tail eases off rather than stopping dead
    private static final double KICK_TICKS = 8.0; // how long the thrust's beginning shakes the camera
    private static final double BURST_FRACTION = 1.0 / 3.0; // share of the duration a non-sustained ground charge drives
    private static final int MIN_BURST_TICKS = 6;
    /**
     * Below this speed an underwater heading follows the body's look rather than its motion.
     */
    private static final double HEADING_FROM_MOTION = 0.2; // blocks/tick before motion overrules look

    private final Medium medium;
    private final double speed;
    /** The upward speed it leaps with on the ground — 0 keeps the charge on the floor. */
    private final double lift;

    private final double knockback;
    private final float damage;
    private final int duration;
    /** Whether the run drives the mount's whole travel ({@code true}) or opens it and coasts after. */
    private final boolean sustain;

    private final float fireSeconds;
    private final float cameraShake;
    private final Optional<Id> sound;
    /** Either an {@link Exhaust} or a {@link Wake}. */
    private final Optional<Trail> trail;

    /** How the charge drives when started in flight; empty means it must start on the ground. */
    private final Optional<Airborne> airborne;

    private final StrikePayload payload;
    private static final double DEFAULT_CAMERA_SHAKE = 0.3;

    Charge(
        Medium medium, double speed, double lift, double knockback, float damage, int duration,
        boolean sustain, float fireSeconds, float cameraShake, Optional<Id> sound,
        Optional<Trail> trail, Optional<Airborne> airborne, StrikePayload payload) {
      this.medium = medium;
      this.speed = speed;
      this.lift = lift;
      this.knockback = knockback;
      this.damage = damage;
      this.duration = duration;
      this.sustain = sustain;
      this.fireSeconds = fireSeconds;
      this.cameraShake = cameraShake;
      this.sound = sound;
      this.trail = trail;
      this.airborne = airborne;
      this.payload = payload;
    }

    static Charge parse(JsonObjectReader p) {
      return parse(p, Medium.GROUND);
    }

    static Charge surge(JsonObjectReader p) {
      return parse(p, Medium.UNDERWATER);
    }

    private static Charge parse(JsonObjectReader p, Medium medium) {
      // The || short-circuits, so an underwater charge always sustains and its "sustain" field is
      // never read. Likewise "lift" is read only for a ground charge.
      boolean defaultSustain = medium == Medium.UNDERWATER || p.bool("sustain", false);
      double defaultLift = medium == Medium.GROUND ? p.number("lift", 0.0, 0.0, 1.0) : 0.0;
      // The two trails are exclusive, and this is checked before either is parsed. When only one
      // is present, the or-chain on 202 picks it.
      if (p.has("exhaust") && p.has("wake"))
        throw p.error("wake", "a charge leaves either an exhaust or a wake, not both");
      var trail =
          Optional.<Trail>empty()
              .or(() -> p.optionalObject("exhaust").map(Exhaust::parse))
              .or(() -> p.optionalObject("wake").map(Wake::parse));
      Id defaultSound =
          Id.of(
              "minecraft",
              medium == Medium.GROUND ? "entity.goat.prepare_ram" : "entity.dolphin.swim");
      // Speed and duration are read before "airborne", because the Airborne defaults are derived
      // from them.
      double speed = p.number("speed", 0.9, 0.1, 3.0);
      int duration = p.integer("duration_ticks", 20, 1, 200);
      // Checked before parsing, so an underwater charge rejects "airborne" outright.
      if (medium != Medium.GROUND && p.has("airborne"))
        throw p.error("airborne", "only a charge over the ground can start in flight");
      var airborne =
          p.optionalObject("airborne")
              .map(a -> Airborne.parse(a, speed, burstTicks(duration)));
      // The drive ticks are counted against the charge's own elapsed ticks in airDriveSpeed. A
      // drive longer than the charge could never run out, so it is refused here.
      if (airborne.filter(a -> a.driveTicks() > duration).isPresent())
        throw p.error("airborne", "drive_ticks can't outlast duration_ticks (" + duration + ")");
      return new Charge(
          medium,
          speed,
          defaultLift,
          p.number("knockback", 1.2, 0.0, 5.0),
          (float) p.number("damage", 4.0, 0.0, 100.0),
          duration,
          defaultSustain,
          (float) p.number("fire_seconds", 0.0, 0.0, 30.0),
          (float) p.number("camera_shake", DEFAULT_CAMERA_SHAKE, 0.0, 1.0),
          soundOrNone(p, defaultSound),
          trail,
          airborne,
          chargePayload(p));
    }

    /** The strike payload, which may not call lightning: a charge has no landing spot for it. */
    private static StrikePayload chargePayload(JsonObjectReader p) {
      // Refused at parse time rather than ignored when struck.
      if (p.has("lightning"))
        throw p.error("lightning", "a charge has no landing for a bolt to fall on");
      return StrikePayload.parse(p);
    }

    /** Dust thrown up behind a ground charge that has no trail of its own. */
    private static void launchDust(AbilityContext ctx, Vec3 heading) {
      var mount = ctx.mount();
      // Half the width behind the feet and 0.2 up; the dust is thrown backwards and slightly up.
      Vec3 behind = mount.position().add(heading.scale(-mount.width() * 0.5)).add(0, 0.2, 0);
      ctx.effects()
          .particleJet(
              Impact.DUST,
              behind,
              heading.scale(-0.15).add(0, 0.05, 0),
              LAUNCH_DUST,
              mount.width() * 0.4,
              0.05);
    }

    private static final int LAUNCH_DUST = 18;

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      var mount = ctx.mount();
      // A surge needs the mount already underwater. When it is not, the charge is refused.
      if (medium == Medium.UNDERWATER) {
        if (!surging(ctx)) return false;
      } else if (inFlight(ctx)) {
        // Already in flight: nothing to launch, propel does the driving
      } else if (!(mount.onGround() && ctx.mode() != MovementMode.CLIMBING)) {
        // A ground charge needs footing and must not be climbing. In flight it needs "airborne"
        // set; see inFlight.
        return false;
      } else {
        // Launch forward, and up to lift if one is set
        Vec3 v = mount.velocity().add(heading(mount).scale(speed));
        // Lift only raises the upward speed. An upward speed already higher than lift is kept.
        mount.setVelocity(lift > 0 ? new Vec3(v.x(), Math.max(v.y(), lift), v.z()) : v);
      }
      // The launch velocity above is set on both sides. Sound and the launch trail come from the
      // server only.
      if (mount.isClientSide()) return true;
      Vec3 heading = heading(mount);
      sound.ifPresent(id -> ctx.effects().sound(id, mount.position(), 1.2f, 0.9f));
      // Without a trail a ground charge still throws dust
      trail.ifPresentOrElse(t -> t.blast(ctx, heading), () -> {
        if (medium == Medium.GROUND) launchDust(ctx, heading);
      });
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      var mount = ctx.mount();
      // Elapsed is counted from duration, and all the burst, fade and pulse timing below is
      // measured against it.
      int elapsed = duration - ticksLeft;
      // Only the side that moves the mount keeps the leap up and drives the run
      if (medium == Medium.GROUND && ctx.mode() == MovementMode.GROUND && mount.movesOnThisSide()) {
        // Keeps the leap going only while the mount is still on the ground within the leap's air
        // time, such as a launch that has not lifted off yet. Once airborne, nothing is pushed up
        // again.
        if (lift > 0 && mount.onGround() && elapsed < airTicks(lift)) {
          Vec3 v = mount.velocity();
          mount.setVelocity(new Vec3(v.x(), Math.max(v.y(), lift), v.z()));
        }
        if (sustain) {
          // A sustained charge drives the whole duration, easing only in the fade at the end.
          drive(mount, fade(ticksLeft));
        } else if (elapsed < burstTicks()) {
          // a burst that weakens as it goes; after it the charge coasts
          drive(mount, 1.0 - (double) elapsed / burstTicks() * 0.5);
        }
      }
      Vec3 heading = heading(mount);
      if (mount.isClientSide()) {
        // the trail is drawn on the client only
        if (medium == Medium.GROUND || mount.inWater())
          trail.ifPresent(t -> t.draw(ctx, heading, elapsed, fade(ticksLeft)));
        return;
      }
      // The pulse sound comes from the server only, and only for a trail that has a sound. Pitch
      // varies from 0.8 to 1.1.
      trail
          .filter(t -> t.pulsesAt(elapsed))
          .flatMap(Trail::sound)
          .ifPresent(
              s ->
                  ctx.effects()
                      .sound(
                          s,
                          Trail.rear(mount, heading),
                          1.0f,
                          0.8f + (float) ctx.rng().nextDouble() * 0.3f));
      // Underwater the strike is measured from the body's middle; on the ground from the feet.
      Vec3 o =
          medium == Medium.UNDERWATER
              ? Trail.centre(mount)
              : mount.position();
      // The strike point is half the width plus 0.5 ahead, and the search radius is half the width
      // plus 1.
      Vec3 forward = o.add(heading.scale(mount.width() / 2.0 + 0.5));
      Vec3 struck = ActiveAbilities.middle(mount);
      // This runs every active tick and keeps no record of earlier hits. The same target is struck
      // again on each tick it stays in front.
      for (EntityRef t :
          ctx.world()
              .entitiesNear(
                  forward,
                  mount.width() / 2.0 + 1.0,
                  e -> notRider(ctx, e) && ActiveAbilities.inSight(ctx, struck, e))) {
        // Knockback, fire and payload follow only damage that landed.
        if (ctx.effects().damage(t, damage, DamageKind.MOB_ATTACK)) {
          Vec3 shove =
              medium == Medium.UNDERWATER
                  ? Geometry.pushAlong(o, t, heading, knockback)
                  : Geometry.pushAway(mount.position(), t, knockback);
          ctx.effects().knockback(t, shove);
          if (fireSeconds > 0) ctx.effects().ignite(t, fireSeconds);
          payload.onStruck(ctx, t);
          payload.onImpact(ctx, t.position(), t.width());
        }
      }
    }

    @Override
    public Vec3 propel(AbilityContext ctx, int ticksLeft, Vec3 velocity, Vec3 heading) {
      // No push against a wall. The velocity passes through unchanged.
      if (ctx.mount().horizontalCollision()) return velocity;
      if (medium == Medium.GROUND) {
        double s = airDriveSpeed(ctx, ticksLeft);
        // Flight only ever raises horizontal speed, never slows it. Vertical speed is kept.
        if (s <= 0 || velocity.horizontalLength() >= s) return velocity;
        // Direction comes from yaw, not from the heading passed in.
        Vec3 fwd = Vec3.fromYawPitch(ctx.mount().yaw(), 0);
        return new Vec3(fwd.x() * s, velocity.y(), fwd.z() * s);
      }
      if (!surging(ctx)) return velocity;
      double s = speed * fade(ticksLeft);
      Vec3 dir = heading.normalize();
      // Underwater the whole velocity, vertical included, is replaced by the heading at speed
      // times fade. That happens only when the current speed is below that. A zero heading leaves
      // the velocity as it is.
      if (velocity.length() >= s || dir.lengthSquared() == 0) return velocity;
      return dir.scale(s);
    }

    @Override
    public double propelSpeed() {
      // Without context: the surge speed underwater, and for a ground charge the airborne speed,
      // or 0 when it cannot fly.
      return medium == Medium.UNDERWATER ? speed : airborne.map(Airborne::speed).orElse(0.0);
    }

    @Override
    public double propelSpeed(AbilityContext ctx, int ticksLeft) {
      return medium == Medium.UNDERWATER ? speed : airDriveSpeed(ctx, ticksLeft);
    }

    /**
     * The speed the charge drives at in flight this tick — 0 outside flight or once the drive ticks
     * are spent — easing to half as the drive runs out.
     */
    private double airDriveSpeed(AbilityContext ctx, int ticksLeft) {
      if (!inFlight(ctx)) return 0.0;
      // inFlight has already required airborne to be present, so this never throws.
      Airborne air = airborne.orElseThrow();
      int elapsed = duration - ticksLeft;
      if (elapsed >= air.driveTicks()) return 0.0;
      // Eases from full to half over the drive. With speed 0.9 and 3 drive ticks, elapsed 0, 1 and
      // 2 give 0.9, 0.75 and 0.6, and 0 after that.
      double fade = 1.0 - (double) elapsed / air.driveTicks() * 0.5;
      // never faster than flight allows
      return Math.min(air.speed() * fade, ctx.rules().flightMaxSpeed());
    }

    /** A ground charge that may drive in flight, with the mount currently airborne. */
    private boolean inFlight(AbilityContext ctx) {
      return medium == Medium.GROUND && airborne.isPresent() && ctx.mode().isAirborne();
    }

    @Override
    public float cameraShake(int ticksLeft) {
      if (cameraShake <= 0f) return 0f;
      int elapsed = duration - ticksLeft;
      // Strongest at the start, easing down to a floor.
      double impulse = Math.max(0.0, 1.0 - elapsed / KICK_TICKS);
      // A trail's pulse adds a kick on its beat.
      double wake = trail.filter(t -> t.pulsesAt(elapsed)).isPresent() ? 0.25 : 0.0;
      // The factor is 0.5 after the kick, 0.75 on a pulse tick, and never above 1. It is then
      // scaled by the fade. With shake 0.3, a tick past the kick with no pulse gives 0.15.
      return (float) (cameraShake * Math.min(1.0, 0.5 + 0.5 * impulse + wake) * fade(ticksLeft));
    }

    private int burstTicks() {
      return burstTicks(duration);
    }

    private static int burstTicks(int duration) {
      // The burst is a third of the duration, at least MIN_BURST_TICKS, but never longer than the
      // duration. Duration 20 gives round(6.67) = 7; duration 12 gives 4, raised to 6; duration 3
      // gives 3.
      return Math.min(
          duration, Math.max(MIN_BURST_TICKS, (int) Math.round(duration * BURST_FRACTION)));
    }

    private double fade(int ticksLeft) {
      // The +1 keeps the last tick above zero. With duration 20 the fade spans 5 ticks: ticksLeft
      // 4 gives 1.0 and ticksLeft 0 gives 0.2. Below a duration of 4 the divisor clamps to 1, and
      // such a charge never fades.
      return Math.min(1.0, (ticksLeft + 1) / Math.max(1.0, duration * FADE_FRACTION));
    }

    /** Whether the mount is swimming underwater, where a surge works. */
    private static boolean surging(AbilityContext ctx) {
      // Both the movement mode and actual water are required.
      return ctx.mode() == MovementMode.SWIMMING_UNDERWATER && ctx.mount().inWater();
    }

    private Vec3 heading(MountHost mount) {
      // A ground charge follows the body's yaw; underwater the heading follows the motion once it is
      // fast enough, and the body's look before that.
      if (medium == Medium.GROUND) return Vec3.fromYawPitch(mount.yaw(), 0);
      Vec3 velocity = mount.velocity();
      if (velocity.length() < HEADING_FROM_MOTION)
        return Vec3.fromYawPitch(mount.yaw(), mount.pitch());
      // Underwater, once fast enough, the heading follows the motion, pitch included.
      return velocity.normalize();
    }

    private void drive(MountHost mount, double fade) {
      // No push against a wall.
      if (mount.horizontalCollision()) return;
      double s = speed * fade;
      Vec3 velocity = mount.velocity();
      // Drive never slows the mount. It only lifts horizontal speed up to s along the yaw, keeping
      // vertical speed.
      if (velocity.horizontalLength() >= s) return;
      Vec3 forward = Vec3.fromYawPitch(mount.yaw(), 0);
      mount.setVelocity(new Vec3(forward.x() * s, velocity.y(), forward.z() * s));
    }

    /** What a charge leaves behind: an {@link Exhaust} or a {@link Wake}. */
    sealed interface Trail permits Exhaust, Wake {

      /** Ticks between pulses. */
      int pulseTicks();

      /** The sound played on a pulse. */
      Optional<Id> sound();

      /** Whether this tick is a pulse. */
      default boolean pulsesAt(int elapsed) {
        // No pulse at elapsed 0. With pulseTicks 4, pulses fall on 4, 8, 12 and so on. Parse keeps
        // pulseTicks at 1 or more, so the modulo never divides by zero.
        return elapsed > 0 && elapsed % pulseTicks() == 0;
      }

      /** Thrown once as the charge starts. */
      void blast(AbilityContext ctx, Vec3 heading);

      /** Drawn every active tick on the client. */
      void draw(AbilityContext ctx, Vec3 heading, int elapsed, double fade);

      /** The middle of the mount's body. */
      static Vec3 centre(MountHost mount) {
        return mount.position().add(0, mount.height() * 0.5, 0);
      }

      /** Behind the mount, just above half its height. */
      static Vec3 rear(MountHost mount, Vec3 heading) {
        return mount.position().add(0, mount.height() * 0.55, 0).add(heading.scale(-mount.width() * 0.5));
      }

      /** A throw's particle count at its density — positive so a fractional one still throws. */
      static int count(double base, double density) {
        double scaled = base * density;
        // Rounding alone would turn 0.4 into nothing. A positive count keeps at least one particle
        // while the fade is small, and zero or less gives none. Base 10 at density 0.1 rounds to
        // 1.
        return scaled <= 0 ? 0 : Math.max(1, (int) Math.round(scaled));
      }
    }

    /** A fiery exhaust from the mount's rear, with a stronger burst on every pulse. */
    record Exhaust(
        Id particle, Optional<Id> pulseParticle, Optional<Id> smokeParticle, int pulseTicks,
        double density, Optional<Id> sound)
        implements Trail {

      static Exhaust parse(JsonObjectReader e) {
        var t = new Exhaust(
            e.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "flame")),
            e.optionalId("pulse_particle", "minecraft"),
            e.optionalId("smoke_particle", "minecraft"),
            e.integer("pulse_ticks", 4, 1, 40),
            e.number("density", 1.0, 0.1, 3.0),
            e.optionalId("sound", "minecraft"));
        e.finish();
        return t;
      }

      @Override
      public void blast(AbilityContext ctx, Vec3 heading) {
        Vec3 behind = Trail.rear(ctx.mount(), heading);
        // The launch burst scales with density, but the single explosion particle does not.
        ctx.effects().particles(particle, behind, count(40), ctx.mount().width() * 0.3, 0.18);
        ctx.effects().particles(Id.of("minecraft", "explosion"), behind, 1, 0, 0);
        smokeParticle.ifPresent(s -> ctx.effects().particles(s, behind, count(10), ctx.mount().width() * 0.3, 0.04));
      }

      @Override
      public void draw(AbilityContext ctx, Vec3 heading, int elapsed, double fade) {
        var mount = ctx.mount();
        var fx = ctx.effects();
        Vec3 aft = heading.scale(-1);
        Vec3 behind = Trail.rear(mount, heading);
        double w = mount.width();
        // The jet runs always, thinner under the fade.
        fx.particleJet(particle, behind, aft.scale(0.22).add(0, 0.03, 0), count(10 * fade), w * 0.2, 0.08);
        // The stronger jet, the pulse particle and the smoke come on pulse ticks only.
        if (!pulsesAt(elapsed)) return;
        fx.particleJet(particle, behind, aft.scale(0.42).add(0, 0.06, 0), count(30 * fade), w * 0.3, 0.22);
        pulseParticle.ifPresent(s -> fx.particleJet(s, behind, aft.scale(0.1).add(0, 0.15, 0), count(5 * fade), w * 0.3, 0.1));
        // Smoke on the pulse too, a little higher up.
        smokeParticle.ifPresent(
            s -> fx.particleJet(s, behind.add(0, 0.2, 0), aft.scale(0.12).add(0, 0.05, 0), count(8 * fade), w * 0.35, 0.05));
      }

      private int count(double base) {
        return Trail.count(base, density);
      }
    }

    /**
     * A watery wake: a stream and turning threads behind the mount every tick, and a ring of spray on
     * each pulse.
     */
    record Wake(
        Id particle,
        Optional<Id> pulseParticle,
        Optional<Id> driftParticle,
        int pulseTicks,
        double density,
        boolean motes,
        Optional<Id> sound)
        implements Trail {

      /** Points in the ring thrown as the charge starts. */
      private static final int LAUNCH_RING = 28;

      private static final int PULSE_RING = 18;
      /**
       * Two threads spaced pi apart turn 0.75 radians a tick, about one full turn in 8.4 ticks.
       */
      private static final double VORTEX_TURN = 0.75; // radians per held tick

      static Wake parse(JsonObjectReader e) {
        var t = new Wake(
            e.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "bubble")),
            e.optionalId("pulse_particle", "minecraft"),
            e.optionalId("drift_particle", "minecraft"),
            e.integer("pulse_ticks", 5, 1, 40),
            e.number("density", 1.0, 0.1, 3.0),
            e.bool("motes", false),
            e.optionalId("sound", "minecraft"));
        e.finish();
        return t;
      }

      @Override
      public void blast(AbilityContext ctx, Vec3 heading) {
        var mount = ctx.mount();
        var fx = ctx.effects();
        double w = mount.width();
        Vec3 centre = Trail.centre(mount);
        Vec3 behind = Trail.rear(mount, heading);
        ring(ctx, centre, heading, count(LAUNCH_RING), w * 0.5, 2.2, 1.0, 0.03);
        fx.particles(particle, behind, count(50), w * 0.4, 0.3);
        driftParticle.ifPresent(s -> fx.particles(s, behind, count(20), w * 0.5, 0.05));
        // At the nose.
        pulseParticle.ifPresent(
            s -> fx.particles(s, centre.add(heading.scale(w * 0.6)), count(14), w * 0.4, 0.05));
        if (motes)
          mount.particleTint()
              .ifPresent(rgb -> fx.tintedParticles(rgb, centre, count(16), w * 0.6));
      }

      @Override
      public void draw(AbilityContext ctx, Vec3 heading, int elapsed, double fade) {
        var mount = ctx.mount();
        var fx = ctx.effects();
        double w = mount.width();
        Vec3 aft = heading.scale(-1);
        Vec3 centre = Trail.centre(mount);
        Vec3 behind = Trail.rear(mount, heading);
        Vec3 sideways = side(heading);
        // sideways and up span the plane across the heading that the threads and rings are laid
        // out in.
        Vec3 up = heading.cross(sideways); // the plane the vortex turns in
        fx.particleJet(particle, behind, aft.scale(0.9), count(8 * fade), w * 0.18, 0.15);
        // A pair of threads turning round the rear.
        double spin = elapsed * VORTEX_TURN;
        for (int k = 0; k < 2; k++) {
          double a = spin + k * Math.PI;
          Vec3 twirl = sideways.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
          fx.particleJet(
              particle,
              behind.add(twirl.scale(w * 0.4)),
              aft.scale(0.6).add(twirl.scale(0.5)),
              count(3 * fade),
              0.05,
              0.05);
        }
        // Two jets spraying aft along the flanks.
        for (int side = -1; side <= 1; side += 2) {
          Vec3 flank = sideways.scale(side);
          fx.particleJet(
              particle,
              centre.add(flank.scale(w * 0.55)),
              aft.scale(0.8).add(flank.scale(0.3)),
              count(2 * fade),
              0.12,
              0.1);
        }
        Vec3 nose = centre.add(heading.scale(w * 0.6));
        pulseParticle.ifPresent(
            s -> fx.particleJet(s, nose, heading.scale(0.05), count(2 * fade), w * 0.3, 0.06));
        // Drift particles come every other tick.
        if (elapsed % 2 == 0)
          driftParticle.ifPresent(s -> fx.particleJet(s, behind, aft.scale(0.2), count(2 * fade), w * 0.3, 0.05));
        if (!pulsesAt(elapsed)) return;
        // The pulse throws a wider ring of spray that drifts aft.
        ring(ctx, centre.add(aft.scale(w * 0.2)), heading, count(PULSE_RING * fade), w * 0.55, 1.6, 0.5, 0.05);
        pulseParticle.ifPresent(
            s -> fx.particleJet(s, nose, heading.scale(0.08), count(6 * fade), w * 0.35, 0.08));
        if (motes)
          mount.particleTint()
              .ifPresent(
                  rgb ->
                      fx.tintedParticles(
                          rgb, centre.add(aft.scale(w * 0.4)), count(6 * fade), w * 0.5));
      }

      /**
       * A ring of particles around {@code heading} at {@code radius}, each thrown outward by
       * {@code radiate} and backward by {@code backset}, starting at a random angle.
       */
      private void ring(
          AbilityContext ctx,
          Vec3 centre,
          Vec3 heading,
          int points,
          double radius,
          double radiate,
          double backset,
          double scatter) {
        // No points draws nothing, and also keeps the division by points on 649 from happening.
        if (points <= 0) return;
        Vec3 sideways = side(heading);
        Vec3 up = heading.cross(sideways);
        Vec3 back = heading.scale(-backset);
        // A random starting angle stops successive rings from lining up point for point.
        double offset = ctx.rng().nextDouble() * Math.PI * 2;
        for (int i = 0; i < points; i++) {
          double a = offset + (Math.PI * 2) * i / points;
          Vec3 outward = sideways.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
          ctx.effects()
              .particleJet(
                  particle, centre.add(outward.scale(radius)), outward.scale(radiate).add(back), 1, 0.02, scatter);
        }
      }

      private static Vec3 side(Vec3 heading) {
        Vec3 s = new Vec3(0, 1, 0).cross(heading).normalize();
        // A heading straight up or down has no horizontal side, so the x axis is used instead.
        return s.lengthSquared() == 0 ? new Vec3(1, 0, 0) : s;
      }

      private int count(double base) {
        return Trail.count(base, density);
      }
    }
  }

  /** Damages small entities in front of the mount while it moves fast enough. */
  static final class Trample implements Ability {

    private final float damage;
    private final double minSpeed;

    Trample(float damage, double minSpeed) {
      this.damage = damage;
      this.minSpeed = minSpeed;
    }

    static Trample parse(JsonObjectReader p) {
      return new Trample(
          (float) p.number("damage", 3.0, 0.0, 100.0), p.number("min_speed", 0.25, 0.0, 3.0));
    }

    @Override
    public void onTick(AbilityContext ctx) {
      // Checked every five ticks, on the server.
      if (ctx.mount().isClientSide() || ctx.mount().gameTime() % 5 != 0) return;
      if (!ctx.movingFasterThan(minSpeed)) return;
      Vec3 heading = Vec3.fromYawPitch(ctx.mount().yaw(), 0);
      Vec3 nose = ctx.mount().position().add(heading.scale(ctx.mount().width() / 2.0));
      for (EntityRef victim :
          ctx.world().entitiesNear(nose, 1.5, e -> notRider(ctx, e) && e.isSmall())) {
        ctx.effects().damage(victim, damage, DamageKind.MOB_ATTACK);
      }
    }
  }

  /**
   * A forward leap that slams down on landing, hurting what is around it. The launch is pushed again
   * while the mount is still on the ground during {@link #launchTicks}.
   */
  static final class Pounce implements Ability {

    private final double forward;
    private final double up;
    private final float damage;
    private final double radius;

    private final StrikePayload payload;

    Pounce(double forward, double up, float damage, double radius, StrikePayload payload) {
      this.forward = forward;
      this.up = up;
      this.damage = damage;
      this.radius = radius;
      this.payload = payload;
    }

    static Pounce parse(JsonObjectReader p) {
      return new Pounce(
          p.number("forward", 1.1, 0.0, 3.0),
          p.number("up", 0.6, 0.0, 2.0),
          (float) p.number("damage", 6.0, 0.0, 100.0),
          p.number("radius", 2.0, 0.5, 8.0),
          StrikePayload.parse(p));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      var mount = ctx.mount();
      // A pounce needs footing.
      if (!mount.onGround()) return false;
      // Only the side that moves the mount sets its velocity. Sound and dust come from the server
      // only.
      if (mount.movesOnThisSide()) launch(mount);
      if (!mount.isClientSide()) {
        Vec3 feet = mount.position();
        ctx.effects().sound(LEAP, feet, 1.2f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f);
        // Dust kicked up at the feet
        ctx.effects().particles(Impact.DUST, feet.add(0, 0.2, 0), 14, mount.width() * 0.5, 0.04);
      }
      return true;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      // Keep pushing while still on the ground during the launch window.
      var mount = ctx.mount();
      if (mount.movesOnThisSide()
          && mount.onGround()
          && activeTicks() - ticksLeft < launchTicks()) launch(mount);
    }

    private void launch(MountHost mount) {
      // The launch replaces the velocity outright rather than adding to it.
      mount.setVelocity(Vec3.fromYawPitch(mount.yaw(), 0).scale(forward).add(0, up, 0));
    }

    int launchTicks() {
      return ActiveAbilities.leapWindow(up);
    }

    @Override
    public int activeTicks() {
      return 40;
    }

    @Override
    public void onLand(AbilityContext ctx, double fallDistance, boolean wasActive) {
      // The slam happens only when wasActive is set, and on the server.
      if (!wasActive || ctx.mount().isClientSide()) return;
      Vec3 at = ctx.mount().position();
      Impact.slam(ctx, at, radius, LAND, 1.1f, 1.0f, 1);
      payload.onImpact(ctx, at, radius);
      // Only what the mount can see is struck.
      Vec3 struck = ActiveAbilities.middle(ctx.mount());
      for (EntityRef t :
          ctx.world()
              .entitiesNear(
                  at, radius, e -> notRider(ctx, e) && ActiveAbilities.inSight(ctx, struck, e))) {
        if (ctx.effects().damage(t, damage, DamageKind.MOB_ATTACK)) {
          ctx.effects().knockback(t, Geometry.pushAway(at, t, 0.6));
          payload.onStruck(ctx, t);
        }
      }
    }

    @Override
    public float cameraShake(int ticksLeft) {
      // A jolt at the moment of the leap, quickly spent.
      return Impact.kick(LEAP_SHAKE, activeTicks() - ticksLeft, 6.0);
    }

    private static final float LEAP_SHAKE = 0.35f;

    private static final Id LEAP = Id.of("minecraft", "entity.goat.long_jump");
    private static final Id LAND = Id.of("minecraft", "entity.ravager.attack");
  }

  /**
   * A steep dive from the air along the rider's look, crashing down on landing and hurting what is
   * around it.
   */
  static final class DiveStrike implements Ability {

    private final double speed;
    private final float damage;
    private final double radius;
    private final StrikePayload payload;

    DiveStrike(double speed, float damage, double radius, StrikePayload payload) {
      this.speed = speed;
      this.damage = damage;
      this.radius = radius;
      this.payload = payload;
    }

    static DiveStrike parse(JsonObjectReader p) {
      return new DiveStrike(
          p.number("speed", 1.6, 0.2, 4.0),
          (float) p.number("damage", 8.0, 0.0, 100.0),
          p.number("radius", 2.5, 0.5, 8.0),
          StrikePayload.parse(p));
    }

    /** A dive needs at least this much height above the ground to start. */
    private static final double DIVE_HEIGHT = 3.0;

    /** Height above the ground below which the mount counts as down. */
    private static final double SKIM_HEIGHT = 0.5;

    /** Speed below which no streak is drawn, and horizontal speed above which a crash slows the mount. */
    private static final double STREAK_SPEED = 0.6;

    /** Horizontal speed a crash leaves the mount with. */
    private static final double CRASH_SPEED = 0.15;

    private static final double SETTLE_SPEED = 0.2;

    private static final float DIVE_SHAKE = 0.4f;

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      // The dive needs flight and at least DIVE_HEIGHT blocks clear below.
      if (!ctx.mode().isAirborne() || ctx.mount().heightAboveGround() < DIVE_HEIGHT) return false;
      // At least 45 degrees down
      Vec3 dir = Vec3.fromYawPitch(activator.yaw(), Math.max(45f, activator.pitch()));
      // The dive velocity replaces the current one.
      ctx.mount().setVelocity(dir.scale(speed));
      if (!ctx.mount().isClientSide())
        ctx.effects()
            .sound(SWOOP, ctx.mount().position(), 1.6f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f);
      return true;
    }

    @Override
    public int activeTicks() {
      return 60;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      var mount = ctx.mount();
      // The streak is client only, and only at STREAK_SPEED or faster.
      if (!mount.isClientSide()) return;
      // A streak behind the mount while it dives fast.
      Vec3 velocity = mount.velocity();
      if (velocity.length() < STREAK_SPEED) return;
      Vec3 middle = mount.position().add(0, mount.height() * 0.5, 0);
      ctx.effects().particleJet(Impact.DUST, middle, velocity.scale(-0.15), 3, mount.width() * 0.35, 0.02);
      ctx.effects().particles(Impact.CRIT, middle, 2, mount.width() * 0.4, 0.0);
    }

    @Override
    public float cameraShake(int ticksLeft) {
      return Impact.kick(DIVE_SHAKE, activeTicks() - ticksLeft, 8.0);
    }

    /**
     * Keeps the mount diving along the rider's look, at least 45 degrees down, while it is in the air
     * and looking down; near the ground it slows the crash instead.
     */
    @Override
    public Vec3 propel(AbilityContext ctx, int ticksLeft, Vec3 velocity, Vec3 heading) {
      // The crash check comes first. Once the mount is near the ground, plunging is false anyway,
      // and this branch slows it instead of leaving its velocity as it is.
      if (ctx.mode().isAirborne() && down(ctx)) return crashed(velocity);
      if (!plunging(ctx)) return velocity;
      EntityRef aim = ctx.mount().driver().orElse(ctx.mount());
      Vec3 cone = Vec3.fromYawPitch(aim.yaw(), Math.max(45f, aim.pitch()));
      // Only speeds the dive up, never slows it.
      double drive = driveSpeed(ctx);
      // Compares the speed along the cone, not the total speed. A dive already at least that fast
      // keeps its own velocity, sideways drift included. Otherwise the whole velocity is replaced
      // by the cone direction at the drive speed.
      return velocity.dot(cone) >= drive ? velocity : cone.scale(drive);
    }

    @Override
    public double propelSpeed() {
      return speed;
    }

    /** The drive speed while plunging, 0 otherwise. */
    @Override
    public double propelSpeed(AbilityContext ctx, int ticksLeft) {
      return plunging(ctx) ? driveSpeed(ctx) : 0.0;
    }

    /** Flying, clear of the ground, and the rider (or mount) looking level or down. */
    private static boolean plunging(AbilityContext ctx) {
      // Pitch 0 or more is level or downward. A level look still dives, because propel raises the
      // pitch of the cone to at least 45.
      return ctx.mode().isAirborne()
          && !down(ctx)
          && ctx.mount().driver().orElse(ctx.mount()).pitch() >= 0f;
    }

    private static boolean down(AbilityContext ctx) {
      // Either resting on the ground or within SKIM_HEIGHT of it counts.
      return ctx.mount().onGround() || ctx.mount().heightAboveGround() <= SKIM_HEIGHT;
    }

    @Override
    public void onLand(AbilityContext ctx, double fallDistance, boolean wasActive) {
      if (!wasActive || ctx.mount().isClientSide()) return;
      Vec3 at = ctx.mount().position();
      Impact.slam(ctx, at, radius, CRASH, 1.3f, 0.9f, 2);
      payload.onImpact(ctx, at, radius);
      Vec3 struck = ActiveAbilities.middle(ctx.mount());
      for (EntityRef t :
          ctx.world()
              .entitiesNear(
                  at, radius, e -> notRider(ctx, e) && ActiveAbilities.inSight(ctx, struck, e))) {
        if (ctx.effects().damage(t, damage, DamageKind.MOB_ATTACK)) {
          ctx.effects().knockback(t, Geometry.pushAway(at, t, 1.0));
          payload.onStruck(ctx, t);
        }
      }
    }

    /**
     * Slows a fast crash down to {@link #CRASH_SPEED} across the ground and keeps the mount falling.
     */
    private static Vec3 crashed(Vec3 velocity) {
      double flat = Math.sqrt(velocity.x() * velocity.x() + velocity.z() * velocity.z());
      // Only horizontal speed above STREAK_SPEED is cut, and it is cut to CRASH_SPEED along the
      // same heading. Horizontal speed 1.2 is scaled by 0.125 down to 0.15, while 0.5 is left
      // alone. Vertical speed is held at -0.2 or lower, so the mount keeps coming down.
      double keep = flat > STREAK_SPEED ? CRASH_SPEED / flat : 1.0;
      return new Vec3(velocity.x() * keep, Math.min(velocity.y(), -0.2), velocity.z() * keep);
    }

    /** The dive speed, capped at the world's flight speed. */
    private double driveSpeed(AbilityContext ctx) {
      // The dive never exceeds the world's flight speed cap.
      return Math.min(speed, ctx.rules().flightMaxSpeed());
    }

    private static final Id SWOOP = Id.of("minecraft", "entity.phantom.swoop");

    private static final Id CRASH = Id.of("minecraft", "entity.generic.explode");
  }

  /**
   * Rears up and stamps down ahead of the mount: what is near the foot is hurt and knocked back, less
   * towards the edge, and what is closest is stunned. The mount stands still for the whole move.
   */
  static final class Stomp implements Ability {
    private static final double SHAKE_TICKS = 12.0;

    /** How far above the mount's feet a target's feet may be and still be hit. */
    private static final double REACH_ABOVE = 2.5;

    /** How far below the mount's feet a target's top may be and still be hit. */
    private static final double REACH_BELOW = 1.0;

    /**
     * Keyframes of tick, body pitch and body lift, interpolated linearly; ticks are scaled so that the
     * impact falls at {@link #REAR_IMPACT}, and past the last key both read zero.
     */
    private static final double[][] REAR = {
      {1, 0, 0},
      {7, 24, 0.06},
      {12, 34, 0.125},
      {15, 31, 0.125},
      {18, -5, -0.075},
      {20, -2, -0.0375},
      {25, 0, 0},
    };

    /** The impact's place on {@link #REAR}'s scale. */
    private static final double REAR_IMPACT = 18.0;

    private final int duration;
    private final int impactTick;
    private final double reach;
    private final double radius;
    private final float damage;
    private final float edgeDamage;
    private final double knockback;
    private final double stunRadius;
    private final int stunTicks;
    private final float cameraShake;
    private final Optional<Id> sound;
    private final Id impactSound;

    /**
     * @param stunTicks how long what is within {@code stunRadius} stays stunned
     * @param edgeDamage what lands at the edge of the radius, falling off linearly from {@code damage}
     *     beyond {@code stunRadius}
     */
    Stomp(
        int duration, int impactTick, double reach, double radius, float damage, float edgeDamage,
        double knockback, double stunRadius, int stunTicks, float cameraShake, Optional<Id> sound,
        Id impactSound) {
      this.duration = duration;
      this.impactTick = impactTick;
      this.reach = reach;
      this.radius = radius;
      this.damage = damage;
      this.edgeDamage = edgeDamage;
      this.knockback = knockback;
      this.stunRadius = stunRadius;
      this.stunTicks = stunTicks;
      this.cameraShake = cameraShake;
      this.sound = sound;
      this.impactSound = impactSound;
    }

    static Stomp parse(JsonObjectReader p) {
      int duration = p.integer("duration_ticks", 32, 4, 200);
      int impactTick = p.integer("impact_tick", 18, 1, 199);
      // The impact must land inside the active ticks, or onActiveTick would never reach it.
      if (impactTick >= duration)
        throw p.error("impact_tick", "must come before the end of duration_ticks (" + duration + ")");
      double radius = p.number("radius", 4.5, 0.5, 12.0);
      float damage = (float) p.number("damage", 16.0, 0.0, 100.0);
      // The default edge damage is min(10, damage), so an omitted edge_damage always passes the
      // check below. The stun radius default on 1021 does the same against radius.
      float edgeDamage = (float) p.number("edge_damage", Math.min(10.0, damage), 0.0, 100.0);
      if (edgeDamage > damage)
        throw p.error("edge_damage", "must not be more than damage (" + damage + ")");
      double stunRadius = p.number("stun_radius", Math.min(2.5, radius), 0.0, 12.0);
      if (stunRadius > radius)
        throw p.error("stun_radius", "must not be more than radius (" + radius + ")");
      return new Stomp(
          duration,
          impactTick,
          p.number("reach", 1.5, 0.0, 8.0),
          radius,
          damage,
          edgeDamage,
          p.number("knockback", 1.0, 0.0, 5.0),
          stunRadius,
          p.integer("stun_ticks", 60, 0, 400),
          (float) p.number("camera_shake", 0.6, 0.0, 1.0),
          p.optionalId("sound", "minecraft"),
          p.optionalId("impact_sound", "minecraft").orElse(Id.of("minecraft", "entity.generic.explode")));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      // The stomp needs footing and ground movement.
      if (!ctx.mount().onGround() || ctx.mode() != MovementMode.GROUND) return false;
      if (!ctx.mount().isClientSide())
        sound.ifPresent(
            s ->
                ctx.effects()
                    .sound(
                        s,
                        Geometry.mouth(ctx.mount()),
                        2.0f,
                        0.95f + (float) ctx.rng().nextDouble() * 0.1f));
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    @Override
    public boolean holdsMount(int ticksLeft) {
      return true;
    }

    @Override
    public double bodyPitch(int ticksLeft) {
      return rear(ticksLeft, 1);
    }

    @Override
    public double bodyLift(int ticksLeft) {
      return rear(ticksLeft, 2);
    }

    /** The column of {@link #REAR} at this tick, interpolated between the keys that bound it. */
    private double rear(int ticksLeft, int column) {
      // Rescales elapsed ticks so that impactTick lands on REAR_IMPACT, whatever impactTick is.
      // With impactTick 9, elapsed 9 reads key tick 18, and elapsed 3 reads key tick 6.
      double tick = (duration - ticksLeft) * REAR_IMPACT / impactTick;
      for (int i = 1; i < REAR.length; i++) {
        if (tick <= REAR[i][0]) {
          double[] a = REAR[i - 1];
          double[] b = REAR[i];
          // Ticks before the first key give a negative u. Clamping u to 0 holds them at the first
          // key's values instead of extrapolating backwards.
          double u = Math.max(0.0, (tick - a[0]) / (b[0] - a[0]));
          return a[column] + (b[column] - a[column]) * u;
        }
      }
      // Past the last key both pitch and lift read 0. With the default 32 ticks and impact at 18,
      // the rear ends at scaled tick 25 and the mount stands level for the rest.
      return 0.0;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      var mount = ctx.mount();
      // The mount stands still while it stomps.
      if (mount.movesOnThisSide()) mount.setVelocity(new Vec3(0, mount.velocity().y(), 0));
      // The impact falls exactly once, on the tick where elapsed equals impactTick, and on the
      // server only.
      if (!mount.isClientSide() && duration - ticksLeft == impactTick) impact(ctx);
    }

    /** Where the foot lands: ahead of the mount by {@code reach}. */
    Vec3 centre(MountHost mount) {
      // The foot lands half the width plus reach ahead of the mount's feet, level along the yaw.
      return mount.position()
          .add(Vec3.fromYawPitch(mount.yaw(), 0).scale(mount.width() / 2.0 + reach));
    }

    private void impact(AbilityContext ctx) {
      var mount = ctx.mount();
      Vec3 at = centre(mount);
      // Heights are measured from the mount's own feet.
      double standing = mount.position().y();
      Vec3 struck = ActiveAbilities.middle(mount);
      for (EntityRef t :
          ctx.world()
              .entitiesNear(
                  at,
                  radius + 2.0,
                  e -> notRider(ctx, e) && ActiveAbilities.inSight(ctx, struck, e))) {
        // Skip what is well above or below the mount's footing.
        double underfoot = t.position().y();
        // A target is skipped if its feet are more than 2.5 above the mount's feet, or its top is
        // more than 1 below them.
        if (underfoot > standing + REACH_ABOVE || underfoot + t.height() < standing - REACH_BELOW)
          continue;
        // Horizontal distance from the foot to the target's edge
        double bodyRange = Math.max(0.0, t.position().subtract(at).withY(0).length() - t.width() / 2.0);
        if (bodyRange > radius) continue;
        // Knockback and stun follow only damage that landed.
        if (!ctx.effects().damage(t, damageAt(bodyRange), DamageKind.MOB_ATTACK)) continue;
        ctx.effects().knockback(t, Geometry.pushAway(at, t, knockback));
        if (bodyRange <= stunRadius && stunTicks > 0)
          ctx.effects().applyEffect(t, EffectKind.STUN, ctx.rules().effectTicks(stunTicks), 0);
      }
      Impact.slam(ctx, at, radius, impactSound, 1.6f, 0.55f, 3);
    }

    /** Full damage inside the stun radius, then linearly down to the edge damage at the radius. */
    float damageAt(double bodyRange) {
      // Inside the stun radius the damage is full. The second check also keeps the division below
      // off zero when stun_radius equals radius, which parse allows. With damage 16, edge 10, stun
      // 2.5 and radius 4.5, a target 3.5 away takes 13.
      if (bodyRange <= stunRadius || radius <= stunRadius) return damage;
      double t = Math.min(1.0, (bodyRange - stunRadius) / (radius - stunRadius));
      return (float) (damage + (edgeDamage - damage) * t);
    }

    @Override
    public float cameraShake(int ticksLeft) {
      int until = duration - ticksLeft - impactTick; // ticks since the impact; negative before it
      if (cameraShake <= 0f || until < 0) return 0f;
      // The shake is zero before the impact, then fades over SHAKE_TICKS. With shake 0.6, six
      // ticks after the impact gives 0.3.
      return (float) (cameraShake * Math.max(0.0, 1.0 - until / SHAKE_TICKS));
    }
  }

  /**
   * Winds up, then releases a tornado on the ground ahead of the mount. Refused while swimming or with
   * no ground to stand it on.
   */
  static final class SummonTornado implements Ability {

    /** How many blocks down from in front of the mount the ground is searched for. */
    static final int GROUND_REACH = 16;

    /** The room the tornado needs at its base, wide and high. */
    static final double FOOT = 0.9;

    /** Ticks the camera shake takes to fade after the release. */
    private static final double SHAKE_TICKS = 10.0;

    private final Tornado tornado;
    private final boolean tinted;
    private final double distance;
    private final int duration;
    private final int releaseTick;
    private final float cameraShake;
    private final Optional<Id> sound;
    private final Id releaseSound;

    SummonTornado(
        Tornado tornado, boolean tinted, double distance, int duration, int releaseTick,
        float cameraShake, Optional<Id> sound, Id releaseSound) {
      this.tornado = tornado;
      this.tinted = tinted;
      this.distance = distance;
      this.duration = duration;
      this.releaseTick = releaseTick;
      this.cameraShake = cameraShake;
      this.sound = sound;
      this.releaseSound = releaseSound;
    }

    static SummonTornado parse(JsonObjectReader p) {
      int duration = p.integer("duration_ticks", 24, 4, 100);
      int release = p.integer("release_tick", 12, 1, 99);
      // The release must fall inside the active ticks, or it would never come.
      if (release >= duration)
        throw p.error("release_tick", "must come before the end of duration_ticks (" + duration + ")");
      var shape = new Tornado.Shape(
          p.number("radius", 2.5, 1.0, 6.0),
          p.number("height", 6.0, 2.0, 12.0),
          p.integer("lifetime_ticks", 70, 20, 200),
          p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "flame")),
          OptionalInt.empty());
      var form =
          new Tornado(
              shape,
              p.number("speed", 0.32, 0.05, 1.0),
              (float) p.number("damage", 4.0, 0.0, 100.0),
              p.integer("hit_interval_ticks", 10, 10, 40),
              (float) p.number("fire_seconds", 4.0, 0.0, 30.0),
              p.number("pull", 0.30, 0.0, 2.0),
              p.number("lift", 0.35, 0.0, 2.0));
      return new SummonTornado(
          form,
          p.bool("tinted", true),
          p.number("distance", 2.0, 0.5, 8.0),
          duration,
          release,
          (float) p.number("camera_shake", 0.25, 0.0, 1.0),
          p.optionalId("sound", "minecraft").or(() -> Optional.of(Id.of("minecraft", "entity.ender_dragon.flap"))),
          p.optionalId("release_sound", "minecraft").orElse(Id.of("minecraft", "item.firecharge.use")));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      var mount = ctx.mount();
      // Refused while swimming, or when there is no base ahead at the moment of activation.
      if (swimming(ctx) || base(ctx).isEmpty()) return false;
      if (!mount.isClientSide()) beat(ctx);
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      var mount = ctx.mount();
      int elapsed = duration - ticksLeft;
      // The client draws the wind-up; the server beats halfway and releases.
      if (mount.isClientSide()) {
        if (elapsed < releaseTick) windUp(ctx, elapsed);
        return;
      }
      // The second wing beat comes at half the release tick, using integer division: release 12
      // gives tick 6.
      if (elapsed == releaseTick / 2) beat(ctx);
      if (elapsed == releaseTick) release(ctx);
    }

    /** The wing beat sound at the mount. */
    private void beat(AbilityContext ctx) {
      sound.ifPresent(
          s -> ctx.effects().sound(s, ctx.mount().position(), 1.4f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f));
    }

    /**
     * Sends the tornado off from the ground ahead, or fizzles in smoke if there is no longer any ground
     * to stand it on.
     */
    private void release(AbilityContext ctx) {
      var mount = ctx.mount();
      Vec3 heading = heading(mount);
      // The base is searched again at release, since the ground ahead may have changed during the
      // wind-up.
      Optional<Vec3> at = swimming(ctx) ? Optional.empty() : base(ctx);
      if (at.isEmpty()) {
        ctx.effects().particles(Id.of("minecraft", "large_smoke"), front(mount), 12, 0.6, 0.02);
        ctx.effects().sound(Id.of("minecraft", "block.fire.extinguish"), front(mount), 1.0f, 1.0f);
        return;
      }
      // Tinted with the mount's colour when asked to.
      Tornado form = tornado.withTint(tinted ? mount.particleTint() : OptionalInt.empty());
      // Owned by the driver when there is one, otherwise the mount.
      ctx.effects().tornado(form, mount.driver().orElse(mount), at.get(), heading);
      ctx.effects().sound(releaseSound, at.get(), 1.6f, 0.7f + (float) ctx.rng().nextDouble() * 0.15f);
      // A jet from the mount's chest down to the base, and a ring around the base.
      Vec3 mouth = Charge.Trail.centre(mount).add(heading.scale(mount.width() * 0.4));
      Vec3 breach = at.get().add(0, 0.5, 0).subtract(mouth);
      ctx.effects()
          .particleJet(tornado.shape().particle(), mouth, breach.scale(0.12), 24, 0.3, 0.06);
      for (int i = 0; i < 16; i++) {
        // Sixteen directions 22.5 degrees apart, each thrown outward and slightly up.
        Vec3 out = Vec3.fromYawPitch(i * 360.0 / 16.0, 0);
        ctx.effects()
            .particleJet(
                tornado.shape().particle(), at.get().add(out.scale(0.5)).add(0, 0.1, 0), out.scale(0.18).add(0, 0.02, 0), 1, 0.05, 0.02);
      }
    }

    /** Particles circling the mount and drawn toward the spot ahead, growing until the release. */
    private void windUp(AbilityContext ctx, int elapsed) {
      var mount = ctx.mount();
      // build reaches 1 at elapsed = releaseTick - 1, the last wind-up tick the client draws.
      double build = (elapsed + 1.0) / (double) releaseTick;
      Vec3 centre = Charge.Trail.centre(mount);
      Vec3 mouth = front(mount).add(0, mount.height() * 0.3, 0);
      double r = mount.width() * 0.9 + 0.5;
      // Two particles at the start, rising to five at the release.
      int points = 2 + (int) Math.round(3 * build);
      for (int i = 0; i < points; i++) {
        // Turns faster as it builds, from 0.5 toward 1.5 radians a tick.
        double a = elapsed * (0.5 + build) + i * 2 * Math.PI / points;
        Vec3 from = centre.add(Math.cos(a) * r, Math.sin(a * 0.5) * 0.4, Math.sin(a) * r);
        ctx.effects()
            .particleJet(tornado.shape().particle(), from, mouth.subtract(from).scale(0.08), 1, 0.05, 0.01);
      }
    }

    /** The spot level ahead of the mount, {@code distance} past its front. */
    private Vec3 front(MountHost mount) {
      return mount.position().add(heading(mount).scale(mount.width() / 2.0 + distance));
    }

    /** Level, along the mount's yaw. */
    private static Vec3 heading(MountHost mount) {
      return Vec3.fromYawPitch(mount.yaw(), 0);
    }

    /** Swimming, or with its eyes under water. */
    private static boolean swimming(AbilityContext ctx) {
      var mode = ctx.mode();
      return mode == MovementMode.SWIMMING_SURFACE
          || mode == MovementMode.SWIMMING_UNDERWATER
          || ctx.mount().eyesInWater();
    }

    /**
     * The top of the first solid block or lava found searching down from just above the spot ahead, if
     * there is room there and the mount can see it; empty if water comes first or nothing is found.
     */
    Optional<Vec3> base(AbilityContext ctx) {
      var mount = ctx.mount();
      Vec3 mouth = front(mount);
      BlockPos3 at = BlockPos3.containing(mouth.add(0, 1, 0));
      // Starts one block above the spot and looks GROUND_REACH + 2 blocks in all. From y + 1 down
      // to y - 16, that is 18 blocks with the default reach, so ground a step up is found too.
      for (int i = 0; i <= GROUND_REACH + 1; i++) {
        var block = ctx.world().blockAt(at);
        // Water is met before any ground, so the tornado has nothing to stand on and is refused.
        if (block == BlockKind.WATER_SOURCE
            || block == BlockKind.WATER_FLOWING) return Optional.empty();
        // Blocking blocks and lava both count as ground; the base is the top of that block.
        if (Shoot.stopsSight(block)
            || block == BlockKind.LAVA_SOURCE
            || block == BlockKind.LAVA_FLOWING) {
          Vec3 base = new Vec3(mouth.x(), at.y() + 1.0, mouth.z());
          boolean roomToStand =
              ctx.world().isSpaceFree(base, FOOT, FOOT);
          // Sight is taken from the body's middle to FOOT above the base, so a base behind a wall
          // is refused.
          boolean sighted =
              ctx.world().hasLineOfSight(Charge.Trail.centre(mount), base.add(0, FOOT, 0));
          return roomToStand && sighted
              ? Optional.of(base)
              : Optional.empty();
        }
        at = at.below();
      }
      return Optional.empty(); // no ground within reach
    }

    @Override
    public float cameraShake(int ticksLeft) {
      int until = duration - ticksLeft - releaseTick;
      if (cameraShake <= 0f || until < 0) return 0f;
      return (float) (cameraShake * Math.max(0.0, 1.0 - until / SHAKE_TICKS));
    }
  }

  /**
   * A burst around the mount: pushes, pulls, harms and applies effects to what it reaches, or blesses
   * the mount, its riders and allies.
   */
  static final class Pulse implements Ability {

    /**
     * What the pulse reaches.
     *
     * <ul>
     *   <li>{@link #ALL}: everyone in reach.
     *   <li>{@link #HOSTILE}: hostile entities in reach.
     *   <li>{@link #RIDERS}: blesses the mount and its riders.
     *   <li>{@link #ALLIES}: blesses the mount, its riders and allied entities in reach.
     * </ul>
     */
    enum Targets {
      ALL,
      HOSTILE,
      RIDERS,
      ALLIES;

      /** Whether this pulse blesses what it lands on rather than striking it. */
      boolean blesses() {
        // Blessing pulses take the bless path in onActivate and never strike.
        return this == RIDERS || this == ALLIES;
      }
    }

    /**
     * Further parts of a pulse.
     *
     * @param selfEffects effects given to the mount and its riders by a striking pulse
     * @param tauntTicks how long struck non-player targets are taunted
     * @param cleanse whether a blessing first clears effects
     * @param healMissing the fraction of the mount's missing health healed on use
     * @param firesBelow the health fraction at or below which the pulse fires by itself; 0 never
     */
    record Extras(
        List<AbilityParams.StatusEffect> selfEffects,
        int tauntTicks,
        boolean cleanse,
        double healMissing,
        double firesBelow) {

      static final Extras NONE = new Extras(List.of(), 0, false, 0, 0);

      Extras {
        // The list is copied, so changes made to it afterwards do not reach the record.
        selfEffects = List.copyOf(selfEffects);
      }
    }

    /** Defaults a named pulse starts from, each overridable by the file. */
    record Defaults(
        double radius,
        double strength,
        Targets targets,
        float damage,
        List<AbilityParams.StatusEffect> effects,
        Optional<Id> particle,
        int particleCount,
        Optional<Id> ringParticle,
        Optional<Id> sound,
        int activeTicks,
        int ensnareTicks,
        float cameraShake,
        List<Integer> ringColors,
        Extras extras) {

      Defaults {
        ringColors = List.copyOf(ringColors);
      }

      /** Without ensnare or shake. */
      Defaults(
          double radius,
          double strength,
          Targets targets,
          float damage,
          List<AbilityParams.StatusEffect> effects,
          Optional<Id> particle,
          int particleCount,
          Optional<Id> ringParticle,
          Optional<Id> sound,
          int activeTicks) {
        // Chained constructors fill in what a preset leaves out: no ensnare, no shake, no ring
        // colours and Extras.NONE.
        this(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            0,
            0f);
      }

      /** Without shake. */
      Defaults(
          double radius,
          double strength,
          Targets targets,
          float damage,
          List<AbilityParams.StatusEffect> effects,
          Optional<Id> particle,
          int particleCount,
          Optional<Id> ringParticle,
          Optional<Id> sound,
          int activeTicks,
          int ensnareTicks) {
        this(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            0f);
      }

      /** Without ring colours. */
      Defaults(
          double radius,
          double strength,
          Targets targets,
          float damage,
          List<AbilityParams.StatusEffect> effects,
          Optional<Id> particle,
          int particleCount,
          Optional<Id> ringParticle,
          Optional<Id> sound,
          int activeTicks,
          int ensnareTicks,
          float cameraShake) {
        this(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            cameraShake,
            List.of());
      }

      /** Without extras: {@link Extras#NONE}. */
      Defaults(
          double radius,
          double strength,
          Targets targets,
          float damage,
          List<AbilityParams.StatusEffect> effects,
          Optional<Id> particle,
          int particleCount,
          Optional<Id> ringParticle,
          Optional<Id> sound,
          int activeTicks,
          int ensnareTicks,
          float cameraShake,
          List<Integer> ringColors) {
        this(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            cameraShake,
            ringColors,
            Extras.NONE);
      }

      Defaults withEffects(List<AbilityParams.StatusEffect> e) {
        // Each with method returns a new Defaults with one field changed. The presets are built
        // this way and never altered.
        return new Defaults(
            radius,
            strength,
            targets,
            damage,
            e,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            cameraShake,
            ringColors,
            extras);
      }

      Defaults withShake(float shake) {
        return new Defaults(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            shake,
            ringColors,
            extras);
      }

      Defaults withRingColors(List<Integer> colors) {
        return new Defaults(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            cameraShake,
            colors,
            extras);
      }

      Defaults withExtras(Extras e) {
        return new Defaults(
            radius,
            strength,
            targets,
            damage,
            effects,
            particle,
            particleCount,
            ringParticle,
            sound,
            activeTicks,
            ensnareTicks,
            cameraShake,
            ringColors,
            e);
      }
    }

    /** A {@code minecraft:} id. */
    private static Optional<Id> mc(String path) {
      return Optional.of(Id.of("minecraft", path));
    }

    private static AbilityParams.StatusEffect effect(EffectKind kind, int ticks, int amplifier) {
      return new AbilityParams.StatusEffect(kind, ticks, amplifier);
    }

    static final Defaults WIND_GUST =
        new Defaults(
                5.0,
                1.2,
                Targets.ALL,
                0,
                List.of(),
                mc("cloud"),
                40,
                mc("poof"),
                mc("entity.ender_dragon.flap"),
                20)
            .withShake(0.35f);
    static final Defaults ROAR =
        new Defaults(
                8.0,
                0.8,
                Targets.HOSTILE,
                0,
                List.of(),
                mc("poof"),
                30,
                mc("crit"),
                mc("entity.ravager.roar"),
                20)
            .withShake(0.45f);
    static final Defaults ECHOLOCATION =
        new Defaults(
            32.0,
            0,
            Targets.ALL,
            0,
            List.of(effect(EffectKind.GLOWING, 200, 0)),
            mc("sonic_boom"),
            1,
            mc("sculk_charge_pop"),
            mc("entity.warden.sonic_charge"),
            20);
    static final Defaults MAELSTROM =
        new Defaults(
                8.0,
                -0.9,
                Targets.ALL,
                3,
                List.of(effect(EffectKind.SLOWNESS, 60, 1)),
                mc("bubble_pop"),
                40,
                mc("splash"),
                mc("block.bubble_column.whirlpool_inside"),
                24)
            .withShake(0.3f);
    static final Defaults MOON_DUST =
        new Defaults(
            7.0,
            0,
            Targets.HOSTILE,
            0,
            List.of(
                effect(EffectKind.SLOWNESS, 100, 1), effect(EffectKind.GLOWING, 200, 0)),
            mc("end_rod"),
            40,
            mc("glow"),
            mc("block.amethyst_block.chime"),
            20);
    static final Defaults REGROWTH =
        new Defaults(
            0,
            0,
            Targets.RIDERS,
            0,
            List.of(effect(EffectKind.REGENERATION, 100, 1)),
            mc("happy_villager"),
            40,
            mc("composter"),
            mc("block.beacon.power_select"),
            30);
    static final Defaults ILLUSION_VEIL =
        new Defaults(
            0,
            0,
            Targets.RIDERS,
            0,
            List.of(effect(EffectKind.INVISIBILITY, 200, 0)),
            mc("soul_fire_flame"),
            30,
            mc("soul"),
            mc("entity.illusioner.mirror_move"),
            20);
    static final Defaults HOWL =
        new Defaults(
            0,
            0,
            Targets.RIDERS,
            0,
            List.of(
                effect(EffectKind.SPEED, 300, 1), effect(EffectKind.STRENGTH, 300, 0)),
            mc("note"),
            16,
            mc("cloud"),
            mc("entity.wolf.howl"),
            40);
    static final Defaults INK_CLOUD =
        new Defaults(
            6.0,
            0.4,
            Targets.ALL,
            0,
            List.of(effect(EffectKind.BLINDNESS, 100, 0), effect(EffectKind.SLOWNESS, 60, 1)),
            mc("squid_ink"),
            80,
            mc("squid_ink"),
            mc("entity.squid.squirt"),
            16);
    static final Defaults SPORE_CLOUD =
        new Defaults(
            6.0,
            0,
            Targets.HOSTILE,
            0,
            List.of(effect(EffectKind.POISON, 100, 0), effect(EffectKind.WEAKNESS, 200, 0)),
            mc("sneeze"),
            60,
            mc("crimson_spore"),
            mc("entity.puffer_fish.blow_out"),
            24);
    static final Defaults UPLIFT =
        new Defaults(
            7.0,
            0,
            Targets.HOSTILE,
            0,
            List.of(effect(EffectKind.LEVITATION, 40, 1)),
            mc("end_rod"),
            30,
            mc("reverse_portal"),
            mc("entity.shulker.shoot"),
            20);
    static final Defaults ROOT_SNARE =
        new Defaults(
            6.0,
            0,
            Targets.HOSTILE,
            2,
            List.of(effect(EffectKind.SLOWNESS, 80, 1)),
            mc("composter"),
            40,
            mc("mycelium"),
            mc("block.rooted_dirt.break"),
            24,
            60);
    static final Defaults WHALE_SONG =
        new Defaults(
            0,
            0,
            Targets.RIDERS,
            0,
            List.of(
                effect(EffectKind.REGENERATION, 200, 0), effect(EffectKind.RESISTANCE, 200, 0)),
            mc("note"),
            12,
            mc("nautilus"),
            mc("block.conduit.activate"),
            40);
    static final Defaults WARD =
        new Defaults(
            0,
            0,
            Targets.RIDERS,
            0,
            List.of(effect(EffectKind.ABSORPTION, 600, 1)),
            mc("bubble_pop"),
            40,
            mc("bubble_pop"),
            mc("block.bubble_column.upwards_inside"),
            20);
    static final Defaults DAZZLE =
        new Defaults(
                7.0,
                0,
                Targets.HOSTILE,
                0,
                List.of(
                    effect(EffectKind.DAZZLED, 100, 0),
                    effect(EffectKind.BLINDNESS, 80, 0),
                    effect(EffectKind.SLOWNESS, 60, 1)),
                mc("firework"),
                60,
                mc("end_rod"),
                mc("entity.firework_rocket.twinkle"),
                16)
            .withRingColors(List.of(0x3FD97A, 0x3F8CF2, 0xE0405A, 0xF2B03F, 0xF4FFF8));

    /** Frightens hostile entities nearby. */
    static final Defaults FEAR =
        new Defaults(
                8.0,
                0,
                Targets.HOSTILE,
                0,
                List.of(effect(EffectKind.FEARED, 80, 0)),
                mc("large_smoke"),
                30,
                mc("smoke"),
                mc("entity.ghast.scream"),
                20)
            .withShake(0.3f);

    /**
     * Makes hostile entities nearby (never players) go for the caster, and gives the mount and its
     * riders Resistance.
     */
    static final Defaults TAUNT =
        new Defaults(
                8.0, 0, Targets.HOSTILE, 0, List.of(), mc("angry_villager"), 12, mc("crit"),
                mc("entity.ravager.stunned"), 20)
            .withShake(0.35f)
            .withExtras(new Extras(List.of(effect(EffectKind.RESISTANCE, 100, 1)), 100, false, 0, 0));

    /** Gives the mount and its riders Thorns. */
    static final Defaults THORNS =
        new Defaults(0, 0, Targets.RIDERS, 0, List.of(effect(EffectKind.THORNS, 120, 0)),
            mc("crit"), 30, mc("crit"), mc("enchant.thorns.hit"), 20);

    /** Rain around the mount, for {@link RainDance}. */
    static final Defaults RAIN =
        new Defaults(5.0, 0, Targets.ALL, 0, List.of(), mc("falling_water"), 60,
            mc("splash"), mc("weather.rain"), 30);

    private final double radius;
    private final double strength;
    private final Targets targets;
    private final float damage;
    private final List<AbilityParams.StatusEffect> effects;
    private final Optional<Id> particle;
    private final int particleCount;
    private final Optional<Id> ringParticle;
    private final Optional<Id> sound;
    private final int activeTicks;
    private final int ensnareTicks;
    private final float cameraShake;
    private final List<Integer> ringColors;
    private final Extras extras;
    private static final int LIGHT_CLUSTER = 3;

    Pulse(
        double radius, double strength, Targets targets, float damage,
        List<AbilityParams.StatusEffect> effects, Optional<Id> particle, int particleCount,
        Optional<Id> ringParticle, Optional<Id> sound, int activeTicks, int ensnareTicks,
        float cameraShake, List<Integer> ringColors, Extras extras) {
      this.radius = radius;
      this.strength = strength;
      this.targets = targets;
      this.damage = damage;
      this.effects = List.copyOf(effects);
      this.particle = particle;
      this.particleCount = particleCount;
      this.ringParticle = ringParticle;
      this.sound = sound;
      this.activeTicks = activeTicks;
      this.ensnareTicks = ensnareTicks;
      this.cameraShake = cameraShake;
      this.ringColors = List.copyOf(ringColors);
      this.extras = extras;
    }

    /** Builds a pulse from the file, falling back on the preset's defaults per field. */
    static Pulse parse(JsonObjectReader p, Defaults d) {
      double radius = p.number("radius", d.radius, 0.0, 64.0);
      Targets targets = p.enumValue("targets", Targets.class, d.targets);
      // With no reach an allies pulse could never find anyone
      if (targets == Targets.ALLIES && radius <= 0.0)
        throw p.error("radius", "a blessing for allies needs a reach to find them in");
      return new Pulse(
          radius,
          p.number("strength", d.strength, -5.0, 5.0),
          targets,
          (float) p.number("damage", d.damage, 0.0, 100.0),
          AbilityParams.effects(p, d.effects),
          p.optionalId("particle", "minecraft").or(d::particle),
          p.integer("particle_count", d.particleCount, 0, 200),
          p.optionalId("ring_particle", "minecraft").or(d::ringParticle),
          p.optionalId("sound", "minecraft").or(d::sound),
          p.integer("active_ticks", d.activeTicks, 1, 200),
          p.integer("ensnare_ticks", d.ensnareTicks, 0, 200),
          (float) p.number("camera_shake", d.cameraShake, 0.0, 1.0),
          AbilityParams.colors(p, "ring_colors", d.ringColors),
          extras(p, d.extras));
    }

    private static Extras extras(JsonObjectReader p, Extras d) {
      var self = AbilityParams.effects(p, "self_effects", d.selfEffects);
      return new Extras(
          self,
          p.integer("taunt_ticks", d.tauntTicks, 0, 600),
          p.bool("cleanse", d.cleanse),
          p.number("heal_missing", d.healMissing, 0.0, 1.0),
          p.number("fires_below", d.firesBelow, 0.0, 0.9));
    }

    static Pulse fear(JsonObjectReader p) {
      return parse(p, FEAR);
    }

    static Pulse taunt(JsonObjectReader p) {
      return parse(p, TAUNT);
    }

    static Pulse thorns(JsonObjectReader p) {
      return parse(p, THORNS);
    }

    /** The reach of the pulse. */
    double radius() {
      return radius;
    }

    /** A gust pushing everything nearby away. */
    static Pulse wind(JsonObjectReader p) {
      return parse(p, WIND_GUST);
    }

    /** A roar pushing hostiles back and, by default, slowing them. */
    static Pulse roar(JsonObjectReader p) {
      // slowness_ticks is a shortcut for effects; the two can't be mixed.
      if (p.has("slowness_ticks") && p.has("effects"))
        throw p.error(
            "slowness_ticks", "can't be used with \"effects\": list the slowness there instead");
      int slow = p.integer("slowness_ticks", 60, 0, 600);
      return parse(
          p, ROAR.withEffects(slow > 0 ? List.of(effect(EffectKind.SLOWNESS, slow, 1)) : List.of()));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      // Everything here happens on the server
      if (ctx.mount().isClientSide()) return true;
      Vec3 centre = ctx.mount().position();
      Vec3 mid = centre.add(0, ctx.mount().height() * 0.5, 0);
      sound.ifPresent(
          s ->
              ctx.effects()
                  .sound(
                      s,
                      mid,
                      1.5f,
                      0.8f + (float) ctx.rng().nextDouble() * 0.3f));
      particle
          .filter(p -> particleCount > 0)
          .ifPresent(
              p ->
                  ctx.effects()
                      .particles(
                          p,
                          mid,
                          particleCount,
                          Math.max(ctx.mount().width(), Math.min(radius, 6.0) * 0.4),
                          0.05));
      if (targets.blesses()) {
        // The mount and its riders, and for ALLIES the allied entities in reach and in sight.
        bless(ctx, ctx.mount());
        for (var rider : ctx.mount().riders()) bless(ctx, rider);
        if (targets == Targets.ALLIES) {
          for (var kin :
              ctx.world()
                  .entitiesNear(
                      centre,
                      radius,
                      e -> notRider(ctx, e) && ctx.world().allied(e) && ActiveAbilities.inSight(ctx, mid, e))) {
            bless(ctx, kin);
          }
        }
        mend(ctx);
        // A blessing returns here, so damage, pushes, taunts and self effects never apply to it.
        return true;
      }
      for (var target :
          ctx.world()
              .entitiesNear(
                  centre,
                  radius,
                  e -> notRider(ctx, e)
                      && (targets == Targets.ALL || e.isHostile())
                      && ActiveAbilities.inSight(ctx, mid, e))) {
        // Players are spared unless PvP is allowed.
        if (target.isPlayer() && !ctx.rules().allowPvp()) continue;
        // A pulse that deals damage only goes on with targets the damage landed on.
        if (damage > 0 && !ctx.effects().damage(target, damage, DamageKind.MOB_ATTACK)) continue;
        // Positive strength pushes away, negative pulls in, zero leaves it where it stands.
        if (strength > 0) ctx.effects().knockback(target, Geometry.pushAway(centre, target, strength));
        else if (strength < 0) ctx.effects().yank(target, Geometry.pullToward(centre, target, -strength));
        if (ensnareTicks > 0) ctx.effects().ensnare(target, ensnareTicks, ctx.rules().allowPvp());
        // Struck non-players go for the caster.
        if (extras.tauntTicks > 0 && !target.isPlayer())
          ctx.effects().taunt(target, ctx.rules().effectTicks(extras.tauntTicks));
        // Applies the pulse's effects to the struck target. Cleanse is skipped here, since a
        // striking pulse does not bless.
        bless(ctx, target);
      }
      // Effects for the mount itself and its riders.
      for (var own : extras.selfEffects) {
        // Durations go through effectTicks, like every other pulse effect.
        int dur = ctx.rules().effectTicks(own.ticks());
        ctx.effects().applyEffect(ctx.mount(), own.kind(), dur, own.amplifier());
        for (var rider : ctx.mount().riders())
          ctx.effects().applyEffect(rider, own.kind(), dur, own.amplifier());
      }
      mend(ctx);
      return true;
    }

    /** Heals the mount by its share of missing health. */
    private void mend(AbilityContext ctx) {
      if (extras.healMissing <= 0) return;
      float gap = ctx.mount().maxHealth() - ctx.mount().health();
      // Heals a share of what is missing. With max 40, health 10 and 0.5, it heals 15. At full
      // health nothing is healed.
      if (gap > 0) ctx.mount().heal((float) (gap * extras.healMissing));
    }

    /** Applies the pulse's effects to one target, cleansing it first if a blessing asks to. */
    private void bless(AbilityContext ctx, EntityRef target) {
      if (extras.cleanse && targets.blesses()) ctx.effects().cleanse(target);
      for (var eff : effects)
        ctx.effects().applyEffect(target, eff.kind(), ctx.rules().effectTicks(eff.ticks()), eff.amplifier());
    }

    /** Fires by itself once the mount is brought low. */
    @Override
    public boolean triggers(AbilityContext ctx) {
      if (!broughtLow(ctx)) return false;
      // The driver acts as activator, or the mount when there is none.
      onActivate(ctx, ctx.mount().driver().orElse(ctx.mount()));
      return true;
    }

    /** Whether the mount's health has fallen to {@code firesBelow} of its maximum; never when that is zero. */
    boolean broughtLow(AbilityContext ctx) {
      var mount = ctx.mount();
      return extras.firesBelow > 0
          && !mount.isClientSide()
          && mount.isAlive()
          && mount.maxHealth() > 0
          && mount.health() <= mount.maxHealth() * extras.firesBelow;
    }

    @Override
    public int activeTicks() {
      return activeTicks;
    }

    @Override
    public float cameraShake(int ticksLeft) {
      return Impact.kick(cameraShake, activeTicks - ticksLeft, 10.0);
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      // The && binds tighter than ||, so this reads "not client, or (no ring particle and no ring
      // colours)". A ring is drawn only on the client, and only when there is a particle or a
      // colour to draw it with.
      if (!ctx.mount().isClientSide() || ringParticle.isEmpty() && ringColors.isEmpty()) return;
      // RIDERS presets have radius 0, so their ring spreads only to the mount's width.
      double reach = targets == Targets.RIDERS ? ctx.mount().width() : radius;
      double progress = (double) (activeTicks - ticksLeft) / activeTicks;
      // A ring spreading out, or closing in for a pull.
      double r = strength < 0 ? reach * (1.0 - progress) : reach * progress;
      if (r < 0.3) return;
      // About 1.5 points per π of radius, kept between 8 and 64. Radius 5 gives 24.
      int points = (int) Math.max(8, Math.min(64, Math.round(r * Math.PI * 1.5)));
      // Coloured rings and blessings are drawn at mid-height, the rest near the ground.
      boolean atBase = !ringColors.isEmpty();
      Vec3 at =
          ctx.mount()
              .position()
              .add(0, atBase || targets.blesses() ? ctx.mount().height() * 0.5 : 0.4, 0);
      double offset = progress * Math.PI; // the ring turns as it spreads
      for (int i = 0; i < points; i++) {
        double a = offset + i * 2 * Math.PI / points;
        Vec3 p = at.add(Math.cos(a) * r, 0, Math.sin(a) * r);
        if (atBase) {
          // The colours take turns round the ring, a small cluster each.
          int rgb = ringColors.get(i % ringColors.size());
          ctx.effects().tintedParticles(rgb, p, LIGHT_CLUSTER, 0.12);
        } else {
          // Reached only with no ring colours, and the check at 2067 then guarantees ringParticle
          // is present.
          ctx.effects().particles(ringParticle.get(), p, 1, 0, 0);
        }
      }
    }
  }

  /**
   * Rain around the mount: the {@link Pulse#RAIN} burst, crops around grown by chance, and the mount
   * and its riders put out.
   */
  static final class RainDance implements Ability {

    private final Pulse cloud;
    private final double chance;

    static final double MAX_RADIUS = 8.0;

    RainDance(Pulse cloud, double chance) {
      this.cloud = cloud;
      this.chance = chance;
    }

    static RainDance parse(JsonObjectReader p) {
      // Radius is read here only to bound it. Pulse.parse reads it again with the same default and
      // range.
      if (p.has("radius") && p.number("radius", Pulse.RAIN.radius(), 0.0, 64.0) > MAX_RADIUS)
        throw p.error("radius", "rain reaches at most " + MAX_RADIUS + " blocks");
      return new RainDance(Pulse.parse(p, Pulse.RAIN), p.number("chance", 0.6, 0.0, 1.0));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      // The cloud runs on both sides. Its own client check draws nothing there, and the crops and
      // extinguishing below are server only.
      cloud.onActivate(ctx, activator);
      if (ctx.mount().isClientSide()) return true;
      // The crop radius is the cloud's radius rounded to whole blocks.
      ctx.effects().growCrops(ctx.mount().position(), (int) Math.round(cloud.radius()), chance);
      ctx.effects().extinguish(ctx.mount());
      for (var rider : ctx.mount().riders()) ctx.effects().extinguish(rider);
      return true;
    }

    @Override
    public int activeTicks() {
      return cloud.activeTicks();
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      cloud.onActiveTick(ctx, ticksLeft);
    }

    /** Fires by itself under the same condition as its cloud. */
    @Override
    public boolean triggers(AbilityContext ctx) {
      if (!cloud.broughtLow(ctx)) return false;
      onActivate(ctx, ctx.mount().driver().orElse(ctx.mount()));
      return true;
    }
  }

  /**
   * Sniffs for ore nearby: the server tells the activator when there is none, and the client points
   * tinted motes from the mouth toward the ore it knows of.
   */
  static final class OreSense implements Ability {

    private static final int DRAW_TICKS = 10;
    private static final int MOTES = 5;
    private static final double REACH = 2.5;

    private final int radius;
    private final int limit;
    private final int duration;
    private final Id sound;

    OreSense(int radius, int limit, int duration, Id sound) {
      this.radius = radius;
      this.limit = limit;
      this.duration = duration;
      this.sound = sound;
    }

    static OreSense parse(JsonObjectReader p) {
      return new OreSense(
          p.integer("radius", 12, 2, 16),
          p.integer("limit", 12, 1, 48),
          p.integer("duration_ticks", 60, 10, 200),
          p.optionalId("sound", "minecraft").orElse(Id.of("minecraft", "entity.sniffer.sniffing")));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      // The sniff comes from the mouth.
      Vec3 at = Geometry.mouth(ctx.mount());
      ctx.effects().sound(sound, at, 1.0f, 1.0f);
      // A limit of 1 only asks whether any ore is in radius. The client finds the ore itself
      // through recentOres.
      if (ctx.world().findOres(BlockPos3.containing(at), radius, 1).isEmpty())
        ctx.effects().actionBar(activator, "fantasy.ability.ore_sense.none");
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      // Drawn on the first active tick and then every DRAW_TICKS.
      if (!ctx.mount().isClientSide()
          || ticksLeft != duration - 1 && ticksLeft % DRAW_TICKS != 0) return;
      // The age is 0 on the first active tick. max keeps it from going negative.
      draw(ctx, Math.max(0, duration - 1 - ticksLeft));
    }

    private void draw(AbilityContext ctx, int age) {
      Vec3 nose = Geometry.mouth(ctx.mount());
      for (WorldQuery.OreSighting ore : ctx.world().recentOres(BlockPos3.containing(nose), radius, limit, age)) {
        // A short line of motes from the nose toward the ore, at most REACH long.
        Vec3 toward = ore.pos().center().subtract(nose);
        // Motes reach at most REACH toward the ore. Ore 10 away gets motes every 0.5 up to 2.5,
        // while ore 1 away gets them every 0.2 up to its centre.
        double length = Math.min(REACH, toward.length());
        // A nose inside the ore's centre has no direction to point along.
        if (length < 1e-6) continue;
        Vec3 step = toward.normalize().scale(length / MOTES);
        for (int m = 1; m <= MOTES; m++)
          ctx.effects().tintedParticles(ore.rgb(), nose.add(step.scale(m)), 1, 0.03);
      }
    }
  }

  /** A sweep through a cone behind the mount, or in front of it for {@link #sweep}. */
  static final class TailStrike implements Ability {

    private static final int ARC_POINTS = 9;

    private final double range;
    private final double halfAngle;
    private final float damage;
    private final double knockback;
    /** Strikes ahead of the mount instead of behind it. */
    private final boolean forward;

    private final Optional<Id> particle;
    private final Optional<Id> sound;
    private final StrikePayload payload;

    TailStrike(
        double range, double halfAngle, float damage, double knockback, boolean forward,
        Optional<Id> particle, Optional<Id> sound, StrikePayload payload) {
      this.range = range;
      this.halfAngle = halfAngle;
      this.damage = damage;
      this.knockback = knockback;
      this.forward = forward;
      this.particle = particle;
      this.sound = sound;
      this.payload = payload;
    }

    static TailStrike parse(JsonObjectReader p) {
      return parse(
          p,
          4.0,
          60.0,
          6.0,
          1.0,
          false,
          Optional.of(Id.of("minecraft", "sweep_attack")),
          Optional.of(Id.of("minecraft", "entity.player.attack.knockback")));
    }

    /** A sweep ahead of the mount. */
    static TailStrike sweep(JsonObjectReader p) {
      return parse(
          p,
          4.5,
          70.0,
          7.0,
          0.8,
          true,
          Optional.of(Id.of("minecraft", "sweep_attack")),
          Optional.of(Id.of("minecraft", "entity.player.attack.sweep")));
    }

    private static TailStrike parse(
        JsonObjectReader p, double range, double halfAngle, double damage, double knockback,
        boolean forward, Optional<Id> particle, Optional<Id> sound) {
      return new TailStrike(
          p.number("range", range, 1.0, 12.0),
          p.number("half_angle", halfAngle, 10.0, 90.0),
          (float) p.number("damage", damage, 0.0, 100.0),
          p.number("knockback", knockback, 0.0, 5.0),
          forward,
          p.optionalId("particle", "minecraft").or(() -> particle),
          p.optionalId("sound", "minecraft").or(() -> sound),
          sweepPayload(p));
    }

    /** The strike payload, which may not call lightning: a sweep has no single spot for it. */
    private static StrikePayload sweepPayload(JsonObjectReader p) {
      if (p.has("lightning"))
        throw p.error("lightning", "a sweep lands on no one spot for a bolt to fall on");
      return StrikePayload.parse(p);
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      // The cone starts at mid-height, half the mount's width off its middle.
      float yaw = forward ? ctx.mount().yaw() : ctx.mount().yaw() + 180f;
      Vec3 aft = Vec3.fromYawPitch(yaw, 0);
      Vec3 root = ctx.mount().position().add(0, ctx.mount().height() * 0.5, 0).add(aft.scale(ctx.mount().width() / 2.0));
      Vec3 struck = ActiveAbilities.middle(ctx.mount());
      for (var t :
          ctx.world()
              .entitiesNear(root, range + 1.0, e -> notRider(ctx, e))) {
        if (!Geometry.inCone(root, aft, halfAngle, range, t)) continue;
        // Only what the mount can see is struck
        if (!ActiveAbilities.inSight(ctx, struck, t)) continue;
        // The activator is passed as the source of the damage.
        if (ctx.effects().damage(t, damage, DamageKind.MOB_ATTACK, java.util.Optional.of(activator))) {
          ctx.effects().knockback(t, Geometry.pushAway(root, t, knockback));
          payload.onStruck(ctx, t);
          payload.onImpact(ctx, t.position(), t.width());
        }
      }
      particle.ifPresent(
          p -> {
            for (int i = 0; i < ARC_POINTS; i++) {
              // Nine particles spread evenly from -halfAngle to +halfAngle at 0.6 of range. With
              // 60 degrees they fall 15 degrees apart.
              double off = -halfAngle + 2.0 * halfAngle * i / (ARC_POINTS - 1);
              Vec3 dir = Vec3.fromYawPitch(yaw + off, 0);
              ctx.effects().particles(p, root.add(dir.scale(range * 0.6)), 1, 0, 0);
            }
          });
      sound.ifPresent(
          s -> ctx.effects().sound(s, root, 1.0f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f));
      return true;
    }

    @Override
    public int activeTicks() {
      return 10;
    }
  }

  /**
   * A held cone of breath from the mouth: drawn on the client every tick, and on the server every
   * half second hurting and applying effects to what it reaches, and optionally setting fire or
   * freezing water.
   */
  static final class Breath implements Ability {

    private final double range;
    private final double halfAngle;
    private final float damagePerSecond;
    private final int duration;
    private final Id particle;
    private final java.util.OptionalInt color;
    private final boolean fire;
    private final List<AbilityParams.StatusEffect> effects;
    /** Whether still water the beam reaches is frozen. */
    private final boolean freeze;

    private final Optional<Id> sound;

    /** Particles per tick in an untinted jet. */
    private static final int JET_PARTICLES = 7;

    /** Ticks between sounds. */
    private static final int SOUND_EVERY = 10;

    /** The shortest time frozen water stays ice, in ticks. */
    private static final int FREEZE_MIN_TICKS = 100;

    private static final int FREEZE_MAX_TICKS = 160;

    Breath(
        double range, double halfAngle, float damagePerSecond, int duration, Id particle,
        java.util.OptionalInt color, boolean fire,
        List<AbilityParams.StatusEffect> effects, boolean freeze, Optional<Id> sound) {
      this.range = range;
      this.halfAngle = halfAngle;
      this.damagePerSecond = damagePerSecond;
      this.duration = duration;
      this.particle = particle;
      this.color = color;
      this.fire = fire;
      this.effects = List.copyOf(effects);
      this.freeze = freeze;
      this.sound = sound;
    }

    static Breath parse(JsonObjectReader p) {
      return parse(p, 6.0, "flame", true, List.of(), false, "entity.blaze.shoot");
    }

    /** A slowing gaze that deals no damage by default. */
    static Breath gaze(JsonObjectReader p) {
      return parse(
          p,
          0,
          "white_ash",
          false,
          List.of(new AbilityParams.StatusEffect(EffectKind.SLOWNESS, 80, 4)),
          false,
          "entity.evoker.prepare_attack");
    }

    /** Cold: freezes water in the beam and slows what it touches; burns nothing. */
    static Breath frost(JsonObjectReader p) {
      return parse(
          p,
          2.0,
          "snowflake",
          false,
          List.of(new AbilityParams.StatusEffect(EffectKind.SLOWNESS, 80, 2)),
          true,
          "entity.snow_golem.shoot");
    }

    /** No fire; withers everything caught. */
    static Breath soul(JsonObjectReader p) {
      return parse(
          p,
          3.0,
          "soul_fire_flame",
          false,
          List.of(new AbilityParams.StatusEffect(EffectKind.WITHER, 60, 0)),
          false,
          "particle.soul_escape");
    }

    /** A tinted, narrower stream that poisons. */
    static Breath acid(JsonObjectReader p) {
      return parse(
          p,
          5.0,
          28.0,
          2.0,
          "item_slime",
          java.util.OptionalInt.of(0xA8E04A),
          false,
          List.of(new AbilityParams.StatusEffect(EffectKind.POISON, 80, 0)),
          false,
          "block.fire.extinguish");
    }

    private static Breath parse(
        JsonObjectReader p, double defaultDamage, String defaultParticle, boolean burns,
        List<AbilityParams.StatusEffect> defaultEffects, boolean defaultFreeze,
        String defaultSound) {
      return parse(
          p,
          8.0,
          burns ? 20.0 : 15.0,
          defaultDamage,
          defaultParticle,
          java.util.OptionalInt.empty(),
          burns,
          defaultEffects,
          defaultFreeze,
          defaultSound);
    }

    private static Breath parse(
        JsonObjectReader p, double defaultRange, double defaultCone, double defaultDamage,
        String defaultParticle, java.util.OptionalInt defaultColor, boolean burns,
        List<AbilityParams.StatusEffect> defaultEffects, boolean defaultFreeze,
        String defaultSound) {
      var color = AbilityParams.color(p, "color");
      return new Breath(
          p.number("range", defaultRange, 1.0, 24.0),
          p.number("half_angle", defaultCone, 1.0, 60.0),
          (float) p.number("damage_per_second", defaultDamage, 0.0, 100.0),
          p.integer("duration_ticks", 40, 1, 200),
          p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", defaultParticle)),
          // An authored color wins over the preset's.
          color.isPresent() ? color : defaultColor,
          burns,
          AbilityParams.effects(p, defaultEffects),
          p.bool("freeze_water", defaultFreeze),
          ActiveAbilities.soundOrNone(p, Id.of("minecraft", defaultSound)));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (!ctx.mount().isClientSide())
        sound.ifPresent(
            s ->
                ctx.effects()
                    .sound(
                        s,
                        Geometry.mouth(ctx.mount()),
                        1.4f,
                        0.85f + (float) ctx.rng().nextDouble() * 0.2f));
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    /**
     * The beam's direction from the mouth: toward what the activator (or else the driver) looks at, or
     * along the mount's own look when there is neither.
     */
    static Vec3 aim(
        AbilityContext ctx, Vec3 mouth, double range, Optional<EntityRef> activator) {
      var mount = ctx.mount();
      var driver = activator.isPresent() ? activator : mount.driver();
      var seat = driver.orElse(mount);
      Vec3 look = Vec3.fromYawPitch(seat.yaw(), seat.pitch());
      // With no rider the beam simply follows the mount's own look.
      if (driver.isEmpty()) return look; // no rider: the mount's own look
      // Aim from the mouth at the point the rider's look meets, unless that point lies behind it.
      Vec3 eyes = driver.get().eyePosition();
      // Following the look for range plus the eyes-to-mouth distance keeps the beam's reach from
      // the mouth at about range, even though the look starts at the rider's eyes.
      Vec3 seen = Shoot.sightPoint(ctx, eyes, look, range + eyes.subtract(mouth).length()).subtract(mouth);
      // A sight point at or behind the mouth along the look would turn the beam backwards. The
      // plain look is used instead.
      return seen.dot(look) <= 1.0e-6 ? look : seen.normalize();
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      onActiveTick(ctx, ticksLeft, java.util.Optional.empty());
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft, java.util.Optional<EntityRef> activator) {
      Vec3 mouth = Geometry.mouth(ctx.mount());
      // The client draws the jet; a tinted one adds coloured motes that spread along it.
      if (ctx.mount().isClientSide()) {
        Vec3 look = aim(ctx, mouth, range, activator);
        // Particle speed is set so that a jet covers the range over about 12 ticks.
        double speed = range / 12.0;
        // Spread matching the cone's angle.
        double spread = speed * Math.tan(Math.toRadians(halfAngle));
        if (color.isPresent()) {
          ctx.effects().particleJet(particle, mouth, look.scale(speed), 4, 0.1, spread);
          for (int i = 1; i <= 6; i++)
            ctx.effects().tintedParticles(color.getAsInt(), mouth.add(look.scale(range * i / 6.0)), 2 + i / 2, 0.15 * i);
        } else ctx.effects().particleJet(particle, mouth, look.scale(speed), JET_PARTICLES, 0.1, spread);
        return;
      }
      // A sound every SOUND_EVERY ticks, but not on the last tick.
      if (ticksLeft % SOUND_EVERY == 0 && ticksLeft > 0)
        sound.ifPresent(
            s ->
                ctx.effects()
                    .sound(
                        s,
                        mouth,
                        0.9f,
                        0.8f + (float) ctx.rng().nextDouble() * 0.3f));
      // Damage comes only every 10 ticks, which is why damagePerSecond is halved on 2544. A breath
      // of 6 per second hits for 3.
      if (ticksLeft % 10 != 0) return;
      Vec3 look = aim(ctx, mouth, range, activator);
      for (EntityRef t :
          ctx.world()
              .entitiesNear(mouth, range + 1.0, e -> notRider(ctx, e))) {
        if (!Geometry.inCone(mouth, look, halfAngle, range, t)) continue;
        if (!ActiveAbilities.inSight(ctx, mouth, t)) continue;
        // Players only when PvP is allowed.
        if (t.isPlayer() && !ctx.rules().allowPvp()) continue;
        // Effects only land where the damage, if any, did.
        if (damagePerSecond > 0
            && !ctx.effects().damage(t, damagePerSecond / 2.0f, fire ? DamageKind.FIRE : DamageKind.MAGIC))
          continue;
        for (var eff : effects) ctx.effects().applyEffect(t, eff.kind(), ctx.rules().effectTicks(eff.ticks()), eff.amplifier());
      }
      // Scorching needs block damage allowed, but freezing does not check it.
      if (fire && ctx.rules().allowBlockDamage()) scorch(ctx, mouth, look);
      if (freeze) freezeWater(ctx, mouth, look, range);
    }

    /**
     * Freezes the first still water along the beam: from the top of its column, the still water under
     * open air in the three by three around it turns to frosted ice for a while.
     */
    static void freezeWater(AbilityContext ctx, Vec3 mouth, Vec3 look, double range) {
      for (double d = 0.5; d <= range; d += 0.5) {
        BlockPos3 at = BlockPos3.containing(mouth.add(look.scale(d)));
        var block = ctx.world().blockAt(at);
        // A blocking block ends the beam before any water behind it.
        if (Shoot.stopsSight(block)) return; // a wall stops the beam
        if (block != BlockKind.WATER_SOURCE) continue;
        // Up to the water's surface.
        for (;
            ctx.world().blockAt(at.offset(0, 1, 0)) == BlockKind.WATER_SOURCE;
            at = at.offset(0, 1, 0)) {}
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            BlockPos3 cell = at.offset(dx, 0, dz);
            if (ctx.world().blockAt(cell) != BlockKind.WATER_SOURCE) continue;
            // Only water under open air freezes, so only surface water turns to ice and never
            // water under a block.
            if (ctx.world().blockAt(cell.offset(0, 1, 0)) != BlockKind.AIR) continue; // only under open air
            int ticks = FREEZE_MIN_TICKS + ctx.rng().nextInt(FREEZE_MAX_TICKS - FREEZE_MIN_TICKS + 1);
            ctx.effects().placeTemporaryBlock(cell, EffectSink.TemporaryBlock.FROSTED_ICE, ticks);
          }
        }
        // Only the first water source the beam meets is frozen.
        return; // only the first water reached
      }
    }

    /**
     * Sets fire to the air block just before the first solid or sand block along the beam; anything
     * else in the way stops it.
     */
    static void scorch(AbilityContext ctx, Vec3 mouth, Vec3 look, double range) {
      BlockPos3 last = null;
      for (double d = 0.5; d <= range; d += 0.5) {
        BlockPos3 at = BlockPos3.containing(mouth.add(look.scale(d)));
        // Half-block steps often land in the same block twice. A repeated block is skipped, so
        // last always names the block before the current one.
        if (at.equals(last)) continue;
        var block = ctx.world().blockAt(at);
        if (block == BlockKind.SOLID || block == BlockKind.SAND) {
          // Fire goes only into an air block. A passable block such as a plant carries the beam
          // on, but is not lit when the solid comes right after it.
          if (last != null && ctx.world().blockAt(last) == BlockKind.AIR)
            ctx.effects().igniteBlock(last);
          return;
        }
        // Water, lava or any other kind not named here stops the beam without fire.
        if (block != BlockKind.AIR && block != BlockKind.PASSABLE)
          return;
        last = at;
      }
    }

    private void scorch(AbilityContext ctx, Vec3 mouth, Vec3 look) {
      scorch(ctx, mouth, look, range);
    }
  }

  /**
   * A spray of web in a cone along the activator's look, rooting and hurting what it catches. Players
   * are only caught when {@code webShotPvp} allows it.
   */
  static final class WebCone implements Ability {

    private final double range;
    private final double halfAngle;
    private final int rootTicks;
    private final float damage;
    private final Id particle;
    private final Id sound;

    WebCone(
        double range, double halfAngle, int rootTicks, float damage, Id particle, Id sound) {
      this.range = range;
      this.halfAngle = halfAngle;
      this.rootTicks = rootTicks;
      this.damage = damage;
      this.particle = particle;
      this.sound = sound;
    }

    static WebCone parse(JsonObjectReader p) {
      return new WebCone(
          p.number("range", 4.0, 1.0, 8.0),
          p.number("half_angle", 35.0, 5.0, 80.0),
          p.integer("root_ticks", 30, 0, 200),
          (float) p.number("damage", 2.0, 0.0, 100.0),
          p.optionalId("particle", "minecraft").orElse(Id.of("minecraft", "item_snowball")),
          p.optionalId("sound", "minecraft").orElse(Id.of("minecraft", "entity.llama.spit")));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      MountHost mount = ctx.mount();
      // Aimed along the activator's look.
      Vec3 eye = activator.eyePosition();
      Vec3 facing = Vec3.fromYawPitch(activator.yaw(), activator.pitch());
      double length = range + mount.width() / 2.0;
      Vec3 near = Geometry.mouth(mount);
      ctx.effects().webSpray(near, eye.add(facing.scale(length)), halfAngle);
      ctx.effects().sound(sound, near, 1.0f, (float) ctx.rng().between(0.6, 0.8));
      // Read once, and used for the target filter, the ensnare and the damage alike.
      final boolean pvp = ctx.rules().webShotPvp();
      for (var target :
          ctx.world()
              .entitiesNear(eye, length + 2.0, e -> notRider(ctx, e) && (pvp || !e.isPlayer()))) {
        if (!Geometry.inCone(eye, facing, halfAngle, length, target)) continue;
        if (!ActiveAbilities.inSight(ctx, eye, target)) continue;
        // Both are tried on every target in the cone and in sight.
        boolean tangled = rootTicks > 0 && ctx.effects().ensnare(target, rootTicks, pvp);
        boolean struck = ctx.effects().damage(target, damage, DamageKind.MOB_ATTACK, Optional.of(activator), pvp);
        // The web bits show only on what was tangled or hurt.
        if (!(tangled || struck)) continue;
        // Web bits on what was caught or hurt.
        ctx.effects().particles(particle, target.position().add(0, target.height() / 2.0, 0), 10, target.width() * 0.5, 0.02);
      }
      return true;
    }

    @Override
    public int activeTicks() {
      return 10;
    }
  }

  /**
   * Fires projectiles along the activator's look: from the rider's eyes, or from the mount's mouth,
   * tail tip or back aimed at what the look meets, or in a ring around the mount.
   */
  static final class Shoot implements Ability {

    /** How far the look is followed when no distance is given. */
    static final double AIM_DISTANCE = 16.0;

    /** Step along the look when searching for what it meets. */
    private static final double SIGHT_STEP = 0.25;

    /** The most ticks of flight the aim solve steps through. */
    private static final int MAX_AIM_TICKS = 100;

    private final EffectSink.ProjectileKind kind;
    private final int count;
    private final double speed;
    private final double spread;
    private final float damage;

    /** Where the shot is born. */
    enum From { RIDER, MOUTH, TAIL, BACK }

    private final From from;
    private final Optional<Id> sound;
    private final Optional<Id> puff;

    /** Fires the shots in a ring around the mount instead of along the look. */
    private final boolean ring;

    /**
     * @param spread in degrees: yaw jitters up to this either side and pitch up to half of it; ignored
     *     at {@code count = 1}, where the look is taken exactly.
     */
    Shoot(
        EffectSink.ProjectileKind kind, int count, double speed, double spread, float damage,
        From from, Optional<Id> sound, Optional<Id> puff, boolean ring) {
      this.kind = kind;
      this.count = count;
      this.speed = speed;
      this.spread = spread;
      this.damage = damage;
      this.from = from;
      this.sound = sound;
      this.puff = puff;
      this.ring = ring;
    }

    static Shoot parse(
        JsonObjectReader p, EffectSink.ProjectileKind kind, int defaultCount, float defaultDamage) {
      return parse(p, kind, defaultCount, defaultDamage, From.RIDER, Optional.empty(), Optional.empty());
    }

    /** Three arrows from the rider. */
    static Shoot volley(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.ARROW, 3, 4.0f,
          From.RIDER, Optional.of(Id.of("minecraft", "entity.arrow.shoot")), Optional.of(Id.of("minecraft", "crit")));
    }

    /** A ring of arrows from the mount's back. */
    static Shoot quills(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.ARROW, 12, 3.0f,
          From.BACK, Optional.of(Id.of("minecraft", "entity.arrow.shoot")), Optional.of(Id.of("minecraft", "crit")),
          true);
    }

    /** Shards from the mount's back, aimed along the look. */
    static Shoot shards(JsonObjectReader p) {
      var shards =
          parse(
              p, EffectSink.ProjectileKind.SHARD, 5, 3.0f,
          From.BACK,
              Optional.of(Id.of("minecraft", "block.amethyst_cluster.break")),
              Optional.of(Id.of("minecraft", "end_rod")),
          false);
      return shards;
    }

    static Shoot spit(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.SPIT, 1, 1.0f,
          From.MOUTH, Optional.of(Id.of("minecraft", "entity.llama.spit")), Optional.of(Id.of("minecraft", "spit")));
    }

    /** Three foxfire shots from the mouth. */
    static Shoot foxfire(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.FOXFIRE, 3, 3.0f,
          From.MOUTH, Optional.of(Id.of("minecraft", "entity.blaze.shoot")),
          Optional.of(Id.of("minecraft", "soul_fire_flame")));
    }

    /** One venom shot from the mouth. */
    static Shoot venom(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.VENOM, 1, 2.0f,
          From.MOUTH, Optional.of(Id.of("minecraft", "entity.llama.spit")), Optional.of(Id.of("minecraft", "item_slime")));
    }

    /** Four venom spikes from the tail tip. */
    static Shoot tailSpikes(JsonObjectReader p) {
      return parse(
          p, EffectSink.ProjectileKind.VENOM, 4, 2.0f,
          From.TAIL, Optional.of(Id.of("minecraft", "entity.arrow.shoot")), Optional.of(Id.of("minecraft", "crit")));
    }

    private static Shoot parse(
        JsonObjectReader p, EffectSink.ProjectileKind kind, int defaultCount, float defaultDamage,
        From defaultFrom, Optional<Id> defaultSound, Optional<Id> defaultPuff) {
      return parse(p, kind, defaultCount, defaultDamage, defaultFrom, defaultSound, defaultPuff, false);
    }

    private static Shoot parse(
        JsonObjectReader p, EffectSink.ProjectileKind kind, int defaultCount, float defaultDamage,
        From defaultFrom, Optional<Id> defaultSound, Optional<Id> defaultPuff, boolean defaultRing) {
      boolean ring = p.bool("ring", defaultRing);
      // A ring may hold more shots than a volley.
      int count = p.integer("count", defaultCount, 1, ring ? 24 : 12);
      double speed = p.number("speed", 1.5, 0.2, 5.0);
      // The default spread follows the preset's count, not the authored one. A single-shot preset
      // defaults to no spread even when count is raised.
      double spread = p.number("spread", defaultCount > 1 ? 6.0 : 0.0, 0.0, 45.0);
      float damage = (float) p.number("damage", defaultDamage, 0.0, 100.0);
      var from = p.enumValue("from", From.class, defaultFrom);
      var sound = p.optionalId("sound", "minecraft").or(() -> defaultSound);
      var puff = p.optionalId("launch_particle", "minecraft").or(() -> defaultPuff);
      return new Shoot(kind, count, speed, spread, damage, from, sound, puff, ring);
    }

    /** Where a shot from the mount is born. */
    private Vec3 muzzle(MountHost mount) {
      return switch (from) {
        case TAIL -> Geometry.tailTip(mount);
        // Just above the mount's back.
        case BACK -> mount.position().add(0, mount.height() * 1.05, 0);
        // RIDER also falls here, but a rider shot uses the eyes, and the muzzle then matters only
        // for the ring.
        default -> Geometry.mouth(mount);
      };
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      Vec3 eyes = activator.eyePosition();
      Vec3 muzzle = muzzle(ctx.mount());
      // A ring takes over entirely: no look, no spread, and no sight point.
      if (ring) {fireRing(ctx, activator, muzzle); return true;}
      for (int i = 0; i < count; i++) {
        // A single shot is exactly the look it was aimed along; more are jittered around it.
        double yaw = count == 1 ? 0 : (ctx.rng().nextDouble() - 0.5) * spread * 2;
        double pitch = count == 1 ? 0 : (ctx.rng().nextDouble() - 0.5) * spread;
        Vec3 look = Vec3.fromYawPitch(activator.yaw() + yaw, activator.pitch() + pitch);
        // From the mount: aimed from the muzzle at the point the look meets.
        if (from != From.RIDER)
          ctx.effects()
              .projectile(kind, activator, muzzle,
                  aimFrom(muzzle, sightPoint(ctx, eyes, look), look), damage, puff);
        else
          // From the rider: a block ahead of the eyes, along the look.
          ctx.effects().projectile(kind, activator, eyes.add(look), look.scale(speed), damage, puff);
      }
      Vec3 tell = from == From.RIDER ? eyes : muzzle;
      sound.ifPresent(
          s ->
              ctx.effects()
                  .sound(
                      s,
                      tell,
                      1.0f,
                      0.8f + (float) ctx.rng().nextDouble() * 0.4f));
      puff.ifPresent(p -> ctx.effects().particles(p, tell, 7, 0.1, 0.05));
      return true;
    }

    /**
     * Shots spaced evenly round a circle about the muzzle, at a random starting angle, each fired
     * outward and slightly up.
     */
    private void fireRing(AbilityContext ctx, EntityRef activator, Vec3 aim) {
      double step = 360.0 / count;
      // A random start within one step turns each ring differently. Count 12 puts shots 30 degrees
      // apart.
      double offset = ctx.rng().nextDouble() * step;
      double radius = ctx.mount().width() / 2.0 + 0.3;
      // Launched at seven tenths of the mount's height.
      Vec3 nest = new Vec3(aim.x(), ctx.mount().position().y() + ctx.mount().height() * 0.7, aim.z());
      for (int i = 0; i < count; i++) {
        Vec3 from = Vec3.fromYawPitch(offset + i * step, 0);
        ctx.effects()
            .projectile(kind, activator, nest.add(from.scale(radius)),
                Vec3.fromYawPitch(offset + i * step, -8).scale(speed), damage, puff);
      }
      sound.ifPresent(
          s ->
              ctx.effects()
                  .sound(
                      s,
                      aim,
                      1.0f,
                      0.8f + (float) ctx.rng().nextDouble() * 0.4f));
      puff.ifPresent(p -> ctx.effects().particles(p, aim, 16, ctx.mount().width() * 0.5, 0.1));
    }

    /** Where the look first meets a blocking block or an entity, within {@link #AIM_DISTANCE}. */
    static Vec3 sightPoint(AbilityContext ctx, Vec3 eyes, Vec3 look) {
      return sightPoint(ctx, eyes, look, AIM_DISTANCE);
    }

    /** Where the look first meets a blocking block or an entity, or its end at {@code distance}. */
    static Vec3 sightPoint(AbilityContext ctx, Vec3 eyes, Vec3 look, double distance) {
      return sight(ctx, eyes, look, distance).point;
    }

    /** The entity the look meets first, if no blocking block comes before it. */
    static java.util.Optional<EntityRef> sightTarget(AbilityContext ctx, Vec3 eyes, Vec3 look, double distance) {
      return sight(ctx, eyes, look, distance).entity;
    }

    /** Where the look stopped, and the entity it stopped on, if any. */
    private record Sight(Vec3 point, java.util.Optional<EntityRef> entity) {}

    private static Sight sight(
        AbilityContext ctx, Vec3 eyes, Vec3 look, double distance) {
      // One query around the ray's midpoint covers every entity the ray could touch.
      double reach = distance / 2.0;
      var candidates =
          ctx.world().entitiesNear(eyes.add(look.scale(reach)), reach + 4.0, e -> notRider(ctx, e));
      for (double d = SIGHT_STEP; d < distance; d += SIGHT_STEP) {
        var point = eyes.add(look.scale(d));
        // At each step the block is tested before the entities. An entity standing inside the
        // block the step reaches is not returned.
        if (stopsSight(ctx.world().blockAt(BlockPos3.containing(point)))) return new Sight(point, java.util.Optional.empty());
        for (var entity : candidates) if (Geometry.contains(entity, point)) return new Sight(point, java.util.Optional.of(entity));
      }
      // The loop runs while d < distance, so the end point itself is never tested. Nothing met
      // returns that end point with no entity.
      return new Sight(eyes.add(look.scale(distance)), java.util.Optional.empty());
    }

    static boolean stopsSight(BlockKind block) {
      // Only these kinds end a sight line. Everything else, water included, is looked through.
      return block == BlockKind.SOLID
          || block == BlockKind.SAND
          || block == BlockKind.SNOW
          || block == BlockKind.CACTUS;
    }

    /**
     * The launch velocity from {@code muzzle} that reaches {@code target}: the straight line to it,
     * raised by the drop the projectile's gravity and drag give over that flight.
     */
    private Vec3 aimFrom(Vec3 muzzle, Vec3 target, Vec3 look) {
      Vec3 to = target.subtract(muzzle);
      // A target behind the muzzle: just fire along the look.
      if (to.dot(look) <= 0) return look.scale(speed);
      double total = to.length();
      double covered = 0.0, velocity = speed, drop = 0.0, sink = 0.0;
      // Steps the flight along the straight line. Each tick covers the current speed, and only the
      // fraction still needed on the last tick. The drop gathers the downward speed, which drag
      // slows and gravity adds to. With drag 1, gravity 0.05, speed 1.5 and a target 3 away, the
      // first tick covers 1.5 and drops nothing, and the second covers the rest and drops 0.05.
      // The aim is raised by 0.05.
      for (int t = 0; t < MAX_AIM_TICKS; t++) {
        double f = Math.min(1.0, (total - covered) / velocity);
        covered += velocity * f;
        drop += sink * f;
        velocity *= kind.drag();
        sink = sink * kind.drag() + kind.gravity();
        if (covered >= total) break;
      }
      // The raised line is normalized and scaled back to speed, so the launch speed is the
      // configured one whatever the drop. Flights longer than MAX_AIM_TICKS stop adding drop at
      // the cap.
      return to.add(0, drop, 0).normalize().scale(speed);
    }

    @Override
    public int activeTicks() {
      return 10;
    }
  }

  /**
   * Calls lightning down on the ground where the activator looks, hurting and igniting what is around
   * it and in sight.
   */
  static final class CallLightning implements Ability {

    private static final int GROUND_SEARCH = 32;

    /** Sparks per block of radius. */
    private static final double SPARKS_PER_BLOCK = 10.0;

    private final double range;
    private final double radius;
    private final float damage;
    private final float fireSeconds;

    CallLightning(double range, double radius, float damage, float fireSeconds) {
      this.range = range;
      this.radius = radius;
      this.damage = damage;
      this.fireSeconds = fireSeconds;
    }

    static CallLightning parse(JsonObjectReader p) {
      return new CallLightning(
          p.number("range", 32.0, 4.0, 64.0),
          p.number("radius", 4.0, 0.5, 8.0),
          (float) p.number("damage", 8.0, 0.0, 100.0),
          (float) p.number("fire_seconds", 3.0, 0.0, 30.0));
    }

    private static final float STRIKE_SHAKE = 0.4f;

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      Vec3 look = Vec3.fromYawPitch(activator.yaw(), activator.pitch());
      // The bolt falls where the look stops, dropped to the ground below
      Vec3 reach = Shoot.sightPoint(ctx, activator.eyePosition(), look, range);
      Vec3 struck = ground(ctx, reach);
      ctx.effects().lightning(struck);
      // More sparks for a wider radius.
      int sparks = (int) Math.ceil(radius * SPARKS_PER_BLOCK);
      ctx.effects().particles(Id.of("minecraft", "electric_spark"), struck.add(0, 0.5, 0), sparks, radius * 0.5, 0.3);
      ctx.effects().particles(Impact.EXPLOSION, struck.add(0, 0.3, 0), 1, 0, 0);
      // Sight is measured from a block above the strike, so the ground it landed on does not block
      // it.
      Vec3 above = struck.add(0, 1, 0);
      for (EntityRef t :
          ctx.world()
              .entitiesNear(
                  struck,
                  radius,
                  e -> notRider(ctx, e) && ActiveAbilities.inSight(ctx, above, e))) {
        // With no damage, nothing is hurt and nothing is ignited.
        if (damage <= 0) continue;
        if (!ctx.effects().damage(t, damage, DamageKind.MAGIC, java.util.Optional.of(activator))) continue;
        // Fire follows only damage that landed.
        if (fireSeconds > 0) ctx.effects().ignite(t, fireSeconds);
      }
      return true;
    }

    /**
     * The top of the first blocking block, still water or still lava found searching down from
     * {@code from}, or {@code from} itself if none is found.
     */
    static Vec3 ground(AbilityContext ctx, Vec3 from) {
      BlockPos3 at = BlockPos3.containing(from);
      for (int i = 0; i <= GROUND_SEARCH; i++) {
        var block = ctx.world().blockAt(at);
        // Only still water and still lava stop the search. Flowing water and lava are passed
        // through. A sight point stopped inside a wall is itself a blocking block, so the bolt
        // lands on top of that block.
        if (Shoot.stopsSight(block) || block == BlockKind.WATER_SOURCE || block == BlockKind.LAVA_SOURCE)
          return new Vec3(from.x(), at.y() + 1.0, from.z());
        at = at.below();
      }
      return from; // no ground within the search
    }

    @Override
    public int activeTicks() {
      return 20;
    }

    @Override
    public float cameraShake(int ticksLeft) {
      return Impact.kick(STRIKE_SHAKE, activeTicks() - ticksLeft, 10.0);
    }
  }

  /**
   * Lashes out at the entity the activator looks at: hurts it, pulls it toward the mount and can hold
   * it in place, drawing a coloured line from the mouth when one is set. Fails when the look meets no
   * entity, or meets a player with PvP off.
   */
  static final class TongueLash implements Ability {

    private static final int TONGUE_RGB = 0xE0707E;

    private final double range;
    private final float damage;
    private final double pull;
    private final int ensnareTicks;
    private final java.util.OptionalInt lineColor;
    private final Optional<Id> sound;
    private final StrikePayload payload;

    TongueLash(
        double range, float damage, double pull, int ensnareTicks,
        java.util.OptionalInt lineColor, Optional<Id> sound, StrikePayload payload) {
      this.range = range;
      this.damage = damage;
      this.pull = pull;
      this.ensnareTicks = ensnareTicks;
      this.lineColor = lineColor;
      this.sound = sound;
      this.payload = payload;
    }

    static TongueLash parse(JsonObjectReader p) {
      return parse(p, 10.0, 3.0, 1.6, 0, java.util.OptionalInt.of(TONGUE_RGB), "entity.frog.tongue");
    }

    /** A short pincer grab: no line, a small pull, and the target held in place. */
    static TongueLash pincer(JsonObjectReader p) {
      return parse(p, 4.0, 4.0, 0.4, 40, java.util.OptionalInt.empty(), "entity.evoker_fangs.attack");
    }

    private static TongueLash parse(
        JsonObjectReader p, double range, double damage, double pull, int ensnare,
        java.util.OptionalInt defaultColor, String defaultSound) {
      var color = AbilityParams.color(p, "line_color");
      return new TongueLash(
          p.number("range", range, 2.0, 24.0),
          (float) p.number("damage", damage, 0.0, 100.0),
          p.number("pull", pull, 0.0, 4.0),
          p.integer("ensnare_ticks", ensnare, 0, 200),
          // An authored colour wins over the preset's.
          color.isPresent() ? color : defaultColor,
          p.optionalId("sound", "minecraft").or(() -> Optional.of(Id.of("minecraft", defaultSound))),
          gripPayload(p));
    }

    /** The strike payload, which may not call lightning: a grab has no ground spot for it. */
    private static StrikePayload gripPayload(JsonObjectReader p) {
      if (p.has("lightning"))
        throw p.error("lightning", "a grab lands on no spot of ground for a bolt to fall on");
      return StrikePayload.parse(p);
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      Vec3 look = Vec3.fromYawPitch(activator.yaw(), activator.pitch());
      // What the look meets first; players only when PvP is allowed.
      var caught = Shoot.sightTarget(ctx, activator.eyePosition(), look, range).filter(e -> !e.isPlayer() || ctx.rules().allowPvp());
      if (caught.isEmpty()) return false;
      EntityRef target = caught.get();
      Vec3 mouth = Geometry.mouth(ctx.mount());
      Vec3 middle = target.position().add(0, target.height() * 0.5, 0);
      Vec3 span = middle.subtract(mouth);
      double length = span.length();
      // A coloured line of motes from the mouth to the target.
      if (lineColor.isPresent())
        for (double d = 0; d < length; d += 0.5)
          ctx.effects().tintedParticles(lineColor.getAsInt(), mouth.add(span.scale(d / length)), 1, 0.02);
      sound.ifPresent(s -> ctx.effects().sound(s, mouth, 1.0f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f));
      // With no damage the payload always lands.
      boolean struck = damage <= 0 || ctx.effects().damage(target, damage, DamageKind.MOB_ATTACK, Optional.of(activator));
      if (struck) {
        payload.onStruck(ctx, target);
        payload.onImpact(ctx, middle, target.width());
      }
      // Pull and ensnare apply even when the damage did not land.
      if (pull > 0) ctx.effects().yank(target, Geometry.pullToward(ctx.mount().position(), target, pull));
      if (ensnareTicks > 0) ctx.effects().ensnare(target, ensnareTicks, ctx.rules().allowPvp());
      return true;
    }

    @Override
    public int activeTicks() {
      return 12;
    }
  }

  /**
   * Curls up: while active the mount holds still and takes only a share of incoming damage, and its
   * riders get Resistance, refreshed as it goes.
   */
  static final class ShellRetreat implements Ability {

    /** How often the riders' Resistance is refreshed. */
    private static final int REFRESH_TICKS = 20;

    private final int duration;
    private final float damageMultiplier;
    private final int riderResistance;

    ShellRetreat(int duration, float damageMultiplier, int riderResistance) {
      this.duration = duration;
      this.damageMultiplier = damageMultiplier;
      this.riderResistance = riderResistance;
    }

    static ShellRetreat parse(JsonObjectReader p) {
      return new ShellRetreat(
          p.integer("duration_ticks", 100, 20, 600),
          (float) p.number("damage_multiplier", 0.10, 0.0, 1.0),
          p.integer("rider_resistance", 2, 0, 4));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (!ctx.mount().isClientSide()) {
        ctx.effects().sound(Id.of("minecraft", "entity.shulker.close"), ctx.mount().position(), 1.0f, 0.7f);
        shelter(ctx);
      }
      return true;
    }

    @Override
    public int activeTicks() {
      return duration;
    }

    /** The mount holds still for the whole curl. */
    @Override
    public boolean holdsMount(int ticksLeft) {
      return true;
    }

    /** Only damage taken while active is reduced. */
    @Override
    public float modifyIncomingDamage(AbilityContext ctx, DamageKind kind, float amount, boolean active) {
      // With the default multiplier 0.10, a hit of 10 becomes 1. Hits taken while the ability is
      // not active are untouched.
      return active ? amount * damageMultiplier : amount;
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      if (ctx.mount().isClientSide()) return;
      // ticksLeft 0 is also a multiple of REFRESH_TICKS. The else keeps the last tick to the open
      // sound, with no final refresh.
      if (ticksLeft == 0) {
        ctx.effects().sound(Id.of("minecraft", "entity.shulker.open"), ctx.mount().position(), 1.0f, 0.8f);
      } else if (ticksLeft % REFRESH_TICKS == 0) shelter(ctx);
    }

    /** Resistance for every rider, lasting a little longer than the refresh interval. */
    private void shelter(AbilityContext ctx) {
      // 30 ticks outlasts the 20-tick refresh, so Resistance never lapses between refreshes. This
      // duration is not passed through effectTicks, unlike the pulse and breath effects.
      for (var rider : ctx.mount().riders()) ctx.effects().applyEffect(rider, EffectKind.RESISTANCE, 30, riderResistance);
    }
  }

  /**
   * Snatches a small non-player entity in the look's cone while airborne and carries it off, biting it
   * and healing the mount when the bite lands.
   */
  static final class Snatch implements Ability {

    private final double range;
    private final double halfAngle;
    private final float damage;
    private final int carryTicks;
    private final double maxWidth;
    private final double maxHeight;
    private final double throwSpeed;
    private final float heal;
    private final java.util.Optional<Id> sound;

    Snatch(
        double range, double halfAngle, float damage, int carryTicks, double maxWidth,
        double maxHeight, double throwSpeed, float heal, Optional<Id> sound) {
      this.range = range;
      this.halfAngle = halfAngle;
      this.damage = damage;
      this.carryTicks = carryTicks;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.throwSpeed = throwSpeed;
      this.heal = heal;
      this.sound = sound;
    }

    static Snatch parse(JsonObjectReader p) {
      return new Snatch(
          p.number("range", 6.0, 2.0, 16.0),
          p.number("half_angle", 35.0, 5.0, 90.0),
          (float) p.number("damage", 3.0, 0.0, 100.0),
          p.integer("carry_ticks", 60, 10, 200),
          p.number("max_width", 1.0, 0.2, 4.0),
          p.number("max_height", 2.0, 0.2, 4.0),
          p.number("throw", 0.0, 0.0, 3.0),
          (float) p.number("heal", 0.0, 0.0, 40.0),
          soundOrNone(p, GRAB));
    }

    /** Whether the target is small enough to carry. */
    boolean fits(EntityRef target) {
      // The small tolerance lets a target exactly at the limit fit despite floating-point error.
      return target.width() <= maxWidth + 1.0e-6 && target.height() <= maxHeight + 1.0e-6;
    }

    /** Non-player entities that fit, in sight in the cone along {@code look}, best aimed first. */
    List<EntityRef> candidates(AbilityContext ctx, Vec3 eyes, Vec3 look) {
      // Players are never candidates.
      return ActiveAbilities.aimedAt(ctx, eyes, look, range, halfAngle, e -> !e.isPlayer() && fits(e));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      // Only in the air.
      if (!ctx.mode().isAirborne()) return false;
      if (ctx.mount().isClientSide()) return true;
      Vec3 eyes = activator.eyePosition();
      EntityRef struck = null;
      // The first candidate that can be carried.
      for (var target :
          candidates(ctx, eyes, Vec3.fromYawPitch(activator.yaw(), activator.pitch())))
        if (ctx.effects().carry(target, carryTicks, throwSpeed)) {
          struck = target;
          break;
        }
      if (struck == null) return false;
      var mid = struck.position().add(0, struck.height() * 0.5, 0);
      sound.ifPresent(s -> ctx.effects().sound(s, mid, 1.0f, 1.1f + (float) ctx.rng().nextDouble() * 0.2f));
      ctx.effects().particles(SNAP, mid, 1, 0, 0);
      // A zero damage never bites, so it never heals.
      boolean bitten = damage > 0 && ctx.effects().damage(struck, damage, DamageKind.MOB_ATTACK, Optional.of(activator));
      // Only a bite that lands heals the mount.
      if (bitten && heal > 0) ctx.mount().heal(heal);
      return true;
    }

    @Override
    public int activeTicks() {
      return carryTicks;
    }

    private static final Id GRAB = Id.of("minecraft", "entity.phantom.bite");

    private static final Id SNAP = Id.of("minecraft", "sweep_attack");
  }

  /**
   * Teleports the mount forward along its facing to the furthest spot with room for it, stopping at
   * the first blocked one; fails for less than a block and a half.
   */
  static final class Blink implements Ability {

    private final double distance;

    Blink(double distance) {
      this.distance = distance;
    }

    static Blink parse(JsonObjectReader p) {
      return new Blink(p.number("distance", 8.0, 1.0, 24.0));
    }

    @Override
    public boolean onActivate(AbilityContext ctx, EntityRef activator) {
      if (ctx.mount().isClientSide()) return true;
      Vec3 start = ctx.mount().position();
      Vec3 forward = Vec3.fromYawPitch(ctx.mount().yaw(), 0);
      // The room checked is the mount's height plus 1.8.
      double w = ctx.mount().width(), h = ctx.mount().height() + 1.8;
      Vec3 dest = null;
      // Walk forward in half-block steps until there is no room for the mount.
      for (double d = 0.5; d <= distance; d += 0.5) {
        Vec3 at = start.add(forward.scale(d));
        // The walk stops at the first blocked step, so the mount never passes through a wall to
        // open ground behind it.
        if (!ctx.world().isSpaceFreeForMount(at, w, h)) break;
        dest = at;
      }
      // Less than a block and a half of clear room fails the blink, and nothing is spent on
      // effects.
      if (dest == null || dest.subtract(start).length() < 1.5) return false;
      // A teleport that fails plays no sound and shows no particles.
      if (!ctx.effects().teleportMount(dest)) return false;
      double mid = ctx.mount().height() * 0.5;
      ctx.effects().sound(WARP, start, 1.0f, 1.1f + (float) ctx.rng().nextDouble() * 0.2f);
      ctx.effects().sound(WARP, dest, 1.0f, 1.3f + (float) ctx.rng().nextDouble() * 0.2f);
      ctx.effects().particles(PORTAL, start.add(0, mid, 0), 40, w * 0.6, 0.3);
      ctx.effects().particles(ARRIVAL, dest.add(0, mid, 0), 30, w * 0.5, 0.05);
      // A streak along the path.
      double span = dest.subtract(start).length();
      // A streak particle every block along the path.
      for (double d = 0.0; d <= span; d += 1.0) ctx.effects().particles(STREAK, start.add(forward.scale(d)).add(0, mid, 0), 2, 0.15, 0.0);
      return true;
    }

    private static final Id WARP = Id.of("minecraft", "entity.enderman.teleport");
    private static final Id PORTAL = Id.of("minecraft", "portal");
    private static final Id ARRIVAL = Id.of("minecraft", "reverse_portal");
    private static final Id STREAK = Id.of("minecraft", "end_rod");

    @Override
    public int activeTicks() {
      return 10;
    }
  }

  /**
   * Rebirth on death: an adult mount is held in place through a swirl of fire, a burst, and its body
   * growing back with a small overshoot.
   */
  static final class Rebirth implements Ability {

    /** Length of the whole rebirth, in ticks. */
    static final int HATCH_TICKS = 50;

    /** The tick the burst comes at. */
    static final double BURST_AT = 30;

    /** Ticks the body takes to grow back after the burst. */
    static final double POP_TICKS = 6.0;

    /** The body's scale right at the burst. */
    static final double POP_FROM = 0.35;

    /** How far past full size the body grows before settling. */
    static final double POP_OVERSHOOT = 0.15;

    /** Arms of fire in the swirl. */
    private static final int ARMS = 3;

    private static final double SWIRL_FROM = 1.5; // swirl radius at the start, blocks
    private static final double SWIRL_TO = 0.35; // swirl radius at the burst
    private static final double SWIRL_TURN = 0.55; // radians per tick
    private static final float RUMBLE_FROM = 0.15f; // camera shake at the start, rising to the burst
    private static final float RUMBLE_TO = 0.75f;
    private static final float BLAST = 1.8f; // camera shake right after the burst, fading over BLAST_FADE ticks
    private static final double BLAST_FADE = 14.0;

    private static final Id FLAME = Id.of("minecraft", "flame");

    private static final Id SMALL_FLAME = Id.of("minecraft", "small_flame");

    private static final Id LAVA = Id.of("minecraft", "lava");

    private static final Id TOTEM = Id.of("minecraft", "totem_of_undying");

    private static final Id END_ROD = Id.of("minecraft", "end_rod");

    private static final Id FIREWORK = Id.of("minecraft", "firework");

    private static final Id EXPLOSION = Id.of("minecraft", "explosion");

    static Rebirth parse(JsonObjectReader p) {
      return new Rebirth();
    }

    @Override
    public boolean onDeath(AbilityContext ctx) {
      // Only an adult mount, and only the server, rebirths.
      if (ctx.mount().isClientSide() || ctx.mount().isBaby()) return false;
      return true;
    }

    @Override
    public int activeTicks() {
      return HATCH_TICKS;
    }

    /** Ticks since the rebirth began; fractional ticks left give a fractional answer. */
    static double elapsed(double ticksLeft) {
      // ticksLeft 49 is tick 0 and ticksLeft 0 is tick 49. bodyScale passes fractional ticks, so
      // its scale moves smoothly between ticks.
      return HATCH_TICKS - 1.0 - ticksLeft;
    }

    /** The mount is held still for the whole rebirth. */
    @Override
    public boolean holdsMount(int ticksLeft) {
      return true;
    }

    @Override
    public float cameraShake(int ticksLeft) {
      double t = elapsed(ticksLeft);
      if (t < BURST_AT) {
        // The rumble rises with the square of the progress to the burst. At tick 15, u is 0.5 and
        // the shake is 0.15 + 0.6 × 0.25 = 0.3.
        double u = Math.max(0.0, t) / BURST_AT;
        return (float) (RUMBLE_FROM + (RUMBLE_TO - RUMBLE_FROM) * u * u);
      }
      // After the burst the shake falls from BLAST with the 1.5 power of what remains. At tick 37,
      // over is 0.5 and the shake is about 0.64. It is 0 from tick 44.
      double over = Math.max(0.0, 1.0 - (t - BURST_AT) / BLAST_FADE);
      return (float) (BLAST * Math.pow(over, 1.5));
    }

    /**
     * The body's scale: hidden until the burst, then growing from {@link #POP_FROM} past full size by
     * {@link #POP_OVERSHOOT} and settling back to full over {@link #POP_TICKS}.
     */
    @Override
    public double bodyScale(double ticksLeft) {
      double t = elapsed(ticksLeft);
      if (t < BURST_AT) return 0.0;
      // u runs from 0 at the burst to 1 after POP_TICKS. The first 60% grows from 0.35 to 1.15,
      // and the rest settles back to 1.0. At tick 33, u is 0.5 and the scale is about 1.09.
      double u = (t - BURST_AT) / POP_TICKS;
      if (u >= 1.0) return 1.0;
      double grow = 0.6;
      // The growth takes the first 60% of POP_TICKS, and the settle back to full takes the rest.
      if (u < grow) return POP_FROM + (1.0 + POP_OVERSHOOT - POP_FROM) * smooth(u / grow);
      return 1.0 + POP_OVERSHOOT * (1.0 - smooth((u - grow) / (1.0 - grow)));
    }

    /** Smoothstep on [0, 1]. */
    private static double smooth(double u) {
      double v = Math.max(0.0, Math.min(1.0, u));
      // Smoothstep: 0 at 0, 1 at 1, with a flat slope at both ends.
      return v * v * (3.0 - 2.0 * v);
    }

    @Override
    public void onActiveTick(AbilityContext ctx, int ticksLeft) {
      if (ctx.mount().isClientSide()) return;
      // Rounded, so the whole-tick tests below match exactly.
      int tick = (int) Math.round(elapsed(ticksLeft));
      var at = ctx.mount().position();
      var fx = ctx.effects();
      java.util.OptionalInt tint = ctx.mount().particleTint();
      if (tick == 0) {
        fx.sound(Id.of("minecraft", "block.respawn_anchor.charge"), at, 1.0f, 0.7f);
        fx.sound(Id.of("minecraft", "item.firecharge.use"), at, 1.0f, 0.6f);
      } else if (tick == 15) fx.sound(Id.of("minecraft", "block.respawn_anchor.charge"), at, 1.0f, 1.1f);
      if (tick < BURST_AT) {
        tremble(ctx, fx, at, tick, tint);
        return;
      }
      // Fires once, on the tick equal to BURST_AT. Earlier ticks return after the tremble and
      // later ones never reach here.
      if (tick == BURST_AT) {
        detonate(fx, at, tint);
        return;
      }
      // Embers and the odd spark of lava after the burst, thinning out.
      double faded = (tick - BURST_AT) / 20.0;
      if (ctx.rng().chance(1.0 - faded)) fx.particleJet(SMALL_FLAME, at.add(0, 0.3, 0), new Vec3(0, 0.08, 0), 2, 0.5, 0.02);
      if (ctx.rng().chance(0.30 * (1.0 - faded))) fx.particles(LAVA, at, 1, 0.4, 0);
    }

    /** Arms of fire circling the mount, drawing inward and thickening toward the burst. */
    private static void tremble(AbilityContext ctx, EffectSink fx, Vec3 at, int tick, java.util.OptionalInt tint) {
      double t = tick / BURST_AT;
      // The swirl closes from 1.5 to 0.35 blocks as the burst nears.
      double radius = SWIRL_FROM + (SWIRL_TO - SWIRL_FROM) * t;
      // One particle per arm at the start, four just before the burst.
      int perArm = 1 + (int) Math.round(3 * t);
      for (int arm = 0; arm < ARMS; arm++) {
        // Three arms 120 degrees apart, turning 0.55 radians a tick.
        double a = tick * SWIRL_TURN + arm * 2 * Math.PI / ARMS;
        var out = new Vec3(Math.cos(a), 0, Math.sin(a));
        var tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
        var point = at.add(out.scale(radius)).add(0, 0.1, 0);
        // Along the swirl, a little inward and rising.
        fx.particleJet(FLAME, point, tangent.scale(0.12).add(out.scale(-0.03)).add(0, 0.10 + 0.08 * t, 0), perArm, 0.05, 0.02);
        // The mount's own tint among the flames.
        tint.ifPresent(rgb -> fx.tintedParticles(rgb, point.add(0, 0.3 + t, 0), 1, 0.05));
      }
      // The lava chance rises from 0.25 to 0.75 toward the burst.
      if (ctx.rng().chance(0.25 + 0.5 * t)) fx.particles(LAVA, at, 1, 0.3, 0);
    }

    /** The burst: totem, flames, end rods, fireworks, explosion and lava together, with their sounds. */
    private static void detonate(EffectSink fx, Vec3 at, java.util.OptionalInt tint) {
      var burst = at.add(0, 0.8, 0);
      fx.particleJet(TOTEM, burst, new Vec3(0, 0.3, 0), 40, 0.30, 0.35);
      for (int ray = 0; ray < 24; ray++) {
        // Twenty-four rays 15 degrees apart, thrown outward and barely up.
        double a = ray * 2 * Math.PI / 24;
        var shell = new Vec3(Math.cos(a) * 0.35, 0.04, Math.sin(a) * 0.35);
        fx.particleJet(FLAME, at.add(0, 0.2, 0), shell, 2, 0.05, 0.03);
      }
      fx.particleJet(END_ROD, burst, Vec3.ZERO, 30, 0.20, 0.25);
      fx.particleJet(FIREWORK, burst, new Vec3(0, 0.1, 0), 30, 0.20, 0.30);
      fx.particles(EXPLOSION, burst, 2, 0.4, 0);
      fx.particles(LAVA, at, 12, 0.6, 0);
      tint.ifPresent(rgb -> fx.tintedParticles(rgb, burst, 30, 0.8));
      fx.sound(Id.of("minecraft", "item.totem.use"), at, 1.0f, 1.0f);
      fx.sound(Id.of("minecraft", "entity.blaze.shoot"), at, 1.0f, 0.7f);
      fx.sound(Id.of("minecraft", "entity.firework_rocket.large_blast"), at, 1.0f, 0.9f);
      fx.sound(Id.of("minecraft", "entity.generic.explode"), at, 0.6f, 1.4f);
    }

    @Override
    public boolean hastened() {
      return false;
    }
  }
}
