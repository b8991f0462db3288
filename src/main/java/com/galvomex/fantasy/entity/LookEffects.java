package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.Ability;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.CosmeticTrails;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.variant.AirJumpTrail;
import com.galvomex.fantasy.core.variant.Color;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.registry.ModParticles;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * The cosmetic effects of a {@link Look}: the ambient auras it runs each tick,
 * the ribbon laid behind an air jump, and for a shiny mount the twinkle and
 * the one-time reveal burst with its rising chimes.
 */
final class LookEffects
{
    /** The reveal only plays when the local player is within this distance. */
    private static final double REVEAL_RANGE = 32.0;

    /** Ticks after the reveal at which a chime plays, with rising pitches. */
    private static final int[] CHIME_TICKS = { 0, 3, 6 };

    /**
     * Paired with CHIME_TICKS by index, so both arrays must be the same length; the loop in reveal
     * reads this one at each index of that one.
     */
    private static final float[] CHIME_PITCHES = { 1.0F, 1.26F, 1.5F };

    /** Sound of the reveal chimes. */
    private static final Id CHIME =
        Id.of( "minecraft", "block.note_block.chime" );

    /** Particle for the twinkle, the reveal and the ribbon. */
    private static final Id STAR =
        Id.of( "minecraft", "firework" );

    /** Ticks between twinkles. */
    private static final int TWINKLE_TICKS = 5;

    /** Particles in the reveal's ring. */
    private static final int BURST_STARS = 28;

    /** Shown for a shiny that carries no tint. */
    private static final int DEFAULT_TINT = 0xFFE9A0;

    /** Ticks between reveal checks. */
    private static final int REVEAL_CHECK_TICKS = 10;

    /**
     * The ribbon mote size is the trail's pitch times this, so a pitch of 0.5 gives motes of 0.31.
     */
    private static final double MOTE_SIZE = 0.62;

    /**
     * The star over the ribbon spreads across this fraction of the trail's width.
     */
    private static final double RIBBON_HEIGHT = 0.5;

    /** The look the cached aura emitters were built for. */
    private Look auraFor;

    /**
     * Emitters built from auraFor, one per aura entry, and rebuilt whenever a different look comes
     * in.
     */
    private List<Ability> aura = List.of();

    /** Set once the reveal has played. */
    private boolean revealed;

    /** Tick the reveal started at; negative when no chimes are pending. */
    private int revealStart = -1;

    /**
     * Ticks the ribbon still runs; zero or less means no ribbon.
     */
    private int ribbonTicks;

    /**
     * Where the last laid row ended. It is only read while ribbonTicks is above zero.
     */
    private Vec3 ribbonEnd;

    /**
     * Runs the look's auras, the shiny effects and the air-jump ribbon for one
     * tick.
     */
    void tick( FantasyBeast mount, AbilityContext ctx, Look look,
        Optional<Look> shinyForm )
    {
        // Compares by identity, so a different but equal Look instance also rebuilds the emitters.
        if( look != auraFor )
        {
            auraFor = look;
            aura = look.aura().stream().map( CosmeticTrails::of ).toList();
        }

        aura.forEach( emitter -> emitter.onTick( ctx ) );

        if( shinyForm.isPresent() )
        {
            int tint = shinyForm.get().particleTint()
                .map( Color::rgb )
                .orElse( DEFAULT_TINT );

            // Uses the mount's own tick count, so this fires on every fifth tick of its life.
            if( mount.field_6012 % TWINKLE_TICKS == 0 )
                twinkle( mount, ctx.effects(), tint );

            // Runs every tick, because the chimes after the burst fall on later ticks.
            reveal( mount, ctx.effects(), tint );
        }

        ribbon( mount, ctx.effects(), look );
    }

    /**
     * Starts the air-jump ribbon if the look has one, or extends a running
     * one to the trail's full length.
     */
    void airJump( FantasyBeast mount, Look look )
    {
        look.airJumpTrail().ifPresent( trail -> {
            // Only a fresh ribbon takes a new end. A running one keeps its end, so extending it
            // leaves no gap.
            if( ribbonTicks <= 0 )
                ribbonEnd = ribbonSource( mount );

            // Sets rather than adds: an extended ribbon never runs longer than one full trail.
            ribbonTicks = trail.ticks();
        } );
    }

