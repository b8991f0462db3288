// Stand-in for Minecraft's text style (intermediary class_2583): only what the mod uses.
package net.minecraft;

/** Colour, underline, font and click and hover events; each change makes a new style. */
public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    private final class_5251 color;
    private final Boolean underlined;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final class_11719 font;
    private final class_124 formatting;

    private class_2583(class_5251 color, Boolean underlined, class_2558 clickEvent, class_2568 hoverEvent, class_11719 font, class_124 formatting) {
        this.color = color; this.underlined = underlined; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent; this.font = font; this.formatting = formatting;
    }

    public class_2583 method_27703(class_5251 color) { return new class_2583(color, underlined, clickEvent, hoverEvent, font, formatting); }
    /**
     * Only stores the formatting, where the game's version sets the colour, or the bold, italic or
     * other flag that the formatting names.
     */
    public class_2583 method_10977(class_124 formatting) { return new class_2583(color, underlined, clickEvent, hoverEvent, font, formatting); }
    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); }
    public class_2583 method_30938(boolean underline) { return new class_2583(color, underline, clickEvent, hoverEvent, font, formatting); }
    public class_2583 method_10958(class_2558 click) { return new class_2583(color, underlined, click, hoverEvent, font, formatting); }
    public class_2583 method_10949(class_2568 hover) { return new class_2583(color, underlined, clickEvent, hover, font, formatting); }
    public class_2583 method_27704(class_11719 font) { return new class_2583(color, underlined, clickEvent, hoverEvent, font, formatting); }

    public class_2558 method_10970() { return clickEvent; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.underlined, underlined)
                && java.util.Objects.equals(s.clickEvent, clickEvent) && java.util.Objects.equals(s.hoverEvent, hoverEvent) && java.util.Objects.equals(s.font, font) && s.formatting == formatting;
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, underlined, clickEvent, hoverEvent, font, formatting); }
}
