package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.UpdateToast;
import com.galvomex.fantasy.compat.Chat;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.update.UpdateChannel;
import com.galvomex.fantasy.core.update.UpdateCheck;
import com.galvomex.fantasy.release.Releases;
import com.galvomex.fantasy.update.UpdateChecks;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_5250;

/**
 * The once-per-run announcement of an update.
 *
 * <p>The check runs in the background; a failed or empty answer leaves the
 * notifier silent. Notices are only shown where {@link
 * UpdateCheck.Where#mayShowNotices} allows and no overlay is up: a toast
 * first, and a chat line after some time in the player's own world.
 */
public final class UpdateNotifier {

    /** Three seconds at 20 ticks/s. */
    private static final int CHAT_DELAY_TICKS = 60;

    /**
     * Null until the first tick starts a check. After an empty answer it holds a completed empty
     * future, so start is not called again.
     */
    private static CompletableFuture<Optional<UpdateChecks.Found>> pending;
    private static URI feed;
    private static Path cacheFile;
    private static UpdateChecks.Found found;
    private static boolean toastShown;
    private static boolean chatShown;
    private static int ticksInOwnWorld;
    /**
     * Set by the first failure; only checkNow clears it.
     */
    private static boolean broken;
    /** Toasts shown this session. */
    private static int toasts;
    private static class_2561 lastChatLine;

    private UpdateNotifier() {}

    /** Called once per client tick. */
    public static void tick(class_310 minecraft) {
        if (broken) return;
        // Any failure turns update notices off for the rest of the session
        // instead of breaking the client tick.
        try {
            notify(minecraft);
        } catch (RuntimeException | LinkageError failed) {
            broken = true;
            Fantasy.LOGGER.warn("Fantasy Mounts: update notices are off for this game", failed);
        }
    }

    /** Starts a fresh check against the given feed and cache, resetting what was shown. */
    public static void checkNow(URI testFeed, Path testCache) {
        // The shown flags and found are reset here, but toasts and lastChatLine are not, so the
        // session counts keep adding up.
        feed = testFeed;
        cacheFile = testCache;
        found = null;
        broken = false;
        chatShown = false;
        toastShown = false;
        ticksInOwnWorld = 0;
        pending = UpdateChecks.check(feed, cacheFile);
    }

    private static void notify(class_310 minecraft) {
        if (pending == null) start();
        if (found == null) {
            // Polls without waiting, so join only runs on a finished check and never stalls the
            // tick. A check that failed makes join throw CompletionException, which tick catches
            // and uses to turn notices off.
            if (!pending.isDone()) return;
            found = pending.join().orElse(null);
            if (found == null) {
                // An empty answer settles the check for this session.
                pending = CompletableFuture.completedFuture(Optional.empty());
                return;
            }
        }

        UpdateCheck.Where where = where(minecraft);
        // Counts consecutive ticks in the player's own world while field_1724 is set. Any tick
        // elsewhere resets it to 0, so the chat line needs 60 uninterrupted ticks, three seconds.
        ticksInOwnWorld = where == UpdateCheck.Where.OWN_WORLD && minecraft.field_1724 != null
                ? ticksInOwnWorld + 1 : 0;
        // Elsewhere the found release waits for a surface that allows notices.
        if (!where.mayShowNotices() || overlayShown(minecraft)) return;

        UpdateCheck.UpdateNotice notice = found.notice();
        if (!toastShown) {
            // Set even when the toast is skipped, so the toast decision is made once per session.
            toastShown = true;
            // A critical notice is always toasted; an ordinary one only if it never was before.
            if (notice.critical() || !found.toastedBefore()) {
                UpdateToast.show(minecraft, notice);
                toasts++;
                // Stores the version in the cache file, so a later session skips the ordinary
                // toast for it.
                UpdateChecks.rememberToasted(feed, cacheFile, notice.version());
            }
        }
        // The chat line does not depend on the toast, and it is shown at most once.
        if (!chatShown && ticksInOwnWorld >= CHAT_DELAY_TICKS) {
            chatShown = true;
            lastChatLine = chatLine(notice);
            ClientState.chatMessage(minecraft, lastChatLine);
        }
    }

    private static void start() {
        Optional<URI> address = UpdateChecks.feed(
                FantasyConfigs.client().get(FantasySettings.Client.UPDATE_CHECK));
        // When the setting yields no feed, the check is settled as empty and nothing is fetched.
        if (address.isEmpty()) {
            pending = CompletableFuture.completedFuture(Optional.empty());
            return;
        }
        feed = address.get();
        cacheFile = UpdateChecks.cacheFile();
        pending = UpdateChecks.check(feed, cacheFile);
    }

    /** Where the client is right now, for the notice policy. */
    static UpdateCheck.Where where(class_310 minecraft) {
        if (minecraft.field_1687 == null) {
            // With no level, a class_412 screen counts as OTHER_SERVER and any other screen as
            // MENU.
            return ClientState.screen(minecraft) instanceof class_412
                    ? UpdateCheck.Where.OTHER_SERVER : UpdateCheck.Where.MENU;
        }
        return minecraft.method_1496() ? UpdateCheck.Where.OWN_WORLD : UpdateCheck.Where.OTHER_SERVER;
    }

    /**
     * The chat line for a notice: a critical notice in red with its reason,
     * otherwise a yellow beta or release line, followed by a link to the
     * release page.
     */
    public static class_2561 chatLine(UpdateCheck.UpdateNotice notice) {
        class_5250 line;
        if (notice.critical()) {
            line = class_2561
                    .method_43469("fantasy.update.chat.critical", new Object[]{notice.version(),
                            UpdateToast.reason(notice), notice.installed()})
                    .method_27692(class_124.field_1061);
        } else {
            line = class_2561
                    .method_43469(notice.channel() == UpdateChannel.BETA
                                    ? "fantasy.update.chat.beta" : "fantasy.update.chat.release",
                            new Object[]{notice.version(), notice.installed()})
                    .method_27692(class_124.field_1065);
        }
        // The hover shows only the host of this page.
        URI page = UpdateChecks.page(notice, Releases.local());
        class_2561 label = class_2561
                .method_43471(notice.channel() == UpdateChannel.BETA
                        ? "fantasy.update.link.beta" : "fantasy.update.link.release");
        class_2561 hover = class_2561
                .method_43469("fantasy.update.link.hover", new Object[]{page.getHost()});
        // The result is the line, a space, then the bracketed label as a link.
        return line.method_27693(" ").method_10852(Chat.link(
                class_2561.method_43470("[").method_10852(label).method_27693("]"), page, hover));
    }

    /** Whether an overlay (such as the loading overlay) is currently shown. */
    private static boolean overlayShown(class_310 minecraft) {
        return minecraft.method_18506() != null;
    }

    /** The number of toasts shown this session. */
    public static int toastsShown() {
        return toasts;
    }

    /** What was put in the chat this session, or {@code null}. */
    public static class_2561 lastChatLine() {
        return lastChatLine;
    }
}
