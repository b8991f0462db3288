package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;
import java.util.Optional;

/**
 * One seat on a mount. Holds no occupant; occupancy lives in {@link SeatController}.
 */
public record Seat(
    String id,
    /** Model-space position of the seat. */
    Vec3 pos,
    SeatRole role,
    /** Horizontal look limit in degrees, 0..180; 180 means free look. */
    float lookYawLimit,
    /** Ability used from this seat; gunner seats only. */
    Optional<Id> ability,
    /** Model bone the rider is attached to, if any. */
    Optional<String> bone,
    /** Rider pose to use in this seat, if any. */
    Optional<Id> pose,
    /** Preferred dismount direction in model space; only its horizontal part is used. */
    Vec3 dismountSide,
    /** Whether non-players may take this seat. */
    boolean allowNonPlayers
) {

    public Seat {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(ability, "ability");
        Objects.requireNonNull(bone, "bone");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(dismountSide, "dismountSide");
        // lookYawLimit is a primitive, so it has no null check, only a range check.
        if (lookYawLimit < 0 || lookYawLimit > 180.0F) {
            throw new IllegalArgumentException("lookYawLimit must be within 0..180: " + lookYawLimit);
        }
        // An ability is present exactly when the role is GUNNER; the next check enforces the other
        // half.
        if (role == SeatRole.GUNNER && ability.isEmpty()) {
            throw new IllegalArgumentException("Gunner seat '" + id + "' needs an ability");
        }
        if (role != SeatRole.GUNNER && ability.isPresent()) {
            throw new IllegalArgumentException("Only gunner seats may have an ability (seat '" + id + "')");
        }
    }

    public boolean isDriver() {
        return role == SeatRole.DRIVER;
    }

    /** True when the look yaw is not limited. */
    public boolean freeLook() {
        // The limit never exceeds 180, so this is true only at exactly 180.
        return lookYawLimit >= 180.0F;
    }
}
