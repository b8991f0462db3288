// Stand-in for Minecraft's resource id (intermediary class_2960): only what the mod uses.
package net.minecraft;

/** A namespace:path id; the namespace defaults to "minecraft". */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    private static boolean validNamespace(String s) { return !s.isEmpty() && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    private static boolean validPath(String s) { return !s.isEmpty() && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }

    public static class_2960 method_60655(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }
    public static class_2960 method_60656(String path) { return method_60655("minecraft", path); }

    /** The parsed id, or null when the text is not a valid id. */
    public static class_2960 method_12829(String text) {
        int colon = text.indexOf(':');
        // Text that starts with a colon gets an empty namespace and so gives null here, while
        // Minecraft reads it with the minecraft namespace.
        String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        return validNamespace(namespace) && validPath(path) ? new class_2960(namespace, path) : null;
    }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public int compareTo(class_2960 o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public boolean equals(Object o) { return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
