package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One player's standing in one quest: the current stage and its objective counters */
public final class QuestProgress {
	/** Most spawned creatures one quest keeps track of */
	public static final int MAX_SPAWNED = 13;

	private final Id quest;
	private int stage;
	/** The current stage's name, when it has one */
	private Optional<String> stageName = Optional.empty();
	private int[] counts;
	private final long startedDay;
	private final Optional<Id> origin;
	/** The game time this stage began, measured against hint_after */
	private long stageStartedAt;
	private boolean setAside;
	private Optional<QuestSite> site = Optional.empty();
	/** The creatures the quest spawned for this stage */
	private final List<UUID> spawned = new ArrayList<>();
	/** Whether the current objective's location has been revealed */
	private boolean revealed;

	/** Loads or starts a run; stageStartedAt is the game time the current stage began */
	public QuestProgress(Id quest, int stage, int[] counts, long startedDay, Optional<Id> origin, long stageStartedAt) {
		this.quest = Objects.requireNonNull(quest, "quest");
		// A negative stage is stored as 0.
		this.stage = Math.max(0, stage);
		// The array is cloned, so the caller's array and this run never share changes.
		this.counts = counts.clone();
		this.startedDay = Math.max(0, startedDay);
		this.origin = Objects.requireNonNull(origin, "origin");
		this.stageStartedAt = stageStartedAt;
	}

	public Id quest() { return quest; }
	/** The stage this player is on: its position in the definition's list */
	public int stage() { return stage; }
	/** The current stage's name, when it has one */
	public Optional<String> stageName() { return stageName; }
	/** The counter for the objective at the given position in the stage's list; 0 when out of range */
	public int count(int objective) {
		return objective >= 0 && objective < counts.length ? counts[objective] : 0;
	}
	/** A copy of the counters */
	public int[] counts() { return counts.clone(); }
	public long startedDay() { return startedDay; }
	public Optional<Id> origin() { return origin; }
	/** The game time this stage began, measured against hint_after */
	public long stageStartedAt() { return stageStartedAt; }
	public boolean setAside() { return setAside; }
	/** Where this stage placed its encounter, if it did */
	public Optional<QuestSite> site() { return site; }
	/** The creatures spawned for this stage */
	public List<UUID> spawned() { return List.copyOf(spawned); }
	/** Whether the current objective's location has been revealed */
	public boolean revealed() { return revealed; }

	/** Moves to a stage and lays out its counters */
	void enterStage(int newStage, int slots, long gameTime) {
		// Everything tied to a stage is reset here; the counters start at 0, one per objective
		// slot.
		stage = Math.max(0, newStage);
		stageName = Optional.empty();
		counts = new int[slots];
		stageStartedAt = gameTime;
		site = Optional.empty();
		spawned.clear();
		revealed = false;
	}

	/** Sets a counter; returns true when it changed */
	boolean set(int objective, int value, int goal) {
		if (objective < 0 || objective >= counts.length) return false;
		// The value is held to 0..goal: 7 against a goal of 5 stores 5. Counting on past the goal
		// therefore reports no change.
		int clamped = Math.max(0, Math.min(goal, value));
		if (counts[objective] == clamped) return false;
		counts[objective] = clamped;
		return true;
	}

	void setAside(boolean value) { setAside = value; }

	/** Resizes the counters to the given number of objectives, keeping those that fit */
	void fit(int objectives) { if (counts.length != objectives) counts = Arrays.copyOf(counts, objectives); }

	/** Sets the current stage's name */
	void nameStage(String name) { stageName = Optional.of(name); }

	/** Moves the run to another stage without resetting its counters */
	void moveTo(int newStage) { stage = Math.max(0, newStage); }

	/** A copy of this run under another quest id */
	public QuestProgress renamed(Id newQuest) {
		// The three-argument restore clears the stage name, so the name is copied after it.
		QuestProgress copy = new QuestProgress(newQuest, stage, counts, startedDay, origin, stageStartedAt);
		copy.restore(setAside, site, spawned);
		copy.stageName = stageName;
		copy.revealed = revealed;
		return copy;
	}

	/** Pulls the stage back inside a list of the given length; true when it moved */
	boolean clampStage(int stages) {
		if (stage < stages) return false;
		// 5 with 3 stages becomes 2. With 0 stages the stage becomes 0.
		stage = Math.max(0, stages - 1);
		return true;
	}

	public void site(QuestSite where) { site = Optional.of(Objects.requireNonNull(where, "where")); }

	public void addSpawned(UUID entity) {
		// A duplicate, or any entity past MAX_SPAWNED, is dropped silently.
		if (spawned.contains(entity) || spawned.size() >= MAX_SPAWNED) return;
		spawned.add(entity);
	}

	/** Stops keeping an entity; true when it was kept */
	public boolean removeSpawned(UUID entity) { return spawned.remove(entity); }

	public void reveal() { revealed = true; }

	/** Forgets the site and its spawned creatures and returns their ids for removal */
	public List<UUID> clearSite() {
		// The ids are copied before the list is cleared, so the caller still receives them.
		List<UUID> gone = List.copyOf(spawned);
		site = Optional.empty();
		spawned.clear();
		revealed = false;
		return gone;
	}

	/** Restores saved state without touching the objective counters; the stage name is cleared */
	public void restore(boolean aside, Optional<QuestSite> savedSite, List<UUID> savedSpawned) {
		restore(aside, savedSite, savedSpawned, Optional.empty());
	}

	/** Restores saved state, stage name included, without touching the objective counters */
	public void restore(boolean aside, Optional<QuestSite> savedSite, List<UUID> savedSpawned, Optional<String> savedStageName) {
		// revealed is left as it is.
		stageName = Objects.requireNonNull(savedStageName, "savedStageName");
		setAside = aside;
		site = Objects.requireNonNull(savedSite, "savedSite");
		spawned.clear();
		// Saved ids go through addSpawned, so duplicates and the MAX_SPAWNED cap still apply.
		for (UUID id : savedSpawned) addSpawned(id);
	}

	/** A copy of the run; editing one never changes another */
	public QuestProgress copy() {
		// revealed is set separately because restore leaves it untouched.
		QuestProgress copy = new QuestProgress(quest, stage, counts, startedDay, origin, stageStartedAt);
		copy.restore(setAside, site, spawned, stageName);
		copy.revealed = revealed;
		return copy;
	}

	/**
	 * stageName plays no part in equality or the hash.
	 */
	@Override public boolean equals(Object other) {
		return other instanceof QuestProgress p && quest.equals(p.quest) && stage == p.stage
				&& Arrays.equals(counts, p.counts) && startedDay == p.startedDay
				&& origin.equals(p.origin) && stageStartedAt == p.stageStartedAt
				&& setAside == p.setAside && site.equals(p.site) && spawned.equals(p.spawned)
				&& revealed == p.revealed;
	}

	@Override public int hashCode() {
		return Objects.hash(quest, stage, Arrays.hashCode(counts), startedDay, origin, stageStartedAt, setAside, site, spawned, revealed);
	}

	@Override public String toString() {
		return "QuestProgress[" + quest + " stage " + stage + " " + Arrays.toString(counts)
				+ (setAside ? " set aside" : "") + "]";
	}
}
