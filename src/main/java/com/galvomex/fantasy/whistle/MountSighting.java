package com.galvomex.fantasy.whistle;

import net.minecraft.class_2540;

/**
 * A mount's last known place, as the server remembers it in the {@link MountLocations} store keyed by mount id.
 *
 * <p>The dimension is kept as a string, which makes {@link #UNKNOWN} representable.
 */
public record MountSighting(State state, String dimension, double x, double y, double z, String type, String name, boolean following) {
    /** How the mount stands right now. */
    public enum State {
        /**
         * MountLocations only ever stores LAST_SEEN and GONE. LIVE, DOWNED and SPIRIT still count
         * as located().
         */
        LIVE,
        /** Unloaded somewhere known. */
        LAST_SEEN,
        /** Gone for good. */
        GONE,
        DOWNED,
        SPIRIT,
        /** No live reading, and no recorded place either. */
        UNKNOWN
    }

    /** String caps for the stored name and ids. */
    static final int MAX_NAME = 64;
    private static final int MAX_ID = 256;

    /** The answer for a mount nothing is recorded for. */
    public static final MountSighting UNKNOWN = new MountSighting(State.UNKNOWN, "", 0, 0, 0, "", "", false);

    /** Clamps the strings on the way in, so the record always fits the wire caps. */
    public MountSighting {
        // A null or over-long dimension or type becomes empty rather than cut, which makes
        // located() false. A long name is cut to 64 characters.
        dimension = dimension != null && dimension.length() <= MAX_ID ? dimension : "";
        type = type != null && type.length() <= MAX_ID ? type : "";
        name = name == null ? "" : (name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name);
    }

    /** True when {@link #x}, {@link #y} and {@link #z} mean something in {@link #dimension}. */
    public boolean located() {
        // GONE keeps its coordinates but is not located, and neither is UNKNOWN.
        return (state == State.LIVE || state == State.LAST_SEEN || state == State.DOWNED || state == State.SPIRIT)
                && !dimension.isEmpty();
    }

    /** The same sighting at a different state. */
    public MountSighting withState(State newState) {
        return new MountSighting(newState, dimension, x, y, z, type, name, following);
    }

    /** Wire form, using the same string caps as the constructor. */
    public void write(class_2540 buf) {
        // The field order here and in read must match. The read caps equal the constructor's, so
        // any constructed record reads back.
        buf.method_10817(state);
        buf.method_10788(dimension, MAX_ID);
        buf.method_52940(x);
        buf.method_52940(y);
        buf.method_52940(z);
        buf.method_10788(type, MAX_ID);
        buf.method_10788(name, MAX_NAME);
        buf.method_52964(following);
    }

    /** Inverse of {@link #write}. */
    public static MountSighting read(class_2540 buf) {
        return new MountSighting(
                buf.method_10818(State.class),
                buf.method_10800(MAX_ID), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.method_10800(MAX_ID), buf.method_10800(MAX_NAME),
                buf.readBoolean());
    }
}
