package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.save.SaveMigrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * What one adventurer has taken on, has set aside and has finished, which letters of counsel are still
 * unread, whether the introduction has been given, and which finished quests still owe their reward.
 *
 * <p>A quest may be taken up only if it is neither under way nor finished, its every prerequisite is
 * finished, and the log is not full. A quest advances past however many stages a single deed satisfies,
 * in sequence. Finishing a quest a second time changes nothing. Setting a quest aside keeps its progress.
 * Ids released from a quest's site are reported in the {@link Change} for the caller to act on.
 */
public final class QuestLog {
    /** Most letters kept unread. The oldest falls away first when a new one arrives. */
    public static final int MAX_LETTERS = 64;
    /** Most quests held at once. Taking up more is refused. */
    public static final int MAX_ACTIVE = 64;
    /** Most finished quests remembered. Beyond it the earliest finished is let go. */
    public static final int MAX_COMPLETED = 1024;
    /** Most earned rewards kept waiting to be paid. Past it, a fresh one is refused. */
    public static final int MAX_REWARDS_DUE = 64;

    /**
     * The outcome of one call: whether anything changed, the quest concerned, the stages it finished in
     * passing, whether it finished outright, the new letters of counsel, and the ids released from the
     * quest's site.
     */
    public record Change(
            boolean changed,
            Optional<Id> quest,
            List<Integer> stagesFinished,
            boolean completed,
            List<Letter> letters,
            List<java.util.UUID> released) {
        public Change {
            Objects.requireNonNull(quest, "quest");
            // Stores immutable copies, so a Change cannot be altered through the lists it was
            // built from.
            stagesFinished = List.copyOf(stagesFinished);
            letters = List.copyOf(letters);
            released = List.copyOf(released);
        }

        /** A change that does nothing — the shared result of every refused or redundant call. */
        public static final Change NONE =
                new Change(false, Optional.empty(), List.of(), false, List.of(), List.of());

        /** Whether the quest moved forward at all — a stage finished or it finished outright. */
        public boolean moved() {
            // changed can be true while moved is false, when a count rose without finishing a
            // stage.
            return completed || !stagesFinished.isEmpty();
        }
    }

    /** A letter of counsel: a named conversation of a quest, for the caller to open. */
    public record Letter(Id quest, String conversation) {
        public Letter {
            Objects.requireNonNull(quest, "quest");
            Objects.requireNonNull(conversation, "conversation");
        }
    }

    /**
     * Insertion order is the order quests were taken up. latestUnderWay and equals both depend on
     * it.
     */
    private final Map<Id, QuestProgress> active = new LinkedHashMap<>();
    /** Finished quest to the day it finished on; insertion order is earliest finished first. */
    private final Map<Id, Long> completed = new LinkedHashMap<>();
    private Optional<Id> tracked = Optional.empty();
    private final List<Letter> letters = new ArrayList<>();
    /** Finished quests whose reward has not yet been paid, oldest first. */
    private final List<Id> rewardsDue = new ArrayList<>();
    private boolean introduced;

    /** Whether the introduction has already been given. */
    public boolean introduced() {
        return introduced;
    }

    /** Quests taken up and not yet finished, set aside or not, in the order they were taken up. */
    public Collection<QuestProgress> active() {
        return Collections.unmodifiableCollection(active.values());
    }

    /** One quest's progress by id, when it is under way. */
    public Optional<QuestProgress> progress(Id quest) {
        return Optional.ofNullable(active.get(quest));
    }

    /** Whether a quest is currently under way. */
    public boolean isActive(Id quest) {
        return active.containsKey(quest);
    }

    /** Whether a quest has been finished. */
    public boolean isComplete(Id quest) {
        return completed.containsKey(quest);
    }

    /** Every finished quest to the day it finished on. */
    public Map<Id, Long> completed() {
        return Collections.unmodifiableMap(completed);
    }

    /** The quest tracked in the journal right now, when there is one. */
    public Optional<Id> tracked() {
        return tracked;
    }

    /** Letters of counsel waiting to be read, oldest first. */
    public List<Letter> letters() {
        return Collections.unmodifiableList(letters);
    }

    /** Rewards for quests already finished but not yet paid, oldest first. */
    public List<Id> rewardsDue() {
        return Collections.unmodifiableList(rewardsDue);
    }

