package com.galvomex.fantasy.core.revival;

import java.util.Optional;
import java.util.UUID;

/**
 * One helper's revival hold on one downed life, kept as a pure timestamp model: the hold counts the
 * ticks between uses, so a short pause between uses does not reset it, while a pause longer than
 * {@link #GAP_TICKS} starts the count over.
 */
public final class ReviveHold {

  /** Ticks of pause a hold survives before its stopwatch resets. */
  public static final int GAP_TICKS = 8;

  private UUID holder;
  private long lastTick;
  private int heldTicks;

  /**
   * Advance the hold by one use tick and return the progress 0.0 through 1.0, or -1.0 when another
   * helper holds this grave. A free grave, or its old holder's break outlasting the gap, passes to
   * the new helper at zero so nothing carries across.
   */
  public double use(UUID helper, long tick, int requiredTicks) {
    // A live hold by someone else is refused without touching its state.
    if (holder != null && !holder.equals(helper) && !stale(tick)) {
      return -1.0;
    }
    if (holder == null || !holder.equals(helper) || stale(tick) || tick < lastTick) {
      // A fresh grave, a hand-off, a pause past the gap or a tick going backwards: restart from zero.
      holder = helper;
      heldTicks = 0;
    } else {
      // Here the hold is neither stale nor going backwards, so the step is 0 to GAP_TICKS: uses at
      // ticks 10 and 14 add 4.
      heldTicks += (int) Math.min(GAP_TICKS, tick - lastTick);
    }
    lastTick = tick;
    return progress(requiredTicks);
  }

  /** True when someone holds the grave but the last use lies more than the gap in the past. */
  public boolean stale(long tick) {
    // A tick behind lastTick gives a negative gap and never reads as stale.
    return holder != null && (tick - lastTick) > GAP_TICKS;
  }

  /** How far along, 0.0 through 1.0; 0.0 without a holder, 1.0 when no ticks are required. */
  public double progress(int requiredTicks) {
    if (holder == null) {
      return 0.0;
    }
    // 30 held of 60 required gives 0.5.
    return requiredTicks <= 0 ? 1.0 : Math.min(1.0, (double) heldTicks / requiredTicks);
  }

  /** True once the hold has lasted the required ticks. */
  public boolean done(int requiredTicks) {
    return holder != null && progress(requiredTicks) >= 1.0;
  }

  /** The current helper, or empty when the grave holds nobody. */
  public Optional<UUID> holder() {
    return Optional.ofNullable(holder);
  }

  /** Drop the hold; the next helper starts at zero. */
  public void cancel() {
    // lastTick is left as it was; with no holder, the next use resets anyway.
    holder = null;
    heldTicks = 0;
  }
}
