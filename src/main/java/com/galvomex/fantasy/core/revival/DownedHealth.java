package com.galvomex.fantasy.core.revival;

/** Where a downed life's pool starts, and how blows set it back. */
public final class DownedHealth {

  private DownedHealth() {}

  /**
   * The downed pool is a percentage of the max health at the moment of the drop, never below 1. A
   * drop with no positive max health gets a pool of 1.
   */
  public static float pool(float maxHealthAtDrop, int percentOfMax) {
    // Written as a negated comparison so NaN lands here too, not just zero and negatives.
    if (!(maxHealthAtDrop > 0f)) {
      return 1f;
    }
    // Max 20 at 40 percent gives 8; max 2 at 10 percent gives 0.2, raised to 1.
    return Math.max(1f, maxHealthAtDrop * clampPercent(percentOfMax) / 100f);
  }

  /**
   * Apply a blow to a downed life's own pool. A blow that bypasses the cap empties the pool, even
   * inside the grace window. Otherwise the grace window swallows the blow whole, and outside grace a
   * blow deals at most the configured percentage of the whole pool (no cap when that comes to zero).
   * A blow of no damage, or one on an already empty pool, changes nothing.
   */
  public static float afterBlow(float left, float pool, float amount, int maxHitPercentOfPool,
      boolean inGrace, boolean bypassCap) {
    if (!(amount > 0f) || left <= 0f) {
      return Math.max(0f, left);
    }
    // Checked before grace, so the grace window never shields a blow that bypasses the cap.
    if (bypassCap) {
      return 0f;
    }
    if (inGrace) {
      return left;
    }
    // Pool 10 at 30 percent caps a blow at 3, so a blow of 5 leaves 7 of 10.
    float cap = Math.max(0f, pool) * clampPercent(maxHitPercentOfPool) / 100f;
    float dealt = cap > 0f ? Math.min(amount, cap) : amount;
    return Math.max(0f, left - dealt);
  }

  /** What remains of the pool, 0.0 through 1.0, for the rings. */
  public static float share(float left, float pool) {
    return pool > 0f ? Math.max(0f, Math.min(1f, left / pool)) : 0f;
  }

  private static int clampPercent(int percent) {
    return Math.max(0, Math.min(100, percent));
  }
}
