package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.wild.WildConditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Where the world has to be for an objective to be worked on: biomes, dimension, time, weather, moon, height, open sky,
 * and the mount being ridden.
 *
 * <p>This type is pure: the host measures the player once into a {@link QuestPlace} and hands it over.
 */
public record QuestWhere(
        Biomes biomes,
        Optional<Id> dimension,
        WildConditions.Time time,
        WildConditions.Weather weather,
        WildConditions.Moon moon,
        int minY,
        int maxY,
        Optional<Boolean> sky,
        Optional<MountRef> riding
) {

    /** The lowest and highest height a {@code where} may name. */
    public static final int MIN_HEIGHT = -2048;
    /**
     * The full range is the default and counts as no height condition in parts().
     */
    public static final int MAX_HEIGHT = 4096;

    /** Work may be done anywhere. */
    public static final QuestWhere ANYWHERE = new QuestWhere(Biomes.ANY, Optional.empty(),
            WildConditions.Time.ANY, WildConditions.Weather.ANY, WildConditions.Moon.ANY,
            MIN_HEIGHT, MAX_HEIGHT, Optional.empty(), Optional.empty());

    /** Work is confined to the quest's own biomes, with no other condition. */
    public static final QuestWhere QUEST_BIOMES = ANYWHERE.withBiomes(Biomes.QUEST);


    /**
     * minY equal to maxY is allowed and confines work to one height.
     */
    public QuestWhere {
        Objects.requireNonNull(biomes, "biomes");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(time, "time");
        Objects.requireNonNull(weather, "weather");
        Objects.requireNonNull(moon, "moon");
        Objects.requireNonNull(sky, "sky");
        Objects.requireNonNull(riding, "riding");
        if (minY > maxY) {
            throw new IllegalArgumentException("min_y above max_y");
        }
    }


    /** Which biomes an objective's work may happen in. */
    public sealed interface Biomes permits Biomes.Any, Biomes.Quest, Biomes.Listed {

        /**
         * Shared instances. The empty records compare equal anyway, and the code tests them by
         * instanceof.
         */
        Biomes ANY = new Any();
        Biomes QUEST = new Quest();

        /** Anywhere in the world. */
        record Any() implements Biomes {
        }

        /** In {@link QuestDefinition#biomeList() the quest's own biomes}, whatever they turn out to be. */
        record Quest() implements Biomes {
        }

        /** In one of these biomes, and no others, whatever the quest's list says. */
        record Listed(List<IdRef> biomes) implements Biomes {
            public Listed {
                // Never empty, so a Listed rule always constrains; "anywhere" is Biomes.ANY
                // instead.
                biomes = List.copyOf(biomes);
                if (biomes.isEmpty()) {
                    throw new IllegalArgumentException("an empty biome list");
                }
            }
        }
    }

    /** Which mount is meant: the quest's giver, any mount, or a particular one. */
    public sealed interface MountRef permits MountRef.Giver, MountRef.Any, MountRef.Named {

        /** The creature the quest was given with. */
        MountRef GIVER = new Giver();
        /** Any mount at all. */
        MountRef ANY = new Any();

        /** The quest's giver. */
        record Giver() implements MountRef {
        }

        /** No particular mount. */
        record Any() implements MountRef {
        }

        /** A particular entity. */
        record Named(Id mount) implements MountRef {
            public Named {
                Objects.requireNonNull(mount, "mount");
            }
        }

        /** The mount this reference names: the named one, {@code giver} for a giver reference, empty for {@code any}. */
        default Optional<Id> resolve(Optional<Id> giver) {
            // A giver reference with no giver resolves to empty, just like any.
            return this instanceof Named named ? Optional.of(named.mount())
                    : this instanceof Giver ? giver : Optional.empty();
        }

        /** Whether {@code mount} is the one this reference names; true when it names none. */
        default boolean matches(Id mount, Optional<Id> giver) {
            Optional<Id> wanted = resolve(giver);
            // An empty resolution matches every mount, including a giver reference on a quest
            // without a giver.
            return wanted.isEmpty() || wanted.get().equals(mount);
        }

        /** Reads {@code giver}/{@code any}/an id at {@code key}; an absent field is {@code fallback}. */
        static MountRef parse(JsonObjectReader r, String key, MountRef fallback) {
            if (!r.has(key)) {
                r.ignore(key);
                return fallback;
            }
            String text = r.string(key);
            if (text.equals("giver")) {
                return GIVER;
            }
            if (text.equals("any")) {
                return ANY;
            }
            try {
                // A bare mount id takes the "fantasy" namespace, while a dimension takes
                // "minecraft".
                return new Named(Id.parse(text, "fantasy"));
            } catch (IllegalArgumentException exception) {
                throw r.error(key, exception.getMessage() + " (or \"giver\", \"any\")");
            }
        }

        /** The field's own spelling: {@code giver}/{@code any} or the id. */
        default String text() {
            if (this instanceof Named named) {
                return named.mount().toString();
            }
            return this instanceof Giver ? "giver" : "any";
        }
    }

    /** One independently-checkable condition, for the UI to name unmet ones individually. */
    public enum Part { BIOME, DIMENSION, TIME, WEATHER, MOON, HEIGHT, SKY, RIDING }


    /** These conditions with the biome rule replaced by {@code newBiomes}. */
    public QuestWhere withBiomes(Biomes newBiomes) {
        return new QuestWhere(newBiomes, dimension, time, weather, moon, minY, maxY, sky, riding);
    }

    /** Whether this constrains nothing. */
    public boolean anywhere() {
        return parts().isEmpty();
    }

    /** The conditions that actually constrain something, in a stable order. */
    public List<Part> parts() {
        List<Part> parts = new ArrayList<>();
        // Parts are added in enum order, and check keeps that order through its LinkedHashMap.
        if (!(biomes instanceof Biomes.Any)) parts.add(Part.BIOME);
        if (dimension.isPresent()) parts.add(Part.DIMENSION);
        if (time != WildConditions.Time.ANY) parts.add(Part.TIME);
        if (weather != WildConditions.Weather.ANY) parts.add(Part.WEATHER);
        if (moon != WildConditions.Moon.ANY) parts.add(Part.MOON);
        // Height only constrains when narrower than MIN_HEIGHT to MAX_HEIGHT.
        if (minY > MIN_HEIGHT || maxY < MAX_HEIGHT) parts.add(Part.HEIGHT);
        if (sky.isPresent()) parts.add(Part.SKY);
        if (riding.isPresent()) parts.add(Part.RIDING);
        return parts;
    }

    /** Each constraining condition and whether it is met. */
    public Map<Part, Boolean> check(QuestPlace place, QuestDefinition quest) {
        Map<Part, Boolean> result = new LinkedHashMap<>();
        for (Part part : parts()) {
            result.put(part, holds(part, place, quest));
        }
        return result;
    }

    /** Whether every constraining condition holds at {@code place}. */
    public boolean test(QuestPlace place, QuestDefinition quest) {
        for (Part part : parts()) {
            if (!holds(part, place, quest)) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code part} holds at {@code place}, or does not constrain this {@code where} at all. */
    public boolean partHolds(Part part, QuestPlace place, QuestDefinition quest) {
        // A part this where does not constrain always holds. A BIOME check on an ANY rule is true.
        return !parts().contains(part) || holds(part, place, quest);
    }

    /** The biomes the work may happen in, with {@link Biomes#QUEST} resolved against this quest. */
    public List<IdRef> biomeList(QuestDefinition quest) {
        if (biomes instanceof Biomes.Listed listed) {
            return listed.biomes();
        }
        // A QUEST rule on a quest with no biomes gives an empty list, and BIOME then holds
        // everywhere.
        return biomes instanceof Biomes.Quest ? quest.biomeList() : List.of();
    }

    private boolean holds(Part part, QuestPlace place, QuestDefinition quest) {
        return switch (part) {
            case BIOME -> {
                List<IdRef> list = biomeList(quest);
                yield list.isEmpty() || place.inBiome(list);
            }
            // Only reached for parts() entries, which list DIMENSION only when one is set; the
            // same holds for sky and riding.
            case DIMENSION -> place.dimension().equals(dimension.orElseThrow());
            case TIME -> time.holds(place.dayTime(), place.night());
            case WEATHER -> switch (weather) {
                case ANY -> true;
                // CLEAR fails in any rain. THUNDER looks only at thundering.
                case CLEAR -> !place.raining();
                case RAIN -> place.raining();
                case THUNDER -> place.thundering();
            };
            case MOON -> moon.holds(place.moonPhase());
            case HEIGHT -> place.y() >= minY && place.y() <= maxY;
            case SKY -> place.openSky() == sky.orElseThrow();
            // A player who is not riding never meets a riding condition.
            case RIDING -> place.riding().map(mount -> riding.orElseThrow().matches(mount, quest.giver())).orElse(false);
        };
    }


    /** Reads the conditions, defaulting the biome rule to {@code fallback}. */
    public static QuestWhere read(JsonObjectReader r, Biomes fallback) {
        Biomes biomes = readBiomes(r, fallback);
        Optional<Id> dimension = r.optionalId("dimension", "minecraft");
        WildConditions.Time time = r.enumValue("time", WildConditions.Time.class, WildConditions.Time.ANY);
        WildConditions.Weather weather = r.enumValue("weather", WildConditions.Weather.class, WildConditions.Weather.ANY);
        WildConditions.Moon moon = r.enumValue("moon", WildConditions.Moon.class, WildConditions.Moon.ANY);
        int minY = r.integer("min_y", MIN_HEIGHT, MIN_HEIGHT, MAX_HEIGHT);
        int maxY = r.integer("max_y", MAX_HEIGHT, MIN_HEIGHT, MAX_HEIGHT);
        // Checked here too so the error points at min_y, not the constructor.
        if (minY > maxY) {
            throw r.error("min_y", "is above max_y");
        }

        // sky is present only when the field is written; an absent field leaves sky unconstrained.
        Optional<Boolean> sky = r.has("sky") ? Optional.of(r.bool("sky", true)) : Optional.empty();
        r.ignore("sky");

        Optional<MountRef> riding = r.has("riding")
                ? Optional.of(MountRef.parse(r, "riding", MountRef.GIVER))
                : Optional.empty();
        r.ignore("riding");

        r.finish();
        return new QuestWhere(biomes, dimension, time, weather, moon, minY, maxY, sky, riding);
    }

    /**
     * Reads {@code biomes}: absent is {@code fallback}, the strings {@code "quest"} and {@code "any"} name those rules,
     * any other string one biome, and an array the biomes themselves.
     */
    static Biomes readBiomes(JsonObjectReader r, Biomes fallback) {
        if (!r.has("biomes")) {
            r.ignore("biomes");
            return fallback;
        }
        // A non-array value is read as one string: "any", "quest", or a single biome.
        if (!r.raw().get("biomes").isJsonArray()) {
            return switch (r.string("biomes")) {
                case "any" -> Biomes.ANY;
                case "quest" -> Biomes.QUEST;
                case String one -> new Biomes.Listed(List.of(parseBiome(r, "biomes", one)));
            };
        }
        List<String> names = r.stringList("biomes");
        // An empty array is refused here, before Listed would refuse it, so the error can suggest
        // "any".
        if (names.isEmpty()) {
            throw r.error("biomes", "must not be empty (use \"any\")");
        }
        // At most 64 biomes per list.
        if (names.size() > 64) {
            throw r.error("biomes", "lists more than 64 biomes");
        }
        List<IdRef> list = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            list.add(parseBiome(r, "biomes[" + i + "]", names.get(i)));
        }
        return new Biomes.Listed(list);
    }

    private static IdRef parseBiome(JsonObjectReader r, String key, String text) {
        try {
            return IdRef.parse(text);
        } catch (IllegalArgumentException exception) {
            throw r.error(key, exception.getMessage());
        }
    }
}
