/*
 * Packs a horse coat into an int and back: decode splits off the low byte as the colour id and the
 * next byte as the markings id, and byId wraps any id into range, so every int decodes to some
 * coat.
 */
package com.galvomex.fantasy.core.legacy;

/** Horse coat packed into one int: the low byte holds the colour id, the next byte the markings id. */
public record LegacyCoat(HorseColor color, HorseMarkings markings) {
    public enum HorseColor {
        WHITE,
        CREAMY,
        CHESTNUT,
        BROWN,
        BLACK,
        GRAY,
        DARKBROWN;

        public int id() {
            return ordinal();
        }

        public static HorseColor byId(int id) {
            HorseColor[] values = values();
            // floorMod wraps ids into range, so 9 gives CHESTNUT (9 mod 7 is 2), and a negative id
            // also lands on a valid constant.
            return values[Math.floorMod(id, values.length)];
        }
    }

    public enum HorseMarkings {
        NONE,
        WHITE,
        WHITE_FIELD,
        WHITE_DOTS,
        BLACK_DOTS;

        public int id() {
            return ordinal();
        }

        public static HorseMarkings byId(int id) {
            HorseMarkings[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    public static LegacyCoat decode(int packed) {
        return new LegacyCoat(HorseColor.byId(colorBits(packed)), HorseMarkings.byId(markingBits(packed)));
    }

    public int encode() {
        // Example: CHESTNUT with WHITE markings gives 2 | (1 << 8) = 258, and decode(258) gives
        // the same coat back.
        return (color.id() & 0xFF) | ((markings.id() << 8) & 0xFF00);
    }

    /** Raw ids; out-of-range values wrap in byId. */
    static int colorBits(int packed) {
        return packed & 0xFF;
    }

    static int markingBits(int packed) {
        return (packed & 0xFF00) >> 8;
    }
}