    /** Whether this log holds nothing at all. */
    public boolean isEmpty() {
        return !introduced && active.isEmpty() && completed.isEmpty()
                && letters.isEmpty() && rewardsDue.isEmpty();
    }

    /**
     * Whether this quest may be taken up now: not under way, not already finished, every prerequisite
     * finished, and room for one more.
     */
    public boolean canStart(QuestDefinition quest) {
        if (active.containsKey(quest.id()) || completed.containsKey(quest.id())) return false;
        for (Id prerequisite : quest.prerequisites()) {
            if (!completed.containsKey(prerequisite)) return false;
        }
        // The cap is checked last. A quest already under way or finished is refused before the cap
        // matters.
        return active.size() < MAX_ACTIVE;
    }

    /** Marks that the introduction has been given. */
    public void markIntroduced() {
        introduced = true;
    }

    /**
     * Takes a quest up at stage zero, queuing its opening letters. A quest that cannot be started changes
     * nothing and reports nothing.
     *
     * @param origin where the quest was taken up, or empty
     */
    public Change start(QuestDefinition quest, long day, long gameTime, Optional<Id> origin) {
        if (!canStart(quest)) return Change.NONE;
        QuestProgress progress = new QuestProgress(
                quest.id(), 0, new int[quest.stage(0).objectives().size()], day, origin, gameTime);
        progress.nameStage(quest.stage(0).id());
        active.put(quest.id(), progress);
        List<Letter> letters = new ArrayList<>();
        // The opening letter is sent only when the quest's dialogue defines a "start"
        // conversation.
        if (quest.dialogue().containsKey("start")) {
            addLetter(new Letter(quest.id(), "start"), letters);
        }
        // The start letter is not queued a second time for stage zero.
        quest.stage(0).dialogue()
                .filter(quest.dialogue()::containsKey)
                .filter(beat -> !beat.equals("start"))
                .ifPresent(beat -> addLetter(new Letter(quest.id(), beat), letters));
        // Only the first quest taken up while nothing is tracked becomes tracked. A new quest
        // never displaces an existing choice.
        if (tracked.isEmpty()) tracked = Optional.of(quest.id());
        return new Change(true, Optional.of(quest.id()), List.of(), false, letters, List.of());
    }

    /** Adds to one objective's count of the current stage; a non-positive amount changes nothing. */
    public Change add(QuestDefinition quest, int objective, int amount, long day, long gameTime) {
        QuestProgress progress = active.get(quest.id());
        if (progress == null || amount <= 0) return Change.NONE;
        // Goes through set, so a set-aside quest, a bad objective index and the goal are handled
        // in one place.
        return set(quest, objective, progress.count(objective) + amount, day, gameTime);
    }

    /** Sets one objective's count of the current stage against its goal, and advances if that completes it. */
    public Change set(QuestDefinition quest, int objective, int count, long day, long gameTime) {
        QuestProgress progress = active.get(quest.id());
        // A stage index past the last stage has no objectives to count against, so the call is
        // refused.
        if (progress == null || progress.setAside() || progress.stage() >= quest.stages().size()) {
            return Change.NONE;
        }
        QuestStage stage = quest.stage(progress.stage());
        if (objective < 0 || objective >= stage.objectives().size()) return Change.NONE;
        // The vector may have been sized for another stage, for example after a jump or a load, so
        // it is resized before it is indexed.
        progress.fit(stage.objectives().size()); // a carried count must match the stage it sits on
        boolean changed = progress.set(objective, count, stage.objectives().get(objective).goal());
        if (!changed) return Change.NONE;
        return advanceIfDone(quest, progress, day, gameTime, true);
    }

    /** Completes the current stage's objectives at once, advancing as a deed would. */
    public Change finishStage(QuestDefinition quest, long day, long gameTime) {
        QuestProgress progress = active.get(quest.id());
        if (progress == null) return Change.NONE;
        // Brings the index back onto the last stage when it has run past it, so a quest sitting
        // beyond its stages can still be finished.
        progress.clampStage(quest.stages().size());
        QuestStage stage = quest.stage(Math.min(progress.stage(), quest.stages().size() - 1));
        progress.fit(stage.objectives().size());
        for (int i = 0; i < stage.objectives().size(); i++) {
            // Sets each count to its goal. The loop's check then treats the stage as met.
            progress.set(i, stage.objectives().get(i).goal(), stage.objectives().get(i).goal());
        }
        return advanceIfDone(quest, progress, day, gameTime, true);
    }

