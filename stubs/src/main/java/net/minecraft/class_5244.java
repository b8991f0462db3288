// Stand-in for Minecraft's common texts (intermediary class_5244): only what the mod uses.
package net.minecraft;

public final class class_5244 {
    private class_5244() {}

    /** A single space. */
    public static final class_2561 field_41874 = class_2561.method_43470(" ");

    /** Texts joined for narration, separated by ". ". */
    public static class_5250 method_37111(class_2561... parts) {
        class_5250 out = class_2561.method_43473();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.method_27693(". ");
            if (parts[i] != null) out.method_10852(parts[i]);
        }
        return out;
    }
}
