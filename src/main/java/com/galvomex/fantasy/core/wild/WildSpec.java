package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A pack's wild behaviour set: the whole of its wild data.
 */
public record WildSpec(IntRange rest, List<WildEntry> behaviors) {

    /** Most behaviours one spec may list; the synced state carries no higher index. */
    public static final int MAX_BEHAVIORS = 64;

    /** The wild does nothing with this pack. */
    public static final WildSpec NONE = new WildSpec(new IntRange(200, 600), List.of());

    public WildSpec {
        Objects.requireNonNull(rest, "rest");
        // List.copyOf makes the list unmodifiable and rejects a null list or null elements.
        behaviors = List.copyOf(behaviors);
        // The synced state only carries behaviour indices below this limit.
        if (behaviors.size() > MAX_BEHAVIORS) {
            throw new IllegalArgumentException("at most " + MAX_BEHAVIORS + " wild behaviours");
        }
        // The synced state and the persisted record address an entry by index; an entry whose
        // own index disagrees would run one behaviour on screen and another off it.
        for (int i = 0; i < behaviors.size(); i++) {
            if (behaviors.get(i).index() != i) {
                throw new IllegalArgumentException("behaviour " + behaviors.get(i).name()
                        + " has index " + behaviors.get(i).index() + " but is entry " + i);
            }
        }
    }

    /** True when no wild behaviours are authored for this pack. */
    public boolean isEmpty() {
        return behaviors.isEmpty();
    }

    /** The entry at {@code index}, or empty for an index this spec doesn't have. */
    public Optional<WildEntry> entry(int index) {
        // Negative or too-large indices, including the -1 used for "nothing running", give empty
        // rather than throwing.
        return index >= 0 && index < behaviors.size()
                ? Optional.of(behaviors.get(index)) : Optional.empty();
    }

    /** The first entry with this {@code name}, or empty. */
    public Optional<WildEntry> entry(String name) {
        // Names are not checked for uniqueness here, only in parse, so a spec built directly may
        // repeat a name. In that case the lowest index wins.
        for (WildEntry entry : behaviors) {
            if (entry.name().equals(name)) return Optional.of(entry);
        }
        return Optional.empty();
    }

    /**
     * The wild section, read against {@code registry} at load time: an unknown kind or a
     * malformed parameter fails there, naming itself, rather than when an entity first rolls it.
     */
    public static WildSpec parse(JsonObjectReader r, WildRegistry registry) {
        // Defaults to 200..600 ticks, with each bound limited to 20..72000.
        IntRange rest = IntRange.read(r, "rest", NONE.rest(), 20, 72000);
        // The size is checked before any entry is parsed, so an oversized array fails on the array
        // itself rather than partway through its entries.
        if (r.has("behaviors") && r.array("behaviors").size() > MAX_BEHAVIORS) {
            throw r.error("behaviors", "at most " + MAX_BEHAVIORS + " behaviours");
        }
        // The array is read in one pass so each entry's index is its position.
        int[] index = {0};
        Set<String> names = new HashSet<>();
        List<WildEntry> entries = r.objectList("behaviors", entry -> {
            WildEntry parsed = entry(entry, registry, index[0]);
            // Checked after the entry has fully parsed, so a malformed duplicate reports its own
            // error first.
            if (!names.add(parsed.name())) {
                throw entry.error("name", "behaviour '" + parsed.name() + "' is listed twice");
            }
            index[0]++;
            return parsed;
        });
        r.finish();
        return new WildSpec(rest, entries);
    }

    private static WildEntry entry(JsonObjectReader r, WildRegistry registry, int index) {
        String name = r.string("name");
        if (!WildEntry.NAME.matcher(name).matches()) {
            throw r.error("name", "'" + name + "' isn't a behaviour name: lower-case letters, "
                    + "digits and _, starting with a letter, at most 32 characters");
        }
        Id kind = r.id("kind", "fantasy");
        WildRegistry.Factory factory = registry.factory(kind).orElseThrow(() -> r.error("kind",
                "unknown wild behaviour kind " + kind + " (known: " + registry.ids() + ")"));
        // Weight defaults to 1 within 1..1000. Cooldown defaults to 1200..2400 ticks, with bounds
        // 0..720000.
        int weight = r.integer("weight", 1, 1, 1000);
        IntRange cooldown = IntRange.read(r, "cooldown", new IntRange(1200, 2400), 0, 720000);
        boolean tame = r.bool("tame", false);
        boolean babies = r.bool("babies", false);
        WildConditions when = r.optionalObject("when").map(WildConditions::read).orElse(WildConditions.ALWAYS);

        WildBehavior behavior;
        try {
            // The factory reads the kind's own fields from the same object, after the common
            // fields above.
            behavior = factory.create(r);
        } catch (IllegalArgumentException e) {
            // Checks thrown by the behaviour constructor are reported against this entry.
            throw r.error(null, e.getMessage());
        }
        // Phase numbers must fit the 5-bit field of WildState.
        if (behavior.phases().size() > WildState.MAX_PHASES) {
            throw r.error("kind", kind + " has " + behavior.phases().size()
                    + " phases; at most " + WildState.MAX_PHASES + " fit the synced state");
        }

        if (tame && !behavior.tameSafe()) {
            throw r.error("tame", "a tame mount can't do " + kind + " behaviours"
                    + " (they wander off or change the world)");
        }

        // Index is the array position, matching the constructor's index check.
        return new WildEntry(index, name, kind, behavior, weight, cooldown, when, tame, babies);
    }
}
