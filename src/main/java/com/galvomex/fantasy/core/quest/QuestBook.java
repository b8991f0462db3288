package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The loaded quest definitions and the speakers their dialogue names.
 *
 * <p>A bad quest or speaker file is reported and skipped, never fatal. On a reload a file that
 * failed keeps the definition it would have replaced.
 */
public final class QuestBook {

    /** The empty quest book. */
    public static final QuestBook EMPTY = new QuestBook(Map.of(), Map.of());

    /**
     * The order quests present in.
     *
     * <p>Quests without a giver first, then grouped by giver, then by their sort value and id.
     */
    private static final Comparator<QuestDefinition> ORDER =
            Comparator.comparing((QuestDefinition quest) -> quest.giver().isPresent())
                    .thenComparing(quest -> quest.giver().map(Object::toString).orElse(""))
                    .thenComparingInt(QuestDefinition::sort)
                    .thenComparing(QuestDefinition::id);

    private final Map<Id, QuestDefinition> quests;
    private final Map<Id, QuestSpeaker> speakers;
    private final Optional<QuestSpeaker> narrator;

    private QuestBook(Map<Id, QuestDefinition> quests, Map<Id, QuestSpeaker> speakers) {
        // Speakers are kept in id order, quests in ORDER.
        final Map<Id, QuestSpeaker> byId = new TreeMap<>(speakers);
        this.speakers = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        this.narrator = byId.values().stream().filter(QuestSpeaker::narrator).findFirst();
        final List<QuestDefinition> sorted = new ArrayList<>(quests.values());
        sorted.sort(ORDER);
        final Map<Id, QuestDefinition> ordered = new LinkedHashMap<>();
        // Keyed by quest.id(). A repeated id keeps its first position and its last definition.
        for (final QuestDefinition quest : sorted) ordered.put(quest.id(), quest);
        this.quests = Collections.unmodifiableMap(ordered);
    }

    /**
     * The quests the loader kept, and the files it didn't.
     *
     * @param book   the quest book that survived
     * @param errors every file that was rejected
     */
    public record Result(QuestBook book, List<DefinitionException> errors) {}

    /**
     * Builds a quest book from quest and speaker files, validating as it goes.
     *
     * <p>Speakers load first because dialogue references them, then quests - falling back to the
     * previous book's quest when one doesn't parse - then every quest whose prerequisites aren't
     * loaded is dropped, then every quest on a requirement cycle, and again any quest that required one.
     */
    public static Result load(Map<Id, JsonElement> files, Map<Id, JsonElement> speakerFiles,
            Set<Id> mounts, QuestBook previous) {
        final List<DefinitionException> errors = new ArrayList<>();
        final Map<Id, QuestSpeaker> speakers = loadSpeakers(speakerFiles, previous, errors);
        // loadSpeakers has already demoted every narrator but one, so at most one matches.
        final Optional<Id> narrator = speakers.values().stream()
                .filter(QuestSpeaker::narrator).map(QuestSpeaker::id).findFirst();

        final Map<Id, QuestDefinition> parsed = new LinkedHashMap<>();
        for (final var file : files.entrySet()) {
            try {
                // The narrator comes from the speakers loaded above, which is why speakers must
                // load before quests.
                final QuestDefinition quest = QuestDefinition.parse(file.getKey(), file.getValue(), narrator);
                // Mounts are checked before speakers, so a quest wrong on both reports its mount.
                // Either check throws DefinitionException, which the catch below turns into the
                // fallback.
                parsed.put(file.getKey(), checkSpeakers(checkMounts(quest, mounts), speakers));
            } catch (DefinitionException e) {
                errors.add(e);
                // The previous book's definition goes in as it was, without being checked against
                // this load's mounts or speakers.
                previous.get(file.getKey()).ifPresent(last -> parsed.put(file.getKey(), last));
            } catch (IllegalArgumentException e) {
                // The exception's message is the whole story: what was wrong and where it was read.
                errors.add(new DefinitionException(file.getKey().toString(), "", e.getMessage(), e));
                previous.get(file.getKey()).ifPresent(last -> parsed.put(file.getKey(), last));
            }
        }

        // Dropping a quest can strand another that required it, so passes repeat until one drops
        // nothing. Example: c requires b, b requires missing a; the first pass may drop only b if
        // c came first, and the next pass drops c.
        boolean dropped = true;
        while (dropped) {
            dropped = false;
            // Walks a copy because quests are removed from parsed inside the loop.
            for (final QuestDefinition quest : List.copyOf(parsed.values())) {
                for (final Id required : quest.prerequisites()) {
                    if (!parsed.containsKey(required)) {
                        errors.add(new DefinitionException(quest.id().toString(), "requires",
                                "needs quest " + required + ", which isn't loaded"));
                        parsed.remove(quest.id());
                        dropped = true;
                        // One report per quest per pass, and the quest is removed only once.
                        break;
                    }
                }
            }
            // Runs once a prerequisite pass drops nothing, so walk meets only loaded ids. Removing
            // the quests on a cycle can strand quests that required them, so the passes run again.
            if (!dropped) {
                for (final Id looped : cycles(parsed)) {
                    errors.add(new DefinitionException(looped.toString(), "requires", "its requirements lead back to it"));
                    parsed.remove(looped);
                    dropped = true;
                }
            }
        }

        return new Result(new QuestBook(parsed, speakers), errors);
    }

