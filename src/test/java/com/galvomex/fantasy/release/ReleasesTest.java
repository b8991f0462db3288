/*
 * Checks the release-stamp join checks on both sides of a connection. A helper builds a stamp that
 * differs from the local one in version, mount count and fingerprint, and another helper builds
 * the exact refusal sentence. That sentence always names the server's release first and the
 * client's second. The tests confirm that matching or unreadable stamps produce no refusal, and
 * that nested release texts become chat components.
 */
package com.galvomex.fantasy.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.release.ReleaseStamp;
import com.galvomex.fantasy.core.release.ReleaseText;
import java.util.List;
import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;

/** The join checks: which side's stamp is "the server's" in the refusal, and which stamps pass. */
class ReleasesTest {

    private static ReleaseStamp other() {
        ReleaseStamp ours = Releases.stamp();
        // Differs from the local stamp in version, mount count and fingerprint, so it is expected
        // to be refused.
        return new ReleaseStamp("9.9-other", ours.mountCount() + 1, "00ff00ff00ff00ff");
    }

    /**
     * The server's version and mount count come first and the client's second, whichever side does
     * the check.
     */
    private static String expected(ReleaseStamp server, ReleaseStamp client) {
        return "This server runs Fantasy Mounts " + server.version() + " with " + server.mountCount()
                + " mounts; you have " + client.version() + " with " + client.mountCount()
                + " mounts. Install the server's version to join.";
    }

    @Test
    void matchingAndUnreadableStampsPassBothWays() {
        String ours = Releases.stamp().encode();
        assertTrue(Releases.refusalOfClient(ours).isEmpty());
        assertTrue(Releases.refusalByServer(ours).isEmpty());
        // Another version with the same mounts still plays together.
        ReleaseStamp sameMounts = new ReleaseStamp("0.0.1", Releases.stamp().mountCount(), Releases.stamp().fingerprint());
        assertTrue(Releases.refusalOfClient(sameMounts.encode()).isEmpty());
        // Null, empty and malformed stamps all yield no refusal on either side: a stamp that
        // cannot be read lets the join through.
        for (String unreadable : new String[] {null, "", "garbage", "2;3;abc;1.0", "1;-1;abc;1.0", "1;x;abc;1.0"}) {
            assertTrue(Releases.refusalOfClient(unreadable).isEmpty(), String.valueOf(unreadable));
            assertTrue(Releases.refusalByServer(unreadable).isEmpty(), String.valueOf(unreadable));
        }
    }

    @Test
    void aRefusalNamesTheServerFirstOnEitherSide() {
        ReleaseStamp ours = Releases.stamp();
        ReleaseStamp theirs = other();
        // On the server, the stamp received is the client's.
        assertEquals(expected(ours, theirs), Releases.refusalOfClient(theirs.encode()).orElseThrow().getString());
        // On the client, the stamp received is the server's.
        assertEquals(expected(theirs, ours), Releases.refusalByServer(theirs.encode()).orElseThrow().getString());
    }

    @Test
    void nestedTextsBecomeComponentsAndOtherArgumentsPassThrough() {
        ReleaseText inner = new ReleaseText("fantasy.test.inner", "inner %s", List.of(7));
        // The inner text becomes a component argument while the plain string passes through as is,
        // so the format gives [inner 7|plain].
        class_2561 text = Releases.component(new ReleaseText("fantasy.test.outer", "[%s|%s]", List.of(inner, "plain")));
        assertTrue(text.content().args()[0] instanceof class_2561);
        assertEquals("plain", text.content().args()[1]);
        assertEquals("[inner 7|plain]", text.getString());
    }
}
