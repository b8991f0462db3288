package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Pure visuals: a texture and what is seen around the mount.
 */
public record Look(
        Id texture,
        Optional<Id> emissive,
        /**
         * The colour for the look's particles. Empty: no tint of its own.
         */
        Optional<Color> particleTint,
        List<LookAura> aura,
        /**
         * The ribbon laid through the air when the rider jumps. Empty: no trail.
         */
        Optional<AirJumpTrail> airJumpTrail,
        /**
         * Figures that keep the host company; see {@link Escort}.
         */
        List<Escort> escorts,
        /**
         * The spectral pass. Empty: none.
         */
        Optional<Spectral> spectral,
        /**
         * A texture for the bone named {@code glass}; it must differ from the
         * look's texture. Empty: none.
         */
        Optional<Id> glass) {

    public Look {
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(emissive, "emissive");
        Objects.requireNonNull(particleTint, "particleTint");
        Objects.requireNonNull(airJumpTrail, "airJumpTrail");
        // The limits are repeated here so that looks built in code keep them too. The 6 here
        // matches MAX_AURA.
        aura = List.copyOf(aura);
        if (aura.size() > 6) {
            throw new IllegalArgumentException("at most 6 aura emitters, got " + aura.size());
        }
        escorts = List.copyOf(escorts);
        if (escorts.size() > Escort.MAX) {
            throw new IllegalArgumentException("at most " + Escort.MAX + " escorts, got " + escorts.size());
        }
        Objects.requireNonNull(spectral, "spectral");
        Objects.requireNonNull(glass, "glass");
    }

    /** A look without a glass texture. */
    public Look(Id texture, Optional<Id> emissive, Optional<Color> particleTint, List<LookAura> aura,
                Optional<AirJumpTrail> airJumpTrail, List<Escort> escorts, Optional<Spectral> spectral) {
        this(texture, emissive, particleTint, aura, airJumpTrail, escorts, spectral, Optional.empty());
    }

    /** A look without a spectral pass or glass texture. */
    public Look(Id texture, Optional<Id> emissive, Optional<Color> particleTint, List<LookAura> aura,
                Optional<AirJumpTrail> airJumpTrail, List<Escort> escorts) {
        this(texture, emissive, particleTint, aura, airJumpTrail, escorts, Optional.empty());
    }

    /** A look with no escorts, spectral pass or glass texture. */
    public Look(Id texture, Optional<Id> emissive, Optional<Color> particleTint,
                List<LookAura> aura, Optional<AirJumpTrail> airJumpTrail) {
        this(texture, emissive, particleTint, aura, airJumpTrail, List.of());
    }

    /**
     * The bone-name prefixes reserved for a look's layered cues: the shiny
     * layer, then one per season.
     */
    public static List<String> bonePrefixes() {
        // Shiny comes first, then seasons in declaration order. Each call returns a new list the
        // caller may change.
        var prefixes = new ArrayList<String>();
        prefixes.add("shiny_");
        for (var season : Season.values()) {
            prefixes.add(season.bonePrefix());
        }
        return prefixes;
    }

    /** The shiny layer's bone prefix. */
    public static final String SHINY_PREFIX = "shiny_";

    /** Escort figures' bone prefix; see {@link Escort}. */
    public static final String ESCORT_BONE = "escort_";

    /** The plain layer's bone prefix. */
    public static final String PLAIN_PREFIX = "plain_";

    /** The bone the {@code glass} texture applies to. */
    public static final String GLASS_BONE = "glass";

    public static final int MAX_AURA = 6;

    static Look parse(JsonObjectReader reader) {
        Id texture = reader.id("texture", "fantasy");
        Optional<Id> emissive = reader.optionalId("emissive", "fantasy");

        // A bad colour is reported against its key.
        Optional<Color> particleTint = reader.optionalString("particle_tint")
                .map(text -> {
                    try {
                        return Color.parse(text);
                    } catch (IllegalArgumentException e) {
                        throw reader.error("particle_tint", e.getMessage());
                    }
                });

        List<LookAura> aura = reader.objectList("aura", LookAura::parse);
        if (aura.size() > MAX_AURA) {
            throw reader.error("aura", "has " + aura.size() + " emitters; at most " + MAX_AURA + " are allowed");
        }
        Optional<AirJumpTrail> airJumpTrail =
                reader.optionalObject("air_jump_trail").map(AirJumpTrail::parse);
        List<Escort> escorts = reader.objectList("escorts", Escort::parse);
        if (escorts.size() > Escort.MAX) {
            throw reader.error("escorts", "has " + escorts.size() + " figures; at most "
                    + Escort.MAX + " are allowed");
        }
        // Duplicate seats are rejected only when parsing. The constructor lets them through.
        Set<String> seats = new HashSet<>();
        for (int i = 0; i < escorts.size(); i++) {
            if (!seats.add(escorts.get(i).seat())) {
                throw reader.error("escorts",
                        "seat \"" + escorts.get(i).seat() + "\" has two figures");
            }
        }
        Optional<Spectral> spectral =
                reader.optionalObject("spectral").map(Spectral::parse);
        Optional<Id> glass = reader.optionalId("glass", "fantasy");
        // Only parsing enforces that glass differs from the texture.
        if (glass.isPresent() && glass.get().equals(texture)) {
            throw reader.error("glass",
                    "must be a texture of its own, not the look's texture");
        }

        // This runs after every key is read.
        reader.finish();
        return new Look(texture, emissive, particleTint, aura, airJumpTrail, escorts,
                spectral, glass);
    }

    /**
     * Seeded roll: true one time in {@code odds}; never when {@code odds}
     * is not positive.
     */
    public static boolean roll(Rng rng, int odds) {
        // Odds of 1 are always true. At zero or below no number is drawn, which leaves the seeded
        // sequence unchanged.
        return odds > 0 && rng.nextInt(odds) == 0;
    }

    /** The foal inheritance roll, at the odds {@link #foalOdds} gives. */
    public static boolean inherit(
            boolean parentA, boolean parentB, Rng rng, int odds, int breedingOdds, int shinyParentOdds) {
        return roll(rng, foalOdds(parentA, parentB, odds, breedingOdds, shinyParentOdds));
    }

    /**
     * The odds the inheritance roll uses, as a number of 1-in-N: 0 when the
     * base odds are off; otherwise the breeding odds (the base odds if
     * breeding odds are unset), replaced by {@code shinyParentOdds} when at
     * least one parent has the trait and those odds are positive and better.
     */
    public static int foalOdds(
            boolean parentA, boolean parentB, int odds, int breedingOdds, int shinyParentOdds) {
        // With base odds off, foalOdds gives 0 and roll() is never true.
        if (odds <= 0) {
            return 0;
        }
        // With odds 100, no breeding odds and shinyParentOdds 10, a foal with one shiny parent
        // rolls at 1 in 10. At 200, the boost is not better, so 1 in 100 stays.
        int usual = breedingOdds > 0 ? breedingOdds : odds;
        boolean a = parentA, b = parentB;
        boolean boosted = (a || b)
                && shinyParentOdds > 0
                && shinyParentOdds < usual;
        return boosted ? shinyParentOdds : usual;
    }
}
