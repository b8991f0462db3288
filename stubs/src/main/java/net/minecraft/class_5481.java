// Stand-in for Minecraft's formatted character sequence (intermediary class_5481): only what the mod uses.
package net.minecraft;

/** One laid-out line of text, fed character by character to a sink. */
@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = sink -> true;

    boolean accept(Sink sink);

    /** Takes one character with its index and style; false stops the feed. */
    @FunctionalInterface
    interface Sink { boolean accept(int index, class_2583 style, int codePoint); }

    /** A plain line of the given text and style. */
    static class_5481 of(String text, class_2583 style) {
        return sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(index++, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
