/*
 * Runs a moving cone entity for a beast: launch copies the Tornado's shape into synced fields,
 * keeps the behaviour, heading, mount and owner in plain fields, places the entity and spawns it.
 * Each tick method_5773 picks a path by side. The server path gets the age from world time minus
 * DATA_BORN, moves along the heading with a capped fall, counts ticks of too little progress, and
 * on hit ticks strikes living entities that pass mayCatch. The client path emits the shape's motes
 * from a particle table it caches, and clears that cache whenever a synced field changes.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.Tornado;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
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
 * A fire tornado sent out by a beast. It drives along a horizontal heading,
 * burns and flings the creatures it catches, and dies out when its lifetime
 * ends, when it gets wet, or when it stops making progress.
 *
 * <p>The shape is synced to the client, which draws the cone from it.
 */
public class MountTornado extends class_1676 {

    /**
     * Synced entries that shape() reads on both sides; launch writes them once, method_5693 gives
     * their defaults, and any change clears the client draw cache.
     */
    private static final class_2940<Float> DATA_RADIUS = class_2945.method_12791(MountTornado.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_HEIGHT = class_2945.method_12791(MountTornado.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_LIFETIME = class_2945.method_12791(MountTornado.class, class_2943.field_13327);
    private static final class_2940<String> DATA_PARTICLE = class_2945.method_12791(MountTornado.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_TINT = class_2945.method_12791(MountTornado.class, class_2943.field_13327);
    /**
     * World time at launch; age() subtracts it from the current world time, so no per-tick counter
     * is kept.
     */
    private static final class_2940<Long> DATA_BORN = class_2945.method_12791(MountTornado.class, class_2943.field_39965);

    /**
     * Each tick the vertical speed drops by GRAVITY but never below -MAX_FALL; in lava it is set
     * to LAVA_RISE instead.
     */
    private static final double GRAVITY = 0.08;
    private static final double MAX_FALL = 0.8;
    private static final double LAVA_RISE = 0.1;
    /**
     * A tick is stuck when its progress is under speed() times STUCK_PROGRESS; STUCK_TICKS such
     * ticks in a row fizzle it.
     */
    private static final double STUCK_PROGRESS = 0.3;
    private static final int STUCK_TICKS = 3;
    /**
     * The roar plays on ages divisible by this, e.g. 0, 8, 16.
     */
    private static final int ROAR_TICKS = 8;

    /**
     * Ids resolved through Lookup when used; one that fails to resolve just skips its particle or
     * sound.
     */
    private static final Id EMBER = Id.of("minecraft", "lava");
    private static final Id SMOKE = Id.of("minecraft", "large_smoke");
    private static final Id ROAR = Id.of("minecraft", "block.fire.ambient");
    private static final Id FORM = Id.of("minecraft", "entity.blaze.shoot");
    private static final Id FIZZLE = Id.of("minecraft", "block.fire.extinguish");

    /**
     * The tornado's behaviour. Null until {@link #launch} sets it, so entities
     * created any other way simply vanish on their first server tick.
     */
    private Tornado tornado;
    /**
     * Unit horizontal direction set by launch; also the axis that progress is measured along.
     */
    private class_243 heading = class_243.field_1353;
    /** The beast that sent the tornado; never caught by it. */
    private class_1297 mount;
    /** The owner; never caught, and neither are its pets. */
    private UUID ownerId;
    /**
     * Consecutive low-progress ticks; any tick with enough progress resets it to 0.
     */
    private int stuckTicks;
    /** Client-only cache of the drawn shape; null means the next frame rebuilds it. */
    private Tornado.Shape drawnShape;
    /**
     * Particle options indexed by Mote.Kind ordinal; draw() skips null slots.
     */
    private class_2394[] drawnParticles;

    public MountTornado(final class_1299<? extends MountTornado> type, final class_1937 level) {
        super(type, level);
    }

    /** Spawns the cone from the beast, aimed along {@code heading} (horizontal). */
    static void launch(final class_3218 level, final FantasyBeast mount, final class_1297 owner,
            final Tornado tornado, final class_243 base, final class_243 heading) {
        // If method_5883 gives null the launch ends with nothing spawned.
        final MountTornado entity = ModEntities.TORNADO.get().method_5883(level, class_3730.field_16461);
        if (entity == null) return;
        entity.method_7432(owner);
        entity.ownerId = owner.method_5667();
        entity.mount = mount;
        entity.tornado = tornado;
        // Dropping the vertical part before normalising makes progress a distance along the ground
        // direction only.
        entity.heading = new class_243(heading.field_1352, 0.0, heading.field_1350).method_1029();
        final Tornado.Shape shape = tornado.shape();
        entity.field_6011.method_12778(DATA_RADIUS, (float) shape.radius());
        entity.field_6011.method_12778(DATA_HEIGHT, (float) shape.height());
        entity.field_6011.method_12778(DATA_LIFETIME, shape.lifetimeTicks());
        entity.field_6011.method_12778(DATA_PARTICLE, shape.particle().toString());
        // -1 stands for no tint; shape() turns any negative value back into an empty OptionalInt.
        entity.field_6011.method_12778(DATA_TINT, shape.tint().orElse(-1));
        // Written before spawning, so the first tick already measures age from this time.
        entity.field_6011.method_12778(DATA_BORN, level.method_75260());
        entity.method_5814(base.field_1352, base.field_1351, base.field_1350);
        // Yaw from atan2(-x, z) in degrees: heading (0,0,1) gives 0, heading (1,0,0) gives -90.
        entity.method_36456((float) Math.toDegrees(Math.atan2(-heading.field_1352, heading.field_1350)));
        level.method_8649(entity);
        entity.sound(level, FORM, 1.4f, 0.6f);
    }

    /**
     * Defaults in force until launch writes real values; a tint of -1 means none.
     */
    protected void method_5693(final class_2945.class_9222 builder) {
        builder.method_56912(DATA_RADIUS, 1.0f);
        builder.method_56912(DATA_HEIGHT, 1.0f);
        builder.method_56912(DATA_LIFETIME, 1);
        builder.method_56912(DATA_PARTICLE, "minecraft:flame");
        builder.method_56912(DATA_TINT, -1);
        builder.method_56912(DATA_BORN, 0L);
    }

    @Override
    public void method_5674(final class_2940<?> key) {
        // Any synced change drops both caches, so the next draw() rebuilds them from the new
        // values.
        super.method_5674(key);
        this.drawnShape = null;
        this.drawnParticles = null;
    }

    public boolean method_31746() {
        return false;
    }

    public float method_49476() {
        return 1.0f;
    }

    private int age() {
        // A current time earlier than the birth time gives 0, and a gap beyond int range saturates
        // at Integer.MAX_VALUE instead of wrapping.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                this.method_73183().method_75260() - this.field_6011.method_12789(DATA_BORN)));
    }

    /** Rebuilds the rendered/computational shape from synced state. */
    public Tornado.Shape shape() {
        // Clamps guard the synced values: radius and height at least 0.1 and lifetime at least 1.
        // An unparsable particle id falls back to minecraft:flame.
        final int tint = this.field_6011.method_12789(DATA_TINT);
        Id particle;
        try {
            particle = Id.parse(this.field_6011.method_12789(DATA_PARTICLE));
        } catch (final IllegalArgumentException e) {
            particle = Id.of("minecraft", "flame");
        }
        return new Tornado.Shape(Math.max(0.1f, this.field_6011.method_12789(DATA_RADIUS)),
                Math.max(0.1f, this.field_6011.method_12789(DATA_HEIGHT)),
                Math.max(1, this.field_6011.method_12789(DATA_LIFETIME)),
                particle, tint < 0 ? OptionalInt.empty() : OptionalInt.of(tint));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Only a class_3218 level simulates and damages; any other level only draws.
        if (this.method_73183() instanceof class_3218 server) {
            this.serverTick(server);
        } else {
            this.draw();
        }
    }

    private void serverTick(final class_3218 level) {
        final int age = this.age();
        // The lifetime is read from the tornado, not from the synced field. Expiry puffs 6 smoke
        // and 3 flame particles; a missing tornado just removes the entity.
        if (this.tornado == null || age >= this.tornado.shape().lifetimeTicks()) {
            if (this.tornado != null) this.puff(level, 6);
            this.method_31472();
            return;
        }
        // Checked before moving, so a wet tornado neither moves nor strikes on that tick.
        if (this.method_5799()) { // doused by the environment
            this.fizzle(level);
            return;
        }

        // The horizontal step comes from the tornado for this heading and age. It replaces the
        // velocity each tick instead of adding to it.
        final Vec3 step = this.tornado.velocity(EntityView.toCore(this.heading), age);
        final double fall = this.method_5771() ? LAVA_RISE : Math.max(-MAX_FALL, this.method_18798().field_1351 - GRAVITY);
        // Position before the move, kept to measure how far this tick actually went.
        final class_243 before = this.method_73189();
        this.method_18800(step.x(), fall, step.z());
        this.method_5784(class_1313.field_6308, this.method_18798());
        if (this.method_24828()) { // landed: drop the vertical speed
            this.method_18799(this.method_18798().method_18805(1.0, 0.0, 1.0));
        }

        // Too little progress along the heading for a few ticks in a row means it is stuck.
        final double progress = this.method_73189().method_1020(before).method_1026(this.heading);
        // Example: with speed 0.5 the limit is 0.15, so a wall giving progress 0 fizzles it on the
        // third tick, while one tick of 0.2 in between resets the count.
        this.stuckTicks = progress < this.tornado.speed() * STUCK_PROGRESS ? this.stuckTicks + 1 : 0;
        if (this.stuckTicks >= STUCK_TICKS) {
            this.fizzle(level);
            return;
        }

        // Pitch varies between 0.6 and 0.8.
        if (age % ROAR_TICKS == 0) this.sound(level, ROAR, 1.8f, 0.6f + this.field_5974.method_43057() * 0.2f);
        // Strikes after moving, so hits are checked at the new position.
        if (this.tornado.hitsAt(age)) this.strike(level);
    }

    /** Burns and flings every qualifying creature inside the cone. */
    private void strike(final class_3218 level) {
        final Tornado.Shape shape = this.tornado.shape();
        // The box reaches two blocks past the radius and from one block below the base up to the
        // height. It only narrows the search; reaches() decides the real hit.
        final double reach = shape.radius() + 2.0;
        final class_238 area = new class_238(this.method_23317() - reach, this.method_23318() - 1.0,
                this.method_23321() - reach, this.method_23317() + reach, this.method_23318() + shape.height(),
                this.method_23321() + reach);
        final Vec3 base = EntityView.toCore(this.method_73189());
        // Built once per strike and shared by every target.
        final class_1282 source = this.damageSource();

        for (final class_1309 target : level.method_8390(class_1309.class, area, this::mayCatch)) {
            final EntityView view = new EntityView(target);
            if (!this.tornado.reaches(base, view)) continue;
            if (this.tornado.damage() > 0.0f) {
                // A target the hurt call refuses is neither set on fire nor flung. With zero
                // damage, every reached target is flung without being hurt.
                if (!WorldActions.hurt(target, level, source, this.tornado.damage())) continue;
                if (this.tornado.fireSeconds() > 0.0f) WorldActions.ignite(target, this.tornado.fireSeconds());
            }
            // The swirl vector is added to the target's velocity, not set in its place.
            final Vec3 fling = this.tornado.swirl(base, view);
            target.method_5762(fling.x(), fling.y(), fling.z());
            Players.syncVelocity(target); // push the new velocity to players
        }
    }

    /** Spares the owner, the mount and its riders, the owner's pets, and anything the harm rules protect. */
    private boolean mayCatch(final class_1309 target) {
        // The cheap exclusions run first; only then does PlayerHarm decide, acting as the owner,
        // or as the mount when method_24921 gives null.
        final class_1297 owner = this.method_24921();
        // Comparing ownerId as well as the owner entity spares the owner even when method_24921
        // gives null.
        if (!target.method_5805() || target.method_7325() || target == this.mount
                || target.method_5667().equals(this.ownerId) || this.mount != null && target.method_5854() == this.mount
                || owner != null && target.method_5794(owner) || this.belongsToOwner(target)) return false;
        return PlayerHarm.mayHarm(owner != null ? owner : this.mount, target, FantasyConfigs.RULES.allowPvp());
    }

    private boolean belongsToOwner(final class_1297 target) {
        // Without an ownerId nothing counts as the owner's.
        if (this.ownerId == null) return false;
        // A FantasyBeast is checked through its own owner UUID; any other class_6025 goes through
        // WorldActions.ownerOf.
        if (target instanceof FantasyBeast beast) return beast.ownerUuid().filter(this.ownerId::equals).isPresent();
        return target instanceof class_6025 ownable
            && WorldActions.ownerOf(ownable).filter(this.ownerId::equals).isPresent();
    }

    /**
     * A player owner, then a living owner, then a source with no attacker.
     */
    private class_1282 damageSource() {
        final class_1297 owner = this.method_24921();
        if (owner instanceof class_1657 player) return this.method_48923().method_48802(player);
        if (owner instanceof class_1309 living) return this.method_48923().method_48812(living);
        return this.method_48923().method_48813();
    }

    private void fizzle(final class_3218 level) {
        // Twenty smoke and ten flame particles, a fizzle sound, then removal; serverTick returns
        // right after.
        this.puff(level, 20);
        this.sound(level, FIZZLE, 1.0f, 0.8f + this.field_5974.method_43057() * 0.2f);
        this.method_31472();
    }

    private void puff(final class_3218 level, final int count) {
        // The particle spread scales with the synced radius, e.g. 0.4 x 2 = 0.8 blocks of smoke
        // spread for radius 2.
        final double radius = this.field_6011.method_12789(DATA_RADIUS);
        Lookup.particle(SMOKE).ifPresent(smoke -> level.method_65096(smoke, this.method_23317(),
                this.method_23318() + 1.0, this.method_23321(), count, radius * 0.4, 0.6, radius * 0.4, 0.02));
        // The flame particle comes from the synced id through shape(), so it matches what the
        // client draws.
        Lookup.particle(this.shape().particle()).ifPresent(flame -> level.method_65096(flame,
                this.method_23317(), this.method_23318() + 0.5, this.method_23321(), count / 2,
                radius * 0.3, 0.3, radius * 0.3, 0.05));
    }

    private void sound(final class_3218 level, final Id id, final float volume, final float pitch) {
        // If the id does not resolve, no sound plays.
        Lookup.sound(id).ifPresent(event -> level.method_43128(null, this.method_23317(), this.method_23318(),
                this.method_23321(), event, class_3419.field_15254, volume, pitch));
    }

    private void draw() {
        // The cache is rebuilt only after method_5674 nulls it, or on the first frame.
        if (this.drawnShape == null || this.drawnParticles == null) {
            this.drawnShape = this.shape();
            // Sized to the number of Kind values, so every mote's ordinal has a slot.
            this.drawnParticles = new class_2394[Tornado.Mote.Kind.values().length];
            this.drawnParticles[Tornado.Mote.Kind.FLAME.ordinal()] = Lookup.particle(this.drawnShape.particle()).orElse(null);
            this.drawnParticles[Tornado.Mote.Kind.EMBER.ordinal()] = Lookup.particle(EMBER).orElse(null);
            this.drawnParticles[Tornado.Mote.Kind.SMOKE.ordinal()] = Lookup.particle(SMOKE).orElse(null);
            // Without a tint the TINT slot stays null, so TINT motes are skipped.
            this.drawnParticles[Tornado.Mote.Kind.TINT.ordinal()] = this.drawnShape.tint().isPresent()
                    ? WorldActions.dust(this.drawnShape.tint().getAsInt()) : null;
        }
        // Motes are computed fresh each frame from the current position and age.
        for (final Tornado.Mote mote : this.drawnShape.motes(EntityView.toCore(this.method_73189()), this.age())) {
            final class_2394 options = this.drawnParticles[mote.kind().ordinal()];
            if (options == null) continue;
            this.method_73183().method_8494(options, mote.position().x(), mote.position().y(), mote.position().z(),
                    mote.velocity().x(), mote.velocity().y(), mote.velocity().z());
        }
    }
}