    /**
     * The loaded speakers, with at most one narrator.
     *
     * <p>When several speakers narrate, the first in id order keeps narrating and the rest are
     * reported and made ordinary speakers.
     */
    private static Map<Id, QuestSpeaker> loadSpeakers(Map<Id, JsonElement> files, QuestBook previous,
            List<DefinitionException> errors) {
        // TreeMap, so "first narrator" below means first in id order.
        final Map<Id, QuestSpeaker> speakers = new TreeMap<>();
        for (final var file : files.entrySet()) {
            try {
                speakers.put(file.getKey(), QuestSpeaker.parse(file.getKey(), file.getValue()));
            } catch (DefinitionException e) {
                errors.add(e);
                // A speaker that fails to parse keeps the previous definition, if there was one.
                previous.speaker(file.getKey()).ifPresent(last -> speakers.put(file.getKey(), last));
            } catch (IllegalArgumentException e) {
                errors.add(new DefinitionException(file.getKey().toString(), "", e.getMessage(), e));
                previous.speaker(file.getKey()).ifPresent(last -> speakers.put(file.getKey(), last));
            }
        }
        Optional<Id> first = Optional.empty();
        // Walks a copy because the loop replaces entries in the map it walks.
        for (final QuestSpeaker speaker : List.copyOf(speakers.values())) {
            if (!speaker.narrator()) continue;
            if (first.isEmpty()) {
                first = Optional.of(speaker.id());
            } else {
                errors.add(new DefinitionException(speaker.id().toString(), "narrator",
                        "one speaker narrates, and " + first.get() + " does already"));
                // Rebuilt with narrator false and every other field kept.
                speakers.put(speaker.id(), new QuestSpeaker(speaker.id(), false,
                        speaker.moods(), speaker.calls(), speaker.skin(), speaker.portraits()));
            }
        }
        return speakers;
    }

