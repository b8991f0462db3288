package com.galvomex.fantasy.core.update;

import com.galvomex.fantasy.core.release.ReleaseInfo;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** The update policy: whether the feed offers this build something newer, and where it is told. */
public final class UpdateCheck {

    /** The release page a notice links to. It is only shown, never fetched. */
    public static final URI DOWNLOAD_PAGE = URI.create("https://mod-updates.example/fantasy-mounts/");

    private UpdateCheck() {
    }

    /** Where the player is, for deciding whether a notice may be shown. */
    public enum Where {
        MENU,
        OWN_WORLD,
        /** Someone else's server, whose owner picks its version: no notices. */
        OTHER_SERVER;

        public boolean mayShowNotices() {
            return this != OTHER_SERVER;
        }
    }

    /**
     * A newer release: its version, the running one, whether any release since the running one is
     * critical (and the newest such reason given), and the channel it came on.
     */
    public record UpdateNotice(String version, String installed, boolean critical,
                               Optional<UpdateFeed.Reason> criticalReason, UpdateChannel channel) {
    }

    /**
     * The newest release the feed offers for the installed build that is newer than it. A beta
     * build hears of betas and releases; any other build of releases only.
     */
    public static Optional<UpdateNotice> notice(UpdateFeed feed, ReleaseInfo installed) {
        boolean beta = installed.edition() == ReleaseInfo.Edition.BETA;
        UpdateFeed.Release newest = null;
        boolean critical = false;
        Optional<UpdateFeed.Reason> reason = Optional.empty();
        UpdateFeed.Release newestCritical = null;
        for (UpdateFeed.Release release : feed.releases()) {
            if (release.channel() == UpdateChannel.BETA && !beta) continue;
            if (!release.targets().isEmpty() && !release.targets().contains(installed.target())) continue;
            if (compareVersions(release.version(), installed.version()) <= 0) continue;
            if (newest == null || compareVersions(release.version(), newest.version()) > 0) newest = release;
            if (release.critical()) {
                critical = true;
                if (release.reason().isPresent()
                        && (newestCritical == null || compareVersions(release.version(), newestCritical.version()) > 0)) {
                    newestCritical = release;
                    reason = release.reason();
                }
            }
        }
        if (newest == null) return Optional.empty();
        return Optional.of(new UpdateNotice(newest.version(), installed.version(), critical, reason, newest.channel()));
    }

    /** The page for the noticed version on the given build. */
    public static URI page(UpdateNotice notice, String target) {
        String version = URLEncoder.encode(notice.version(), StandardCharsets.UTF_8);
        return target.isEmpty() ? DOWNLOAD_PAGE.resolve(version)
                : DOWNLOAD_PAGE.resolve(URLEncoder.encode(target, StandardCharsets.UTF_8) + "/" + version);
    }

    /**
     * Orders versions such as {@code 2.1.0}, {@code 2.1.0-beta.2} and {@code 2.1.0+1.21.11}: build
     * data after {@code +} is ignored, numbers compare as numbers, and a pre-release comes before
     * its release.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\+", 2)[0].split("-", 2);
        String[] right = b.split("\\+", 2)[0].split("-", 2);
        int core = compareParts(left[0], right[0]);
        if (core != 0) return core;
        if (left.length == 1 || right.length == 1) return Integer.compare(right.length, left.length);
        return compareParts(left[1], right[1]);
    }

    private static int compareParts(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            boolean ln = l.matches("\\d+");
            boolean rn = r.matches("\\d+");
            int c = ln && rn ? new BigInteger(l).compareTo(new BigInteger(r))
                    : ln != rn ? (ln ? -1 : 1) : l.compareTo(r);
            if (c != 0) return c;
        }
        return 0;
    }
}
