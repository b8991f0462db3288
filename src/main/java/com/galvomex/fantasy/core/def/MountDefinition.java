/*
 * Describes a tameable mount as one immutable record whose compact constructor rejects any null
 * part, plus nested records for equipment, behavior, visuals and sounds. Equipment and Visuals
 * check their own fields when built. Equipment, Behavior and Sounds each offer a ready-made
 * default constant.
 */
package com.galvomex.fantasy.core.def;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.seat.RiderMotion;
import com.galvomex.fantasy.core.stats.StatsSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.wild.WildSpec;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A tameable ride's full definition. Every part is required; abilities are
 * copied into an immutable list.
 */
public record MountDefinition(
        Id id,
        StatsSpec stats,
        TamingSpec taming,
        Id seatLayout,
        MovementSpec movement,
        List<AbilitySpec> abilities,
        Equipment equipment,
        Id variants,
        Behavior behavior,
        Visuals visuals,
        Sounds sounds,
        MountProgression progression,
        WildSpec wild) {

    /**
     * Checks run in component order, so when several parts are null the exception message names
     * the first one, such as "stats" before "wild".
     */
    public MountDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(taming, "taming");
        Objects.requireNonNull(seatLayout, "seatLayout");
        Objects.requireNonNull(movement, "movement");
        // List.copyOf throws NullPointerException for a null list or any null element, so this
        // line also acts as the null check for abilities. Later edits to the caller's list do not
        // reach the record.
        abilities = List.copyOf(abilities);
        Objects.requireNonNull(equipment, "equipment");
        Objects.requireNonNull(variants, "variants");
        Objects.requireNonNull(behavior, "behavior");
        Objects.requireNonNull(visuals, "visuals");
        Objects.requireNonNull(sounds, "sounds");
        Objects.requireNonNull(progression, "progression");
        Objects.requireNonNull(wild, "wild");
    }

    /** What a mount can be equipped with and how much cargo it carries. */
    public record Equipment(boolean saddle, boolean bodyArmor, int chestRows, Optional<Id> chestItem, boolean saddlebags) {

        /**
         * Saddle only, with no armor, chest or saddlebags. It passes the constructor checks
         * because chestRows is 0.
         */
        public static final Equipment DEFAULT = new Equipment(true, false, 0, Optional.empty(), false);

        public Equipment {
            // Both bounds are inclusive: 0 and 6 pass, while -1 or 7 throws.
            if (chestRows < 0 || chestRows > 6) {
                throw new IllegalArgumentException("chest_rows must be 0..6");
            }
            // The chest item may be empty, but the Optional itself must not be null.
            Objects.requireNonNull(chestItem, "chestItem");

            // A mount carries one kind of cargo: saddlebags with chestRows 3 throws, while
            // saddlebags with chestRows 0 is accepted.
            if (saddlebags && chestRows > 0) {
                throw new IllegalArgumentException("saddlebags and chest_rows can't both be set: a mount carries one kind of cargo");
            }
        }
    }

    public record Behavior(Temperament temperament, double wanderSpeed, boolean followOwner) {

        /**
         * Passive temperament, a wander speed of 0.7, and no following of the owner.
         */
        public static final Behavior DEFAULT = new Behavior(Temperament.PASSIVE, .7, false);
    }

    public enum Temperament { PASSIVE, NEUTRAL, DEFENSIVE, HOSTILE }

    /** How the mount and its riders are rendered. */
    public record Visuals(
            Id model,
            Id animations,
            double shadowRadius,
            double scale,
            double babyScale,
            Id riderPose,
            RiderMotion riderMotion,
            /** Deep-copied on construction. */
            JsonObject animationController) {

        public Visuals {
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(animations, "animations");
            Objects.requireNonNull(riderPose, "riderPose");
            Objects.requireNonNull(riderMotion, "riderMotion");
            // deepCopy cuts the stored tree off from the caller's object. A null controller throws
            // NullPointerException here, since no separate check precedes it.
            animationController = animationController.deepCopy();
        }
    }

    public record Sounds(
            Optional<Id> ambient,
            Optional<Id> hurt,
            Optional<Id> death,
            Optional<Id> step,
            Optional<Id> gallop,
            Optional<Id> jump,
            Optional<Id> flap,
            Optional<Id> angry,
            Optional<Id> eat) {

        /**
         * Every sound slot is empty.
         */
        public static final Sounds NONE =
                new Sounds(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }
}