    /**
     * Every line's speaker exists and has a portrait for the line's mood, and every objective's
     * npc is a known speaker.
     */
    private static QuestDefinition checkSpeakers(QuestDefinition quest, Map<Id, QuestSpeaker> speakers) {
        final String source = quest.id().toString();
        for (final Map.Entry<String, Conversation> entry : quest.dialogue().entrySet()) {
            final Conversation conversation = entry.getValue();
            final String path = "dialogue." + entry.getKey();
            final QuestSpeaker main = speaker(source, path + ".speaker", conversation.speaker(), speakers);
            for (int i = 0; i < conversation.lines().size(); i++) {
                final Conversation.Line line = conversation.lines().get(i);
                final String linePath = path + ".lines[" + i + "]";
                // A line's own speaker overrides the conversation's. The mood is checked against
                // whoever actually says it.
                final QuestSpeaker said = line.speaker().isPresent()
                        ? speaker(source, linePath + ".speaker", line.speaker().get(), speakers) : main;
                if (!said.hasMood(line.mood())) {
                    throw new DefinitionException(source, linePath + ".mood",
                            "\"" + line.mood() + "\": " + said.id() + " has no such portrait (its moods: "
                                    + String.join(", ", said.moods()) + ")");
                }
            }
        }
        for (int s = 0; s < quest.stages().size(); s++) {
            final QuestStage stage = quest.stage(s);
            for (int o = 0; o < stage.objectives().size(); o++) {
                final String path = "stages[" + s + "].objectives[" + o + "].npc";
                stage.objectives().get(o).npc().ifPresent(npc ->
                        speaker(source, path, npc, speakers));
            }
        }
        return quest;
    }

    /**
     * A speaker that isn't defined is rejected where an unknown mount is, with the file that
     * named them.
     */
    private static QuestSpeaker speaker(String source, String path, Id id, Map<Id, QuestSpeaker> speakers) {
        final QuestSpeaker speaker = speakers.get(id);
        if (speaker == null) {
            throw new DefinitionException(source, path, "no speaker " + id + " (a fantasy_quest_speaker file)");
        }
        return speaker;
    }

    /**
     * A quest that names a mount the registry doesn't know is rejected where other definitions
     * are.
     *
     * <p>Only checked when the set is non-empty.</p>
     */
    private static QuestDefinition checkMounts(QuestDefinition quest, Set<Id> mounts) {
        // An empty set skips every mount check, so any named mount passes.
        if (mounts.isEmpty()) return quest;
        final String source = quest.id().toString();
        if (quest.giver().isPresent() && !mounts.contains(quest.giver().get())) {
            throw new DefinitionException(source, "giver", "no mount " + quest.giver().get());
        }
        checkMount(source, "trigger.mount", quest.trigger().mount(), mounts);
        for (int s = 0; s < quest.stages().size(); s++) {
            final QuestStage stage = quest.stage(s);
            for (int o = 0; o < stage.objectives().size(); o++) {
                final QuestObjective objective = stage.objectives().get(o);
                final String path = "stages[" + s + "].objectives[" + o + "]";
                checkMount(source, path + ".mount", objective.mount(), mounts);
                objective.where().riding().ifPresent(riding ->
                        checkMount(source, path + ".where.riding", riding, mounts));
            }
        }
        for (int i = 0; i < quest.rewards().size(); i++) {
            // Only mount xp delivered directly has its mount checked.
            if (quest.rewards().get(i) instanceof QuestReward.MountXp xp
                    && xp.delivery() == QuestReward.Delivery.DIRECT) {
                checkMount(source, "rewards[" + i + "].mount", xp.mount(), mounts);
            }
        }
        return quest;
    }

    private static void checkMount(String source, String path, QuestWhere.MountRef ref, Set<Id> mounts) {
        // Only named references are checked; any other kind of reference passes.
        if (ref instanceof QuestWhere.MountRef.Named named && !mounts.contains(named.mount())) {
            throw new DefinitionException(source, path, "no mount " + named.mount());
        }
    }

    /**
     * The quests on a requirement cycle, found depth first.
     *
     * <p>Only the quests on the cycle itself are returned, not the ones that merely lead into it.
     */
    private static Set<Id> cycles(Map<Id, QuestDefinition> quests) {
        final Set<Id> looped = new HashSet<>();
        final Map<Id, Integer> state = new HashMap<>(); // 1 = on this walk, 2 = done
        // State is cleared for each start, so a quest on a cycle always closes it from its own
        // start. Each start gets a fresh path.
        for (final Id start : quests.keySet()) {
            state.clear();
            walk(start, quests, state, new ArrayList<>(), looped);
        }
        return looped;
    }

