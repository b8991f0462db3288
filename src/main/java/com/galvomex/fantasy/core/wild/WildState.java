package com.galvomex.fantasy.core.wild;

/**
 * The wild rule's whole synced contract: one 24-bit register the client needs.
 *
 * <pre>
 *   bits 0..7   behaviour index + 1 (0 = nothing running)
 *   bits 8..12  phase (up to 32)
 *   bit 13      hidden - the body leaves the world
 *   bits 16..23 sequence, so repeating an action re-fires it
 * </pre>
 *
 * <p>The synced value is unchanged while the index and phase hold, so a behaviour that
 * wants a second animation bumps the sequence. Eight bits wrap.
 */
public record WildState(int index, int phase, boolean hidden, int sequence) {

    /**
     * Index -1 encodes to 0, which is the "nothing running" value.
     */
    public static final WildState NONE = new WildState(-1, 0, false, 0);

    /** One past the top of the 5-bit phase field. */
    public static final int MAX_PHASES = 32;

    private static final int HIDDEN_BIT = 1 << 13;

    public WildState {
        // -1 means nothing is running. The upper limit keeps index + 1 within the 8-bit field.
        if (index < -1 || index >= WildSpec.MAX_BEHAVIORS) {
            throw new IllegalArgumentException("index out of range: " + index);
        }
        if (phase < 0 || phase >= MAX_PHASES) {
            throw new IllegalArgumentException("phase out of range: " + phase);
        }
        // Sequences differing by a multiple of 256 build equal records, matching the 8 bits that
        // are synced.
        sequence &= 0xFF;
    }

    /** True while a behaviour is running (hidden counts as running). */
    public boolean active() {
        return index >= 0;
    }

    public int encode() {
        return encode(index, phase, hidden, sequence);
    }

    /** Pack the fields without building a record. */
    public static int encode(int index, int phase, boolean hidden, int sequence) {
        // When nothing runs, the rest is irrelevant: a bit left set would make the next
        // behaviour begin hidden. Only the sequence survives, so a bump still registers.
        if (index < 0) {
            return (sequence & 0xFF) << 16;
        }
        // The static form does not range-check its arguments. A phase of 32 or more would spill
        // into the hidden bit. Example: index 2, phase 3, hidden, sequence 5 packs as 3 | 0x300 |
        // 0x2000 | 0x50000 = 0x52303.
        return (index + 1) | (phase << 8) | (hidden ? HIDDEN_BIT : 0) | ((sequence & 0xFF) << 16);
    }

    /** The hide bit straight off a synced int; set only while a behaviour is running. */
    public static boolean hidden(int packed) {
        // Index fields 65..255 read as not running, the same as 0.
        int index = (packed & 0xFF) - 1;
        return index >= 0 && index < WildSpec.MAX_BEHAVIORS && (packed & HIDDEN_BIT) != 0;
    }

    /** Whether a behaviour is running, judged by the index alone. */
    public static boolean active(int packed) {
        int index = (packed & 0xFF) - 1;
        return index >= 0 && index < WildSpec.MAX_BEHAVIORS;
    }

    /** Clear the hide bit, keeping every other bit. */
    public static int withoutHidden(int packed) {
        // The index is kept, so the behaviour still reads as running, only visible.
        return packed & ~HIDDEN_BIT;
    }

    /** The inverse of {@link #encode()}. */
    public static WildState decode(int packed) {
        int index = (packed & 0xFF) - 1;
        int sequence = (packed >>> 16) & 0xFF;
        if (index < 0 || index >= WildSpec.MAX_BEHAVIORS) {
            // Phase and hidden bits are ignored when nothing runs. A non-zero sequence is kept so
            // a bump is still seen.
            return sequence == 0 ? NONE : new WildState(-1, 0, false, sequence);
        }
        // 0x1F takes the 5 phase bits, leaving bit 13 to the hidden flag.
        return new WildState(index, (packed >>> 8) & 0x1F, (packed & HIDDEN_BIT) != 0, sequence);
    }
}
