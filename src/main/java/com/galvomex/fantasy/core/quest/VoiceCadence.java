package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;

/**
 * When a speaker's voice beeps while a line writes itself out. It counts the
 * characters it has been given, so each character is voiced at most once and
 * the beeps keep pace with the words, not with the clock: only letters and
 * digits are voiced, spaces and punctuation are pauses, and beeps are kept
 * at least {@link #GAP_TICKS} apart. One cadence serves one line.
 */
public final class VoiceCadence {

    /** The fewest ticks between two beeps. */
    static final int GAP_TICKS = 3;

    /** The shared voice's sound path; a speaker's own voice hangs below it. */
    static final String VOICE = "dialogue.voice";

    /** How many characters of the line have been counted so far. */
    private int counted;
    /** The tick of the last beep, or none yet. */
    private int lastBeep = Integer.MIN_VALUE;

    /**
     * Counts the characters of {@code text} shown between {@code before} and {@code after}
     * and says whether a beep is due at {@code tick}.
     */
    public boolean note(String text, int before, int after, int tick) {
        int end = Math.min(after, text.length());
        // Characters counted on an earlier call are not voiced again.
        int from = Math.max(Math.max(before, 0), counted);
        boolean spoken = false;
        for (int i = from; i < end; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                spoken = true;
                break;
            }
        }
        counted = Math.max(counted, end);
        // The first beep is always due; later ones wait out the gap.
        if (!spoken || (lastBeep != Integer.MIN_VALUE && tick - lastBeep < GAP_TICKS)) {
            return false;
        }
        lastBeep = tick;
        return true;
    }

    /**
     * The sound path of a speaker's own voice, in the mod's namespace:
     * {@code dialogue.voice.<namespace>.<path>}, with the path's slashes as dots.
     */
    public static String soundPath(Id speaker) {
        // For fantasy:ranger this is dialogue.voice.fantasy.ranger.
        return VOICE + "." + speaker.namespace() + "." + speaker.path().replace('/', '.');
    }
}
