package com.galvomex.fantasy.entity;

import java.util.EnumSet;

import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1657;

/**
 * Targets whatever hit the mount's owner.
 *
 * <p>Arms itself from the owner's hurt timestamp, so it answers fresh damage only, and only while the
 * owner is within {@link #RANGE} blocks.
 */
final class DefendOwnerGoal extends class_1352 {

  private static final double RANGE = 16D;

  private final FantasyBeast mount;
  private class_1309 attacker;
  private int lastHurtTimestamp;

  DefendOwnerGoal(FantasyBeast mount) {
    this.mount = mount;
    this.method_6265(EnumSet.of(class_1352.class_4134.field_18408));
  }

  private class_1657 owner() {
    // Null when the owner isn't in this level.
    return mount.ownerUuid().map(uuid -> mount.method_73183().method_18470(uuid)).orElse(null);
  }

  @Override
  public boolean method_6264() {
    if (!mount.isTame() || mount.method_5782()) return false;
    class_1657 o = owner();
    // Compared squared to avoid a square root: 256 for 16 blocks.
    if (o == null || mount.method_5858(o) > RANGE * RANGE) return false;
    attacker = o.method_6065();
    // A timestamp equal to the one stored at start means that hit was already answered.
    return attacker != null && o.method_6117() != lastHurtTimestamp
        && mount.method_18395(attacker) && attacker.method_5805();
  }

  @Override
  public void method_6269() {
    mount.method_5980(attacker);
    class_1657 o = owner();
    // Storing the hurt time keeps the same hit from re-arming the goal.
    if (o != null) lastHurtTimestamp = o.method_6117();
  }
}
