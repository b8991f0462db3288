package com.galvomex.fantasy.revival;

import java.util.List;

/**
 * The client's cache of the revival notices sent by the server, together
 * with the server's display settings.
 */
public final class RevivalSightings {
	private RevivalSightings() {
	}

	/**
	 * A volatile reference to an immutable list, so readers iterate without locking.
	 */
	private static volatile List<RevivalNotice> notices = List.of();
	private static volatile boolean marker = true;
	private static volatile int reviveHealth = 50;

	/**
	 * Replaces the cache with the received notices (at most 16) and stores
	 * the display settings sent beside them.
	 */
	public static void accept(boolean showMarker, int reviveHealthPercent, List<RevivalNotice> received) {
		marker = showMarker;
		reviveHealth = reviveHealthPercent;
		// The three fields are written one at a time, so a reader may briefly see the new settings
		// alongside the old notices. copyOf detaches the cache from the caller's list. At most 16
		// notices are kept: receiving 20 keeps the first 16.
		notices = List.copyOf(received.subList(0, Math.min(received.size(), 16)));
	}

	public static List<RevivalNotice> notices() {
		return notices;
	}

	public static java.util.Optional<RevivalNotice> find(java.util.UUID mount) {
		for (RevivalNotice notice : notices) {
			if (notice.mount().equals(mount)) {
				return java.util.Optional.of(notice);
			}
		}
		return java.util.Optional.empty();
	}

	/** Whether the server allows the marker to be shown. */
	public static boolean markerAllowed() {
		return marker;
	}

	/** The revive health percentage sent by the server. */
	public static int reviveHealthPercent() {
		return reviveHealth;
	}

	/**
	 * Restores the same defaults as the field initializers.
	 */
	public static void clear() {
		notices = List.of();
		marker = true;
		reviveHealth = 50;
	}
}
