package com.galvomex.fantasy.core.encyclopedia;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.move.FlightMode;
import com.galvomex.fantasy.core.move.LavaMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.SwimMode;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.seat.SeatRole;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.core.taming.FoodEffect;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What an encyclopedia page is for — the derived read of a mount's content.
 *
 * <p>Deliberately data-only and platform-free: everything here is a pure
 * function of the definitions it is given.
 */
public final class MountFacts {

    /** One thing a mount CAN DO — derived from its movement profile. */
    public enum Trait {
        /** Powered flight. */
        FLIES,
        /** Glide flight. */
        GLIDES,
        /** Hover flight. */
        HOVERS,
        /** Swims underwater. */
        SWIMS_UNDERWATER,
        /** Walks on the water surface. */
        WALKS_ON_WATER,
        /** Swims in lava. */
        SWIMS_IN_LAVA,
        /** Walks on lava. */
        WALKS_ON_LAVA,
        /** Climbs walls. */
        CLIMBS_WALLS,
        /** Crawls ceilings. */
        WALKS_ON_CEILINGS,
        /** Extra jumps taken mid-air without touching the ground. */
        AIR_JUMPS,
        /** Charged jump, only listed for mounts that cannot fly. */
        CHARGED_JUMP
    }

    /**
     * How hard this mount is to find — the spawn score read as a label.
     * {@link #NEVER} means it has no natural spawn.
     */
    public enum Rarity {
        COMMON, UNCOMMON, RARE, VERY_RARE, NEVER;