    private static void walk(Id id, Map<Id, QuestDefinition> quests, Map<Id, Integer> state,
            List<Id> path, Set<Id> looped) {
        final Integer seen = state.get(id);
        if (seen != null) {
            // Meeting a quest still on this walk closes a loop. The path from its first appearance
            // to the end is the cycle. Example: path [a, b, c] reaching b again adds b and c, not
            // a.
            if (seen == 1) looped.addAll(path.subList(path.indexOf(id), path.size()));
            return;
        }
        final QuestDefinition quest = quests.get(id);
        if (quest == null) return; // ingestion already rejected anything that points nowhere
        state.put(id, 1);
        path.add(id);
        for (final Id next : quest.prerequisites()) walk(next, quests, state, path, looped);
        // Popped before being marked done, so path always mirrors the current recursion.
        path.remove(path.size() - 1);
        state.put(id, 2);
    }

    /** The quest with this id. */
    public Optional<QuestDefinition> get(Id quest) { return Optional.ofNullable(quests.get(quest)); }

    /** The speaker with this id. */
    public Optional<QuestSpeaker> speaker(Id speaker) { return Optional.ofNullable(speakers.get(speaker)); }

    /** Every loaded speaker, in id order. */
    public Collection<QuestSpeaker> speakers() { return speakers.values(); }

    /** The speaker that talks when nobody else has been named, if anyone narrates. */
    public Optional<QuestSpeaker> narrator() { return narrator; }

    /**
     * Who speaks for a quest: the speaker of its "start" conversation, otherwise the narrator.
     */
    public Optional<Id> voiceOf(QuestDefinition quest) {
        // A start conversation always wins over the narrator, even when its speaker isn't loaded.
        return quest.conversation("start").map(Conversation::speaker).or(() -> narrator.map(QuestSpeaker::id));
    }

    /** Every loaded quest. */
    public Collection<QuestDefinition> all() { return quests.values(); }

    /** Loaded quest count. */
    public int size() { return quests.size(); }

    /** True if no quests loaded. */
    public boolean isEmpty() { return quests.isEmpty(); }

    /**
     * The quests with this trigger type, restricted to those whose trigger matches the mount
     * when one is given.
     */
    public List<QuestDefinition> triggeredBy(QuestTrigger.Type type, Optional<Id> mount) {
        final List<QuestDefinition> found = new ArrayList<>();
        for (final QuestDefinition quest : quests.values()) {
            if (quest.trigger().type() != type) continue;
            // With no mount given, every quest of this trigger type is returned.
            if (mount.isPresent() && !quest.trigger().matchesMount(mount.get(), quest.giver())) continue;
            found.add(quest);
        }
        return found;
    }

    /** The quests a completed quest can lead on to - "and then what?" - in book order. */
    public List<QuestDefinition> followUps(Id quest) {
        final List<QuestDefinition> found = new ArrayList<>();
        for (final QuestDefinition each : quests.values()) {
            if (each.trigger().type() == QuestTrigger.Type.QUEST
                    && each.trigger().quest().filter(quest::equals).isPresent()) {
                found.add(each);
            }
        }
        return found;
    }

    /**
     * The quests that list this one as a prerequisite: the other way along the graph.
     *
     * <p>{@link #followUps} answers "what comes next", through the trigger. This answers "what
     * was waiting", through the requirements.
     */
    public List<QuestDefinition> leadsTo(Id quest) {
        final List<QuestDefinition> found = new ArrayList<>();
        for (final QuestDefinition each : quests.values()) {
            if (each.prerequisites().contains(quest)) found.add(each);
        }
        return found;
    }

