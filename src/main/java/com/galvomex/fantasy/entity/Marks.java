package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.registry.ModEffects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

/**
 * Prey marked by a mount's ability. Killing marked prey before the mark ends
 * shortens that ability's cooldown on the mount that laid it.
 */
public final class Marks
{
    /** Most marks kept; past it, expired marks and then the soonest to end are dropped. */
    private static final int MAX = 1024;

    /**
     * Sound played when a kill refunds a cooldown.
     */
    private static final Id REWARD = Id.of( "minecraft", "entity.experience_orb.pickup" );

    /**
     * endsAt is in the prey level's game time.
     */
    private record Mark( UUID mount, Id ability, double refund, long endsAt )
    { }

    /**
     * Keyed by prey UUID, so each prey holds one mark; a new mark replaces the old one.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    private Marks() { }

    static void mark( class_1309 prey, FantasyBeast mount, int ticks,
        int amplifier, Id ability, double refund )
    {
        long now = prey.method_73183().method_75260();

        prey.method_37222( ModEffects.marked( ticks, amplifier ), mount.method_5642() != null? mount.method_5642() : mount );
        prey.method_6092( Effects.instance( EffectKind.GLOWING, ticks, 0 ) );

        // Pruning runs whenever the map is full, even if this prey is already keyed and the put
        // would not grow it.
        if( MARKS.size() >= MAX )
            prune( now );

        // Ends at now plus ticks: 200 ticks laid at time 1000 end at 1200.
        MARKS.put( prey.method_5667(), new Mark( mount.method_5667(), ability, refund, now + ticks ) );
    }

    /** Called as the prey dies; if it was still marked and the marking mount
     * is alive, refunds part of the ability's cooldown and plays a sound. */
    public static void onDeath( class_1309 victim )
    {
        // Removed on every death, whether or not a refund follows. Both the effect and the stored
        // end time must still hold for a refund.
        Mark mark = MARKS.remove( victim.method_5667() );

        if( mark == null || !( victim.method_73183() instanceof class_3218 level ) )
            return;

        /* The mark must still be active. */
        if( !ModEffects.isMarked( victim ) || level.method_75260() > mark.endsAt() )
            return;

        // The mount is looked up by UUID only in the prey's level; a mount elsewhere gets nothing.
        class_1297 hunter = level.method_66347( mark.mount() );

        if( !( hunter instanceof FantasyBeast mount ) || !mount.method_5805() )
            return;

        // The sound plays only when the cooldown was actually shortened.
        if( mount.abilities().shortenCooldown( mark.ability(), mark.refund() ) )
            Lookup.sound( REWARD ).ifPresent( sound ->
                level.method_43128( null, mount.method_23317(), mount.method_23318(), mount.method_23321(),
                    sound, class_3419.field_15254, 0.6F, 1.4F ) );
    }

    private static void prune( long now )
    {
        // Strictly before now, so a mark ending on this very tick survives.
        MARKS.values().removeIf( mark -> mark.endsAt() < now );

        if( MARKS.size() < MAX )
            return;

        // Evicts exactly one mark, the earliest to end; on ties, the first one iterated goes.
        UUID soonest = null;
        long end = Long.MAX_VALUE;
        Iterator<Map.Entry<UUID, Mark>> it = MARKS.entrySet().iterator();

        while( it.hasNext() )
        {
            Map.Entry<UUID, Mark> entry = it.next();

            if( entry.getValue().endsAt() < end )
            {
                end = entry.getValue().endsAt();
                soonest = entry.getKey();
            }
        }

        // soonest stays null only when the map is empty.
        if( soonest != null )
            MARKS.remove( soonest );
    }

    /** Drops all marks. */
    public static void clear()
    {
        MARKS.clear();
    }
}
