/*
 * Runs the update check against a local HTTP server that serves one fixed feed, records each
 * request's If-None-Match header, and can be switched between calls to fail with a chosen status
 * or to add a Retry-After header. A settable clock moves the service past its cached next-check
 * time, so each call to check either answers from the cache file or fetches again. The first two
 * tests follow one service through fetching, conditional requests, back-off and recovery; the
 * third calls the static helpers directly.
 */
package com.galvomex.fantasy.core.update;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.release.ReleaseInfo;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class UpdateServiceTest {

    /**
     * Holds a plain 2.1.0, an older 2.0.5 marked critical, a beta-channel pre-release and a 3.0.0
     * limited to the forge-1.20.1 target; the one-hour recheck is below what the service accepts.
     */
    static final String FEED = "{\"check_again_hours\":1,\"releases\":["
            + "{\"version\":\"2.1.0\"},"
            + "{\"version\":\"2.0.5\",\"critical\":true,\"reason\":\"data-loss\"},"
            + "{\"version\":\"2.2.0-beta.1\",\"channel\":\"beta\"},"
            + "{\"version\":\"3.0.0\",\"targets\":[\"forge-1.20.1\"]}]}";

    HttpServer server;
    ExecutorService pool;
    final List<String> seen = new ArrayList<>();
    volatile int status = 200;
    volatile String retryAfter;

    @TempDir
    Path dir;

    @BeforeEach
    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
            synchronized (seen) {
                seen.add(etag == null ? "-" : etag);
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            if (retryAfter != null) exchange.getResponseHeaders().add("Retry-After", retryAfter);
            // A forced status takes precedence; otherwise a request repeating the server's own
            // etag gets 304, and anything else gets the whole feed tagged with that etag.
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
            } else if ("\"v1\"".equals(etag)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        pool = Executors.newCachedThreadPool();
        System.setProperty("fantasy.updates.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        pool.shutdownNow();
        System.clearProperty("fantasy.updates.url");
    }

    /**
     * The test moves this clock by assigning now, so due times are crossed without waiting; the
     * zone stays UTC and withZone returns the same clock.
     */
    static final class MovableClock extends Clock {
        Instant now = Instant.parse("2025-06-01T00:00:00Z");

        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    }

    @Test
    void checksTheFeedOnlyWhenDueAndReusesItsEtag() {
        URI feed = FeedFetcher.address(System.getProperty("fantasy.updates.url")).orElseThrow();
        MovableClock clock = new MovableClock();
        Path cache = dir.resolve("update-check.json");
        UpdateService service = new UpdateService(cache, FeedFetcher.http(feed, "2.0.0", pool), clock, () -> 0, line -> { });
        // Installed 2.0.0 on the release edition and the fabric-1.21.11 target, so neither the
        // beta entry nor the forge-only 3.0.0 is offered.
        ReleaseInfo installed = new ReleaseInfo("2.0.0", ReleaseInfo.Edition.RELEASE, "", "fabric-1.21.11", List.of(Id.fantasy("unicorn")));

        var notice = service.check(installed).orElseThrow();
        // The notice names 2.1.0, the newest entry that applies, yet reports critical with
        // DATA_LOSS: the critical 2.0.5 also lies above the installed 2.0.0, so it marks the whole
        // notice.
        assertEquals("2.1.0", notice.version());
        assertTrue(notice.critical());
        assertEquals(Optional.of(UpdateFeed.Reason.DATA_LOSS), notice.criticalReason());
        // a check_again_hours under twelve is held to twelve
        assertEquals(clock.now.plus(Duration.ofHours(12)), UpdateCache.read(cache).next());

        // Eleven hours on is still before the twelve-hour due time, so check answers from the
        // cache and the server sees only the first request, which had no etag.
        clock.now = clock.now.plus(Duration.ofHours(11));
        assertTrue(service.check(installed).isPresent());
        assertEquals(List.of("-"), seen);

        // Thirteen hours on the check is due; the request carries the stored etag "v1", the server
        // answers 304 with no body, so the version still comes from the cached feed.
        clock.now = clock.now.plus(Duration.ofHours(2));
        assertEquals("2.1.0", service.check(installed).orElseThrow().version());
        assertEquals(List.of("-", "\"v1\""), seen);

        service.rememberToasted("2.1.0");
        assertTrue(service.toasted("2.1.0"));
        assertTrue(UpdateCache.read(cache).feedText().isPresent());
    }

    @Test
    void failuresBackOffAndAGoneFeedSaysNothing() {
        URI feed = FeedFetcher.address(System.getProperty("fantasy.updates.url")).orElseThrow();
        MovableClock clock = new MovableClock();
        Path cache = dir.resolve("c.json");
        UpdateService service = new UpdateService(cache, FeedFetcher.http(feed, "2.0.0", pool), clock, () -> 0, line -> { });
        ReleaseInfo installed = ReleaseInfo.development("2.0.0", List.of());
        status = 503;
        assertTrue(service.check(installed).isEmpty());
        assertEquals(1, UpdateCache.read(cache).failures());
        assertEquals(clock.now.plus(Duration.ofHours(6)), UpdateCache.read(cache).next());
        clock.now = clock.now.plus(Duration.ofHours(6));
        // A Retry-After of 100000 seconds is about 27.8 hours, more than the one-day cap checked
        // below.
        retryAfter = "100000";
        service.check(installed);
        assertEquals(2, UpdateCache.read(cache).failures());
        // Retry-After can lengthen the wait, but never past a day
        assertEquals(clock.now.plus(Duration.ofHours(24)), UpdateCache.read(cache).next());

        clock.now = clock.now.plus(Duration.ofHours(24));
        retryAfter = null;
        status = 200;
        assertTrue(service.check(installed).isPresent());
        assertEquals(0, UpdateCache.read(cache).failures());
        // Thirteen hours passes the twelve-hour reuse floor, so a fetch is made; the 404 gives no
        // notice and leaves the stored etag empty.
        clock.now = clock.now.plus(Duration.ofHours(13));
        status = 404;
        assertTrue(service.check(installed).isEmpty());
        assertEquals("", UpdateCache.read(cache).etag());

        // an unreachable feed is a failure, never an exception
        server.stop(0);
        // Two days on, with the server stopped, the failed connection makes the count 1, so the
        // 404 before it did not add to the count.
        clock.now = clock.now.plus(Duration.ofDays(2));
        assertTrue(service.check(installed).isEmpty());
        assertEquals(1, UpdateCache.read(cache).failures());
    }

    @Test
    void addressesVersionsAndChannels() {
        // An outside host passes over https but not over plain http, which passes for localhost
        // and [::1]; surrounding spaces are trimmed.
        assertTrue(FeedFetcher.address("https://feeds.example/x.json").isPresent());
        assertTrue(FeedFetcher.address(" http://localhost:8080/f ").isPresent());
        assertTrue(FeedFetcher.address("http://[::1]:80/f").isPresent());
        assertTrue(FeedFetcher.address("http://feeds.example/x.json").isEmpty());
        assertTrue(FeedFetcher.address("ftp://127.0.0.1/x").isEmpty());
        assertEquals("mod-updates.example", FeedFetcher.address("   ").orElseThrow().getHost());
        assertTrue(FeedFetcher.address("not a uri").isEmpty());

        // Numeric parts compare as numbers, so 10 beats 9; a pre-release sorts below its release,
        // its counters compare numerically, and rc sorts above beta.
        assertTrue(UpdateCheck.compareVersions("2.10.0", "2.9.0") > 0);
        assertTrue(UpdateCheck.compareVersions("2.1.0-beta.2", "2.1.0") < 0);
        assertTrue(UpdateCheck.compareVersions("2.1.0-beta.10", "2.1.0-beta.2") > 0);
        // Build metadata after + is ignored and a missing patch counts as 0, so 2.1+1.21.11 equals
        // 2.1.0.
        assertEquals(0, UpdateCheck.compareVersions("2.1+1.21.11", "2.1.0"));
        assertTrue(UpdateCheck.compareVersions("2.1.0-rc.1", "2.1.0-beta.1") > 0);

        UpdateFeed feed = UpdateFeed.parse(FEED);
        ReleaseInfo beta = new ReleaseInfo("2.0.0", ReleaseInfo.Edition.BETA, "", "forge-1.20.1", List.of());
        var notice = UpdateCheck.notice(feed, beta).orElseThrow();
        assertEquals("3.0.0", notice.version());
        assertEquals(UpdateChannel.RELEASE, notice.channel());
        // With 2.1.0 installed and an empty target nothing applies: 3.0.0 is for another target,
        // the beta is on another channel and 2.0.5 is older.
        ReleaseInfo latest = new ReleaseInfo("2.1.0", ReleaseInfo.Edition.RELEASE, "", "", List.of());
        assertTrue(UpdateCheck.notice(feed, latest).isEmpty());
        assertEquals(URI.create("https://mod-updates.example/fantasy-mounts/fabric-1.21.11/2.1.0%2Bx"),
                UpdateCheck.page(new UpdateCheck.UpdateNotice("2.1.0+x", "2", false, Optional.empty(), UpdateChannel.RELEASE), "fabric-1.21.11"));
        assertEquals(Duration.ofHours(24), UpdateFeed.parse("{\"check_again_hours\":99,\"releases\":[]}").reuseFor());
        assertEquals(UpdateFeed.Reason.OTHER, UpdateFeed.parse("{\"releases\":[{\"version\":\"1\",\"reason\":\"?\"}]}")
                .releases().get(0).reason().orElseThrow());
        assertThrows(IllegalArgumentException.class, () -> UpdateFeed.parse("{\"releases\":[{\"version\":\" \"}]}"));
        assertThrows(IllegalArgumentException.class, () -> UpdateFeed.parse("{\"releases\":[{\"version\":\"1\",\"channel\":\"nightly\"}]}"));
        assertThrows(IllegalArgumentException.class, () -> UpdateFeed.parse("[]"));
        assertFalse(UpdateCheck.Where.OTHER_SERVER.mayShowNotices());
    }
}
