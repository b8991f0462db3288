package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.block.ScentLureBlockEntity;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.registry.ModBlocks;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1352;
import net.minecraft.class_2338;

/** Moves a wild mount to the scent lure it has been drawn to. */
final class LureVisitGoal extends class_1352
{
    /**
     * Speed multiplier for both pathing and direct moves.
     */
    private static final double SPEED = 1.0;

    /**
     * Ticks between new paths while far off, counted only once the previous path is done.
     */
    private static final int REPATH_TICKS = 10;

    /**
     * Blocks from the lure inside which the mount is close; compared squared, so 36.
     */
    private static final double CLOSE_IN = 6.0;

    /** Getting no closer for this many ticks means it's as close as it'll get. */
    private static final int STALL_TICKS = 40;

    private final FantasyBeast mount;

    /**
     * The lure chosen at start. The goal continues only while the target stays this position.
     */
    private class_2338 bowl;

    private int repath;

    /**
     * Closest reach so far. Only a drop of more than 0.05 counts as progress.
     */
    private double nearest;

    private int stalled;

    LureVisitGoal( FantasyBeast mount )
    {
        this.mount = mount;
        method_6265( EnumSet.of(
            class_1352.class_4134.field_18405, class_1352.class_4134.field_18406 ) );
    }

    /** The lure an untamed, unridden mount is heading for. The visit is
     * dropped once that position is unloaded or no longer holds a scent lure. */
    private Optional<class_2338> target()
    {
        if( mount.isTame() || mount.method_5782() || mount.method_60953() )
            return Optional.empty();

        Optional<class_2338> going = mount.lureBowl( mount.method_73183().method_75260() );

        if( going.isPresent()
            && ( !mount.method_73183().method_8477( going.get() )
                || !mount.method_73183().method_8320( going.get() )
                .method_27852( ModBlocks.SCENT_LURE.get() ) ) )
        {
            // Clears the visit, so later calls find no lure to recheck.
            mount.leaveLure();

            return Optional.empty();
        }

        return going;
    }

    @Override
    public boolean method_6264()
    {
        Optional<class_2338> target = target();
        target.ifPresent( at -> bowl = at );

        return target.isPresent();
    }

    @Override
    public boolean method_6266()
    {
        // A different lure ends the goal instead of redirecting it; the next start picks up the
        // new one.
        return target().filter( at -> at.equals( bowl ) ).isPresent();
    }

    @Override
    public void method_6269()
    {
        repath = 0;
        // The maximum value makes the first reach always count as progress.
        nearest = Double.MAX_VALUE;
        stalled = 0;
    }

    @Override
    public void method_6270()
    {
        bowl = null;
        mount.method_5942().method_6340();
    }

    @Override
    public boolean method_38846()
    {
        return true;
    }

    /** Whether the mount should keep to navigation paths instead of steering
     * straight at the lure: in water or lava, or as a flyer. */
    private boolean followsPaths()
    {
        return mount.method_5799() || mount.method_5771()
            || mount.mountType().navigation() == MountType.Navigation.FLYER;
    }

    @Override
    public void method_6268()
    {
        double x = bowl.method_10263() + 0.5;
        double z = bowl.method_10260() + 0.5;

        mount.method_5988().method_20248( x, bowl.method_10264() + 0.2, z );

        /* If the distance stops shrinking for a while and the mount is about
           as close as it can get, it counts as having arrived. */
        double reach = ScentLureBlockEntity.reach( mount, bowl );

        // Once stalled reaches 40 it keeps rising, so while the mount stays in range the mark
        // repeats on every tick.
        if( reach < nearest - 0.05 )
        {
            nearest = reach;
            stalled = 0;
        }
        else if( ++stalled >= STALL_TICKS
            && reach <= 2.0 + ScentLureBlockEntity.nearEnough( mount )
            && Math.abs( mount.method_23318() - bowl.method_10264() ) <= 2.5 )
            mount.markAsNearAsItCan( bowl );

        /* Only steer again once the current path is done. */
        if( !mount.method_5942().method_6357() )
            return;

        if( ScentLureBlockEntity.withinReach( mount, bowl ) )
            return;

        // Squared distance against CLOSE_IN squared.
        boolean close = mount.method_5649( x, bowl.method_10264(), z )
            <= CLOSE_IN * CLOSE_IN;

        /* Close by on foot: move straight at it. */
        if( close && !followsPaths() )
        {
            mount.method_5962().method_6239( x, bowl.method_10264(), z, SPEED );
            return;
        }

        // repath is 0 at start, so the first pass paths at once.
        if( --repath > 0 )
            return;

        repath = REPATH_TICKS;

        if( close )
        {
            /* Path to a spot just beside the lure on the mount's side, one
               block lower while in a fluid. */
            double awayX = mount.method_23317() - x;
            double awayZ = mount.method_23321() - z;
            // The floor of 0.001 avoids dividing by zero when the mount stands right over the
            // lure.
            double across = Math.max( 0.001,
                Math.sqrt( awayX * awayX + awayZ * awayZ ) );
            // Half the body width plus half a block: width 1.4 puts the target 1.2 blocks from the
            // lure's centre.
            double off = mount.method_17681() / 2.0 + 0.5;
            double y = mount.method_5799() || mount.method_5771()
                ? bowl.method_10264() - 1.0 : bowl.method_10264();
            class_11 side = mount.method_5942().method_6348(
                class_2338.method_49637( x + awayX / across * off, y, z + awayZ / across * off ), 0 );

            mount.method_5942().method_6334( side, SPEED );
            return;
        }

        /* Path to the lure; without a path, ground mounts move straight at it. */
        if( !mount.method_5942().method_6337( x, bowl.method_10264(), z, SPEED )
            && !followsPaths() )
            mount.method_5962().method_6239( x, bowl.method_10264(), z, SPEED );
    }
}
