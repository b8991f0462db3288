package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * One stage of a {@link QuestDefinition}: a set of {@link QuestObjective objectives}, how many of them must be met
 * (see {@link Mode}), and an optional {@code dialogue}.
 */
public record QuestStage(
        String id,
        Mode mode,
        List<QuestObjective> objectives,

        Optional<String> dialogue
) {

    /** The most objectives a stage may hold. */
    public static final int MAX_OBJECTIVES = 16;

    /** How many objectives must be met before the stage is finished. */
    public enum Mode {
        /** Every objective. The default. */
        ALL,
        /** The first objective met finishes the stage. */
        ANY
    }

    /**
     * objectives is copied before the size check, so the check sees the stored list; List.copyOf
     * also rejects a null list or a null objective.
     */
    public QuestStage {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(mode, "mode");
        objectives = List.copyOf(objectives);
        Objects.requireNonNull(dialogue, "dialogue");
        // Both the constructor and read enforce 1 to MAX_OBJECTIVES, so a stage is never empty and
        // ALL cannot hold with nothing met.
        if (objectives.isEmpty() || objectives.size() > MAX_OBJECTIVES) {
            throw new IllegalArgumentException("a stage has 1 to " + MAX_OBJECTIVES + " objectives");
        }
    }

    /** Whether {@code counts} (one entry per objective) finishes the stage. */
    public boolean done(int[] counts) {
        boolean any = false;
        boolean all = true;
        for (int i = 0; i < objectives.size(); i++) {
            // A counts array shorter than the objectives leaves the missing objectives unmet;
            // extra entries are ignored.
            boolean met = i < counts.length && counts[i] >= objectives.get(i).goal();
            any |= met;
            all &= met;
        }
        // any and all are both gathered in one pass; mode only picks which one is returned.
        return mode == Mode.ALL ? all : any;
    }

    /** The index of the objective whose id is {@code objective}, or -1. */
    public int indexOf(String objective) {
        for (int i = 0; i < objectives.size(); i++) {
            if (objectives.get(i).id().equals(objective)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether any objective of this stage places an encounter. */
    public boolean placesEncounter() {
        return !encounterIndexes().isEmpty();
    }

    /** The indexes of the objectives that place an encounter, in order. */
    public List<Integer> encounterIndexes() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < objectives.size(); i++) {
            if (objectives.get(i).placesEncounter()) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /** Whether every objective that places an encounter has been met. */
    public boolean encounterDone(int[] counts) {
        for (int i : encounterIndexes()) {
            // A stage with no encounter objective counts as encounter-done, so encounterUnderWay
            // then returns false.
            if (i >= counts.length || counts[i] < objectives.get(i).goal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether an unmet encounter is the thing to work on now: in an {@link QuestStage.Mode#ANY any} stage always, in an
     * {@link QuestStage.Mode#ALL all} stage once every objective before the first encounter is met.
     */
    public boolean encounterUnderWay(int[] counts) {
        List<Integer> indexes = encounterIndexes();
        if (indexes.isEmpty() || encounterDone(counts)) {
            return false;
        }
        // In an ALL stage only the first encounter's position matters: every objective before it
        // must be met.
        return mode == Mode.ANY || doneBefore(indexes.get(0), counts);
    }

    /**
     * Whether the step at {@code index} is unmet and open: in an {@link QuestStage.Mode#ALL all} stage every step before
     * it must be met.
     */
    public boolean stepUnderWay(int index, int[] counts) {
        // An index outside the objectives, or an objective already met, is never under way.
        if (index < 0 || index >= objectives.size() || met(index, counts)) {
            return false;
        }
        return mode == Mode.ANY || doneBefore(index, counts);
    }

    /**
     * The first open step with a biome list, when the player is in the right dimension but outside its biomes; empty
     * otherwise, and always empty once the stage's encounter site has been found.
     */
    public OptionalInt biomeToFind(QuestDefinition quest, int[] counts, boolean siteFound, QuestPlace place) {
        // Only a stage that places an encounter drops the hint once its site is found.
        if (siteFound && placesEncounter()) {
            return OptionalInt.empty();
        }
        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective objective = objectives.get(i);
            QuestWhere where = objective.where();

            if (!stepUnderWay(i, counts) || where.biomeList(quest).isEmpty()) {
                continue;
            }
            // Only the first open step with biomes is considered; a step in another dimension gets no biome hint.
            return !where.partHolds(QuestWhere.Part.BIOME, place, quest)
                    && where.partHolds(QuestWhere.Part.DIMENSION, place, quest) ? OptionalInt.of(i) : OptionalInt.empty();
        }
        return OptionalInt.empty();
    }

    private boolean met(int index, int[] counts) {
        // Same rule as done: a missing count is unmet.
        return index < counts.length && counts[index] >= objectives.get(index).goal();
    }

    /** Whether every objective before {@code index} is met: otherwise an unmet objective still stands in its way. */
    private boolean doneBefore(int index, int[] counts) {
        for (int i = 0; i < index; i++) {
            if (!met(i, counts)) {
                return false;
            }
        }
        return true;
    }

    /** The kind of the encounter an objective places: rescue, boss, or the NPC it names. */
    private static String encounterKey(QuestObjective objective) {
        return switch (objective.type()) {
            case RESCUE -> "rescue";
            case BOSS -> "boss";
            // NPC objectives clash only when they name different NPCs; those that name none all
            // share one key.
            default -> "npc " + objective.npc().map(Object::toString).orElse("");
        };
    }

    static QuestStage read(JsonObjectReader r) {
        String id = QuestDefinition.readName(r, "id");
        // An absent mode means ALL.
        Mode mode = r.enumValue("mode", Mode.class, Mode.ALL);

        List<QuestObjective> objectives = r.objectList("objectives", QuestObjective::read);
        // Checked here as well so the error names the JSON field, not the constructor.
        if (objectives.isEmpty() || objectives.size() > MAX_OBJECTIVES) {
            throw r.error("objectives", "must hold 1 to " + MAX_OBJECTIVES + " objectives");
        }
        // One encounter per stage: all encounter objectives must share one key, and at most one of them may be
        // something other than a delivery.
        Set<String> stepped = new HashSet<>();
        Set<String> encounters = new HashSet<>();

        int rescues = 0;
        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective objective = objectives.get(i);
            // Ids are unique within a stage, so indexOf finds at most one match.
            if (!stepped.add(objective.id())) {
                throw r.error("objectives[" + i + "].id", "\"" + objective.id() + "\" is used twice in this stage");
            }
            if (objective.placesEncounter()) {
                encounters.add(encounterKey(objective));
                if (objective.type() != ObjectiveType.DELIVER) {
                    // Deliveries are not counted. Two deliveries to one NPC pass; two boss
                    // objectives share the key "boss" but count 2 and fail.
                    rescues += 1;
                }
            }
        }
        // A rescue plus a delivery gives two keys and fails. The message reports the larger of the
        // two tallies.
        if (encounters.size() > 1 || rescues > 1) {
            throw r.error("objectives",
                    "place " + Math.max(encounters.size(), rescues) + " encounters; a stage places at most one"
                            + " (split it, or hand everything to the same NPC)");
        }

        Optional<String> dialogue = r.optionalString("dialogue");

        return new QuestStage(id, mode, objectives, dialogue);
    }
}
