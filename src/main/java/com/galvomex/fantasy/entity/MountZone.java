/*
 * Runs a stationary area entity left by a beast. leave first removes earlier zones of the same
 * mount within 64 blocks, then copies the Zone's shape into synced fields, keeps the behaviour,
 * mount and owner in plain fields, and spawns the entity. On the server each tick compares the
 * age, which is world time minus DATA_BORN, with the zone's lifetime; on pulse ticks dose gives
 * effects to allies, and damage plus effects to foes, inside the area. On the client draw scatters
 * inside and rim particles from a cached shape.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.Zone;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_6025;

/**
 * A lingering area a beast leaves behind. On each pulse it gives effects to
 * allies and, to foes, damage and effects, until its lifetime runs out.
 *
 * <p>The shape is synced to the client, which draws the area from it. Nothing
 * is saved; a zone without its {@link Zone} removes itself.
 */
public class MountZone extends class_1297 {

    /**
     * Synced entries that shape() reads on both sides; leave writes them once and any change
     * clears the client draw cache.
     */
    private static final class_2940<Float> DATA_RADIUS = class_2945.method_12791(MountZone.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_LIFETIME = class_2945.method_12791(MountZone.class, class_2943.field_13327);
    private static final class_2940<String> DATA_PARTICLE = class_2945.method_12791(MountZone.class, class_2943.field_13326);
    /**
     * An empty string means no ring particle; shape() turns it back into an empty Optional.
     */
    private static final class_2940<String> DATA_RING = class_2945.method_12791(MountZone.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_TINT = class_2945.method_12791(MountZone.class, class_2943.field_13327);
    /**
     * World time when the zone was left; age() counts from it.
     */
    private static final class_2940<Long> DATA_BORN = class_2945.method_12791(MountZone.class, class_2943.field_39965);

    /** How far around the mount earlier zones of the same mount are looked for and removed. */
    private static final double OWN_ZONE_REACH = 64.0;
    /**
     * Inside motes are drawn on ticks where field_6012 is a multiple of 2, rim particles on
     * multiples of 4.
     */
    private static final int MOTE_TICKS = 2;
    private static final int RIM_TICKS = 4;

    /**
     * The zone's behaviour. Null until {@link #leave} sets it, so entities
     * created any other way simply vanish on their first server tick.
     */
    private Zone zone;
    /**
     * Kept as a UUID so leave can find this mount's earlier zones by matching it.
     */
    private UUID mountId;
    private class_1297 mount;
    /** The owner that was riding when the zone was left. */
    private class_1297 owner;
    /**
     * Lets isAlly and belongsToOwner recognise the owner and the owner's creatures by UUID.
     */
    private UUID ownerId;
    /** Client-only cache of the drawn shape; null means the next frame rebuilds it. */
    private Zone.Shape drawnShape;
    /**
     * Resolved particle options for the two layers; a null layer is not drawn.
     */
    private class_2394 drawnInside;
    private class_2394 drawnRim;

    public MountZone(final class_1299<? extends MountZone> type, final class_1937 level) {
        super(type, level);
        this.field_5960 = true;
    }

    /** Drops a fresh zone at {@code centre} for the beast. */
    static void leave(final class_3218 level, final FantasyBeast mount, final class_1297 owner,
            final Zone zone, final class_243 centre) {
        // Replace any earlier zone of this mount.
        for (final MountZone old : level.method_8390(MountZone.class,
                mount.method_5829().method_1014(OWN_ZONE_REACH),
                z -> mount.method_5667().equals(z.mountId))) old.method_31472();
        // Earlier zones are already removed here, so a null result leaves the mount with no zone
        // at all.
        final MountZone entity = ModEntities.ZONE.get().method_5883(level, class_3730.field_16461);
        if (entity == null) return;
        entity.zone = zone;
        entity.mount = mount;
        entity.mountId = mount.method_5667();
        entity.owner = owner;
        entity.ownerId = owner.method_5667();
        final Zone.Shape shape = zone.shape();
        entity.field_6011.method_12778(DATA_RADIUS, (float) shape.radius());
        entity.field_6011.method_12778(DATA_LIFETIME, shape.lifetimeTicks());
        entity.field_6011.method_12778(DATA_PARTICLE, shape.particle().toString());
        // A missing ring is stored as an empty string, since the synced entry holds a String.
        entity.field_6011.method_12778(DATA_RING, shape.ringParticle().map(Id::toString).orElse(""));
        entity.field_6011.method_12778(DATA_TINT, shape.tint().orElse(-1));
        // Written before spawning, so age counts from the moment of leaving.
        entity.field_6011.method_12778(DATA_BORN, level.method_75260());
        entity.method_5814(centre.field_1352, centre.field_1351, centre.field_1350);
        level.method_8649(entity);
    }

    /**
     * Defaults in force until leave writes real values; an empty ring and a tint of -1 mean none.
     */
    protected void method_5693(final class_2945.class_9222 builder) {
        builder.method_56912(DATA_RADIUS, 1.0f);
        builder.method_56912(DATA_LIFETIME, 1);
        builder.method_56912(DATA_PARTICLE, "minecraft:happy_villager");
        builder.method_56912(DATA_RING, "");
        builder.method_56912(DATA_TINT, -1);
        builder.method_56912(DATA_BORN, 0L);
    }

    protected void method_5749(final class_11368 input) {
        // Not persisted.
    }

    protected void method_5652(final class_11372 output) {
        // Not persisted.
    }

    @Override
    public boolean method_64397(final class_3218 level, final class_1282 source, final float amount) {
        // Refuses every damage source and amount.
        return false;
    }

    @Override
    public void method_5674(final class_2940<?> key) {
        super.method_5674(key);
        // Only drawnShape needs clearing: draw() rebuilds drawnInside and drawnRim together with
        // it.
        this.drawnShape = null;
    }

    public boolean method_31746() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    public boolean method_5732() {
        return false;
    }

    public boolean method_5810() {
        return false;
    }

    /**
     * A current time earlier than the birth time gives 0, and a gap beyond int range saturates
     * instead of wrapping.
     */
    public int age() {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                this.method_73183().method_75260() - this.field_6011.method_12789(DATA_BORN)));
    }

