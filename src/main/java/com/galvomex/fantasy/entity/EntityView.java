/*
 * Wraps one entity and answers each EntityRef query by reading that entity's live state on every
 * call, with no caching. Vectors cross between vanilla and core through toCore and toMc.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/** Adapts a vanilla {@link class_1297} to the core's entity port. */
public record EntityView(class_1297 entity) implements EntityRef {

  /**
   * Copies the three components in order, and toMc copies them back the same way, so a round trip
   * keeps the coordinates.
   */
  public static Vec3 toCore(class_243 v) {
    return new Vec3(v.field_1352, v.field_1351, v.field_1350);
  }

  public static class_243 toMc(Vec3 v) {
    return new class_243(v.x(), v.y(), v.z());
  }

  @Override
  public UUID uuid() {
    return entity.method_5667();
  }

  @Override
  public Vec3 position() {
    return toCore(entity.method_73189());
  }

  @Override
  public Vec3 eyePosition() {
    return toCore(entity.method_33571());
  }

  @Override
  public float yaw() {
    return entity.method_36454();
  }

  @Override
  public float pitch() {
    return entity.method_36455();
  }

  @Override
  public double width() {
    return entity.method_17681();
  }

  @Override
  public double height() {
    return entity.method_17682();
  }

  @Override
  public boolean isPlayer() {
    return entity instanceof class_1657;
  }

  @Override
  public boolean crouching() {
    return entity.method_5715();
  }

  @Override
  public boolean sprinting() {
    return entity.method_5624();
  }

  @Override
  public boolean holds(List<com.galvomex.fantasy.core.IdRef> lures) {
    // Entities that are not living have no held items and never count as holding a lure. An empty
    // lure list also gives false without reading any items.
    if (!(entity instanceof class_1309 living) || lures.isEmpty()) return false;
    // Each hand's stack is checked only when it is not empty, so either hand holding a listed item
    // is enough.
    return (!living.method_6047().method_7960() && WildPorts.matches(living.method_6047(), lures))
        || (!living.method_6079().method_7960() && WildPorts.matches(living.method_6079(), lures));
  }

  @Override
  public boolean isHostile() {
    // A FantasyBeast counts as hostile only while huntsPlayers says so, even though it is not a
    // class_1569.
    return entity instanceof class_1569 || (entity instanceof FantasyBeast m && m.huntsPlayers());
  }

  @Override
  public boolean isAlive() {
    return entity.method_5805();
  }

  // Small means a non-player narrower than 0.7 and lower than 0.9.
  private static final double SMALL_WIDTH = 0.7;
  private static final double SMALL_HEIGHT = 0.9;

  @Override
  public boolean isSmall() {
    // Both limits are strict. For example, a mob 0.6 wide and 0.8 tall is small, but one exactly
    // 0.7 wide is not, and players never are.
    return !(entity instanceof class_1657) && entity.method_17681() < SMALL_WIDTH && entity.method_17682() < SMALL_HEIGHT;
  }
}
