// Stand-in for Minecraft's SNBT parser (intermediary class_2522): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT text (the form the tags' toString writes) back into tags. */
public final class class_2522 {
    private final String text;
    private int at;

    private class_2522(String text) { this.text = text; }

    public static class_2487 method_67315(String text) throws CommandSyntaxException {
        class_2522 reader = new class_2522(text);
        class_2520 tag = reader.value();
        reader.skip();
        if (!(tag instanceof class_2487 compound) || reader.at != text.length()) throw reader.error("Expected one compound");
        return compound;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(() -> message, text, at); }
    private void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    private boolean take(char c) { skip(); if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
    private void expect(char c) throws CommandSyntaxException { if (!take(c)) throw error("Expected '" + c + "'"); }

    private class_2520 value() throws CommandSyntaxException {
        skip();
        if (take('{')) {
            class_2487 tag = new class_2487();
            if (take('}')) return tag;
            do { String key = word(); expect(':'); tag.method_10566(key, value()); } while (take(','));
            expect('}');
            return tag;
        }
        if (take('[')) {
            if (text.startsWith("I;", at)) {
                at += 2;
                java.util.List<Integer> ints = new java.util.ArrayList<>();
                // Only int arrays are read here; the game's [B; and [L; arrays fall through to the
                // list branch instead. A non-numeric element throws NumberFormatException rather
                // than the game's CommandSyntaxException.
                if (!take(']')) { do { ints.add(Integer.parseInt(word())); } while (take(',')); expect(']'); }
                return new class_2495(ints.stream().mapToInt(Integer::intValue).toArray());
            }
            class_2499 list = new class_2499();
            if (take(']')) return list;
            do { list.add(value()); } while (take(','));
            expect(']');
            return list;
        }
        boolean quoted = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'');
        String word = word();
        return quoted ? class_2519.method_23256(word) : scalar(word);
    }

    private String word() throws CommandSyntaxException {
        skip();
        if (at >= text.length()) throw error("Unexpected end");
        char quote = text.charAt(at);
        StringBuilder out = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            at++;
            while (at < text.length() && text.charAt(at) != quote) {
                char c = text.charAt(at++);
                out.append(c == '\\' && at < text.length() ? text.charAt(at++) : c);
            }
            expect(quote);
            return out.toString();
        }
        while (at < text.length() && "{}[],:\"' \t\n".indexOf(text.charAt(at)) < 0) out.append(text.charAt(at++));
        if (out.isEmpty()) throw error("Expected a value");
        return out.toString();
    }

    private static class_2520 scalar(String word) {
        try {
            String body = word.substring(0, word.length() - 1);
            switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b': return new class_2514(Byte.parseByte(body));
                case 's': return new class_2514(Short.parseShort(body));
                case 'l': return new class_2514(Long.parseLong(body));
                case 'f': return new class_2514(Float.parseFloat(body));
                case 'd': return new class_2514(Double.parseDouble(body));
                default:
            }
            if (word.equals("true") || word.equals("false")) return new class_2514((byte) (word.equals("true") ? 1 : 0));
            return word.contains(".") ? new class_2514(Double.parseDouble(word)) : new class_2514(Integer.parseInt(word));
        } catch (NumberFormatException e) {
            return class_2519.method_23256(word);
        }
    }
}
