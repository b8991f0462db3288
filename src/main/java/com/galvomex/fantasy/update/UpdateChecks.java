package com.galvomex.fantasy.update;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.release.ReleaseInfo;
import com.galvomex.fantasy.core.update.FeedFetcher;
import com.galvomex.fantasy.core.update.UpdateCheck;
import com.galvomex.fantasy.core.update.UpdateFeed;
import com.galvomex.fantasy.core.update.UpdateService;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.release.Releases;

import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * The launcher's side of the update check: the policy in {@link UpdateCheck} run over the network.
 * It runs only where the platform allows and while the setting is switched on, and only against a feed
 * address given over https, or over plain http to this computer. Anything else is a line in the log,
 * not a request.
 */
public final class UpdateChecks {

    /** The system property that points the mod at another update feed. */
    public static final String FEED_PROPERTY = "fantasy.updates.url";

    /** Where the last answer is cached, relative to the game directory. */
    public static final String CACHE_FILE = "fantasy-mounts/update-check.json";

    public static final URI DOWNLOAD_PAGE = UpdateCheck.DOWNLOAD_PAGE;

    /** The checker's own low-priority daemon thread, so a check never blocks the game's threads or
     *  keeps the JVM alive. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(daemon("Fantasy Mounts update check"));

    /** The feed requests' own pool, apart from the check's bookkeeping. */
    private static final ExecutorService HTTP = Executors.newCachedThreadPool(daemon("Fantasy Mounts update check HTTP"));

    private UpdateChecks() {}

    /** The feed address to check, or none when checking is off, not allowed, or the address is refused. */
    public static Optional<URI> feed(boolean switchedOn) {
        // The cheap checks come first: with checking off or disallowed, the system property is
        // never read.
        if (!switchedOn) return Optional.empty();
        if (!Services.PLATFORM.updateChecksAllowed()) return Optional.empty();
        String override = System.getProperty(FEED_PROPERTY);
        // A blank or whitespace-only property counts as unset.
        boolean testFeed = override != null && !override.isBlank();
        // A build of the all-in-one edition is only checked against a test feed.
        if (!testFeed && Releases.local().edition() == ReleaseInfo.Edition.ALL) return Optional.empty();
        // An empty address is logged with the property and its value, and the caller gets no
        // address, so no request is made.
        Optional<URI> feed = FeedFetcher.address(override);
        if (feed.isEmpty()) Fantasy.LOGGER.warn("Fantasy Mounts: {}={} isn't an https address (or http to this computer); no update check",
            FEED_PROPERTY, override);
        return feed;
    }

    /** What the feed says, plus whether this version has already been toasted. */
    public record Found(UpdateCheck.UpdateNotice notice, boolean toastedBefore) { }

    /** Asks the feed off the caller's thread. Never throws: a failed check answers nothing. */
    public static CompletableFuture<Optional<Found>> check(URI feed, Path cacheFile) {
        // The lines are discarded, apart from the debug log in service().
        return check(feed, cacheFile, line -> { });
    }

    /** {@link #check(URI, Path)}, with every line the check logs also handed to {@code log}. */
    public static CompletableFuture<Optional<Found>> check(URI feed, Path cacheFile, Consumer<String> log) {
        // installed is read once, so the feed request and the version comparison use the same
        // release.
        ReleaseInfo installed = Releases.local();
        UpdateService service = service(feed, cacheFile, installed, log);
        // Checks run on the single EXECUTOR thread, one at a time in submission order. toasted is
        // read in the same task, after the notice.
        return CompletableFuture.supplyAsync(() -> service.check(installed)
                .map(notice -> new Found(notice, service.toasted(notice.version()))), EXECUTOR)
            .exceptionally(failed -> {
                Fantasy.LOGGER.debug("Fantasy Mounts: the update check failed", failed);
                return Optional.empty();
            });
    }

    /** Records in the cache that {@code version} has been toasted. */
    public static void rememberToasted(URI feed, Path cacheFile, String version) {
        UpdateService service = service(feed, cacheFile, Releases.local(), line -> { });
        // This is queued on the same single thread as check(), so it runs after any check
        // submitted earlier.
        EXECUTOR.execute(() -> service.rememberToasted(version));
    }

    public static Path cacheFile() {
        return Services.PLATFORM.gameDir().resolve(CACHE_FILE);
    }

    /** Where a notice's download link leads on this loader's build. */
    public static URI page(UpdateCheck.UpdateNotice notice, ReleaseInfo installed) {
        return UpdateCheck.page(notice, installed.target());
    }

    /** On a dedicated server, checks once at start and reports the result as one line in the log. */
    public static void onServerStarted(MinecraftServer server) {
        // LinkageError is caught too, so a failure here logs a warning instead of failing server
        // start.
        try {
            if (!server.method_3816()) return;
            Optional<URI> feed = feed(FantasyConfigs.server().get(FantasySettings.Server.UPDATE_CHECK));
            if (feed.isEmpty()) return;
            ReleaseInfo installed = Releases.local();
            // No bookkeeping here: every start of an outdated server logs it again.
            check(feed.get(), cacheFile()).thenAccept(found -> found.ifPresent(f -> logForServer(f.notice(), installed)));
        } catch (RuntimeException | LinkageError failed) {
            Fantasy.LOGGER.warn("Fantasy Mounts: the update check couldn't start", failed);
        }
    }

    /** The line a server logs for a notice. */
    public static String serverLine(UpdateCheck.UpdateNotice notice, ReleaseInfo installed) {
        String where = page(notice, installed).toString();
        // Only a notice with a critical reason gets the "important update" wording; otherwise the
        // plain line is used.
        return notice.criticalReason()
            .map(reason -> "Fantasy Mounts " + notice.version() + " is an important update: it fixes "
                + words(reason) + " (this server runs " + notice.installed() + "). Update soon: " + where)
            .orElse("Fantasy Mounts " + notice.version() + " is out (this server runs " + notice.installed()
                + "): " + where);
    }

    private static void logForServer(UpdateCheck.UpdateNotice notice, ReleaseInfo installed) {
        // The level follows critical(), not criticalReason(), so a critical notice without a
        // reason logs at warn with the plain wording.
        if (notice.critical()) Fantasy.LOGGER.warn(serverLine(notice, installed));
        else Fantasy.LOGGER.info(serverLine(notice, installed));
    }

    private static String words(UpdateFeed.Reason reason) {
        // There is no default branch, so the switch must cover every Reason; adding a constant
        // without a case here stops the build.
        return switch (reason) {
            case SECURITY -> "a security issue";
            case CRASH -> "a crash";
            case DATA_LOSS -> "a risk of losing data";
            case OTHER -> "a serious problem";
        };
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon threads don't keep the JVM alive at exit, and minimum priority leaves the
            // game threads ahead.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
    }

    private static UpdateService service(URI feed, Path cacheFile, ReleaseInfo installed, Consumer<String> log) {
        // Every call builds a new UpdateService on the shared HTTP pool. Every line it logs goes
        // to debug and also to the caller's consumer.
        return new UpdateService(cacheFile, FeedFetcher.http(feed, installed.version(), HTTP),
            Clock.systemUTC(), () -> ThreadLocalRandom.current().nextDouble(), line -> {
            Fantasy.LOGGER.debug("Fantasy Mounts update check: {}", line);
            log.accept(line);
        });
    }
}
