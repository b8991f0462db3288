package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;

/**
 * A ribbon of colour strewn through the air wherever the rider jumps.
 * Spawning lives in the platform; the placement of the bands lives here, so
 * it is settled once and with the same maths.
 */
public record AirJumpTrail(List<Color> bands, double width, int ticks) {

    public static final int MIN_BANDS = 2;
    public static final int MAX_BANDS = 12;
    public static final double MIN_WIDTH = 0.2;
    public static final double MAX_WIDTH = 3.0;
    public static final int MAX_TICKS = 60;

    /** Farther than this and the jump is dropped, never connected. */
    public static final double MAX_STRETCH = 4.0;

    /** The most rows one jump may lay. */
    public static final int MAX_ROWS = 32;

    public AirJumpTrail {
        // The copy comes first, so the checks and every later read see one fixed list.
        bands = List.copyOf(bands);
        if (bands.size() < MIN_BANDS || bands.size() > MAX_BANDS) {
            throw new IllegalArgumentException(MIN_BANDS + ".." + MAX_BANDS + " bands, got " + bands.size());
        }
        if (width < MIN_WIDTH || width > MAX_WIDTH) {
            throw new IllegalArgumentException("width must be " + MIN_WIDTH + ".." + MAX_WIDTH + " but was " + width);
        }
        if (ticks < 1 || ticks > MAX_TICKS) {
            throw new IllegalArgumentException("ticks must be 1.." + MAX_TICKS + " but was " + ticks);
        }
    }

    static AirJumpTrail parse(JsonObjectReader reader) {
        List<String> colours = reader.stringList("bands");
        // Checked before the colours are parsed, so a wrong count is reported against the key. The
        // constructor checks it again.
        if (colours.size() < MIN_BANDS || colours.size() > MAX_BANDS) {
            throw reader.error("bands",
                    "has " + colours.size() + " colours; " + MIN_BANDS + " to " + MAX_BANDS + " are allowed");
        }
        var bands = colours.stream()
                .map(text -> {
                    try {
                        return Color.parse(text);
                    } catch (IllegalArgumentException e) {
                        throw reader.error("bands", e.getMessage());
                    }
                })
                .toList();

        double width = reader.number("width", 0.8, MIN_WIDTH, MAX_WIDTH);
        int ticks = reader.integer("ticks", 24, 1, MAX_TICKS);
        reader.finish();
        return new AirJumpTrail(bands, width, ticks);
    }

    /** How far apart two neighbouring beads stand, so the bands touch with no gap. */
    public double pitch() {
        // Width 0.8 with 4 bands gives a pitch of 0.2.
        return width / bands.size();
    }

    /**
     * Lay one ribbon from where the rider is to where they land: a row of
     * every band at every step between, placed across the line of travel by
     * {@link #across(Vec3, Vec3)}.
     *
     * @return the rows laid; 0 when the jump is too short to show, or so long
     *         it was never one hop
     */
    public int lay(Vec3 from, Vec3 to, Vec3 facing, MoteSink sink) {
        Vec3 travel = to.subtract(from);
        double pitch = pitch();
        double length = travel.length();
        // A move shorter than half a pitch lays nothing. One longer than MAX_STRETCH is dropped,
        // never drawn as a long ribbon.
        if (length < pitch * 0.5 || length > MAX_STRETCH) {
            return 0;
        }

        // The epsilon stops an exact multiple gaining a row from rounding. Length 1.0 at pitch 0.2
        // gives 5 rows, at most MAX_ROWS.
        int rows = Math.min(MAX_ROWS, (int) Math.ceil(length / pitch - 1.0e-9));
        Vec3 side = across(travel.scale(1.0 / length), facing);
        // Rows start at 1, so nothing is laid at the start point, and the last row sits exactly on
        // the landing.
        for (int row = 1; row <= rows; row++) {
            Vec3 at = from.add(travel.scale((double) row / rows));
            for (int band = 0; band < bands.size(); band++) {
                // This centres the bands across the width. For 4 bands of width 0.8 the offsets
                // are 0.3, 0.1, -0.1 and -0.3.
                double offset = width * (0.5 - (band + 0.5) / bands.size());
                sink.mote(at.add(side.scale(offset)), bands.get(band));
            }
        }
        return rows;
    }

    /**
     * The way across the line of travel: at a right angle to it, in the
     * upright plane through it, worked out from the travel and world up.
     * Only a jump dropped almost straight down has no such plane of its own,
     * and only then does the rider's facing decide it.
     */
    static Vec3 across(Vec3 travel, Vec3 facing) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = travel.cross(up);
        // Travel is a unit vector, so this length is the sine of its angle from vertical. Under
        // 0.1 means within about 5.7 degrees of straight up or down.
        if (side.lengthSquared() < 1.0e-2) {
            Vec3 horizontal = facing.withY(0).normalize();
            if (horizontal.lengthSquared() < 1.0e-8) {
                // A facing straight up or down has no horizontal part, so +Z is used.
                horizontal = new Vec3(0, 0, 1);
            }
            side = horizontal.cross(up);
        }
        // Crossing back with the travel gives a vector at a right angle to the travel, in the
        // plane it shares with up.
        return side.cross(travel).normalize();
    }

    /** Where one colour is shown; the platform implements it. */
    @FunctionalInterface
    public interface MoteSink {
        void mote(Vec3 at, Color colour);
    }
}
