// Stand-in for Minecraft's font (intermediary class_327): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Measures text as if every character were {@link #ADVANCE} pixels wide; draws nothing. */
public class class_327 {
    public static final int ADVANCE = 6;
    private final class_5225 splitter = new class_5225();

    public int method_1727(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }
    public int method_27525(class_2561 text) { return method_1727(text.getString()); }
    public int method_30880(class_5481 text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> { count[0]++; return true; });
        return count[0] * ADVANCE;
    }
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / ADVANCE);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
    /** Wraps the text at spaces into lines no wider than width. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) lines.add(class_5481.of(line, class_2583.field_24360));
        return lines;
    }
    public class_5225 method_27527() { return splitter; }

    static List<String> wrap(String text, int width) {
        int chars = Math.max(1, width / ADVANCE);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                // A word longer than the width stays whole on its own line here (width 30 gives 5
                // chars, yet "abcdefgh" stays one line), unlike Minecraft, which breaks such a
                // word.
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) { lines.add(line.toString()); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