    private void ribbon( FantasyBeast mount, EffectSink effects, Look look )
    {
        if( ribbonTicks <= 0 )
            return;

        // The look can change while a ribbon runs, so the trail is read again on each tick.
        AirJumpTrail trail = look.airJumpTrail().orElse( null );

        /* No trail any more, or back on the ground or in a fluid: the ribbon ends. */
        if( trail == null || mount.method_24828() || mount.method_5799()
            || mount.method_5771() )
        {
            ribbonTicks = 0;
            return;
        }

        // Counted down before laying, so a trail of N ticks lays rows on N ticks.
        ribbonTicks--;

        Vec3 to = ribbonSource( mount );
        double size = trail.pitch() * MOTE_SIZE;
        Vec3 facing = Vec3.fromYawPitch( mount.method_36454(), 0.0 );

        int rows = trail.lay( ribbonEnd, to, facing,
            ( at, color ) -> mount.method_73183()
                .method_8406( ModParticles.RIBBON_MOTE.get(),
                    at.x(), at.y(), at.z(), color.rgb(), size, 0.0 ) );

        if( rows > 0 )
            effects.particles( STAR, to, 1, trail.width() * RIBBON_HEIGHT, 0.0 );

        /* The ribbon's end only moves on once rows were laid or the mount has
           gone at least a pitch further. */
        if( rows > 0 || to.subtract( ribbonEnd ).length() >= trail.pitch() )
            ribbonEnd = to;
    }

    /** Half a body width behind the centre, at half the body's height. */
    private static Vec3 ribbonSource( FantasyBeast mount )
    {
        // The facing vector scaled by minus half the body width points backward from the centre.
        Vec3 back = Vec3.fromYawPitch( mount.method_36454(), 0.0 )
            .scale( -mount.method_17681() * 0.5 );

        return new Vec3(
            mount.method_23317() + back.x(),
            mount.method_23318() + mount.method_17682() * 0.5,
            mount.method_23321() + back.z() );
    }

    private static void twinkle( FantasyBeast mount, EffectSink effects,
        int tint )
    {
        class_5819 random = mount.method_59922();
        double width = mount.method_17681();

        // A random point inside the body's box, at any height from feet to top.
        Vec3 at = new Vec3(
            mount.method_23317() + ( random.method_43058() - 0.5 ) * width,
            mount.method_23318() + random.method_43058()
                * mount.method_17682(),
            mount.method_23321() + ( random.method_43058() - 0.5 ) * width );

        effects.particles( STAR, at, 1, 0.0, 0.02 );
        effects.tintedParticles( tint, at, 1, 0.15 );
    }

    private void reveal( FantasyBeast mount, EffectSink effects, int tint )
    {
        // Checked every tenth tick. revealed is never cleared here, so the burst plays at most
        // once per instance.
        if( !revealed && mount.field_6012 % REVEAL_CHECK_TICKS == 0
            && FantasyConfigs.client().get( FantasySettings.Client.SHINY_REVEAL ).booleanValue()
            && near( mount ) )
        {
            revealed = true;
            // Starts on this same tick, so the first chime (offset 0) plays with the burst.
            revealStart = mount.field_6012;
            burst( mount, effects, tint );
        }

        if( revealStart < 0 )
            return;

        int since = mount.field_6012 - revealStart;

        /* One chime on each scheduled tick, each at its own pitch. */
        for( int k = 0; k < CHIME_TICKS.length; k++ )
        {
            if( since == CHIME_TICKS[k] )
            {
                float pitch = CHIME_PITCHES[k];
                float volume = FantasyConfigs.client()
                    .get( FantasySettings.Client.VOLUME_MILESTONES ).floatValue();

                Lookup.sound( CHIME ).ifPresent( sound ->
                    mount.method_73183().method_8486(
                        mount.method_23317(), mount.method_23318(),
                        mount.method_23321(), sound, class_3419.field_15254,
                        volume, pitch, false ) );
            }
        }

        // With offsets up to 6, the schedule clears at since 7 and no chime repeats.
        if( since > CHIME_TICKS[CHIME_TICKS.length - 1] )
            revealStart = -1;
    }

    /** A ring of particles shot outward and upward, plus a tinted cloud. */
    private static void burst( FantasyBeast mount, EffectSink effects,
        int tint )
    {
        Vec3 middle = new Vec3(
            mount.method_23317(),
            mount.method_23318() + mount.method_17682() * 0.6,
            mount.method_23321() );

        for( int i = 0; i < BURST_STARS; i++ )
        {
            // Evenly spaced yaws: 28 stars sit about 12.86 degrees apart.
            double yaw = 360.0 * i / BURST_STARS;
            // Pitch falls between -15 and -45 degrees, which gives the upward lift of the burst.
            double pitch = -15.0 - mount.method_59922().method_43058() * 30.0;
            Vec3 out = Vec3.fromYawPitch( yaw, pitch ).scale( 0.22 );

            effects.particleJet( STAR, middle, out, 1, 0.15, 0.03 );
        }

        effects.tintedParticles( tint, middle, 16,
            mount.method_17681() * 0.6 );
    }

    /** Whether the local player is within reveal range of the mount. */
    private static boolean near( FantasyBeast mount )
    {
        // Compared against a squared range; 32 blocks gives 1024.
        double range = REVEAL_RANGE * REVEAL_RANGE;

        for( class_1657 player : mount.method_73183().method_18456() )
        {
            // The first player that passes this check decides the result; players after it are not
            // looked at.
            if( player.method_7340() )
                return player.method_5858( mount ) <= range;
        }

        return false;
    }

}