    /**
     * How many quests deep this one sits: zero for one you can pick up cold, more for one only
     * a pile of others unlock.
     */
    public int depth(Id quest) {
        // Example: a needs nothing, so it is 0. b needs a, so it is 1. c needs a and b, so it is
        // max(0 + 1, 1 + 1) = 2. An id with no loaded quest is 0.
        return depth(quest, new HashMap<>());
    }

    private int depth(Id quest, Map<Id, Integer> memo) {
        final Integer known = memo.get(quest);
        if (known != null) return known;
        // The loader proved this graph has no cycles; the guard is belt and braces, so a bug
        // elsewhere is an odd depth here rather than a walk that never ends.
        memo.put(quest, 0);
        int deepest = 0;
        final QuestDefinition definition = quests.get(quest);
        if (definition != null) {
            for (final Id before : definition.prerequisites()) {
                deepest = Math.max(deepest, depth(before, memo) + 1);
            }
        }
        memo.put(quest, deepest);
        return deepest;
    }

    /**
     * A numbered run of quests, in the order the story lays them out.
     *
     * @param id      the chain's id, whether the pack named it or not
     * @param named   true when the pack wrote the id it goes by, false when the book inferred it
     * @param quests  every quest in the chain, in order
     */
    public record Chain(Id id, boolean named, List<QuestDefinition> quests) {
        /**
         * A copy, so a caller's later changes to its list don't reach the chain. List.copyOf also
         * rejects null members.
         */
        public Chain { quests = List.copyOf(quests); }

        /** The 1-based number of a quest in this chain, or 0 when it isn't in it. */
        public int chapter(Id quest) {
            for (int i = 0; i < quests.size(); i++) {
                // Chapters are 1-based, so 0 can mean "not in this chain".
                if (quests.get(i).id().equals(quest)) return i + 1;
            }
            return 0;
        }

        /** How many quests the chain runs to. */
        public int size() { return quests.size(); }
    }

    /**
     * The chain this quest is one link of: the quests sharing its chain id, ordered by depth,
     * then sort value, then id.
     *
     * <p>An id nothing loaded answers for is a chain of one holding nothing but its own id.</p>
     */
    public Chain chainOf(Id quest) {
        final Map<Id, Id> ids = chainIds();
        // An id with no entry maps to itself.
        final Id chain = ids.getOrDefault(quest, quest);
        final List<QuestDefinition> members = new ArrayList<>();
        boolean named = false;
        for (final QuestDefinition each : quests.values()) {
            if (chain.equals(ids.get(each.id()))) {
                members.add(each);
                // The chain counts as named if any member wrote a chain. Members reached through a
                // trigger or requirement inherit it without naming it.
                named |= each.chain().isPresent();
            }
        }
        final Map<Id, Integer> depths = new HashMap<>();
        // One memo serves every comparison in this sort, so each depth is computed once.
        members.sort(Comparator.<QuestDefinition>comparingInt(q -> depth(q.id(), depths))
                .thenComparingInt(QuestDefinition::sort)
                .thenComparing(QuestDefinition::id));
        return new Chain(chain, named, members);
    }

    /** Every chain the book holds, in the order their first quest appears. */
    public List<Chain> chains() {
        final List<Chain> chains = new ArrayList<>();
        final Set<Id> seen = new HashSet<>();
        for (final QuestDefinition quest : quests.values()) {
            final Chain chain = chainOf(quest.id());
            // A chain is listed at its first member in book order; later members return false
            // here.
            if (seen.add(chain.id())) chains.add(chain);
        }
        return chains;
    }

    /**
     * Every quest's chain id: its named chain, else the chain of the quest its trigger names,
     * else that of its first requirement, and failing all that itself.
     */
    private Map<Id, Id> chainIds() {
        final Map<Id, Id> ids = new HashMap<>();
        for (final Id quest : quests.keySet()) chainId(quest, ids, new HashSet<>());
        return ids;
    }

