package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.registry.ModEffects;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

/**
 * Combat damage layer: the Marked bonus and the Thorns answer. Each returns the damage it hands back;
 * server side only.
 */
public final class Combat {

  private Combat() {
  }

  /** Extra damage per Marked level, on hits against the marked. */
  private static final float MARK_PER_LEVEL = 0.25f;
  /** Returned damage per Thorns level, of the taken amount (floored at 1). */
  private static final float THORNS_PER_LEVEL = 0.4f;

  /**
   * The Marked bonus on one hit: +25% per level. Non-positive damage is let through untouched.
   */
  public static float marked(class_1309 victim, float amount) {
    // Client-side copies and non-positive hits pass unchanged.
    if (amount <= 0f || !(victim.method_73183() instanceof class_3218)) return amount;
    // A negative level means unmarked; +1 turns the 0-based level into a count.
    int level = ModEffects.markedLevel(victim);
    // Level 0 gives x1.25 and level 1 gives x1.5, so 8 damage at level 1 becomes 12.
    return level < 0 ? amount : amount * (1f + MARK_PER_LEVEL * (level + 1));
  }

  /**
   * The Thorns answer to a hit on a wearer: 0.4 of the taken amount per level (floored at 1) comes
   * back to the hitter, with a sound when it lands. Only direct hits by a living attacker count;
   * projectiles, self-hits, hits between rider and mount, and hits the harm rules forbid are skipped.
   * The taken amount is returned unchanged.
   */
  public static float onHurt(class_1309 victim, class_1282 source, float amount) {
    if (amount <= 0f || !(victim.method_73183() instanceof class_3218 sl)) return amount;
    int level = ModEffects.thornsLevel(victim);
    // Unmarked victims, the one excluded source type and projectile-tagged hits get no answer.
    if (level < 0 || source.method_49708(class_8111.field_42330)
        || source.method_48789(class_8103.field_42247))
      return amount;
    class_1297 attacker = source.method_5526();
    // Direct means the direct entity is also the causing entity, which excludes indirect sources.
    if (attacker instanceof class_1309 a && attacker == source.method_5529() && a != victim
        && a.method_5805() && a.method_5854() != victim && victim.method_5854() != a
        && PlayerHarm.mayHarm(victim, a, FantasyConfigs.RULES.allowPvp())) {
      // 5 damage at level 0 returns 2. A 1-damage hit gives 0.4, floored to 1.
      float back = Math.max(1f, amount * THORNS_PER_LEVEL * (level + 1));
      // The sound plays only if the returned hit lands.
      if (WorldActions.hurt(a, sl, victim.method_48923().method_48818(victim), back)) {
        sl.method_43128(null, a.method_23317(), a.method_23318(), a.method_23321(),
            class_3417.field_14663, class_3419.field_15254, 0.8f,
            0.9f + sl.method_8409().method_43057() * 0.2f);
      }
    }
    return amount;
  }
}
