package com.galvomex.fantasy.core.revival;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Candidate spots around a grave where the watching spirit may stand. Pure arithmetic. */
public final class SpiritSpots {
  /** Random spots drawn before falling back to the grave itself. */
  public static final int TRIES = 24;

  private SpiritSpots() {}

  /** One candidate: an offset from the grave along x and z. */
  public record Offset(int dx, int dz) {}

  /**
   * Up to {@link #TRIES} offsets spread evenly over the area of the ring between the two radii. A
   * crossed pair is swapped, negative radii count as zero, and an outer radius of zero draws none.
   * The grave offset itself always closes the list, so whoever walks it has somewhere to stand.
   */
  public static List<Offset> candidates(Random r, int minRadius, int maxRadius) {
    int inner = Math.max(0, Math.min(minRadius, maxRadius));
    int outer = Math.max(0, Math.max(minRadius, maxRadius));
    List<Offset> out = new ArrayList<>(TRIES + 1);
    // An outer radius of zero skips drawing and leaves only the grave offset.
    for (int i = 0; i < TRIES && outer > 0; i++) {
      double theta = r.nextDouble() * Math.PI * 2D;
      // The square root keeps spots even by area: inner 2 and outer 4 draw a squared radius from 4
      // to 16, so spots do not crowd the inner edge.
      double radius = Math.sqrt((double) inner * inner + r.nextDouble() * ((double) outer * outer - (double) inner * inner));
      // Rounding may put a spot one step outside the ring, or on the grave when inner is 0.
      out.add(new Offset((int) Math.round(Math.cos(theta) * radius), (int) Math.round(Math.sin(theta) * radius)));
    }
    out.add(new Offset(0, 0));
    return out;
  }
}