    /**
     * Jumps a quest to a stage by index. An out-of-range stage or a quest not under way changes nothing.
     */
    public Change jumpTo(QuestDefinition quest, int stage, long gameTime) {
        QuestProgress progress = active.get(quest.id());
        if (progress == null || stage < 0 || stage >= quest.stages().size()) return Change.NONE;
        // The old site is released before the stage changes, whatever the target stage is.
        List<java.util.UUID> released = progress.clearSite();
        progress.enterStage(stage, quest.stage(stage).objectives().size(), gameTime);
        // The target stage may lie behind or ahead of where the quest stood.
        progress.nameStage(quest.stage(stage).id());
        List<Letter> letters = new ArrayList<>();
        quest.stage(stage).dialogue()
                .filter(quest.dialogue()::containsKey)
                .ifPresent(beat -> addLetter(new Letter(quest.id(), beat), letters));
        return new Change(true, Optional.of(quest.id()), List.of(), false, letters, released);
    }

    /** Completes a quest outright: drops it, marks it done, queues its letter. */
    public Change complete(QuestDefinition quest, long day) {
        // Works whether or not the quest was ever taken up. Only an already-finished quest is
        // refused.
        if (completed.containsKey(quest.id())) return Change.NONE;
        QuestProgress progress = active.get(quest.id());
        // A quest never under way has no site to release.
        List<java.util.UUID> released = progress == null ? List.of() : progress.clearSite();
        List<Letter> letters = new ArrayList<>();
        finish(quest, day, letters);
        return new Change(true, Optional.of(quest.id()), List.of(), true, letters, released);
    }

    /** Steps through every stage the current counts complete, in sequence, finishing on the last. */
    private Change advanceIfDone(QuestDefinition quest, QuestProgress progress, long day, long gameTime,
                                 boolean changed) {
        List<Integer> finishedStages = new ArrayList<>();
        List<Letter> letters = new ArrayList<>();
        List<java.util.UUID> released = new ArrayList<>();
        // Stops either on a stage whose counts are not yet met or past the last stage, so one call
        // can finish several stages in a row.
        while (progress.stage() < quest.stages().size()
                && quest.stage(progress.stage()).done(progress.counts())) {
            finishedStages.add(progress.stage());
            // Each finished stage releases its site before the next stage is entered.
            released.addAll(progress.clearSite());
            int next = progress.stage() + 1;
            if (next >= quest.stages().size()) {
                finish(quest, day, letters);
                // finish has already removed the quest from under way, so returning here ends the
                // walk.
                return new Change(true, Optional.of(quest.id()), finishedStages, true, letters, released);
            }
            // The next stage starts with a count vector sized to its own objectives.
            progress.enterStage(next, quest.stage(next).objectives().size(), gameTime);
            progress.nameStage(quest.stage(next).id());
            quest.stage(next).dialogue()
                    .filter(quest.dialogue()::containsKey)
                    .ifPresent(beat -> addLetter(new Letter(quest.id(), beat), letters));
        }
        // A count that moved without finishing a stage still reports a change.
        return new Change(changed || !finishedStages.isEmpty(), Optional.of(quest.id()),
                finishedStages, false, letters, released);
    }

    /** Marks a quest done, drops it from under way, queues its letter and moves tracking on. */
    private void finish(QuestDefinition quest, long day, List<Letter> letters) {
        active.remove(quest.id());
        // Makes room before inserting. An evicted quest no longer counts as finished for
        // prerequisites or for canStart.
        if (completed.size() >= MAX_COMPLETED) {
            Id oldest = completed.keySet().iterator().next();
            completed.remove(oldest); // the earliest finished is let go first
        }
        // Negative days are stored as zero.
        completed.put(quest.id(), Math.max(0, day));
        if (quest.dialogue().containsKey("complete")) {
            addLetter(new Letter(quest.id(), "complete"), letters);
        }
        // When the finished quest was being tracked, tracking falls to the latest quest under way;
        // if there is none, it becomes empty.
        if (tracked.filter(quest.id()::equals).isPresent()) tracked = latestUnderWay();
    }

