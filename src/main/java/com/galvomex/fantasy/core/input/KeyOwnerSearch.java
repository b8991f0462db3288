package com.galvomex.fantasy.core.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The order in which known namespaces are searched for a key's owner: any
 * namespace named in the name or category key first (most specific), then
 * {@code minecraft}, then every other known namespace in lexical order, so
 * ties break the same way every time.
 */
public final class KeyOwnerSearch {

    public static final String VANILLA = "minecraft";

    private KeyOwnerSearch() {}

    public static List<String> order(String nameKey, String categoryKey, Collection<String> namespaces) {
        // Set.copyOf throws on a null entry and drops duplicates; below it serves only for
        // membership and sorting.
        final Set<String> available = Set.copyOf(namespaces);
        final Set<String> order = new LinkedHashSet<>();
        for (String key : List.of(nameKey, categoryKey)) {
            // E.g. "key.fantasy.descend" splits into key, fantasy and descend. Only parts that are
            // known namespaces are kept; empty parts from doubled separators are skipped.
            for (String part : key.split("[.:/]")) {
                if (!part.isEmpty() && available.contains(part)) order.add(part);
            }
        }
        if (available.contains(VANILLA)) order.add(VANILLA);
        // Adding to a LinkedHashSet never moves an existing entry, so names picked above keep
        // their place.
        order.addAll(new TreeSet<>(available));
        return new ArrayList<>(order);
    }
}
