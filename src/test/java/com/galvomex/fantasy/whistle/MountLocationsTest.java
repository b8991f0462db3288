/*
 * Checks that MountLocations keeps gone markers through a save and load, keeps what it can read
 * from a damaged save, and forgets markers older than ten hours when another is put. Each test
 * seeds a server from a map of saved roots, records through recordGone or a hand-built list, and
 * reads back with get and find; ticks moves the clock that recorded times come from.
 */
package com.galvomex.fantasy.whistle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4844;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** The whistle's memory of where mounts were: what a save keeps, what a damaged save drops, when gone markers are forgotten. */
class MountLocationsTest {

    /**
     * Owner for every marker; entry c lacks one and is dropped.
     */
    private static final UUID OWNER = new UUID(7, 7);
    /**
     * Key of the store's root in the map passed to server().
     */
    private static final String NAME = "fantasy_mount_locations";

    /**
     * A fresh server each call; markers pass between servers only through this map.
     */
    private static MinecraftServer server(Map<String, class_2520> saved) {
        MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
        server.addLevel(new class_3218(server, class_1937.field_25181));
        server.method_30002().method_17983().restore(saved);
        return server;
    }

    /**
     * The ten-hour test passes 20 * 60 * 60 * 10 = 720,000.
     */
    private static void ticks(MinecraftServer server, long n) {
        for (long i = 0; i < n; i++) server.method_30002().tickTime();
    }

    @Test
    void aSavedStoreReadsBackAsItWas() {
        MinecraftServer first = server(Map.of());
        UUID named = new UUID(1, 1), unnamed = new UUID(2, 2);
        MountLocations.recordGone(first, named, OWNER, "minecraft:the_nether", 1.5, 70, -3, "fantasy:unicorn", "Ash");
        ticks(first, 5);
        MountLocations.recordGone(first, unnamed, OWNER, "minecraft:overworld", 0, 0, 0, "fantasy:griffin", "");

        MountLocations before = MountLocations.get(first);
        // Whatever saveAll writes seeds a second server, so both markers, one named and one with
        // an empty name, must come back equal.
        MountLocations after = MountLocations.get(server(first.method_30002().method_17983().saveAll()));
        assertEquals(before.find(named), after.find(named));
        assertEquals(before.find(unnamed), after.find(unnamed));
        // Kept time is the tick at recordGone: five ticks had passed before the unnamed mount was
        // recorded.
        assertEquals(5L, after.find(unnamed).orElseThrow().time());
    }

    /**
     * A null argument leaves that key out; dimension and type are always written.
     */
    private static class_2487 entry(UUID mount, UUID owner, String state, String name) {
        class_2487 tag = new class_2487();
        if (mount != null) tag.method_10539("Mount", class_4844.method_26275(mount));
        if (owner != null) tag.method_10539("Owner", class_4844.method_26275(owner));
        if (state != null) tag.method_10582("State", state);
        tag.method_10582("Dimension", "minecraft:overworld");
        tag.method_10582("Type", "fantasy:unicorn");
        if (name != null) tag.method_10582("Name", name);
        return tag;
    }

    @Test
    void aDamagedSaveKeepsWhatItCanRead() {
        UUID a = new UUID(3, 3), b = new UUID(4, 4), c = new UUID(5, 5);
        class_2499 list = new class_2499();
        list.add(entry(a, OWNER, "gone", "first"));
        list.add(entry(a, OWNER, "gone", "second"));          // a repeated mount keeps the later entry
        list.add(entry(b, OWNER, "downed", null));            // only "gone" stays gone
        list.add(entry(c, null, "gone", "orphan"));           // no owner: dropped
        // Not an entry; loading must get past it and still read the rest.
        list.add(class_2519.method_23256("not an entry"));
        class_2487 withOddOwner = entry(null, OWNER, "gone", "x");
        withOddOwner.method_10539("Mount", new int[] {1, 2, 3});
        list.add(withOddOwner);                               // not a four-int id: dropped
        class_2487 root = new class_2487();
        root.method_10566("Mounts", list);
        root.method_10569("DataVersion", 2);

        MountLocations store = MountLocations.get(server(Map.of(NAME, root)));
        assertEquals("second", store.find(a).orElseThrow().sighting().name());
        assertEquals(MountSighting.State.GONE, store.find(a).orElseThrow().sighting().state());
        MountSighting downed = store.find(b).orElseThrow().sighting();
        // 'downed' is not 'gone', so it loads as LAST_SEEN, and the missing name reads as empty.
        assertEquals(MountSighting.State.LAST_SEEN, downed.state());
        assertEquals("", downed.name());
        assertTrue(store.find(c).isEmpty());
    }

    @Test
    void goneMarkersAreForgottenAfterTenHoursWhenAnotherIsPut() {
        MinecraftServer server = server(Map.of());
        UUID old = new UUID(10, 1), later = new UUID(10, 2), last = new UUID(10, 3);
        MountLocations.recordGone(server, old, OWNER, "minecraft:overworld", 0, 0, 0, "fantasy:unicorn", "");
        ticks(server, 20L * 60 * 60 * 10);
        MountLocations.recordGone(server, later, OWNER, "minecraft:overworld", 0, 0, 0, "fantasy:unicorn", "");
        // Recorded at tick 0 and checked at 720,000: exactly ten hours old is kept, so only
        // markers strictly older are dropped.
        assertTrue(MountLocations.get(server).find(old).isPresent(), "exactly ten hours old is kept");
        ticks(server, 1);
        // One more tick makes old 720,001 ticks old, so putting last drops it while later, one
        // tick old, stays.
        MountLocations.recordGone(server, last, OWNER, "minecraft:overworld", 0, 0, 0, "fantasy:unicorn", "");
        assertTrue(MountLocations.get(server).find(old).isEmpty());
        assertTrue(MountLocations.get(server).find(later).isPresent());
    }
}
