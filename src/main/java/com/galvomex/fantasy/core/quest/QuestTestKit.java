package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.wild.WildConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * The tester's kit: what needs handing, summoning, or setting up when a quest objective is tested by hand.
 *
 * <p>This is pure: the objective names what it needs, and the quest's giver is what a {@code giver} reference resolves
 * to.
 */
public final class QuestTestKit {

    /**
     * Holds only static helpers; never instantiated.
     */
    private QuestTestKit() {}

    /** The most kill targets summoned for one objective. */
    public static final int MAX_SUMMONS = 12;

    /** How many of an item-taming item are handed out. */
    public static final int TAMING_ITEMS = 16;

    /** One thing a test needs done by hand; {@link #command} builds the command that does it. */
    public enum Action {
        GIVE, SUMMON, MOUNT, TAMED, GO, CONDITIONS, SITE;

        /** The word on the command that does this. */
        public String word() {
            // of() matches this exact lower-case word, so "GIVE" finds nothing.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The action {@code word} names. */
        public static Optional<Action> of(String word) {
            for (Action action : values()) {
                if (action.word().equals(word)) {
                    return Optional.of(action);
                }
            }
            return Optional.empty();
        }
    }

    /** A gift to hand the tester: which item, and how many. */
    public record Give(IdRef item, int count) {}

    /** The acts an objective needs done by hand in a test. */
    public static List<Action> actions(QuestDefinition quest, QuestObjective objective,
            Function<Id, Optional<TamingSpec>> taming) {
        List<Action> actions = new ArrayList<>();
        // Actions are listed in this fixed order: give, summon, mount, tamed, go, conditions,
        // site.
        if (!gives(quest, objective, taming).isEmpty()) {
            actions.add(Action.GIVE);
        }
        if (!summons(objective).isEmpty()) {
            actions.add(Action.SUMMON);
        }
        if (wildMount(quest, objective).isPresent()) {
            actions.add(Action.MOUNT);
        }
        if (tamedMount(quest, objective).isPresent()) {
            actions.add(Action.TAMED);
        }
        QuestWhere where = objective.where();
        if (!where.biomeList(quest).isEmpty() || where.dimension().isPresent()) {
            actions.add(Action.GO);
        }
        if (dayTime(where).isPresent() || weather(where).isPresent()) {
            actions.add(Action.CONDITIONS);
        }
        if (objective.placesEncounter()) {
            actions.add(Action.SITE);
        }
        return actions;
    }

    /** The items to hand the tester for this objective. */
    public static List<Give> gives(QuestDefinition quest, QuestObjective objective,
            Function<Id, Optional<TamingSpec>> taming) {
        return switch (objective.type()) {
            // Only the first item is handed, in the objective's full count.
            case DELIVER -> objective.items().isEmpty() ? List.of()
                    : List.of(new Give(objective.items().get(0), objective.count()));
            // One is left for the player to collect; only the rest is given.
            case COLLECT -> objective.items().isEmpty() || objective.count() <= 1 ? List.of()
                    : List.of(new Give(objective.items().get(0), objective.count() - 1));
            // The mount is resolved against the giver; an "any" mount, or no taming spec, hands
            // nothing.
            case TAME -> objective.mount().resolve(quest.giver()).flatMap(taming).flatMap(spec -> switch (spec.method()) {
                case ITEM -> spec.item().map(item -> new Give(item.item(), TAMING_ITEMS));
                case CHALLENGE -> spec.challenge().map(challenge -> new Give(challenge.item(), challenge.count()));
                // Other taming methods need no item.
                default -> Optional.<Give>empty();
            }).map(List::of).orElse(List.of());
            default -> List.of();
        };
    }

    /**
     * The creatures to summon for a kill objective: the non-tag targets in turn, as many as the objective's count, at
     * most {@link #MAX_SUMMONS}.
     */
    public static List<Id> summons(QuestObjective objective) {
        if (objective.type() != ObjectiveType.KILL) {
            return List.of();
        }

        // Tag targets name no single creature, so they are left out of summons.
        List<Id> kinds = objective.entities().stream()
                .filter(target -> !target.tag())
                .map(IdRef::id)
                .toList();
        if (kinds.isEmpty()) {
            return List.of();
        }

        List<Id> summons = new ArrayList<>();
        // Targets are cycled: count 5 with kinds [a, b] gives a, b, a, b, a; count 30 is capped at
        // 12.
        for (int i = 0; i < Math.min(objective.count(), MAX_SUMMONS); i++) {
            summons.add(kinds.get(i % kinds.size()));
        }
        return summons;
    }

    /** The wild mount a {@code tame}, {@code discover} or {@code witness} objective needs spawned. */
    public static Optional<Id> wildMount(QuestDefinition quest, QuestObjective objective) {
        return switch (objective.type()) {
            case TAME, DISCOVER, WITNESS -> objective.mount().resolve(quest.giver());
            default -> Optional.empty();
        };
    }

    /** The tamed mount the objective needs: its own mount for {@code ride} and {@code level}, else its {@code riding}. */
    public static Optional<Id> tamedMount(QuestDefinition quest, QuestObjective objective) {
        if (objective.type() == ObjectiveType.RIDE || objective.type() == ObjectiveType.LEVEL) {
            return objective.mount().resolve(quest.giver());
        }
        // Other objective types take the mount from where's riding, if any.
        return objective.where().riding().flatMap(mount -> mount.resolve(quest.giver()));
    }

    /** The day-time to set, in ticks - empty when the objective does not wait on time or moon. */
    public static Optional<Long> dayTime(QuestWhere where) {
        if (where.time() == WildConditions.Time.ANY && where.moon() == WildConditions.Moon.ANY) {
            return Optional.empty();
        }

        // Unless asked otherwise: a full moon (day 0) and night.
        long day = switch (where.moon()) {
            case ANY, FULL -> 0L;
            case NEW -> 4L;
        };
        long time = switch (where.time()) {
            case DUSK -> 12500L;
            case NIGHT, ANY -> 18000L;
            case DAWN -> 23500L;
            case DAY -> 6000L;
        };
        // A set time with no moon lands on day 0, e.g. DUSK gives 12500.
        return Optional.of(day * 24000L + time);
    }

    /** The weather to set, or empty when it does not matter. */
    public static Optional<String> weather(QuestWhere where) {
        return switch (where.weather()) {
            case ANY -> Optional.empty();
            case CLEAR -> Optional.of("clear");
            case RAIN -> Optional.of("rain");
            case THUNDER -> Optional.of("thunder");
        };
    }

    /** The command that performs {@code action}; {@code stage} is zero-based, {@code objective} is the objective id. */
    public static String command(Action action, Id quest, int stage, String objective) {
        // The stage is shown one-based: stage 0 becomes "1" on the command.
        return "fantasy quest test " + action.word() + " @s " + quest + " " + (stage + 1) + " " + objective;
    }
}