    public Zone.Shape shape() {
        final int tint = this.field_6011.method_12789(DATA_TINT);
        final String ring = this.field_6011.method_12789(DATA_RING);
        // Clamps the synced values: radius at least 0.5 and lifetime at least 1. A bad particle id
        // falls back to minecraft:happy_villager, an empty or unparsable ring becomes none, and a
        // negative tint becomes none.
        return new Zone.Shape(Math.max(0.5f, this.field_6011.method_12789(DATA_RADIUS)),
                Math.max(1, this.field_6011.method_12789(DATA_LIFETIME)),
                parse(this.field_6011.method_12789(DATA_PARTICLE)).orElse(Id.of("minecraft", "happy_villager")),
                ring.isEmpty() ? Optional.empty() : parse(ring),
                tint < 0 ? OptionalInt.empty() : OptionalInt.of(tint));
    }

    /**
     * Turns a parse failure into an empty Optional so the caller can choose a fallback.
     */
    private static Optional<Id> parse(final String id) {
        try {
            return Optional.of(Id.parse(id));
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (this.method_73183() instanceof class_3218 server) this.serverTick(server);
        else this.draw();
    }

    /** Pulses while the zone lives; removes it once its lifetime is over or it has no zone. */
    private void serverTick(final class_3218 level) {
        final int age = this.age();
        // The lifetime is read from the zone, not from the synced field.
        if (this.zone == null || age >= this.zone.shape().lifetimeTicks()) {
            this.method_31472();
            return;
        }
        // The zone decides which ages pulse; the ticks in between do nothing.
        if (this.zone.pulsesAt(age)) this.dose(level);
    }

    private void dose(final class_3218 level) {
        // The box reaches two blocks past the radius, 1.5 below and 3.5 above the centre. It only
        // narrows the search; reaches() decides who is inside.
        final double reach = this.zone.radius() + 2.0;
        final class_238 area = new class_238(this.method_23317() - reach, this.method_23318() - 1.5,
                this.method_23321() - reach, this.method_23317() + reach,
                this.method_23318() + 3.5, this.method_23321() + reach);
        final Vec3 centre = EntityView.toCore(this.method_73189());
        // Act as the live owner; fall back to the mount.
        final class_1297 actor = this.owner != null && this.owner.method_5805() ? this.owner : this.mount;
        final class_1282 source = this.damageSource();
        // Set when a pulse did something worth a sound: any ally effect given, or a foe hit by a
        // zone that harms().
        boolean dosed = false;
        for (final class_1309 target : level.method_8390(class_1309.class, area,
                t -> t.method_5805() && !t.method_7325())) {
            if (!this.zone.reaches(centre, new EntityView(target))) continue;
            // Allies are tested first, so an entity that is both an ally and a foe is never hurt.
            if (this.isAlly(target, actor)) {
                for (final Zone.Dose dose : this.zone.onAllies()) {
                    target.method_6092(Effects.instance(dose.kind(),
                            FantasyConfigs.RULES.effectTicks(dose.ticks()), dose.amplifier()));
                    dosed = true;
                }
            } else if (this.isFoe(target, actor)
                    && (!(this.zone.damage() > 0.0f)
                        || WorldActions.hurt(target, level, source, this.zone.damage()))) {
                // Foe effects only follow when the damage is zero or the hurt call succeeds; a
                // refused hit skips the effects too.
                for (final Zone.Dose dose : this.zone.onFoes())
                    target.method_6092(Effects.instance(dose.kind(),
                            FantasyConfigs.RULES.effectTicks(dose.ticks()), dose.amplifier()));
                dosed = dosed || this.zone.harms();
            }
        }
        // The sound needs a pulse sound on the zone and an id that resolves; volume 0.7, pitch
        // between 0.9 and 1.1.
        if (dosed) this.zone.pulseSound().flatMap(Lookup::sound)
                .ifPresent(sound -> level.method_43128(null, this.method_23317(), this.method_23318(),
                        this.method_23321(), sound, class_3419.field_15254,
                        0.7f, 0.9f + this.field_5974.method_43057() * 0.2f));
    }

    /** The mount, its riders and the owner are always allies; others by the actor's alliances. */
    private boolean isAlly(final class_1309 target, final class_1297 actor) {
        // Riders are matched by what they ride, so anyone on the mount counts as an ally.
        if (target == this.mount || this.mount != null && target.method_5854() == this.mount
                || target.method_5667().equals(this.ownerId)) return true;
        return actor != null && PlayerHarm.allied(actor, target);
    }

    /** The owner's pets are never foes; monster-only zones only hit monsters. */
    private boolean isFoe(final class_1309 target, final class_1297 actor) {
        // The monster filter comes before the ownership check, so a monster-only zone never harms
        // a non-monster.
        if (this.zone.monstersOnly() && !(target instanceof class_1569)) return false;
        if (this.belongsToOwner(target)) return false;
        // Without an actor, fall back to the unattributed harm rules.
        return actor == null ? PlayerHarm.mayHarmUnanswered(target)
            : PlayerHarm.mayHarm(actor, target, FantasyConfigs.RULES.allowPvp());
    }

    /** True for a beast or tameable creature owned by the owner. */
    private boolean belongsToOwner(final class_1297 target) {
        // Without an ownerId nothing counts as the owner's.
        if (this.ownerId == null) return false;
        if (target instanceof FantasyBeast beast) return beast.ownerUuid().filter(this.ownerId::equals).isPresent();
        return target instanceof class_6025 ownable
            && WorldActions.ownerOf(ownable).filter(this.ownerId::equals).isPresent();
    }

    /**
     * A player owner, then a living mount, then a source with no attacker; a non-player owner is
     * not used.
     */
    private class_1282 damageSource() {
        if (this.owner instanceof class_1657 player) return this.method_48923().method_48802(player);
        if (this.mount instanceof class_1309 living) return this.method_48923().method_48812(living);
        return this.method_48923().method_48831();
    }

    private void draw() {
        if (this.drawnShape == null) {
            this.drawnShape = this.shape();
            this.drawnInside = Lookup.particle(this.drawnShape.particle()).orElse(null);
            // The rim uses the ring particle if it resolves, otherwise tint dust, and otherwise
            // nothing.
            this.drawnRim = this.drawnShape.ringParticle().flatMap(Lookup::particle)
                    .orElseGet(() -> this.drawnShape.tint().isPresent()
                        ? WorldActions.dust(this.drawnShape.tint().getAsInt()) : null);
        }
        final double age = this.age();
        // Strength and spread depend on the age, so the area can grow and fade; at strength 0 or
        // below nothing is drawn.
        final double strength = this.drawnShape.strength(age);
        if (strength <= 0.0) return;
        final double reach = this.drawnShape.spread(age);
        // Motes scattered over the disc, more for a wider and stronger zone.
        if (this.drawnInside != null && this.field_6012 % MOTE_TICKS == 0) {
            // Example: reach 5 gives 25 x 0.18 = 4.5, and at strength 0.5 that is ceil(2.25) = 3
            // motes. A small reach still gives at least ceil(strength) motes.
            final int motes = (int) Math.ceil(Math.max(1.0, reach * reach * 0.18) * strength);
            for (int i = 0; i < motes; i++) {
                final double angle = this.field_5974.method_43058() * Math.PI * 2.0;
                // The square root spreads the motes evenly over the disc's area instead of
                // crowding them at the centre.
                final double distance = Math.sqrt(this.field_5974.method_43058()) * reach;
                this.method_73183().method_8406(this.drawnInside,
                        this.method_23317() + Math.cos(angle) * distance, this.method_23318() + 0.1,
                        this.method_23321() + Math.sin(angle) * distance, 0.0,
                        0.02 + this.field_5974.method_43058() * 0.03, 0.0);
            }
        }
        if (this.drawnRim != null && this.field_6012 % RIM_TICKS == 0) {
            for (final Vec3 point : this.drawnShape.rim(EntityView.toCore(this.method_73189()), age)) {
                // Each rim point is kept with a chance equal to strength, so a weaker zone shows a
                // sparser ring.
                if (this.field_5974.method_43058() <= strength)
                    this.method_73183().method_8406(this.drawnRim, point.x(), point.y(), point.z(), 0.0, 0.01, 0.0);
            }
        }
    }
}
