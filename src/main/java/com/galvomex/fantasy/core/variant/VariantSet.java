package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * What an egg can decode into: its skins, independent markings, how each parent's value passes
 * to the baby, its shiny, and the looks it wears in each season.
 *
 * <p>Ids of variants and markings resolve only within one set.
 */
public record VariantSet(
    Id id,
    List<Variant> variants,
    List<Marking> markings,
    InheritanceWeights inheritance,
    InheritanceWeights markingInheritance,
    Optional<Look> shiny,
    /** The looks worn per season, normalised to an {@link EnumMap} copy; empty when none are declared. */
    Map<Season, Look> looks
) {

    /** Largest per-entry weight the set accepts. */
    static final int MAX_WEIGHT = 1_000_000;

    private static final Pattern ENTRY_ID = Pattern.compile("[a-z0-9_.-]+");

    public VariantSet {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(inheritance, "inheritance");
        Objects.requireNonNull(markingInheritance, "markingInheritance");
        Objects.requireNonNull(shiny, "shiny");
        // Empty looks collapse to Map.of(). Any other map becomes an unmodifiable EnumMap copy, so
        // later changes to the caller's map are not seen. looks must be non-null.
        looks = looks.isEmpty() ? Map.of() : Collections.unmodifiableMap(new EnumMap<>(looks));
        variants = List.copyOf(variants);
        // No markings becomes the single Marking.NONE, so defaultMarking and pickMarking always
        // have an entry.
        markings = markings.isEmpty() ? List.of(Marking.NONE) : List.copyOf(markings);
        if (variants.isEmpty()) {
            throw new IllegalArgumentException("Variant set " + id + " needs at least one variant");
        }
        // Besides uniqueness, this caps the weight total at Integer.MAX_VALUE. For example, 2,148
        // entries at MAX_WEIGHT would exceed it.
        checkUnique(id, variants, Variant::id);
        checkUnique(id, markings, Marking::id);
    }

    /** A set without seasonal looks. */
    public VariantSet(
        Id id, List<Variant> variants, List<Marking> markings,
        InheritanceWeights inheritance, InheritanceWeights markingInheritance, Optional<Look> shiny
    ) {
        this(id, variants, markings, inheritance, markingInheritance, shiny, Map.of());
    }

    /** A set without shiny or seasonal looks. */
    public VariantSet(
        Id id, List<Variant> variants, List<Marking> markings,
        InheritanceWeights inheritance, InheritanceWeights markingInheritance
    ) {
        this(id, variants, markings, inheritance, markingInheritance, Optional.empty());
    }

    /** The look worn while a season holds, if this set has one. */
    public Optional<Look> look(Season season) {
        return Optional.ofNullable(looks.get(season));
    }

    /** The first variant, and likewise the first marking, are the defaults. */
    public Variant defaultVariant() {
        // Never empty, because the constructor rejects an empty variant list.
        return variants.get(0);
    }

    public Marking defaultMarking() {
        return markings.get(0);
    }

    public Optional<Variant> variant(String variantId) {
        int index = variantIndex(variantId);
        return index < 0 ? Optional.empty() : Optional.of(variants.get(index));
    }

    /** The variant with that id, or the default when none matches. */
    public Variant variantOrDefault(String variantId) {
        return variant(variantId).orElseGet(this::defaultVariant);
    }

    /**
     * Returns the first match, which is the only one since ids are unique. Returns -1 when none
     * match, including for a null id.
     */
    public int variantIndex(String variantId) {
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).id().equals(variantId)) {
                return i;
            }
        }
        return -1;
    }

    public Optional<Marking> marking(String markingId) {
        int index = markingIndex(markingId);
        return index < 0 ? Optional.empty() : Optional.of(markings.get(index));
    }

    public Marking markingOrDefault(String markingId) {
        return marking(markingId).orElseGet(this::defaultMarking);
    }

    public int markingIndex(String markingId) {
        for (int i = 0; i < markings.size(); i++) {
            if (markings.get(i).id().equals(markingId)) {
                return i;
            }
        }
        return -1;
    }

    public Variant pickVariant(Rng rng) {
        return Weighted.pick(variants, rng);
    }

    public Marking pickMarking(Rng rng) {
        return Weighted.pick(markings, rng);
    }

    /**
     * The variant a baby wears, resolved from its parents' ids on {@link #inheritance}. A picked
     * parent whose id does not resolve falls back to a weighted random variant.
     */
    public Variant inheritVariant(String parentA, String parentB, Rng rng) {
        // rng is drawn for the inheritance pick first, then again only on a fallback or RANDOM.
        // Reordering these draws changes the results for a given seed.
        return switch (inheritance.pick(rng)) {
            case PARENT_A -> variant(parentA).orElseGet(() -> pickVariant(rng));
            case PARENT_B -> variant(parentB).orElseGet(() -> pickVariant(rng));
            case RANDOM -> pickVariant(rng);
        };
    }

    /** The marking a baby wears, resolved from its parents' ids on {@link #markingInheritance}. */
    public Marking inheritMarking(String parentA, String parentB, Rng rng) {
        return switch (markingInheritance.pick(rng)) {
            case PARENT_A -> marking(parentA).orElseGet(() -> pickMarking(rng));
            case PARENT_B -> marking(parentB).orElseGet(() -> pickMarking(rng));
            case RANDOM -> pickMarking(rng);
        };
    }

    public static VariantSet parse(Id id, JsonElement json) {
        JsonObjectReader root = JsonObjectReader.root(json, id.toString());
        // Absent and empty lists are reported separately, so the message says which problem
        // occurred.
        if (!root.has("variants")) {
            throw root.error("variants", "is required");
        }
        List<Variant> variants = root.objectList("variants", VariantSet::readVariant);
        if (variants.isEmpty()) {
            throw root.error("variants", "must list at least one variant");
        }
        List<Marking> markings = root.objectList("markings", VariantSet::readMarking);
        // Absent means no markings; present-but-empty is a mistake and is reported rather than
        // silently treated as absent.
        if (root.has("markings") && markings.isEmpty()) {
            throw root.error("markings", "must not be empty (leave it out for no markings)");
        }
        // Duplicates are reported here with the entry's path. If they reached the constructor, it
        // would throw a bare IllegalArgumentException instead.
        rejectDuplicates(root, "variants", variants, Variant::id);
        rejectDuplicates(root, "markings", markings, Marking::id);
        InheritanceWeights inheritance = root.optionalObject("inheritance")
            .map(o -> InheritanceWeights.read(o, InheritanceWeights.VANILLA_VARIANT))
            .orElse(InheritanceWeights.VANILLA_VARIANT);
        // Without its own "marking_inheritance", markings follow "inheritance" when that is given,
        // otherwise VANILLA_MARKING.
        InheritanceWeights markingInheritance = root.optionalObject("marking_inheritance")
            .map(o -> InheritanceWeights.read(o, InheritanceWeights.VANILLA_MARKING))
            .orElse(root.has("inheritance") ? inheritance : InheritanceWeights.VANILLA_MARKING);
        Optional<Look> shiny = root.optionalObject("shiny").map(Look::parse);
        // A season named twice in "looks" is rejected, as a duplicate variant id is.
        java.util.Map<Season, Look> looks = new java.util.EnumMap<>(Season.class);
        if (root.has("looks")) {
            List<Map.Entry<Season, Look>> entries = root.objectList("looks", VariantSet::readLook);
            for (int i = 0; i < entries.size(); i++) {
                // put returns the earlier look when a season repeats. The index names the second
                // occurrence.
                if (looks.put(entries.get(i).getKey(), entries.get(i).getValue()) != null) {
                    throw new DefinitionException(root.source(), root.childPath("looks") + "[" + i + "].id",
                        "season \"" + entries.get(i).getKey().id() + "\" has two looks");
                }
            }
        }
        // Called only after every key, "looks" included, has been read.
        root.finish();
        // The constructor still enforces the weight total, which no per-entry check covers.
        return new VariantSet(id, variants, markings, inheritance, markingInheritance, shiny, looks);
    }

    /** One {@code looks} entry: a season, and the look it wears. The season is validated here so
     *  a typo is reported at the entry where it was written. */
    private static Map.Entry<Season, Look> readLook(JsonObjectReader reader) {
        String name = reader.string("id");
        // The error lists every known season id so a typo can be corrected in place.
        Season season = Season.byId(name).orElseThrow(() -> reader.error("id",
            "unknown season \"" + name + "\" (known: "
                + Arrays.stream(Season.values()).map(Season::id).toList() + ")"));
        return java.util.Map.entry(season, Look.parse(reader));
    }

    // -- nested objects -----

    private static Variant readVariant(JsonObjectReader reader) {
        String id = readEntryId(reader);
        Id texture = reader.id("texture", "fantasy");
        // The default is 1 and the range matches checkWeight, so the constructor accepts what is
        // read here.
        int weight = reader.integer("weight", 1, 1, MAX_WEIGHT);
        Optional<Color> tint = reader.optionalString("particle_tint").map(hex -> {
            try {
                return Color.parse(hex);
            } catch (IllegalArgumentException e) {
                // The key-prefixed path is what lets an author find a bad hex across dozens of entries.
                throw reader.error("particle_tint", e.getMessage());
            }
        });
        Optional<Id> emissive = reader.optionalId("emissive", "fantasy");
        Optional<IdRef> spawnTag =
            reader.optionalIdRef("spawn_tag");
        // Checked here so the error carries the entry's path; the Variant constructor repeats the
        // check for direct construction.
        if (spawnTag.isPresent() && !spawnTag.get().tag()) {
            throw reader.error("spawn_tag", "must be a biome tag starting with '#' but was \""
                + spawnTag.get() + "\"");
        }
        return new Variant(id, texture, weight, tint, emissive, spawnTag);
    }

    private static Marking readMarking(JsonObjectReader reader) {
        String id = readEntryId(reader);
        Optional<Id> texture = reader.optionalId("texture", "fantasy");
        int weight = reader.integer("weight", 1, 1, MAX_WEIGHT);
        return new Marking(id, texture, weight);
    }

    /** Shared id grammar for variant and marking entries: {@code [a-z0-9_.-]+}. */
    private static String readEntryId(JsonObjectReader reader) {
        String id = reader.string("id");
        // The whole id must match: "Red" or "red wing" fail, "red_wing.2" passes.
        if (!ENTRY_ID.matcher(id).matches()) {
            throw reader.error("id", "invalid id \"" + id + "\" (allowed: a-z 0-9 _ . -)");
        }
        return id;
    }

    // -- shared invariants ----

    private static <T> void rejectDuplicates(JsonObjectReader root, String key, List<T> entries, Function<T, String> id) {
        // The index reported is that of the second occurrence of an id.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String entryId = id.apply(entries.get(i));
            if (!seen.add(entryId)) {
                throw new DefinitionException(root.source(), root.childPath(key) + "[" + i + "].id",
                    "duplicate id \"" + entryId + "\"");
            }
        }
    }

    static void checkEntryId(String id) {
        Objects.requireNonNull(id, "id");
        if (!ENTRY_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid entry id '" + id + "' (allowed: a-z 0-9 _ . -)");
        }
    }

    static void checkWeight(int weight) {
        if (weight < 1 || weight > MAX_WEIGHT) {
            throw new IllegalArgumentException("Weight must be in [1, " + MAX_WEIGHT + "] but was " + weight);
        }
    }

    private static <T extends Weighted> void checkUnique(Id setId, List<T> entries, Function<T, String> id) {
        Set<String> seen = new HashSet<>();
        // A long sum cannot overflow across the at most Integer.MAX_VALUE entries of up to
        // MAX_WEIGHT each, so the check below sees the true total.
        long total = 0;
        for (T entry : entries) {
            if (!seen.add(id.apply(entry))) {
                throw new IllegalArgumentException("Variant set " + setId + " has duplicate id " + id.apply(entry));
            }
            total += entry.weight();
        }
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Variant set " + setId + " weights sum past Integer.MAX_VALUE");
        }
    }
}
