package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_6025;

/**
 * One answer to every question of the form "may this actor hurt that entity", so nothing drifts.
 *
 * <p>An entity is guarded by a player when it is that player, carries that player as a passenger,
 * or is owned by that player. Actors are traced back to the player they act for, so a projectile
 * answers for its shooter and a tame beast for its owner.
 */
public final class PlayerHarm {

    private PlayerHarm() {}

    /**
     * Whether {@code actor} may hurt {@code victim}. Anything no player guards may always be hurt.
     * A guarded victim may be hurt only when {@code allowed} is set and it is alive: by a player who
     * may hurt its guardian, or by an actor with no player behind it that is not a tame beast. Nothing
     * may hurt what its own player guards.
     */
    public static boolean mayHarm(class_1297 actor, class_1297 victim, boolean allowed) {
        // An unguarded victim returns here, so every rule below applies only to player-guarded
        // entities.
        Optional<UUID> guarded = guardian(victim);
        if (guarded.isEmpty()) {
            return true;
        }
        // A player victim in either of these two states is never hurt, whoever the actor is.
        if (victim instanceof class_1657 vw && (vw.method_68878() || vw.method_7325())) {
            return false;
        }
        // A projectile with an owner is judged as that owner. A projectile with no owner is judged
        // as itself.
        class_1297 source = actor instanceof class_1676 p && p.method_24921() != null ? p.method_24921() : actor;
        Optional<class_1657> answerable = answerable(source);
        // This check comes before allowed is read, so even with allowed set nobody hurts what they
        // guard.
        if (answerable.isPresent() && answerable.get().method_5667().equals(guarded.get())) {
            return false; // a player never harms what they guard themselves
        }
        if (!allowed || !victim.method_5805()) {
            return false;
        }
        // When the guardian cannot be found in this level the result is null, and a player actor
        // may then not harm.
        class_1657 guardian = victim.method_73183().method_18470(guarded.get());
        if (answerable.isPresent()) {
            // A player behind the actor may harm only where they could harm the guardian directly.
            return guardian != null && answerable.get().method_7256(guardian);
        }
        // With no player behind it, only an actor that is not a tame beast may harm.
        return !tamed(source);
    }

    /**
     * Whether {@code other} is on the side of {@code actor}: guarded by the same player, by a
     * teammate, or by a player the actor's player may not hurt, including whenever pvp is off.
     */
    public static boolean allied(class_1297 actor, class_1297 other) {
        Optional<UUID> guarded = guardian(other);
        // Because && binds tighter than ||, this reads: unguarded, or a spectator player, or not
        // alive.
        if (guarded.isEmpty() || other instanceof class_1657 pw && pw.method_7325() || !other.method_5805()) {
            return false;
        }
        Optional<class_1657> answerable = answerable(actor);
        if (answerable.isEmpty()) {
            return false;
        }
        if (answerable.get().method_5667().equals(guarded.get())) {
            return true;
        }
        class_1657 guardian = other.method_73183().method_18470(guarded.get());
        if (guardian == null) {
            return false;
        }
        // With pvp turned off, every guarded and living entity counts as allied, since that check
        // comes before the direct-harm test.
        return answerable.get().method_5722(guardian)
                || !FantasyConfigs.RULES.allowPvp() || !answerable.get().method_7256(guardian);
    }

    /** Whether no player guards this entity. */
    public static boolean mayHarmUnanswered(class_1297 victim) {
        return guardian(victim).isEmpty();
    }

    /**
     * The order sets precedence: the player itself, then the first player riding it, then a tame
     * beast's owner, then other owned entities. An untamed FantasyBeast never reaches the generic
     * owner lookup.
     */
    static Optional<UUID> guardian(class_1297 victim) {
        if (victim instanceof class_1657 player) {
            return Optional.of(player.method_5667());
        }
        for (class_1297 rider : victim.method_5685()) {
            if (rider instanceof class_1657 player) {
                return Optional.of(player.method_5667());
            }
        }
        if (victim instanceof FantasyBeast beast) {
            return beast.isTame() ? beast.ownerUuid() : Optional.empty();
        }
        return victim instanceof class_6025 pet ? WorldActions.ownerOf(pet) : Optional.empty();
    }

    /**
     * The player this actor acts for: the actor itself when it is a player, the player controlling
     * it, or the owner of a tame beast.
     */
    public static Optional<class_1657> answerable(class_1297 actor) {
        if (actor instanceof class_1657 player) {
            return Optional.of(player);
        }
        if (actor == null) {
            return Optional.empty();
        }
        if (actor.method_5642() instanceof class_1657 driver) {
            return Optional.of(driver);
        }
        if (actor instanceof FantasyBeast beast && beast.isTame()) {
            // If the owner is not in this level, the lookup gives null, which Optional.map turns
            // into empty.
            return beast.ownerUuid().map(uuid -> beast.method_73183().method_18470(uuid));
        }
        return Optional.empty();
    }

    private static boolean tamed(class_1297 actor) {
        return actor instanceof FantasyBeast beast && beast.isTame();
    }
}