    /** The quest most recently taken up and not set aside — what tracking falls to when its quest drops. */
    private Optional<Id> latestUnderWay() {
        Id last = null;
        for (QuestProgress progress : active.values()) {
            // Walks the whole map so the last match wins. Insertion order makes that the most
            // recently taken up.
            if (!progress.setAside()) last = progress.quest();
        }
        return Optional.ofNullable(last);
    }

    /** Tracks a quest in the journal, or clears the choice with empty. Reports whether it changed. */
    public boolean track(Optional<Id> quest) {
        // Only a quest under way and not set aside may be tracked. An empty choice is always
        // allowed.
        if (quest.isPresent()
                && (!active.containsKey(quest.get()) || active.get(quest.get()).setAside())) return false;
        // Choosing the current value again reports false.
        if (tracked.equals(quest)) return false;
        tracked = quest;
        return true;
    }

    /**
     * Sets a quest aside without abandoning it: progress is kept, its site is released, tracking moves on.
     * Setting a set-aside quest aside again changes nothing; {@link #resume(Id)} brings it back.
     */
    public Change setAside(Id quest) {
        QuestProgress progress = active.get(quest);
        if (progress == null || progress.setAside()) return Change.NONE;
        progress.setAside(true);
        List<java.util.UUID> released = progress.clearSite();
        // Tracking moves on only if the set-aside quest was the tracked one.
        if (tracked.filter(quest::equals).isPresent()) tracked = latestUnderWay();
        return new Change(true, Optional.of(quest), List.of(), false, List.of(), released);
    }

    /** Brings a set-aside quest back, where it stood, and tracks it. */
    public boolean resume(Id quest) {
        QuestProgress progress = active.get(quest);
        if (progress == null || !progress.setAside()) return false;
        progress.setAside(false);
        // Resuming always takes tracking, even from another quest.
        tracked = Optional.of(quest);
        return true;
    }

    /**
     * Forgets a quest outright: its progress, its finished record, its letters of counsel and its reward debt.
     *
     * <p>Reports the ids released from the site of a quest that was under way (an empty list for one that
     * was only finished), or {@link Optional#empty()} when nothing held the quest.
     */
    public Optional<List<UUID>> forget(Id quest) {
        QuestProgress removed = active.remove(quest);
        boolean wasDone = completed.remove(quest) != null;
        // Letters and debts are cleared even when the quest is neither under way nor finished.
        letters.removeIf(letter -> letter.quest().equals(quest));
        // Id is not an int, so this removes by value, not by index.
        rewardsDue.remove(quest);
        if (tracked.filter(quest::equals).isPresent()) tracked = latestUnderWay();
        // Reports empty when nothing held the quest, even if a stray letter or debt was removed
        // above.
        if (removed == null && !wasDone) return Optional.empty();
        return Optional.of(removed == null ? List.of() : removed.clearSite());
    }

    /**
     * Drops everything, the introduction and the reward debts included, and reports the ids released from
     * the sites of quests under way.
     */
    public List<UUID> clear() {
        List<UUID> released = new ArrayList<>();
        // Sites are released before the map is cleared, because once it is cleared their progress
        // is gone.
        for (QuestProgress progress : active.values()) released.addAll(progress.clearSite());
        introduced = false;
        active.clear();
        completed.clear();
        letters.clear();
        rewardsDue.clear();
        tracked = Optional.empty();
        return released;
    }

    /**
     * Records the reward of an already-finished quest as owed, once. Returns {@code false} when the quest is
     * not finished, is already owed, or the ledger is full.
     */
    public boolean oweRewards(Id quest) {
        if (!completed.containsKey(quest) || rewardsDue.contains(quest)
                || rewardsDue.size() >= MAX_REWARDS_DUE) return false;
        rewardsDue.add(quest);
        return true;
    }

    /** Clears one debt by id, reporting whether it was owed. */
    public boolean rewarded(Id quest) {
        // Removes by value; the result reports whether the quest was owed.
        return rewardsDue.remove(quest);
    }

    /** Removes a letter of counsel by value, reporting whether it was there. */
    public boolean read(Letter letter) {
        return letters.remove(letter);
    }

    /**
     * Files a letter of counsel directly, apart from any quest stage. The same bound applies: the oldest
     * falls away. Returns {@code false} when this exact letter was already waiting.
     */
    public boolean deliverLetter(Letter letter) {
        List<Letter> added = new ArrayList<>();
        addLetter(letter, added);
        return !added.isEmpty();
    }

