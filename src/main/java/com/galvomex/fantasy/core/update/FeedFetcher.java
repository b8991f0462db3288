package com.galvomex.fantasy.core.update;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/** Asks the update feed once. */
public interface FeedFetcher {

    /**
     * One conditional GET of the feed: {@code If-None-Match} is sent only when {@code etag} is
     * not empty. A network failure throws.
     */
    Answer fetch(String etag) throws IOException;

    /**
     * What the feed answered: the HTTP status, its ETag ({@code ""} when none), its body (may be
     * empty, as on a 304) and its Retry-After, if it gave one.
     */
    record Answer(int status, String etag, String body, Optional<Duration> retryAfter) {
    }

    /**
     * The feed address a setting gives: https, or plain http to this computer; anything else
     * gives none. A blank or missing value gives the mod's own feed.
     */
    static Optional<URI> address(String property) {
        if (property == null || property.isBlank()) return Optional.of(UpdateCheck.DOWNLOAD_PAGE.resolve("feed.json"));
        URI uri;
        try {
            uri = new URI(property.trim());
        } catch (URISyntaxException unreadable) {
            return Optional.empty();
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host == null || host.isEmpty()) return Optional.empty();
        if (scheme.equals("https")) return Optional.of(uri);
        boolean thisComputer = host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                || host.equals("[::1]") || host.equals("::1");
        return scheme.equals("http") && thisComputer ? Optional.of(uri) : Optional.empty();
    }

    /** Fetches {@code feed} over HTTP on {@code pool}; the request carries only the installed version. */
    static FeedFetcher http(URI feed, String installedVersion, ExecutorService pool) {
        HttpClient client = HttpClient.newBuilder()
                .executor(pool)
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        return etag -> {
            HttpRequest.Builder request = HttpRequest.newBuilder(feed)
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "Fantasy Mounts/" + installedVersion)
                    .GET();
            if (!etag.isEmpty()) request.header("If-None-Match", etag);
            HttpResponse<String> response;
            try {
                response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", interrupted);
            }
            Optional<Duration> retryAfter = response.headers().firstValue("Retry-After").flatMap(FeedFetcher::retryAfter);
            return new Answer(response.statusCode(), response.headers().firstValue("ETag").orElse(""),
                    response.body() == null ? "" : response.body(), retryAfter);
        };
    }

    /** A Retry-After value: a number of seconds or an HTTP date. */
    private static Optional<Duration> retryAfter(String value) {
        String text = value.trim();
        try {
            long seconds = Long.parseLong(text);
            return seconds < 0 ? Optional.empty() : Optional.of(Duration.ofSeconds(seconds));
        } catch (NumberFormatException notSeconds) {
            try {
                Instant at = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                Duration wait = Duration.between(Instant.now(), at);
                return wait.isNegative() ? Optional.empty() : Optional.of(wait);
            } catch (DateTimeParseException unreadable) {
                return Optional.empty();
            }
        }
    }
}
