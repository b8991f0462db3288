// Stand-in for Minecraft's mutable text component (intermediary class_5250): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** A text that keeps its content (literal, or translation key and arguments), its style and its appended texts. */
public class class_5250 implements class_2561 {
    private final class_2561.Content content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    public class_5250(class_2561.Content content) { this.content = content; }

    @Override public class_2561.Content content() { return content; }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }
    public class_5250 method_27696(class_2583 style) { this.style = style; return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> change) { this.style = change.apply(style); return this; }
    public class_5250 method_27692(class_124 formatting) { this.style = style.method_10977(formatting); return this; }
    public class_5250 method_27695(class_124... formattings) { for (class_124 f : formattings) method_27692(f); return this; }

    @Override public String toString() { return getString(); }
}
