package com.galvomex.fantasy.core.progression;

/**
 * The learn-state of one mount: its XP (a single number - the level is
 * derived from it through the {@link MountProgression}'s {@link LevelCurve})
 * and the {@link SkillAllocation} of ranks learned.
 * <p>Pure number crunching, no world access. Learning goes through the
 * {@link MountProgression}'s checks.
 * <p>Two reset paths exist: {@link #respec respecs} replace the skills with a
 * valid target and record the time for a cooldown, while {@link #reset()}
 * clears the skills once a reset has been {@linkplain #readyReset() readied}.
 */
public final class ProgressionState {
	/** Sentinel for {@link #lastRespec} - that no respec has happened yet. */
	public static final long NEVER = Long.MIN_VALUE;
	
	/** XP ceiling. */
	public static final long MAX_XP = Integer.MAX_VALUE;
	
	/**
	 * Total XP, kept within 0 - MAX_XP. The level is never stored; it is always derived from this
	 * through the curve.
	 */
	private long xp;
	
	private SkillAllocation skills = SkillAllocation.EMPTY;
	
	private boolean resetReady;
	/**
	 * Negative stored values are mapped back to this sentinel by restore, so any negative time
	 * means no respec yet.
	 */
	private long lastRespec = NEVER;
	
	public long xp() {
		return xp;
	}
	
	public SkillAllocation skills() {
		return skills;
	}
	
	/**
	 * Whether a reset is waiting to be cashed in by {@link #reset()}.
	 */
	public boolean resetReady() {
		return resetReady;
	}
	
	/**
	 * Game time of the last successful respec, or {@link #NEVER}.
	 */
	public long lastRespec() {
		return lastRespec;
	}
	
	/**
	 * Ticks until another respec is allowed: `0` when one is allowed (always
	 * with no cooldown, and always before the first respec).
	 */
	public long respecWait(long now, long cooldownTicks) {
		// A `now` earlier than the last respec gives no wait, rather than a wait longer than the
		// cooldown.
		if (lastRespec == NEVER || cooldownTicks <= 0 || now < lastRespec) {
			return 0;
		}
		// Cooldown 100, last respec at 1000, now 1030: 70 ticks left.
		return Math.max(0, cooldownTicks - (now - lastRespec));
	}
	
	public int level(MountProgression progression) {
		return progression.curve().levelFor(xp, progression.maxLevel());
	}
	
	/**
	 * Adds XP and returns the level from before the addition.
	 */
	public int addXp(long amount, MountProgression progression) {
		// Read before adding, so the caller can compare it with the new level to spot level-ups.
		int before = level(progression);
		// Capped at the total of the max level and at MAX_XP.
		long cap = Math.min(progression.curve().totalFor(progression.maxLevel()), MAX_XP);
		// Non-positive amounts are ignored. XP already at or over the cap is left as it is, not
		// lowered.
		if (amount > 0 && xp < cap) {
			xp += Math.min(amount, cap - xp);
		}
		return before;
	}
	
	/**
	 * Takes away a share of the current level's segment (the XP needed for the
	 * next level). Never drops below the floor of the current level, so the
	 * level itself is kept.
	 *
	 * @param percent how much of the segment to lose, `0` - `100`
	 * @return the XP actually lost
	 */
	public long loseLevelShare(int percent, MountProgression progression) {
		if (percent <= 0) {
			return 0;
		}
		int level = level(progression);
		long floor = progression.curve().totalFor(level);
		// Percents over 100 count as 100. With 200 XP to the next level and 25 percent, the share
		// is 50.
		long share = Math.round(progression.curve().xpToNext(level) * Math.min(100, percent) / 100.0);
		// Clamping to the floor keeps the level. Losing only the XP above the floor may take less
		// than the share.
		long after = Math.max(floor, xp - share);
		if (after >= xp) {
			return 0;
		}
		long taken = xp - after;
		xp = after;
		return taken;
	}
	
	/**
	 * Sets the total XP, clamped to {@code 0} - {@link #MAX_XP}.
	 */
	public void setXp(long total) {
		xp = Math.max(0, Math.min(MAX_XP, total));
	}
	
	public void setLevel(int level, MountProgression progression) {
		// The level is clamped to 1 - maxLevel, and XP is set to that level's floor total.
		setXp(progression.curve().totalFor(Math.max(1, Math.min(progression.maxLevel(), level))));
	}
	
	/**
	 * Tries to learn one rank of the node and reports the verdict.
	 */
	public UnlockCheck learn(String node, MountProgression progression) {
		UnlockCheck check = progression.check(node, level(progression), skills);
		if (check == UnlockCheck.OK) {
			skills = skills.plusRank(node);
		}
		return check;
	}
	