    /** Files a letter, skipping it when already waiting, and letting the oldest fall when full. */
    private void addLetter(Letter letter, List<Letter> added) {
        // A letter equal by quest and conversation is never queued twice.
        if (letters.contains(letter)) return;
        // Removes by index, dropping the oldest letter to keep the list within MAX_LETTERS.
        if (letters.size() >= MAX_LETTERS) letters.remove(0);
        letters.add(letter);
        added.add(letter);
    }

    /** Rebuilds a log from a save, clamping to the caps and dropping finished records also under way. */
    public static QuestLog restore(boolean introduced, List<QuestProgress> active,
                                   Map<Id, Long> completed, Optional<Id> tracked, List<Letter> letters) {
        return restore(introduced, active, completed, tracked, letters, List.of());
    }

    /** Rebuilds a log with the rewards still owed. Debts for quests not finished here are not kept. */
    public static QuestLog restore(boolean introduced, List<QuestProgress> active,
                                   Map<Id, Long> completed, Optional<Id> tracked, List<Letter> letters,
                                   List<Id> rewardsDue) {
        QuestLog log = new QuestLog();
        log.introduced = introduced;
        for (QuestProgress progress : active) {
            // Past the cap, later entries are dropped. A repeated quest id replaces the earlier
            // entry in place without growing the map.
            if (log.active.size() < MAX_ACTIVE) log.active.put(progress.quest(), progress);
        }
        for (Map.Entry<Id, Long> done : completed.entrySet()) {
            // When a quest is both under way and finished in the save, here the progress under way
            // is kept.
            if (log.completed.size() < MAX_COMPLETED && !log.active.containsKey(done.getKey())) {
                log.completed.put(done.getKey(), Math.max(0, done.getValue()));
            }
        }
        for (Letter letter : letters) {
            // Keeps the first MAX_LETTERS distinct letters from the save, in their saved order.
            if (log.letters.size() < MAX_LETTERS && !log.letters.contains(letter)) log.letters.add(letter);
        }
        // Must follow the finished records, because oweRewards accepts only quests already
        // finished. It also brings the cap and the de-duplication with it.
        for (Id quest : rewardsDue) log.oweRewards(quest);
        // Tracking survives only for a quest still under way after restoring.
        log.tracked = tracked.filter(log.active::containsKey);
        return log;
    }

    /**
     * Reconciles every quest under way against its (possibly edited) definition: follows a stage the
     * definition moved, clamps the stage into range, resizes the count vector to the stage it sits on, and
     * renames the stage by id. A quest the book no longer carries is left untouched.
     *
     * @return whether anything changed
     */
    public boolean fit(QuestBook quests) {
        return fit(quests, SaveMigrations.EMPTY);
    }

