package com.galvomex.fantasy.core.revival;

import java.util.Locale;

/** The time left on a downed mount or a resurrection sickness, as a clock. Pure arithmetic. */
public final class RevivalClock {

  private RevivalClock() {}

  /**
   * A tick count as {@code m:ss}, or {@code h:mm:ss} from an hour up. Rounds up to whole seconds,
   * and a deadline already passed (zero or negative ticks) shows "0:00".
   */
  public static String clock(long ticks) {
    // 21 ticks gives 2 s, shown as "0:02"; 6000 ticks gives "5:00" and 72000 ticks "1:00:00".
    long total = (Math.max(0, ticks) + 19) / 20;
    long hours = total / 3600;
    return hours > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, (total / 60) % 60, total % 60)
        : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
  }
}