    private Id chainId(Id quest, Map<Id, Id> ids, Set<Id> visiting) {
        final Id known = ids.get(quest);
        if (known != null) return known;
        final QuestDefinition definition = quests.get(quest);
        Id chain = quest;
        // The loader rejects a cycle, so the guard is belt and braces: a bug elsewhere is a
        // chain that answers oddly, never a walk that never ends.
        if (definition != null && visiting.add(quest)) {
            if (definition.chain().isPresent()) {
                chain = definition.chain().get();
            } else {
                // The trigger's quest wins over the first requirement. A reference to an unloaded
                // quest is filtered out, so that quest roots its own chain.
                final Optional<Id> follows = definition.trigger().quest()
                        .or(() -> definition.requires().stream().findFirst())
                        .filter(quests::containsKey);
                if (follows.isPresent()) chain = chainId(follows.get(), ids, visiting);
            }
        }
        ids.put(quest, chain);
        return chain;
    }

    /**
     * Quests the log can start whose trigger has been met. The caller passes what the player has
     * discovered and tamed, so the book stays out of saved data.
     */
    public List<QuestDefinition> due(QuestLog log, Set<Id> discovered, Set<Id> tamed) {
        final List<QuestDefinition> found = new ArrayList<>();
        for (final QuestDefinition quest : quests.values()) {
            if (!log.canStart(quest)) continue;
            final QuestTrigger trigger = quest.trigger();
            // The switch covers every trigger type; NONE is never due, so such a quest must be
            // started some other way.
            final boolean happened = switch (trigger.type()) {
                case JOIN -> log.introduced();
                // A trigger naming no mount resolves against the giver; if still empty, any
                // discovered mount will do.
                case DISCOVER -> met(trigger.mount().resolve(quest.giver()), discovered);
                case TAME -> met(trigger.mount().resolve(quest.giver()), tamed);
                // A QUEST trigger with no quest named never fires.
                case QUEST -> trigger.quest().map(log::isComplete).orElse(false);
                case NONE -> false;
            };
            if (happened) found.add(quest);
        }
        return found;
    }

    /** Whether the set holds the named mount, or holds any mount when none is named. */
    private static boolean met(Optional<Id> mount, Set<Id> mounts) {
        // Example: no mount named and tamed = {x} gives true; tamed empty gives false.
        return mount.map(mounts::contains).orElse(!mounts.isEmpty());
    }

    /**
     * The mount's way in: every quest it gives that has a trigger, shallowest first.
     */
    public List<QuestDefinition> entryQuests(Id mount) {
        final List<QuestDefinition> found = new ArrayList<>();
        for (final QuestDefinition quest : quests.values()) {
            if (quest.giver().filter(mount::equals).isEmpty()) continue;
            // Only quests that have a trigger count as entry quests.
            if (quest.trigger().type() == QuestTrigger.Type.NONE) continue;
            found.add(quest);
        }
        final Map<Id, Integer> depths = new HashMap<>();
        // List.sort is stable, so quests of equal depth keep book order.
        found.sort(Comparator.comparingInt(q -> depth(q.id(), depths)));
        return found;
    }

    /**
     * The mount is in hand: it has no entry quests, or any one of them has been completed.
     */
    public boolean entryComplete(Id mount, QuestLog log) {
        final List<QuestDefinition> entry = entryQuests(mount);
        // A mount that gives no triggered quest is always in hand.
        return entry.isEmpty() || entry.stream().anyMatch(quest -> log.isComplete(quest.id()));
    }

    /**
     * The quest still standing between the player and this mount.
     *
     * <p>An entry quest in progress and not set aside first, else an active one, else the first
     * entry quest. Empty once entry is complete.</p>
     */
    public Optional<QuestDefinition> entryQuest(Id mount, QuestLog log) {
        if (entryComplete(mount, log)) return Optional.empty();
        final List<QuestDefinition> entry = entryQuests(mount);
        // The order of preference: progress not set aside, then active, then the shallowest entry
        // quest.
        return entry.stream()
                .filter(quest -> log.progress(quest.id()).filter(p -> !p.setAside()).isPresent())
                .findFirst()
                .or(() -> entry.stream().filter(quest -> log.isActive(quest.id())).findFirst())
                .or(() -> entry.stream().findFirst());
    }

