/*
 * Tests LegacyMountReader, which turns a mount's old saved tag into LegacyMountData plus a list of
 * warnings, one for each gap or odd value it meets. A map-backed LegacyTag feeds the reader, so
 * each case is just a map of field names to values. Other checks cover packing the coat into two
 * bytes and the four-int form of UUIDs.
 */
package com.galvomex.fantasy.core.legacy;

import com.galvomex.fantasy.core.stats.StatKey;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class LegacyMountReaderTest {

    /** A tag over a plain map: Integer, Double, Boolean, String, Map, List of Map, int[] for UUIDs. */
    record MapTag(Map<String, Object> m) implements LegacyTag {
        public Set<String> keys() { return m.keySet(); }
        public boolean contains(String k) { return m.containsKey(k); }
        /**
         * Each getter type-checks the stored value, so a field holding the wrong type reads as
         * empty rather than failing.
         */
        public OptionalInt getInt(String k) { return m.get(k) instanceof Integer i ? OptionalInt.of(i) : OptionalInt.empty(); }
        public OptionalDouble getDouble(String k) { return m.get(k) instanceof Double d ? OptionalDouble.of(d) : OptionalDouble.empty(); }
        public Optional<Boolean> getBoolean(String k) { return m.get(k) instanceof Boolean b ? Optional.of(b) : Optional.empty(); }
        public Optional<String> getString(String k) { return m.get(k) instanceof String s ? Optional.of(s) : Optional.empty(); }
        @SuppressWarnings("unchecked")
        public Optional<LegacyTag> getCompound(String k) { return m.get(k) instanceof Map<?, ?> c ? Optional.of(new MapTag((Map<String, Object>) c)) : Optional.empty(); }
        @SuppressWarnings("unchecked")
        public List<LegacyTag> getCompoundList(String k) {
            // Every element of the list must be a Map for the cast to hold.
            return m.get(k) instanceof List<?> l ? l.stream().map(c -> (LegacyTag) new MapTag((Map<String, Object>) c)).toList() : List.of();
        }
        public Optional<UUID> getUUID(String k) { return m.get(k) instanceof int[] a ? LegacyTag.uuidFromInts(a) : Optional.empty(); }
    }

    static Optional<LegacyMountData> read(String type, Map<String, Object> m) {
        return LegacyMountReader.read(type, new MapTag(m));
    }

    @Test
    void coatPacksTwoBytesAndWraps() {
        // 771 is 0x0303: colour id 3 in the low byte and markings id 3 in the next, and encode
        // packs them back into the same number.
        LegacyCoat coat = LegacyCoat.decode(771);
        assertEquals(new LegacyCoat(LegacyCoat.HorseColor.BROWN, LegacyCoat.HorseMarkings.WHITE_DOTS), coat);
        assertEquals(771, coat.encode());
        // Clearing bits 8 to 15 of -1 leaves markings id 0, NONE, so the markings come from that
        // byte alone.
        assertEquals(LegacyCoat.HorseMarkings.NONE, LegacyCoat.decode(-1 & ~0xFF00).markings());
        // Splitting these longs gives ints with the sign bit set, so the round trip through four
        // ints must keep every bit.
        UUID u = new UUID(0x00000001FFFFFFFFL, 0x80000000_00000002L);
        assertEquals(Optional.of(u), LegacyTag.uuidFromInts(LegacyTag.uuidToInts(u)));
        // A variant table with both maps empty is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new LegacyVariantTable("x", Map.of(), Map.of()));
    }

    @Test
    void readsAnOldUnicornAndWarnsOfEachGap() {
        UUID owner = UUID.randomUUID();
        // Variant 0x10901 holds colour 1 in the low byte, markings 9 in the next and a stray bit
        // above both; each odd value in this map yields one warning, in the order asserted below.
        Map<String, Object> m = new HashMap<>(Map.of("Variant", 0x10000 | 0x0901, "Tame", true, "Temper", -5,
                "OwnerUUID", owner.toString(), "Health", -1.0, "Age", -200,
                "Attributes", List.of(Map.of("Name", "minecraft:generic.armor", "Base", 4.0),
                        Map.of("Name", "generic.movement_speed", "Base", Double.NaN),
                        Map.of("Name", "other.thing", "Base", 1.0), Map.of("Base", 1.0)),
                "SaddleItem", "saddle"));
        LegacyMountData d = read(LegacyVariantTable.UNICORN_ID, m).orElseThrow();
        // colour 1 (CREAMY) is azure; markings id 9 wraps to BLACK_DOTS
        assertEquals("azure", d.variant());
        assertEquals("black_dots", d.marking());
        // Temper -5 is raised to 0, and the negative Age makes the mount a baby.
        assertEquals(0, d.temper());
        assertEquals(Optional.of(owner), d.owner());
        assertTrue(d.baby());
        // Armor keeps its base of 4.0; the other.thing attribute adds no warning.
        assertEquals(OptionalDouble.of(4.0), d.stats().get(StatKey.ARMOR));
        assertEquals(List.of(
                "Variant: markings id 9 is out of range; wraps to BLACK_DOTS as the old game rendered it",
                "Variant: ignoring unused high bits of " + (0x10901),
                "Temper: negative value -5; using 0",
                "OwnerUUID: read a string UUID (pre-1.16 form)",
                "Health: unreadable or invalid; the mount will start at full health",
                "Attributes[1] generic.movement_speed: no usable Base; it will be rolled fresh",
                "Attributes[3]: no Name; skipped",
                "SaddleItem: not a compound; ignored"), d.warnings());
    }

    @Test
    void ownerFormsAndWhatIsNotAnOldSave() {
        UUID id = UUID.randomUUID();
        // the 4-int Owner wins over OwnerUUID; a username gives no owner; a tame mount without one only warns
        assertEquals(Optional.of(id), read("fantasy:polar_bear", Map.of("Tame", true, "Owner", LegacyTag.uuidToInts(id),
                "OwnerUUID", UUID.randomUUID().toString())).orElseThrow().owner());
        // An Owner holding a string is taken as an old username, so no owner is set and both Owner
        // warnings appear; Variant 6 reads as blind in the polar bear table.
        LegacyMountData named = read("fantasy:polar_bear", Map.of("Tame", true, "Owner", "Steve", "Variant", 6)).orElseThrow();
        assertEquals("blind", named.variant());
        assertTrue(named.warnings().contains("Owner: \"Steve\" is not a UUID (old username form); no owner"));
        assertTrue(named.warnings().contains("Owner: mount is tame but has no owner; it will stay tame with no owner"));
        // With only an unreadable Bred present, each field gets a default and a warning, listed in
        // the reader's field order.
        LegacyMountData bare = read("fantasy:polar_bear", Map.of("Bred", "yes")).orElseThrow();
        assertEquals(List.of("Variant: missing; using 0 (WHITE, no markings) as vanilla did", "Tame: missing; using false",
                "Bred: not a boolean; using false", "Health: missing; the mount will start at full health",
                "Attributes: missing; stats will be rolled fresh"), bare.warnings());
        // A mount type without a legacy table yields no data at all, not data with warnings.
        assertTrue(read("fantasy:phoenix", Map.of("Tame", true)).isEmpty());
    }
}