        /** A stable key for language files and filter strings. */
        public String key() {
            // Locale.ROOT keeps keys the same under any default locale. For example, VERY_RARE
            // becomes "very_rare".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What a player can feed this mount, grouped by what each food does.
     */
    public record Foods(
            Map<IdRef, FoodEffect> calming,
            Map<IdRef, FoodEffect> breeding,
            Map<IdRef, FoodEffect> growing,
            Map<IdRef, FoodEffect> healing) {

        /**
         * The LinkedHashMap copies keep the insertion order of the chart. Later changes to the
         * caller's maps do not show through.
         */
        public Foods {
            calming = Collections.unmodifiableMap(new LinkedHashMap<>(calming));
            breeding = Collections.unmodifiableMap(new LinkedHashMap<>(breeding));
            growing = Collections.unmodifiableMap(new LinkedHashMap<>(growing));
            healing = Collections.unmodifiableMap(new LinkedHashMap<>(healing));
        }
    }

    /** Capacity read off the mount's seat layout; zeros when it has no seats. */
    public record Seats(int drivers, int passengers, int gunners) {

        public int total() {
            return drivers + passengers + gunners;
        }
    }

    /** Spawn score below this is VERY_RARE; sitting exactly on it is RARE. */
    static final double VERY_RARE_BELOW = 0.25;

    /** Spawn score up to and including this is RARE. */
    static final double RARE_UP_TO = 0.4;

    /** Spawn score below this is UNCOMMON, at or above is COMMON. */
    static final double UNCOMMON_BELOW = 1.5;

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private MountFacts() {}

    /**
     * Everything the movement profile lets this mount do, as a set.
     */
    public static Set<Trait> traits(MovementSpec movement) {

        // An EnumSet iterates in declaration order, so the traits always list in the same order.
        EnumSet<Trait> traits = EnumSet.noneOf(Trait.class);

        FlightMode flight = movement.flight()
                .mode();

        // The flight modes exclude each other, so at most one flight trait is added. Any other
        // mode adds none.
        if (flight == FlightMode.POWERED) {
            traits.add(Trait.FLIES);
        } else if (flight == FlightMode.GLIDE) {
            traits.add(Trait.GLIDES);
        } else if (flight == FlightMode.HOVER) {
            traits.add(Trait.HOVERS);
        }

        if (movement.swim()
                .mode() == SwimMode.UNDERWATER) {
            traits.add(Trait.SWIMS_UNDERWATER);
        }

        if (movement.ground()
                .walkOnWater()) {
            traits.add(Trait.WALKS_ON_WATER);
        }

        if (movement.lava()
                .mode() == LavaMode.SWIM) {
            traits.add(Trait.SWIMS_IN_LAVA);
        } else if (movement.lava()
                .mode() == LavaMode.WALK) {
            traits.add(Trait.WALKS_ON_LAVA);
        }

        // Ceiling walking is listed only under wall climbing, and only when the mount both crawls
        // surfaces and allows ceilings.
        if (movement.climb()
                .enabled()) {
            traits.add(Trait.CLIMBS_WALLS);

            if (movement.climb()
                    .crawlsSurfaces() && movement.climb()
                    .ceilings()) {
                traits.add(Trait.WALKS_ON_CEILINGS);
            }
        }

        if (movement.ground()
                .airJumps() > 0) {
            traits.add(Trait.AIR_JUMPS);
        }

        // A mount that can fly does not show its charged jump.
        if (movement.ground()
                .chargedJump() && !movement.canFly()) {
            traits.add(Trait.CHARGED_JUMP);
        }

        return Collections.unmodifiableSet(traits);
    }

    /**
     * How hard this mount is to find in the wild, read from the spawn weight
     * and extra chance the content sets.
     */
    public static Rarity rarity(Optional<SpawnSpec> spawn) {
        return rarity(spawn, 1.0);
    }

    /**
     * Rarity with the spawn score scaled by {@code chance}. No spawn, or a
     * chance that is not positive, is always {@code NEVER}.
     */
    public static Rarity rarity(Optional<SpawnSpec> spawn, double chance) {

        // Writing !(chance > 0) also sends a NaN chance to NEVER, which chance <= 0 would miss.
        if (spawn.isEmpty() || !(chance > 0)) {
            return Rarity.NEVER;
        }

        // For example, weight 2 × extra chance 0.1 × chance 1 gives 0.2, which is VERY_RARE.
        // Scores of 0.25 and 0.4 are RARE, 1.0 is UNCOMMON, and 1.5 is COMMON.
        double strength = spawn.get()
                .weight() * spawn.get()
                .extraChance() * chance;

        // A zero or negative weight or extra chance counts as no natural spawn.
        if (strength <= 0) {
            return Rarity.NEVER;
        }

        if (strength < VERY_RARE_BELOW) {
            return Rarity.VERY_RARE;
        }

        if (strength <= RARE_UP_TO) {
            return Rarity.RARE;
        }

        return strength < UNCOMMON_BELOW ? Rarity.UNCOMMON : Rarity.COMMON;
    }

    /**
     * The feeding chart: foods bucketed by everything they do, each from
     * {@code taming.foods} verbatim; one food may appear in several buckets.
     */
    public static Foods foods(MountDefinition definition) {

        Map<IdRef, FoodEffect> calming = new LinkedHashMap<>();
        Map<IdRef, FoodEffect> breeding = new LinkedHashMap<>();
        Map<IdRef, FoodEffect> growing = new LinkedHashMap<>();
        Map<IdRef, FoodEffect> healing = new LinkedHashMap<>();

        // Food temper is only listed for mounts that can be tamed by riding.
        boolean temperMatters = definition.taming()
                .tamedByRiding(Integer.MAX_VALUE);

        // Each bucket keeps the chart's entry order. A food that calms and heals, for example,
        // appears in both buckets.
        definition.taming()
                .foods()
                .entries()
                .forEach((food, effect) -> {
                    // Calming is filled only when temperMatters holds. Otherwise it stays empty
                    // even for foods with temper.
                    if (effect.temper() > 0 && temperMatters) {
                        calming.put(food, effect);
                    }

                    if (effect.love()) {
                        breeding.put(food, effect);
                    }

                    if (effect.growth() > 0) {
                        growing.put(food, effect);
                    }

                    if (effect.heal() > 0) {
                        healing.put(food, effect);
                    }
                });

        return new Foods(calming, breeding, growing, healing);
    }

    /** Split a seat layout's capacity by role, as the page prints it. */
    public static Seats seats(Optional<SeatLayout> layout) {

        int drivers = 0;
        int passengers = 0;
        int gunners = 0;

        // A missing layout gives zero seats in every role.
        for (Seat seat : layout.map(SeatLayout::seats)
                .orElse(List.of())) {
            if (seat.role() == SeatRole.DRIVER) {
                drivers++;
            } else if (seat.role() == SeatRole.GUNNER) {
                gunners++;
            } else {
                // Every other role counts as a passenger seat.
                passengers++;
            }
        }

        return new Seats(drivers, passengers, gunners);
    }

    /** Does any food in the chart cause love mode? */
    public static boolean breedable(MountDefinition definition) {

        // This agrees with a non-empty foods(definition).breeding(), because the love check there
        // is not gated by temper.
        return definition.taming()
                .foods()
                .entries()
                .values()
                .stream()
                .anyMatch(FoodEffect::love);
    }

    /**
     * How long a full flight stamina meter lasts, in seconds (20 ticks per
     * second). Empty when the mount cannot fly, its stamina is unlimited, or
     * nothing drains it.
     */
    public static Optional<Double> flightSeconds(MovementSpec movement) {

        MovementSpec.Stamina stamina = movement.flight()
                .stamina();

        // Checking that drain is above zero avoids dividing by zero or reporting a negative
        // duration.
        if (!movement.canFly() || stamina.unlimited() || stamina.drainPerTick() <= 0) {
            return Optional.empty();
        }

        // For example, max 200 at 0.5 per tick gives 400 ticks, which is 20 seconds.
        return Optional.of(stamina.max() / stamina.drainPerTick() / 20.0);
    }

    /**
     * Which biomes can produce this mount. Empty means the mount never spawns
     * in the wild.
     */
    public static List<IdRef> biomes(Optional<SpawnSpec> spawn) {

        // An empty list means no natural spawn. This matches Rarity.NEVER for an absent spawn.
        return spawn.map(SpawnSpec::biomes)
                .orElse(List.of());
    }
}
