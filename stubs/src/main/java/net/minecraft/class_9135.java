// Stand-in for Minecraft's byte buffer codecs (intermediary class_9135): only what the mod uses.
package net.minecraft;

import java.nio.charset.StandardCharsets;

public final class class_9135 {
    private class_9135() {}

    /** A length-prefixed byte array. */
    public static final class_9139<class_2540, byte[]> field_48987 = class_9139.method_56437(
            (buffer, bytes) -> buffer.method_53002(bytes.length).method_52983(bytes),
            buffer -> { byte[] bytes = new byte[buffer.readInt()]; buffer.method_52979(bytes); return bytes; });

    /** UTF-8 text of at most {@code maxLength} characters; longer text fails. */
    public static class_9139<class_2540, String> method_56364(int maxLength) {
        return field_48987.method_56432(bytes -> check(new String(bytes, StandardCharsets.UTF_8), maxLength),
                text -> check(text, maxLength).getBytes(StandardCharsets.UTF_8));
    }

    private static String check(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too long (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
