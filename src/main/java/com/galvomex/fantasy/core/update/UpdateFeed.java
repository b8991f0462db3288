package com.galvomex.fantasy.core.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The update feed: the releases it offers, and how long its answer may be reused. Its text reads
 * <pre>{@code
 * { "check_again_hours": 12,
 *   "releases": [ { "version": "2.1.0", "channel": "release", "targets": ["fabric-1.21.11"],
 *                   "critical": true, "reason": "data-loss" } ] }
 * }</pre>
 * {@code channel} is {@code release} (the default) or {@code beta}; without {@code targets} a release
 * is for every build; {@code critical} defaults to false and {@code reason} may be left out.
 */
public record UpdateFeed(Duration reuseFor, List<Release> releases) {

    /** How long an answer stands when the feed doesn't say: about twice a day. */
    public static final Duration DEFAULT_REUSE = Duration.ofHours(12);

    /** The longest a feed may ask to be trusted. */
    private static final Duration MAX_REUSE = Duration.ofHours(24);

    /** Why a release is critical. */
    public enum Reason {
        SECURITY("security"),
        CRASH("crash"),
        DATA_LOSS("data-loss"),
        OTHER("other");

        private final String id;

        Reason(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /** The reason with this id; an id this version doesn't know is OTHER. */
        static Reason byId(String id) {
            for (Reason reason : values()) {
                if (reason.id.equals(id)) return reason;
            }
            return OTHER;
        }
    }

    /** One release the feed offers. */
    public record Release(String version, UpdateChannel channel, List<String> targets,
                          boolean critical, Optional<Reason> reason) {
    }

    /** Reads the feed's text; text that doesn't read as a feed throws IllegalArgumentException. */
    public static UpdateFeed parse(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            Duration reuse = DEFAULT_REUSE;
            if (root.has("check_again_hours")) {
                reuse = Duration.ofMinutes(Math.round(root.get("check_again_hours").getAsDouble() * 60));
                // Never asked more than about twice a day, nor trusted past a day.
                if (reuse.compareTo(DEFAULT_REUSE) < 0) reuse = DEFAULT_REUSE;
                if (reuse.compareTo(MAX_REUSE) > 0) reuse = MAX_REUSE;
            }
            List<Release> releases = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("releases")) {
                JsonObject release = element.getAsJsonObject();
                String version = release.get("version").getAsString();
                if (version.isBlank()) throw new IllegalArgumentException("a release without a version");
                String channel = release.has("channel") ? release.get("channel").getAsString() : "release";
                List<String> targets = new ArrayList<>();
                if (release.has("targets")) {
                    for (JsonElement target : release.getAsJsonArray("targets")) targets.add(target.getAsString());
                }
                releases.add(new Release(version, UpdateChannel.valueOf(channel.toUpperCase(Locale.ROOT)),
                        List.copyOf(targets), release.has("critical") && release.get("critical").getAsBoolean(),
                        release.has("reason") ? Optional.of(Reason.byId(release.get("reason").getAsString())) : Optional.empty()));
            }
            return new UpdateFeed(reuse, List.copyOf(releases));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | ClassCastException | NullPointerException unreadable) {
            throw new IllegalArgumentException("the update feed doesn't read: " + unreadable.getMessage(), unreadable);
        }
    }
}
