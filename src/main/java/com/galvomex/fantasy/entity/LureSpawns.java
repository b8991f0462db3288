package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.ChunkSpawnPools;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.lure.LureRules;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.lure.LureContents;
import com.galvomex.fantasy.mixin.NaturalSpawnerAccess;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

/**
 * Spawns wild mounts near a scent lure.
 *
 * <p>
 * Only mounts that spawn in the wild, whose taming the lure's contents
 * satisfy, and that appear in the spawn pools around the lure
 * ({@link ChunkSpawnPools}) are candidates, weighted by those pools. Each
 * spot tried must pass the natural spawn rules.
 */
public final class LureSpawns
{
    /** Distance range from the lure, in blocks, at which spawns are placed. */
    public static final int MIN_DISTANCE = 16;

    /**
     * Upper edge of the ring; bring measures both edges as squared distances.
     */
    public static final int MAX_DISTANCE = 32;

    /** No spawn within this distance of a player. */
    public static final double CLEAR_OF_PLAYERS = MIN_DISTANCE;

    /** How far above or below the lure's height a spawn spot may be. */
    private static final int MAX_RISE = 12;

    /** Columns tried per spawn attempt. */
    private static final int COLUMN_TRIES = 128;

    /** Spawn-rule checks allowed per spawn attempt. */
    private static final int RULE_TRIES = 32;

    private LureSpawns() { }

    /** A mount type together with its entity type. */
    private record Option( MountType type, class_1299<FantasyBeast> entityType )
    { }

    /**
     * The mounts this lure can draw, each weighted by its entries in the
     * spawn pools around the lure. Empty when none qualify.
     */
    public static List<LureRules.Candidate<MountType>> candidates( class_3218 level,
        class_2338 pos, LureContents contents )
    {
        // Pools are cached only for this call, one per spawn category. Mounts that share a
        // category reuse the same pool.
        Map<class_1311, ChunkSpawnPools.Pool> pools = new EnumMap<>( class_1311.class );
        List<LureRules.Candidate<MountType>> candidates = new ArrayList<>();
        // One snapshot serves the whole loop, so every mount is judged against the same data.
        MountData.Snapshot data = MountData.get( false );

        for( MountType type : MountCatalog.all() )
        {
            /* Wild-born mounts only. */
            if( !MountSpawning.spawnsInWild( type ) )
                continue;

            /* A spawn rate turned off in the config keeps the lure from drawing it too. */
            if( FantasyConfigs.spawnRate( type ) <= 0.0 )
                continue;

            Optional<MountDefinition> def = data.mount( type.id() );

            if( def.isEmpty() || data.spawn( type.id() ).isEmpty()
                || !contents.takenBy( def.get().taming() ) )
                continue;

            class_1299<FantasyBeast> entity = ModEntities.type( type );

            /* One pool per spawn category, built on first use. */
            ChunkSpawnPools.Pool pool = pools.computeIfAbsent( entity.method_5891(),
                category -> ChunkSpawnPools.mobs( level, pos, category ) );

            // A type may have several pool entries, and their weights add up. With no entry, the
            // mount is left out.
            int weight = 0;

            for( ChunkSpawnPools.Entry entry : pool.entries() )
            {
                if( entry.type() == entity )
                    weight += entry.weight();
            }

            if( weight > 0 )
                candidates.add( new LureRules.Candidate<>( type, weight ) );
        }

        // May be empty; trySpawn then tries nothing.
        return candidates;
    }

    /** Tries a spawn with the default distances and player clearance. */
    public static Optional<FantasyBeast> trySpawn( class_3218 level, class_2338 pos,
        LureContents contents, class_5819 random )
    {
        return trySpawn( level, pos, contents, random,
            MIN_DISTANCE, MAX_DISTANCE, CLEAR_OF_PLAYERS );
    }