    /**
     * Is this mount catchable yet? Open when entry is complete, when the current entry quest is
     * triggered by taming this mount, or when a quest has reached a stage asking to tame it.
     */
    public boolean entryTamingOpen(Id mount, QuestLog log) {
        if (entryComplete(mount, log)) return true;
        if (entryQuest(mount, log)
                .filter(quest -> quest.trigger().type() == QuestTrigger.Type.TAME
                        && names(quest.trigger().mount(), quest, mount))
                .isPresent()) return true;
        return asked(log, (quest, objective) -> objective.type() == ObjectiveType.TAME
                && names(objective.mount(), quest, mount));
    }

    /** Is this provision revealed for this mount? The same rule as taming, per gate. */
    public boolean gateOpen(Id mount, QuestLog log, QuestGate gate) {
        if (entryComplete(mount, log)) return true;
        return switch (gate) {
            // && binds tighter than ||, so an objective whose where.riding names this mount opens
            // the gate whatever its type; only the RIDE half also needs the type to match.
            case RIDING -> asked(log, (quest, objective) ->
                            objective.type() == ObjectiveType.RIDE && names(objective.mount(), quest, mount)
                    || objective.where().riding().filter(ref -> names(ref, quest, mount)).isPresent());
            case BOND_ITEMS -> asked(log, (quest, objective) ->
                    objective.type() == ObjectiveType.LEVEL && names(objective.mount(), quest, mount));
            // Breeding opens only once entry is complete.
            case BREEDING -> false;
        };
    }

    /**
     * Has any quest with a matching objective been completed, or progressed to at least the
     * first stage holding one?
     */
    private boolean asked(QuestLog log, Asks asks) {
        for (final QuestDefinition quest : quests.values()) {
            final int stage = firstStage(quest, asks);
            if (stage < 0) continue;
            // A completed quest counts even with no progress entry. Otherwise progress must stand
            // at or past the first asking stage.
            if (log.isComplete(quest.id())
                    || log.progress(quest.id()).filter(p -> p.stage() >= stage).isPresent()) return true;
        }
        return false;
    }

    /** Whether the reference, resolved against the quest's giver, names this mount. */
    private static boolean names(QuestWhere.MountRef ref, QuestDefinition quest, Id mount) {
        return ref.resolve(quest.giver()).filter(mount::equals).isPresent();
    }

    private static int firstStage(QuestDefinition quest, Asks asks) {
        for (int s = 0; s < quest.stages().size(); s++) {
            for (final QuestObjective objective : quest.stage(s).objectives()) {
                if (asks.test(quest, objective)) return s;
            }
        }
        // -1 means no stage asks, and asked skips the quest.
        return -1;
    }

    private interface Asks { boolean test(QuestDefinition quest, QuestObjective objective); }

    /** A book from definitions already built, with no speakers. */
    public static QuestBook of(Collection<QuestDefinition> quests) {
        return of(quests, List.of());
    }

    /** A book from definitions and the speakers their dialogue names. */
    public static QuestBook of(Collection<QuestDefinition> quests, Collection<QuestSpeaker> speakers) {
        // Nothing here checks prerequisites, cycles, mounts, speakers or extra narrators; the
        // definitions go in as given.
        final Map<Id, QuestDefinition> map = new LinkedHashMap<>();
        for (final QuestDefinition quest : quests) map.put(quest.id(), quest);
        final Map<Id, QuestSpeaker> byId = new LinkedHashMap<>();
        for (final QuestSpeaker speaker : speakers) byId.put(speaker.id(), speaker);
        return new QuestBook(map, byId);
    }
}
