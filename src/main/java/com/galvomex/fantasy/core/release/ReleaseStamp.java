package com.galvomex.fantasy.core.release;

import com.galvomex.fantasy.core.Id;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.TreeSet;

/**
 * What the two sides of a connection tell each other about their build: the version, how many
 * mounts it registers and a fingerprint of their ids. Sent as
 * {@code 1;<mount count>;<fingerprint>;<version>}.
 */
public record ReleaseStamp(String version, int mountCount, String fingerprint) {

    private static final String FORMAT = "1";

    public static ReleaseStamp of(ReleaseInfo release) {
        // Sorted and without duplicates, so only which mounts there are counts.
        TreeSet<Id> mounts = new TreeSet<>(release.mounts());
        StringBuilder ids = new StringBuilder();
        for (Id mount : mounts) ids.append(mount).append('\n');
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(ids.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        return new ReleaseStamp(release.version(), mounts.size(), HexFormat.of().formatHex(digest, 0, 8));
    }

    public String encode() {
        return FORMAT + ";" + mountCount + ";" + fingerprint + ";" + version;
    }

    /** The stamp in {@code text}, or none when it doesn't read as one. */
    public static Optional<ReleaseStamp> decode(String text) {
        if (text == null) return Optional.empty();
        String[] parts = text.split(";", 4);
        if (parts.length != 4 || !parts[0].equals(FORMAT) || parts[2].isEmpty()) return Optional.empty();
        try {
            int count = Integer.parseInt(parts[1]);
            return count < 0 ? Optional.empty() : Optional.of(new ReleaseStamp(parts[3], count, parts[2]));
        } catch (NumberFormatException unreadable) {
            return Optional.empty();
        }
    }
}
