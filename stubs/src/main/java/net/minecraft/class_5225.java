// Stand-in for Minecraft's text splitter (intermediary class_5225): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Cuts and wraps text by the font's fixed character width (class_327.ADVANCE). */
public class class_5225 {
    /** The text wrapped at spaces into lines no wider than width. */
    public List<class_5348> method_27495(class_5348 text, int width, class_2583 style) { return method_27498(text.getString(), width, style); }
    public List<class_5348> method_27498(String text, int width, class_2583 style) {
        List<class_5348> lines = new ArrayList<>();
        for (String line : class_327.wrap(text, width)) lines.add(() -> line);
        return lines;
    }
    /** The longest head of the text that fits in width. */
    public String method_27494(String text, int width, class_2583 style) {
        int chars = Math.max(0, width / class_327.ADVANCE);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
