package com.galvomex.fantasy.core.release;

import java.util.List;
import java.util.Optional;

/** Whether a client and a server can play together, and what a beta tells its players. */
public final class ReleaseCheck {

    private ReleaseCheck() {
    }

    /**
     * Why a client with {@code client}'s stamp can't join a server with {@code server}'s, if it
     * can't: both must register the same mounts.
     */
    public static Optional<ReleaseText> mismatch(ReleaseStamp server, ReleaseStamp client) {
        if (server.fingerprint().equals(client.fingerprint()) && server.mountCount() == client.mountCount()) {
            return Optional.empty();
        }
        return Optional.of(new ReleaseText("fantasy.release.mismatch",
                "This server runs Fantasy Mounts %s with %s mounts; you have %s with %s mounts."
                        + " Install the server's version to join.",
                List.of(server.version(), server.mountCount(), client.version(), client.mountCount())));
    }

    /** The notice a beta build gives each player who joins. */
    public static ReleaseText betaNotice() {
        return new ReleaseText("fantasy.release.beta",
                "This is a beta of Fantasy Mounts: things may change or break, so keep backups of your worlds.",
                List.of());
    }
}
