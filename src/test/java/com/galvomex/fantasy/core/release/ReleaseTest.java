/*
 * Checks loading of the release file, which must name a known edition and may list mounts. It also
 * checks the ReleaseStamp that ReleaseCheck.mismatch compares. A stamp fingerprints the set of
 * mounts, so order and duplicates don't matter, and it round-trips through a ';'-separated text
 * form.
 */
package com.galvomex.fantasy.core.release;

import com.galvomex.fantasy.core.Id;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ReleaseTest {

    /**
     * Feeds a string to load as UTF-8 bytes.
     */
    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void releaseFileNeedsAKnownEditionAndOptionalMounts() throws IOException {
        List<Id> registered = List.of(Id.fantasy("unicorn"));
        ReleaseInfo info = ReleaseInfo.load(text("{\"edition\":\"beta\",\"target\":\"fabric-1.21.11\",\"mounts\":[\"phoenix\",\"x:y\"]}"),
                "2.0.0", registered);
        assertEquals(ReleaseInfo.Edition.BETA, info.edition());
        // A bare name gets the fantasy namespace, while a full id is kept as written.
        assertEquals(List.of(Id.fantasy("phoenix"), Id.parse("x:y")), info.mounts());
        // A missing date loads as the empty string.
        assertEquals("", info.date());
        // Without a mounts list, the registered mounts are used.
        assertEquals(registered, ReleaseInfo.load(text("{\"edition\":\"release\"}"), "2", registered).mounts());
        assertThrows(IOException.class, () -> ReleaseInfo.load(null, "2", registered));
        assertEquals("unknown edition nightly", assertThrows(IllegalArgumentException.class,
                () -> ReleaseInfo.load(text("{\"edition\":\"nightly\"}"), "2", registered)).getMessage());
        assertEquals("no edition", assertThrows(IllegalArgumentException.class,
                () -> ReleaseInfo.load(text("{}"), "2", registered)).getMessage());
        assertEquals("date must be a string", assertThrows(IllegalArgumentException.class,
                () -> ReleaseInfo.load(text("{\"edition\":\"all\",\"date\":5}"), "2", registered)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> ReleaseInfo.load(text("{\"edition\":\"all\",\"mounts\":\"a\"}"), "2", registered));
        // Malformed JSON surfaces as IllegalArgumentException, not IOException.
        assertThrows(IllegalArgumentException.class, () -> ReleaseInfo.load(text("[1"), "2", registered));
    }

    @Test
    void stampsMatchOnTheSetOfMounts() {
        ReleaseInfo a = ReleaseInfo.development("2.0.0", List.of(Id.fantasy("b"), Id.fantasy("a"), Id.fantasy("a")));
        ReleaseInfo b = ReleaseInfo.development("2.0.1", List.of(Id.fantasy("a"), Id.fantasy("b")));
        ReleaseStamp sa = ReleaseStamp.of(a);
        // The duplicate a is counted once.
        assertEquals(2, sa.mountCount());
        assertEquals(16, sa.fingerprint().length());
        // Neither the order of the mounts nor the version changes the fingerprint.
        assertEquals(sa.fingerprint(), ReleaseStamp.of(b).fingerprint());
        assertTrue(ReleaseCheck.mismatch(sa, ReleaseStamp.of(b)).isEmpty());
        ReleaseStamp other = ReleaseStamp.of(b.withMounts(List.of(Id.fantasy("a"))));
        ReleaseText why = ReleaseCheck.mismatch(sa, other).orElseThrow();
        assertEquals("fantasy.release.mismatch", why.key());
        // The message arguments give each side's version and mount count.
        assertEquals(List.of("2.0.0", 2, "2.0.1", 1), why.args());

        assertEquals(Optional.of(sa), ReleaseStamp.decode(sa.encode()));
        // the version comes last and may hold ';'
        assertEquals("1;2", ReleaseStamp.decode("1;3;abc;1;2").orElseThrow().version());
        // A leading field other than 1, a negative or non-numeric count, an empty fingerprint or
        // null all decode to empty.
        assertTrue(ReleaseStamp.decode("2;3;abc;v").isEmpty());
        assertTrue(ReleaseStamp.decode("1;-1;abc;v").isEmpty());
        assertTrue(ReleaseStamp.decode("1;x;abc;v").isEmpty());
        assertTrue(ReleaseStamp.decode("1;3;;v").isEmpty());
        assertTrue(ReleaseStamp.decode(null).isEmpty());
    }
}
