package com.galvomex.fantasy.core.update;

import com.galvomex.fantasy.core.release.ReleaseInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

/**
 * The throttled update check: consult the cache while it is not yet due,
 * else ask the feed (with its ETag); reuse an answer that says nothing new;
 * back off after failures; and remember which versions were already toasted.
 */
public final class UpdateService {
    /** How long a failed check waits before asking again. */
    static final Duration FAILURE_BACKOFF = Duration.ofHours(6);

    /** The longest any answer may be postponed. */
    static final Duration MAX_WAIT = Duration.ofHours(24);

    /** How much of the wait a machine may wander, as a slice. */
    static final double JITTER = 0.1;

    private final Path cacheFile;
    private final FeedFetcher fetcher;
    private final Clock clock;
    private final DoubleSupplier random;
    private final Consumer<String> log;

    /**
     * @param random asked only for the jitter; clamped to 0..1
     */
    public UpdateService(Path cacheFile, FeedFetcher fetcher, Clock clock,
                         DoubleSupplier random, Consumer<String> log) {
        this.cacheFile = cacheFile;
        this.fetcher = fetcher;
        this.clock = clock;
        this.random = random;
        this.log = log;
    }

    /**
     * The one question: is there a feed, is the feed readable, and is the
     * installed version behind it?
     *
     * @param installed what is running
     */
    public Optional<UpdateCheck.UpdateNotice> check(ReleaseInfo installed) {
        try {
            var cache = UpdateCache.read(cacheFile);
            var now = clock.instant();
            // Only a due answer goes to the feed. Otherwise the saved answer stands, even a failed
            // one, until its next time.
            if (cache.due(now)) {
                cache = ask(cache, now);
                // Saved after failures too, so the back-off survives a restart. A save that fails
                // is only logged.
                save(cache);
            } else {
                log.accept("using the answer from " + cache.checked()
                        + " (next check after " + cache.next() + ")");
            }

            // The notice comes from the saved feed text, parsed again on every call. No text, or
            // text that no longer reads, gives no notice.
            return cache.feedText().flatMap(UpdateService::readFeed)
                    .flatMap(feed -> UpdateCheck.notice(feed, installed));
        } catch (RuntimeException unexpected) {
            /* A failing check never escapes to the caller. */
            log.accept("the update check failed: " + unexpected);
            return Optional.empty();
        }
    }

    /**
     * Remember that {@code version} has been said aloud, so asking again
     * says nothing new.
     */
    public void rememberToasted(String version) {
        try {
            var cache = UpdateCache.read(cacheFile);
            // A version already remembered causes no write.
            if (!cache.toasted(version)) {
                save(cache.withToasted(version));
            }
        } catch (RuntimeException unexpected) {
            log.accept("couldn't remember the toast: " + unexpected);
        }
    }

    /** Whether {@code version} has already been said aloud. */
    public boolean toasted(String version) {
        return UpdateCache.read(cacheFile).toasted(version);
    }

    /* Reading the feed ------------------------------------------------------ */

    private UpdateCache ask(UpdateCache previous, Instant now) {
        FeedFetcher.Answer answer;
        try {
            // The ETag is sent only when there is a body to fall back on, because a 304 with
            // nothing saved would have nothing to reuse.
            answer = fetcher.fetch(
                    previous.feedText().isPresent() ? previous.etag() : "");
        } catch (IOException | RuntimeException failed) {
            log.accept("the update feed didn't answer: " + failed.getMessage());
            return failed(previous, now, Optional.empty());
        }

        return switch (answer.status()) {
            case 200 -> {
                var parsed = readFeed(answer.body());
                if (parsed.isEmpty()) {
                    // A 200 that does not parse counts as a failure and keeps the old ETag and
                    // body.
                    yield failed(previous, now, Optional.empty());
                }
                log.accept("fetched the update feed");
                var reuse = parsed.get().reuseFor();
                // Success clears the failure count.
                yield new UpdateCache(now, now.plus(jittered(reuse)), 0,
                        answer.etag(), answer.body(), previous.toasted());
            }
            case 304 -> {
                // A 304 keeps the old body. Its reuse time is read from that body, or is the
                // default when the body does not parse.
                var reuse = previous.feedText().flatMap(UpdateService::readFeed)
                        .map(UpdateFeed::reuseFor)
                        .orElse(UpdateFeed.DEFAULT_REUSE);
                log.accept("the update feed hasn't changed");
                yield new UpdateCache(now, now.plus(jittered(reuse)), 0,
                        previous.etag(), previous.feed(), previous.toasted());
            }
            case 404, 410 -> {
                log.accept("the update feed is gone (" + answer.status() + ")");
                // A missing feed clears the ETag and body, so check() gives no notice. It is then
                // asked only once a day.
                yield new UpdateCache(now, now.plus(jittered(MAX_WAIT)), 0, "", "",
                        previous.toasted());
            }
            default -> {
                log.accept("the update feed answered " + answer.status());
                yield failed(previous, now, answer.retryAfter());
            }
        };
    }

    /** What the next attempt costs, after an attempt that came to nothing. */
    private UpdateCache failed(UpdateCache previous, Instant now,
                               Optional<Duration> retryAfter) {
        // Both caps keep the shift small. The wait is 6h, 12h, then 24h, and from the fourth
        // failure on 48h or more is clamped to 24h.
        int failures = Math.min(previous.failures() + 1, 16);
        Duration wait = FAILURE_BACKOFF.multipliedBy(1L << Math.min(failures - 1, 8));
        if (wait.compareTo(MAX_WAIT) > 0) {
            wait = MAX_WAIT;
        }
        // Retry-After can only lengthen the wait, never shorten it, and is itself capped at
        // MAX_WAIT.
        if (retryAfter.isPresent() && retryAfter.get().compareTo(wait) > 0) {
            wait = retryAfter.get().compareTo(MAX_WAIT) > 0 ? MAX_WAIT : retryAfter.get();
        }
        return new UpdateCache(now, now.plus(jittered(wait)), failures,
                previous.etag(), previous.feed(), previous.toasted());
    }

    /** The answer, wandered a very little. Never earlier than it was said. */
    private Duration jittered(Duration wait) {
        // The roll is clamped, so jitter adds 0 to 10% and never subtracts. A 24h wait with a roll
        // of 0.5 becomes 24h 72m. Jitter comes after the cap, so the saved next time may pass
        // MAX_WAIT by up to a tenth.
        double roll = Math.max(0, Math.min(random.getAsDouble(), 1));
        return wait.plusMillis((long) (wait.toMillis() * (roll * JITTER)));
    }

    private void save(UpdateCache cache) {
        try {
            cache.write(cacheFile);
        } catch (IOException | RuntimeException failed) {
            log.accept("couldn't keep the update check's answer in "
                    + cacheFile + ": " + failed.getMessage());
        }
    }

    private static Optional<UpdateFeed> readFeed(String json) {
        try {
            return Optional.of(UpdateFeed.parse(json));
        } catch (IllegalArgumentException unreadable) {
            return Optional.empty();
        }
    }
}
