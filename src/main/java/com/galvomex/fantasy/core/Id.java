package com.galvomex.fantasy.core;

/**
 * A namespaced id, {@code namespace:path}, under the game's id rules: the namespace holds
 * {@code a-z 0-9 _ . -}, the path those and {@code /}. Ordered by namespace, then path.
 */
public record Id(String namespace, String path) implements Comparable<Id> {

    /** Bad input throws IllegalArgumentException with a readable message. */
    public Id {
        if (namespace == null || namespace.isEmpty()) throw new IllegalArgumentException("an id needs a namespace");
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("the id " + namespace + ": has no path");
        for (int i = 0; i < namespace.length(); i++) {
            if (!idChar(namespace.charAt(i), false)) {
                throw new IllegalArgumentException("the namespace of " + namespace + ":" + path
                        + " may only hold a-z, 0-9, _, . and -");
            }
        }
        for (int i = 0; i < path.length(); i++) {
            if (!idChar(path.charAt(i), true)) {
                throw new IllegalArgumentException("the path of " + namespace + ":" + path
                        + " may only hold a-z, 0-9, _, ., - and /");
            }
        }
    }

    public static Id of(String namespace, String path) {
        return new Id(namespace, path);
    }

    /** An id in the mod's own namespace. */
    public static Id fantasy(String path) {
        return new Id("fantasy", path);
    }

    /** {@code ns:path}; a bare path takes the "minecraft" namespace, as the game's ids do. */
    public static Id parse(String text) {
        return parse(text, "minecraft");
    }

    /** {@code ns:path}; a bare path takes {@code defaultNamespace}. */
    public static Id parse(String text, String defaultNamespace) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("an empty id");
        int colon = text.indexOf(':');
        if (colon < 0) return new Id(defaultNamespace, text);
        return new Id(text.substring(0, colon), text.substring(colon + 1));
    }

    private static boolean idChar(char c, boolean inPath) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'
                || (inPath && c == '/');
    }

    @Override
    public int compareTo(Id other) {
        int byNamespace = namespace.compareTo(other.namespace);
        return byNamespace != 0 ? byNamespace : path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
