package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A species' answer to "what does a player have to DO to tame this animal",
 * chosen as one {@link Method}.
 *
 * <p>{@code foods} is separate from the methods: feeding heals, grows babies
 * and puts adults in love, and for animals tamed by riding it also raises
 * temper (see {@link Feeding}).</p>
 *
 * @param method     the taming method
 * @param maxTemper  the temper ceiling
 * @param foods      item-to-effect entries the species responds to
 * @param item       parameters of {@code item} taming; present IFF the
 *                   method is ITEM
 * @param challenge  parameters of {@code challenge} taming; present IFF the
 *                   method is CHALLENGE
 * @param underwaterSeconds seconds for {@code ride_underwater} taming;
 *                   positive IFF the method is RIDE_UNDERWATER
 */
public record TamingSpec(Method method, int maxTemper, FoodTable foods,
        Optional<ItemTamingSpec> item, Optional<ChallengeSpec> challenge,
        int underwaterSeconds) {

    /** The default temper ceiling. */
    public static final int DEFAULT_MAX_TEMPER = 100;

    /** The spec of an animal nothing tames. */
    public static final TamingSpec NONE =
            new TamingSpec(Method.NONE, DEFAULT_MAX_TEMPER, FoodTable.EMPTY,
                    Optional.empty(), Optional.empty(), 0);

    /** How an animal can be tamed. */
    public enum Method {
        /** Builds temper by riding. */
        TEMPER,
        /** Presenting one item, which tames on a chance. */
        ITEM,
        /** Feeding one item N times. */
        CHALLENGE,
        /** Riding underwater for some seconds. */
        RIDE_UNDERWATER,
        /** Not tameable. */
        NONE
    }

    /**
     * Checks that each method comes with exactly its own parameters.
     */
    public TamingSpec {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(foods, "foods");
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(challenge, "challenge");
        // A ceiling of at least 1 keeps temper/maxTemper meaningful in TemperTaming.resolve, which
        // would always buck at 0 or less.
        if (maxTemper < 1) {
            throw new IllegalArgumentException("max_temper must be >= 1 but was " + maxTemper);
        }
        // Each check below is an if-and-only-if: the block must be present for its method and
        // absent for every other.
        if (item.isPresent() != (method == Method.ITEM)) {
            throw new IllegalArgumentException(
                    "item taming parameters are required by, and only allowed with, method ITEM");
        }
        if (challenge.isPresent() != (method == Method.CHALLENGE)) {
            throw new IllegalArgumentException(
                    "challenge parameters are required by, and only allowed with, method CHALLENGE");
        }
        // Seconds of 0 or less mean "no underwater riding". Only RIDE_UNDERWATER may, and must,
        // have a positive count.
        if ((underwaterSeconds > 0) != (method == Method.RIDE_UNDERWATER)) {
            throw new IllegalArgumentException(
                    "ride_underwater seconds are required by, and only allowed with, method RIDE_UNDERWATER");
        }
    }

    /**
     * The no-seconds overload for every method that does not ride underwater.
     *
     * @param method     the taming method
     * @param maxTemper  the temper ceiling
     * @param foods      item-to-effect entries the species responds to
     * @param item       parameters of {@code item} taming; present IFF the
     *                   method is ITEM
     * @param challenge  parameters of {@code challenge} taming; present IFF the
     *                   method is CHALLENGE
     */
    public TamingSpec(Method method, int maxTemper, FoodTable foods,
            Optional<ItemTamingSpec> item, Optional<ChallengeSpec> challenge) {
        // Passes 0 seconds, so this form fails for RIDE_UNDERWATER.
        this(method, maxTemper, foods, item, challenge, 0);
    }

    /**
     * Whether riding tames at the given challenge progress: always for
     * {@code temper}; for {@code challenge} when {@code thenRide} is set and
     * either {@code orRide} is set or the feeds are done.
     */
    public boolean tamedByRiding(int challengeProgress) {
        // && binds tighter than ||. With count 5, thenRide on and orRide off, progress 4 gives
        // false and 5 gives true. With orRide on, even 0 gives true. With thenRide off it is
        // always false, even after completion.
        return method == Method.TEMPER
                || method == Method.CHALLENGE && challenge
                        .filter(c -> c.thenRide() && (c.orRide() || challengeProgress >= c.count()))
                        .isPresent();
    }

    /**
     * Whether riding now asks for no armor: only while the challenge is open
     * and it requires no armor.
     */
    public boolean ridingAsksNoArmor(int challengeProgress) {
        // Once progress reaches count, riding stops asking for no armor, even when the challenge
        // requires it.
        return challengeOpen(challengeProgress)
                && challenge.filter(ChallengeSpec::requireNoArmor).isPresent();
    }

    /**
     * Whether the challenge still needs feeds.
     */
    public boolean challengeOpen(int challengeProgress) {
        // False for every method but CHALLENGE, and false once progress is at or past count.
        return method == Method.CHALLENGE
                && challenge.filter(c -> challengeProgress < c.count()).isPresent();
    }

    /**
     * Whether this species takes the presented item at all — food keys, the
     * taming item, or the challenge item.
     */
    public boolean takes(Id itemId, Predicate<Id> itemHasTag) {
        // Any one source is enough. A food entry, the item-taming item or the challenge item each
        // makes the item taken.
        return foods.find(itemId, itemHasTag).isPresent()
                || item.map(spec -> named(spec.item(), itemId, itemHasTag)).orElse(false)
                || challenge.map(spec -> named(spec.item(), itemId, itemHasTag)).orElse(false);
    }

    private static boolean named(IdRef ref, Id itemId, Predicate<Id> itemHasTag) {
        // A tag ref tests membership; an id ref needs an exact id match.
        return ref.tag() ? itemHasTag.test(ref.id()) : ref.id().equals(itemId);
    }

    /** Reads and cross-validates a taming object. */
    public static TamingSpec read(JsonObjectReader reader) {
        // TEMPER is passed as the fallback for the method.
        var method = reader.enumValue("method", Method.class, Method.TEMPER);
        int maxTemper = reader.integer("max_temper", DEFAULT_MAX_TEMPER, 1, 1_000_000);
        FoodTable foods = readFoods(reader);
        // Each parameter block is read only for its own method; present with
        // another method, it is an error.
        Optional<ItemTamingSpec> item =
                methodBlock(reader, "item", method == Method.ITEM)
                        .map(ItemTamingSpec::read);
        Optional<ChallengeSpec> challenge =
                methodBlock(reader, "challenge", method == Method.CHALLENGE)
                        .map(ChallengeSpec::read);
        // Only RIDE_UNDERWATER reads seconds. Every other method yields 0, which the constructor
        // requires of them.
        int underwaterSeconds = methodBlock(reader, "ride_underwater",
                            method == Method.RIDE_UNDERWATER).map(block -> {
                    int seconds = block.integer("seconds", 15, 3, 300);
                    block.finish();
                    return seconds;
                }).orElse(0);
        // Runs after every key has been read or ignored.
        reader.finish();
        return new TamingSpec(method, maxTemper, foods, item, challenge, underwaterSeconds);
    }

    /** A method-owned sub-object, as the reader or nothing. */
    private static Optional<JsonObjectReader> methodBlock(JsonObjectReader reader,
            String key, boolean wanted) {
        if (wanted) {
            return Optional.of(reader.object(key));
        }
        if (reader.has(key)) {
            // A block present under another method is an error, and the message names the key.
            throw reader.error(key, "is only used with \"method\": \"" + key + "\"");
        }
        reader.ignore(key);
        return Optional.empty();
    }

    /** Parses {@code foods}, rejecting keys that are not item ids or tag refs. */
    private static FoodTable readFoods(JsonObjectReader reader) {
        Map<String, FoodEffect> raw =
                reader.objectMap("foods", FoodEffect::read);
        var foods = new LinkedHashMap<IdRef, FoodEffect>();
        for (var entry : raw.entrySet()) {
            // The path points errors at the offending foods entry.
            String path = reader.childPath("foods") + "." + entry.getKey();
            IdRef ref;
            try {
                ref = IdRef.parse(entry.getKey());
            } catch (IllegalArgumentException e) {
                throw new DefinitionException(reader.source(), path, e.getMessage());
            }
            // Two raw keys that parse to the same IdRef are rejected rather than one silently
            // overwriting the other.
            if (foods.putIfAbsent(ref, entry.getValue()) != null) {
                throw new DefinitionException(reader.source(), path,
                        "duplicate food " + ref);
            }
        }
        return new FoodTable(foods);
    }

}