    /**
     * Tries the candidates in weighted random order and returns the first
     * mount that found a spot. A catalyst in the lure gives it an extra
     * shiny chance.
     */
    public static Optional<FantasyBeast> trySpawn( class_3218 level, class_2338 pos,
        LureContents contents, class_5819 random,
        int minDistance, int maxDistance, double clearOfPlayers )
    {
        // Seeded once from the level's random, so the candidate order and the shiny roll of one
        // attempt share this Rng.
        Rng rng = Rng.of( new Random( random.method_43055() ) );

        for( MountType type : LureRules.order( candidates( level, pos, contents ), rng ) )
        {
            Optional<FantasyBeast> mob = bring( level, pos, type, random,
                minDistance, maxDistance, clearOfPlayers );

            if( mob.isPresent() )
            {
                // Only the mount that actually spawned gets the catalyst's roll.
                if( contents.catalyst() )
                    boostShiny( mob.get(), rng );

                return mob;
            }
        }

        return Optional.empty();
    }

    /**
     * Looks for a spot in the ring between {@code minDistance} and
     * {@code maxDistance} around {@code pos} and spawns a mount of the given
     * type there.
     */
    public static Optional<FantasyBeast> bring( class_3218 level, class_2338 pos,
        MountType type, class_5819 random,
        int minDistance, int maxDistance, double clearOfPlayers )
    {
        class_1299<FantasyBeast> entityType = ModEntities.type( type );

        if( !entityType.method_5896() )
            return Optional.empty();

        boolean anywhere = type.placement() == MountType.SpawnPlacement.NO_RESTRICTIONS;
        Try at = new Try( level, entityType, random, clearOfPlayers );
        // Squared radii: 16 and 32 give 256 and 1024. A draw of 0.5 yields sqrt(640), about 25.3
        // blocks, past the 24-block midpoint because the outer band has more area.
        double inner = (double) minDistance * minDistance;
        double outer = (double) maxDistance * maxDistance;
        class_2338.class_2339 spot = new class_2338.class_2339();

        // Ends after 128 columns or once 32 rule checks are spent, whichever comes first.
        for( int column = 0; column < COLUMN_TRIES && !at.spent(); column++ )
        {
            /* Uniform over the ring's area: the squared radius is drawn uniformly. */
            double angle = random.method_43058() * Math.PI * 2.0;
            double distance = Math.sqrt( inner + random.method_43058() * ( outer - inner ) );
            // Adds 0.5 to measure from the lure block's centre, then floors to a block column.
            int x = class_3532.method_15357( pos.method_10263() + 0.5 + Math.cos( angle ) * distance );
            int z = class_3532.method_15357( pos.method_10260() + 0.5 + Math.sin( angle ) * distance );

            /* Loaded columns only. */
            if( !level.method_22340( new class_2338( x, pos.method_10264(), z ) ) )
                continue;

            if( anywhere )
            {
                class_2338 top = NaturalSpawnerAccess.fantasy$topNonCollidingPos( level, entityType, x, z );

                /* The column's top spot, if it is near the lure's height. */
                if( Math.abs( top.method_10264() - pos.method_10264() ) <= MAX_RISE
                    && MountSpawning.positionOk( entityType, level, top ) )
                {
                    Optional<FantasyBeast> mob = at.spot( top );

                    if( mob.isPresent() )
                        return mob;
                }
            }
            else
            {
                /* Search outward from the lure's height, alternating up and down. */
                for( int step = 0; step <= MAX_RISE * 2 && !at.spent(); step++ )
                {
                    // dy runs 0, -1, +1, -2, +2, and so on up to +12 at step 24, covering MAX_RISE
                    // above and below.
                    int dy = ( ( step + 1 ) / 2 ) * ( ( step % 2 == 1 ) ? -1 : 1 );
                    spot.method_10103( x, pos.method_10264() + dy, z );

                    if( !level.method_31606( spot )
                        && MountSpawning.positionOk( entityType, level, spot ) )
                    {
                        // spot is reused and changed on the next step, so the mutable position is
                        // not passed on as is.
                        Optional<FantasyBeast> mob = at.spot( spot.method_10062() );

                        if( mob.isPresent() )
                            return mob;
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * One spawn attempt's budget of {@link #RULE_TRIES} spawn-rule checks,
     * counted only for spots that have room.
     */
    private static final class Try
    {
        private final class_3218 level;

        private final class_1299<FantasyBeast> entityType;

        private final class_5819 random;

        private final double clearOfPlayers;

        /**
         * Rule checks used so far in this attempt.
         */
        private int ruled;

        Try( class_3218 level, class_1299<FantasyBeast> entityType,
            class_5819 random, double clearOfPlayers )
        {
            this.level = level;
            this.entityType = entityType;
            this.random = random;
            this.clearOfPlayers = clearOfPlayers;
        }

        boolean spent()
        {
            return ruled >= RULE_TRIES;
        }

        /** Spawns at {@code spot} if it has room and passes the spawn rules. */
        Optional<FantasyBeast> spot( class_2338 spot )
        {
            // A spot without room costs nothing from the budget.
            if( !roomAt( level, entityType, spot, clearOfPlayers ) )
                return Optional.empty();

            // Counted before the rules run, so a spot that fails the rules or fails to spawn still
            // uses up a check.
            ruled++;

            return spawnAt( level, entityType, spot, random );
        }
    }

    /** Whether the spot is clear of players and the entity's body fits there. */
    private static boolean roomAt( class_3218 level,
        class_1299<FantasyBeast> entityType,
        class_2338 spot, double clearOfPlayers )
    {
        double fx = spot.method_10263() + 0.5;
        double fz = spot.method_10260() + 0.5;

        // A clearance of zero or less skips the player check.
        if( clearOfPlayers > 0.0
            && level.method_18459( fx, spot.method_10264(), fz,
                clearOfPlayers, false ) != null )
            return false;

        class_238 body = entityType.method_58629( fx, spot.method_10264(), fz );

        return level.method_18026( body );
    }

    private static Optional<FantasyBeast> spawnAt( class_3218 level,
        class_1299<FantasyBeast> entityType,
        class_2338 spot, class_5819 random )
    {
        /* Natural spawn rules, without the spawn-rate roll. */
        if( !MountSpawning.withoutRoll( () -> NaturalSpawns.spawnRulesOk(
            entityType, level, spot, random, false ) ) )
            return Optional.empty();

        FantasyBeast mob = entityType.method_5883( level,
            NaturalSpawns.reason( false ) );

        // Creation can return null; that counts as no spawn.
        if( mob == null )
            return Optional.empty();

        /* Face a random direction. */
        float yaw = random.method_43057() * 360.0F;
        // Position and facing are set before the platform checks, which look at the mob where it
        // stands.
        mob.method_5814( spot.method_10263() + 0.5, spot.method_10264(),
            spot.method_10260() + 0.5 );
        mob.method_36456( yaw );
        mob.method_5847( yaw );
        mob.method_5636( yaw );

        /* The platform's position check (without the roll) and natural spawn
           finalization; either refusing means no spawn. */
        boolean placed = MountSpawning.withoutRoll(() -> Services.PLATFORM.naturalSpawnPositionOk( mob, level, false ) )
            && Services.PLATFORM.finalizeNaturalSpawn( mob, level,
                level.method_8404( mob.method_24515() ), false, null );

        if( !placed )
            return Optional.empty();

        // Added to the level only after every check passed. A refused mob is never added.
        level.method_30771( mob );

        return Optional.of( mob );
    }

    /**
     * An extra shiny chance for a mount that has a shiny form and isn't
     * shiny yet.
     */
    private static void boostShiny( FantasyBeast mob, Rng rng )
    {
        boolean hasShinyForm = mob.definition()
            .flatMap( definition -> MountData.get( false ).variantSet( definition.variants() ) )
            .flatMap( VariantSet::shiny )
            .isPresent();

        // No roll for a mount already shiny or one with no shiny form.
        if( mob.isShiny() || !hasShinyForm )
            return;

        double topUp = LureRules.shinyTopUp(
            FantasyConfigs.server().get( FantasySettings.Server.SHINY_ODDS ),
            FantasyConfigs.server().get( FantasySettings.Server.LURE_SHINY_BOOST ) );

        if( rng.chance( topUp ) )
            mob.setShiny( true );
    }
}
