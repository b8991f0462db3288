package com.galvomex.fantasy.core.update;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The update check's saved answer: when it asked, when it may ask again, how many attempts in a
 * row failed, the feed's ETag and text ({@code ""} when none), and the versions already toasted.
 */
public record UpdateCache(Instant checked, Instant next, int failures, String etag, String feed, Set<String> toasted) {

    public UpdateCache {
        toasted = Collections.unmodifiableSet(new LinkedHashSet<>(toasted));
    }

    /** The saved answer, or an empty one (due at once) when the file is missing or unreadable. */
    public static UpdateCache read(Path file) {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> toasted = new LinkedHashSet<>();
            if (json.has("toasted")) {
                for (JsonElement version : json.getAsJsonArray("toasted")) toasted.add(version.getAsString());
            }
            return new UpdateCache(Instant.parse(json.get("checked").getAsString()),
                    Instant.parse(json.get("next").getAsString()), json.get("failures").getAsInt(),
                    json.has("etag") ? json.get("etag").getAsString() : "",
                    json.has("feed") ? json.get("feed").getAsString() : "", toasted);
        } catch (IOException | RuntimeException unreadable) {
            return new UpdateCache(Instant.EPOCH, Instant.EPOCH, 0, "", "", Set.of());
        }
    }

    public boolean due(Instant now) {
        return !now.isBefore(next);
    }

    /** The saved feed text, unless there is none. */
    public Optional<String> feedText() {
        return feed.isEmpty() ? Optional.empty() : Optional.of(feed);
    }

    public boolean toasted(String version) {
        return toasted.contains(version);
    }

    public UpdateCache withToasted(String version) {
        Set<String> more = new LinkedHashSet<>(toasted);
        more.add(version);
        return new UpdateCache(checked, next, failures, etag, feed, more);
    }

    /** Saves this answer as JSON that {@link #read} takes back. */
    public void write(Path file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("checked", checked.toString());
        json.addProperty("next", next.toString());
        json.addProperty("failures", failures);
        json.addProperty("etag", etag);
        json.addProperty("feed", feed);
        JsonArray versions = new JsonArray();
        toasted.forEach(versions::add);
        json.add("toasted", versions);
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
    }
}
