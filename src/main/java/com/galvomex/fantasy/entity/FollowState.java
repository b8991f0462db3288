package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.whistle.StayPoint;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1657;

/**
 * Where a mount is bound: the player it follows, or the point it stays at.
 */
public final class FollowState {

  /**
   * UUID of the followed player, or null when not following.
   */
  private UUID target;
  /** The point to stay at, or null. Starting to follow or pinning a stay clears the other. */
  private StayPoint stay;

  /** Toggle: stops following this player, or starts and clears any stay. Returns the new active state. */
  public boolean toggle(class_1657 player) {
    // Equality against a null target is false, so toggling with nothing followed always starts.
    if (player.method_5667().equals(target)) {
      target = null;
      return false;
    }
    start(player);
    return true;
  }

  /** Begin following the player. Clears any stay. */
  public void start(class_1657 player) {
    target = player.method_5667();
    stay = null;
  }

  /** Stop following. Clears the player target; a stay (if set) is untouched. */
  public void stop() {
    // While following, stay is always null, so stopping leaves the mount with no binding.
    target = null;
  }

  public Optional<UUID> target() {
    return Optional.ofNullable(target);
  }

  public boolean active() {
    return target != null;
  }

  public Optional<StayPoint> stayPoint() {
    return Optional.ofNullable(stay);
  }

  /** Stay at a point; clears the player target so only one of the two is set. */
  void stayAt(StayPoint point) {
    target = null;
    stay = point;
  }

  /** Clears the stay point. */
  void forgetStay() {
    stay = null;
  }

  /** Whistle-immune while following, if the server setting allows it. */
  public boolean immune() {
    // Staying alone never grants immunity; only an active follow does.
    return active() && FantasyConfigs.server().get(com.galvomex.fantasy.core.config.FantasySettings.Server.WHISTLE_IMMUNE);
  }

  void save(SaveWriter out) {
    // Unset fields are not written, and load reads their absence as unset.
    if (target != null) out.putUuid("FollowTarget", target);
    if (stay != null) {
      SaveWriter s = out.child("Stay");
      s.putString("Dim", stay.dimension());
      s.putDouble("X", stay.x());
      s.putDouble("Y", stay.y());
      s.putDouble("Z", stay.z());
    }
  }

  void load(SaveReader in) {
    target = in.getUuid("FollowTarget").orElse(null);
    // Only one binding is kept: a save carrying both comes out following, without the stay.
    stay = target != null ? null : savedStay(in).orElse(null);
  }

  /** A saved stay point, if complete and finite. */
  static Optional<StayPoint> savedStay(SaveReader in) {
    // A missing Stay child or dimension yields empty before any coordinate is read.
    return in.child("Stay").flatMap(s -> s.getString("Dim").flatMap(dim -> {
      double x = s.getDouble("X", Double.NaN);
      double y = s.getDouble("Y", Double.NaN);
      double z = s.getDouble("Z", Double.NaN);
      // A missing or corrupt coordinate drops the stay rather than keeping a NaN point.
      return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
          ? Optional.of(new StayPoint(x, y, z, dim)) : Optional.empty();
    }));
  }
}
