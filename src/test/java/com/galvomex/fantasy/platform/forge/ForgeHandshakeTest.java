package com.galvomex.fantasy.platform.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.release.ReleaseStamp;
import com.galvomex.fantasy.release.Releases;
import org.junit.jupiter.api.Test;

/** Forge's client-side stamp check and the refusal it hands to the disconnect screen once. */
class ForgeHandshakeTest {

    @Test
    void aRefusedJoinIsHandedOutOnceAndAnAcceptedJoinClearsIt() {
        ReleaseStamp ours = Releases.stamp();
        String foreign = new ReleaseStamp("x", ours.mountCount() + 2, "deadbeefdeadbeef").encode();

        assertFalse(ForgeHandshake.acceptsServer(foreign));
        assertTrue(ForgeHandshake.takeRefusal().isPresent());
        assertTrue(ForgeHandshake.takeRefusal().isEmpty(), "taken once");

        // A later accepted join clears a refusal nobody took.
        assertFalse(ForgeHandshake.acceptsServer(foreign));
        assertTrue(ForgeHandshake.acceptsServer(ours.encode()));
        assertTrue(ForgeHandshake.takeRefusal().isEmpty());
        // An unreadable server stamp is accepted.
        assertTrue(ForgeHandshake.acceptsServer("not a stamp"));
    }
}
