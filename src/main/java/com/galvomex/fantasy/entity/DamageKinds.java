/*
 * Turns a vanilla damage source into one core DamageKind by running a fixed chain of tag and key
 * checks on the source, then looks at who caused it, and falls back to GENERIC when nothing
 * matches.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.port.DamageKind;

import net.minecraft.class_1282;
import net.minecraft.class_1657;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

/**
 * Vanilla damage-source classification into the core's abstract {@link DamageKind} taxonomy. Order
 * matters: the first matching bucket wins.
 */
final class DamageKinds {

  private DamageKinds() {
  }

  /**
   * Fall is tested first, so a fall that also carries another tag is still reported as FALL.
   */
  static DamageKind of(class_1282 source) {
    if (source.method_48789(class_8103.field_42250)) return DamageKind.FALL;
    if (source.method_49708(class_8111.field_42338)) return DamageKind.LAVA;
    if (source.method_48789(class_8103.field_42246)) return DamageKind.FIRE;
    if (source.method_48789(class_8103.field_42251)) return DamageKind.DROWNING;
    if (source.method_49708(class_8111.field_42344)) return DamageKind.CACTUS;
    if (source.method_49708(class_8111.field_42340)) return DamageKind.IN_WALL;
    if (source.method_48789(class_8103.field_42249)) return DamageKind.EXPLOSION;
    if (source.method_48789(class_8103.field_42247)) return DamageKind.PROJECTILE;
    // This runs only after the projectile check, so an arrow shot by a player comes back as
    // PROJECTILE, not PLAYER_ATTACK.
    if (source.method_5529() instanceof class_1657) return DamageKind.PLAYER_ATTACK;
    // Any non-player cause counts as a mob attack, so only sources with no cause at all reach the
    // magic keys below.
    if (source.method_5529() != null) return DamageKind.MOB_ATTACK;
    if (source.method_49708(class_8111.field_42349) || source.method_49708(class_8111.field_42329))
      return DamageKind.MAGIC;
    return DamageKind.GENERIC;
  }
}
