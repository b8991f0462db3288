package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.release.Releases;

import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The loader-level half of release matching on Forge.
 *
 * <p>A channel is registered whose version is the release stamp. The client judges the stamp
 * the server announces; the server accepts any client stamp.
 */
final class ForgeHandshake {

    // Method name of Forge's server list ping compatibility check.
    private static final String PING_CHECK = "checkListPingCompatibilityForClient";

    // The reason for the most recently refused join, kept until the disconnect screen takes it.
    private static volatile class_2561 refusal;

    private ForgeHandshake() {
    }

    /**
     * The server-side check accepts every client stamp, so only the client ever refuses a
     * connection. The stamp supplier encodes again on each call.
     */
    static void register() {
        NetworkRegistry.newSimpleChannel(
                Fantasy.id("release"),
                () -> Releases.stamp().encode(),
                ForgeHandshake::acceptsServer,
                clientStamp -> true);
    }

    /** Judged against the fingerprint the server announces. */
    static boolean acceptsServer(String serverStamp) {
        // An empty result means the server's stamp is accepted.
        Optional<class_2561> why = Releases.refusalByServer(serverStamp);
        // Forge's server list ping runs this same check; its answer is not remembered as a
        // refusal of a join.
        if (!duringServerListPing()) {
            // Each join check overwrites the stored reason. An accepted join clears it to null, so
            // a stale refusal never reaches the disconnect screen.
            refusal = why.orElse(null);
        }
        return why.isEmpty();
    }

    private static boolean duringServerListPing() {
        // Looks for Forge's ping compatibility check on the current call stack.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                frame.getMethodName().equals(PING_CHECK)
                        && frame.getClassName().equals(NetworkRegistry.class.getName())));
    }

    /**
     * Read then clear, so each refusal is handed out at most once.
     */
    static Optional<class_2561> takeRefusal() {
        class_2561 why = refusal;
        refusal = null;
        return Optional.ofNullable(why);
    }
}
