package com.galvomex.fantasy.revival;

/**
 * One revival fact as sent to the client: the mount's name and type, its
 * state, where it is, and the revival details. An empty {@code dimension}
 * means the location is not known.
 */
public record RevivalNotice(java.util.UUID mount, String name, String type, State state,
							String dimension, double x, double y, double z,
							long until, int place, int memory) {
	public enum State {
		DOWNED, SPIRIT,
		/** No location is sent for this notice. */
		PENDING
	}

	/** Length caps for the strings on the wire. */
	static final int MAX_NAME = 64;
	private static final int MAX_ID = 256;

	/**
	 * Normalizes the strings so that write never exceeds the caps that read enforces. A long name
	 * is cut to 64 characters. A null or too long type or dimension becomes empty, which makes the
	 * location unknown.
	 */
	public RevivalNotice {
		name = name == null ? "" : (name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name);
		type = type != null && type.length() <= MAX_ID ? type : "";
		dimension = dimension == null || dimension.length() > MAX_ID ? "" : dimension;
	}

	/** Whether the notice carries a usable location. */
	public boolean located() {
		// A PENDING notice is never located, even when a dimension is set.
		return state != State.PENDING && !dimension.isEmpty();
	}

	/**
	 * The field order and encodings must match read exactly.
	 */
	public void write(net.minecraft.class_2540 buf) {
		buf.method_10797(mount);
		buf.method_10788(name, MAX_NAME);
		buf.method_10788(type, MAX_ID);
		buf.method_10817(state);
		buf.method_10788(dimension, MAX_ID);
		buf.method_52940(x);
		buf.method_52940(y);
		buf.method_52940(z);
		buf.method_52974(until);
		// read takes place back with readByte, so only values from -128 to 127 survive the trip.
		buf.method_52997(place);
		buf.method_10804(memory);
	}

	public static RevivalNotice read(net.minecraft.class_2540 buf) {
		return new RevivalNotice(
				buf.method_10790(), buf.method_10800(MAX_NAME), buf.method_10800(MAX_ID),
				buf.method_10818(State.class), buf.method_10800(MAX_ID),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readLong(), buf.readByte(), buf.method_10816());
	}
}