	/**
	 * Learns a whole batch as a unit: either everything is learned or nothing.
	 *
	 * @see MountProgression#learnAll(SkillAllocation, SkillAllocation, int)
	 */
	public UnlockCheck learnAll(SkillAllocation additions, MountProgression progression) {
		var learning = progression.learnAll(skills, additions, level(progression));
		if (learning.check() == UnlockCheck.OK) {
			skills = learning.skills();
		}
		return learning.check();
	}
	
	/**
	 * Replaces the whole learn-state with a target, but only when the
	 * progression accepts it. A successful respec records {@code now} as the
	 * time of the last respec.
	 * 
	 * @see MountProgression#relearn(SkillAllocation, SkillAllocation, int)
	 */
	public UnlockCheck respec(SkillAllocation target, MountProgression progression, long now) {
		var learning = progression.relearn(skills, target, level(progression));
		if (learning.check() == UnlockCheck.OK) {
			skills = learning.skills();
			// Only a successful respec starts the cooldown; a rejected target leaves it untouched.
			lastRespec = now;
		}
		return learning.check();
	}
	
	/**
	 * Marks a reset as ready. Idempotent - `true` only when the state
	 * changed (the reset was not already waiting).
	 */
	public boolean readyReset() {
		if (resetReady) {
			return false;
		}
		resetReady = true;
		return true;
	}
	
	/**
	 * Consumes the ready state and clears the learn-state. Cooldown untouched
	 * on every path. `true` when there was a ready reset to consume.
	 */
	public boolean reset() {
		if (!resetReady) {
			return false;
		}
		// lastRespec stays as it is, so this path neither starts nor clears the respec cooldown.
		resetReady = false;
		skills = SkillAllocation.EMPTY;
		return true;
	}
	
	/**
	 * Clears the learn-state without touching the ready state.
	 */
	public void clearSkills() {
		skills = SkillAllocation.EMPTY;
	}
	
	/**
	 * Restores the full state from storage. Skills are taken as-is, XP is
	 * clamped like {@link #setXp}. A negative {@code lastRespec} means "never".
	 */
	public void restore(long xp, SkillAllocation skills, boolean resetReady, long lastRespec) {
		setXp(xp);
		this.skills = skills;
		this.resetReady = resetReady;
		this.lastRespec = lastRespec < 0 ? NEVER : lastRespec;
	}
	
	/**
	 * The synced form of the state: the encoded skills, prefixed by a
	 * {@code !} when a reset is ready and by {@code @<lastRespec>;} when a
	 * respec has happened.
	 */
	public String encodeSynced() {
		// "!" must come before "@...;" because restoreSynced only looks for "!" at the very start,
		// e.g. "!@1200;a:2".
		return (resetReady ? "!" : "") + (lastRespec == NEVER ? "" : "@" + lastRespec + ";") + skills.encode();
	}
	
	/**
	 * Restores the state from its {@link #encodeSynced synced form}. Both
	 * prefixes are optional.
	 */
	public void restoreSynced(long xp, String text) {
		boolean ready = text.startsWith("!");
		String rest = ready ? text.substring(1) : text;
		long respecced = NEVER;
		int end = rest.indexOf(';');
		// A "@" prefix counts only with a later ';'. A number that does not parse becomes NEVER,
		// and so does a negative one through restore.
		if (rest.startsWith("@") && end > 0) {
			try {
				respecced = Long.parseLong(rest.substring(1, end));
			} catch (NumberFormatException ignored) {
				// Malformed: treated as never.
			}
			// The prefix is cut off even when its number was malformed, so it never reaches the
			// skill decoder.
			rest = rest.substring(end + 1);
		}
		restore(xp, SkillAllocation.decode(rest), ready, respecced);
	}
	
	/**
	 * Fits the skills to the tree. False when nothing changed.
	 */
	public boolean fitTree(MountProgression progression) {
		var fitted = progression.fitTree(skills);
		// The check is by identity: nothing changed only when the progression returns the same
		// instance.
		if (fitted == skills) {
			return false;
		}
		skills = fitted;
		return true;
	}
	
	/**
	 * Sanitizes the skills against the progression at the current level.
	 * False when nothing changed.
	 */
	public boolean sanitize(MountProgression progression) {
		var fitted = progression.sanitize(skills, level(progression));
		if (fitted == skills) {
			return false;
		}
		skills = fitted;
		return true;
	}
}
