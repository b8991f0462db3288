package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The {@code foods.<item>} map of one species' taming: which items the species
 * accepts, and what each one does. Keys are item ids or item tags.
 *
 * <p>Item-id keys win over tag keys; between tags, the first match in
 * insertion order wins.</p>
 */
public final class FoodTable {

    /** The table of an animal that accepts no items. */
    public static final FoodTable EMPTY = new FoodTable(Map.of());

    private final Map<IdRef, FoodEffect> entries;
    private final Map<Id, FoodEffect> byItem;
    private final List<Map.Entry<Id, FoodEffect>> byTag;

    /**
     * @param entries the entries, effects never null
     */
    public FoodTable(Map<IdRef, FoodEffect> entries) {
        // The caller's map is copied first, so later changes to it do not reach this table. The
        // LinkedHashMap keeps the caller's iteration order, which decides which tag wins.
        var copy = new LinkedHashMap<IdRef, FoodEffect>(entries);
        var items = new HashMap<Id, FoodEffect>();
        var tags = new ArrayList<Map.Entry<Id, FoodEffect>>();
        for (var entry : copy.entrySet()) {
            // A null effect fails at construction rather than at lookup.
            var effect = Objects.requireNonNull(entry.getValue(), "food effect");
            if (entry.getKey().tag()) {
                // Tag entries go into a list in insertion order; find() scans it front to back.
                tags.add(Map.entry(entry.getKey().id(), effect));
            } else {
                items.put(entry.getKey().id(), effect);
            }
        }
        this.entries = Collections.unmodifiableMap(copy);
        // byItem is not wrapped but never leaves this class, so only the constructor fills it.
        this.byItem = items;
        this.byTag = List.copyOf(tags);
    }

    /** @return the entries in stable order, unmodifiable */
    public Map<IdRef, FoodEffect> entries() {
        return entries;
    }

    /** @return whether the species accepts nothing */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The effect of presenting {@code item}, if the table has one.
     *
     * @param item       the item's id
     * @param itemHasTag tag membership test for the item
     */
    public Optional<FoodEffect> find(Id item, Predicate<Id> itemHasTag) {
        // An exact item-id key always wins over any tag key, wherever it stood in the map.
        var exact = byItem.get(item);
        if (exact != null) {
            return Optional.of(exact);
        }
        for (var tag : byTag) {
            if (itemHasTag.test(tag.getKey())) {
                return Optional.of(tag.getValue());
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only entries. byItem and byTag are built from it, so equal entries
        // give equal lookups.
        return other instanceof FoodTable table && entries.equals(table.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "FoodTable" + entries;
    }

}