    /**
     * Reconciles with save-time stage renames in hand: the saved stage name is mapped through the migrations
     * and looked up in the definition, so a stage the definition moved is followed by name rather than by
     * index.
     */
    public boolean fit(QuestBook quests, SaveMigrations migrations) {
        boolean changed = false;
        for (QuestProgress progress : active.values()) {
            Optional<QuestDefinition> quest = quests.get(progress.quest());
            if (quest.isEmpty()) continue; // left as is: the definition may yet return
            Optional<String> name = progress.stageName();
            // With no saved stage name, or a name the migrations or the definition do not know,
            // this yields -1.
            int stage = name
                    .flatMap(saved -> migrations.stage(progress.quest(), saved))
                    .map(saved -> quest.get().indexOf(saved))
                    .orElse(-1);
            if (stage >= 0 && stage != progress.stage()) {
                // The stage is still here, only the definition moved it: follow it.
                progress.moveTo(stage);
                changed = true;
            } else if (stage < 0 && name.isPresent()) {
                // The saved stage is no longer found: drop its counts.
                progress.fit(0);
            }
            // Brings a stage left out of range by a shorter definition back into range.
            changed |= progress.clampStage(quest.get().stages().size());
            int objectives = quest.get().stage(progress.stage()).objectives().size();
            if (progress.counts().length != objectives) {
                progress.fit(objectives);
                changed = true;
            }
            String current = quest.get().stage(progress.stage()).id();
            // Renames the stage after its current definition. A progress with no stage name always
            // gets one here.
            if (!name.equals(Optional.of(current))) {
                progress.nameStage(current);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Applies save-time quest renames to everything the log keeps: progress under way, finished records,
     * letters, reward debts and the tracking choice.
     *
     * <p>Two records that come to mean one quest cannot both survive. A finished record wins over progress
     * under way. Between two quests under way, the one kept is the one on the later stage; failing that, the
     * one with the larger total count, the one started earlier, the one whose saved id is the new id, then
     * whichever saved id sorts first. Two finished records keep the earlier day. Every collision is reported
     * to the caller.
     *
     * @return whether anything changed
     */
    public boolean migrate(SaveMigrations migrations) {
        return migrate(migrations, collision -> {});
    }

    /** {@link #migrate(SaveMigrations)}, reporting each collision it had to resolve. */
    public boolean migrate(SaveMigrations migrations, Consumer<String> collisions) {
        // With no renames there is nothing to map, and the log is left untouched.
        if (migrations.isEmpty()) return false;
        boolean changed = false;

        LinkedHashMap<Id, QuestProgress> merged = new LinkedHashMap<>();
        // The id each kept entry was saved under, for ranking and reporting.
        Map<Id, Id> basis = new LinkedHashMap<>();
        for (QuestProgress progress : active.values()) {
            Id now = migrations.quest(progress.quest()).orElse(progress.quest());
            changed |= !now.equals(progress.quest());
            // A renamed copy is made only when the id actually changes.
            QuestProgress entry = now.equals(progress.quest()) ? progress : progress.renamed(now);
            QuestProgress held = merged.get(now);
            if (held == null) {
                merged.put(now, entry);
                basis.put(now, progress.quest());
                continue;
            }
            Id heldBasis = basis.get(now);
            // Decides between two records now under the same id. The record met first in insertion
            // order is "held".
            boolean heldWins = moreAdvanced(now, held, heldBasis, entry, progress.quest());
            collisions.accept(String.format(
                    "%s and %s are both %s now: kept the progress of %s (stage %d), let go of %s's (stage %d)",
                    heldBasis, progress.quest(), now,
                    heldWins ? heldBasis : progress.quest(), (heldWins ? held : entry).stage(),
                    heldWins ? progress.quest() : heldBasis, (heldWins ? entry : held).stage()));
            if (!heldWins) {
                merged.put(now, entry);
                basis.put(now, progress.quest());
            }
            changed = true;
        }

        LinkedHashMap<Id, Long> finished = new LinkedHashMap<>();
        completed.forEach((quest, day) -> {
            Id now = migrations.quest(quest).orElse(quest);
            if (finished.containsKey(now)) collisions.accept(String.format(
                    "two finished quests are both %s now (one saved as %s): kept as finished on the earlier day",
                    now, quest));
            // Two finished records that now share one id keep the earlier day. The key keeps the
            // position of the first one met. For example, days 12 and 7 merge to 7.
            finished.merge(now, day, Math::min);
        });
        // Set equality ignores order, so only a renamed or merged id counts as a change here.
        changed |= !finished.keySet().equals(completed.keySet());
        // What was finished stays finished, whatever else now holds the name.
        for (Id quest : finished.keySet()) {
            // A finished record beats progress under way for the same id. In restore the rule runs
            // the other way: there, progress under way drops the finished record.
            QuestProgress held = merged.remove(quest);
            if (held != null) {
                collisions.accept(String.format("%s is finished and was also under way (saved as %s, stage %d): it stays finished",
                        quest, basis.get(quest), held.stage()));
                changed = true;
            }
        }

        List<Letter> letters = new ArrayList<>();
        for (Letter letter : this.letters) {
            Id now = migrations.quest(letter.quest()).orElse(letter.quest());
            Letter mapped = now.equals(letter.quest()) ? letter : new Letter(now, letter.conversation());
            // A reference comparison on purpose: mapped is the very same letter unless its quest
            // was renamed.
            changed |= mapped != letter;
            // Two letters that now name the same quest and conversation collapse into one.
            if (!letters.contains(mapped)) letters.add(mapped);
        }

        Optional<Id> newTracked = tracked.map(quest -> migrations.quest(quest).orElse(quest));
        changed |= !newTracked.equals(tracked);

        List<Id> owed = new ArrayList<>();
        for (Id quest : rewardsDue) {
            Id now = migrations.quest(quest).orElse(quest);
            changed |= !now.equals(quest);
            if (!owed.contains(now)) owed.add(now);
        }
        // Every result so far sits in locals, so returning here leaves the log exactly as it was.
        if (!changed) return false;

        active.clear();
        active.putAll(merged);
        completed.clear();
        completed.putAll(finished);
        this.letters.clear();
        this.letters.addAll(letters);
        // Keep only debts for quests this log shows finished.
        rewardsDue.clear();
        // Debts survive only for quests finished in the merged result.
        owed.stream().filter(completed::containsKey).forEach(rewardsDue::add);
        // Tracking is dropped when the tracked quest merged into a finished record.
        tracked = newTracked.filter(active::containsKey);
        return true;
    }

    /**
     * Whether the first of two records reaching the same quest is the one to keep: later stage, then larger
     * total count, then earlier start, then the one saved under the new id, then the saved id that sorts first.
     */
    static boolean moreAdvanced(Id now, QuestProgress a, Id basisA, QuestProgress b, Id basisB) {
        if (a.stage() != b.stage()) return a.stage() > b.stage();
        // Counts are summed as longs, so many large counts cannot overflow an int.
        long ca = java.util.Arrays.stream(a.counts()).asLongStream().sum();
        long cb = java.util.Arrays.stream(b.counts()).asLongStream().sum();
        if (ca != cb) return ca > cb;
        if (a.startedDay() != b.startedDay()) return a.startedDay() < b.startedDay();
        if (basisA.equals(now) != basisB.equals(now)) return basisA.equals(now);
        // Equal saved ids keep the first record. For example, with equal stages, counts [3,1]
        // against [2,1] sum to 4 against 3, and the first is kept without reaching this line.
        return basisA.toString().compareTo(basisB.toString()) <= 0;
    }

    /**
     * Re-evaluates a quest's current stage against the objectives it now carries: resizes the count vector,
     * sets each count against its goal, and advances past whatever already holds.
     */
    public Change settle(QuestDefinition quest, long day, long gameTime) {
        QuestProgress progress = active.get(quest.id());
        if (progress == null || progress.setAside() || progress.stage() >= quest.stages().size()) {
            return Change.NONE;
        }
        QuestStage stage = quest.stage(progress.stage());
        progress.fit(stage.objectives().size());
        boolean clamped = false;
        for (int i = 0; i < stage.objectives().size(); i++) {
            int goal = stage.objectives().get(i).goal();
            // Each count is re-set to its own value, so it is checked against the goal the stage
            // now carries. The result reports whether any stored count changed.
            clamped |= progress.set(i, progress.count(i), goal);
        }
        // Straight on past any stage the settled counts already complete.
        return advanceIfDone(quest, progress, day, gameTime, clamped);
    }

    /**
     * The ids released from the sites of quests this log holds that the book no longer carries. Quests still
     * in the book report nothing.
     */
    public List<UUID> releaseRemoved(QuestBook book) {
        List<UUID> released = new ArrayList<>();
        for (QuestProgress progress : active.values()) {
            // Sites are released only for quests the book no longer carries. Their progress stays
            // in the log.
            if (book.get(progress.quest()).isEmpty()) released.addAll(progress.clearSite());
        }
        return released;
    }

    /** A deep copy built through the same {@link #restore} a save uses. */
    public QuestLog copy() {
        List<QuestProgress> copies = new ArrayList<>();
        for (QuestProgress progress : active.values()) copies.add(progress.copy());
        // Going through restore gives fresh collections; only the progress objects needed explicit
        // copies. The caps and the save's rules apply to the copy as well.
        return restore(introduced, copies, completed, tracked, letters, rewardsDue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QuestLog log
                && introduced == log.introduced
                && List.copyOf(active.values()).equals(List.copyOf(log.active.values()))
                && completed.equals(log.completed)
                && tracked.equals(log.tracked)
                && letters.equals(log.letters)
                && rewardsDue.equals(log.rewardsDue);
    }

    @Override
    public int hashCode() {
        // Hashes the same list copy that equals compares, so equal logs hash alike.
        return Objects.hash(introduced, List.copyOf(active.values()), completed, tracked, letters, rewardsDue);
    }

    @Override
    public String toString() {
        // Shows only quests under way, finished ids and tracking. Letters, debts and the
        // introduction flag are left out.
        return "QuestLog[active=" + active.values() + ", completed=" + completed.keySet()
                + ", tracked=" + tracked + "]";
    }
}
