package com.galvomex.fantasy.core.progression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How many ranks of each node a mount has learned, in learn order.
 * Immutable; the {@code with...} steps return new allocations. The rules for
 * learning (points, prerequisites, exclusions) are checked elsewhere, against
 * a {@link SkillTree}.
 */
public final class SkillAllocation {
	/**
	 * The allocation with nothing learned.
	 */
	public static final SkillAllocation EMPTY = new SkillAllocation(new LinkedHashMap<>());
	
	/**
	 * Upper bound on the entries {@link #of} and {@link #decode} keep.
	 */
	private static final int MAX_ENTRIES = 64;
	
	/**
	 * Insertion order is the learn order, and equals depends on it.
	 */
	private final Map<String, Integer> ranks;
	
	private SkillAllocation(LinkedHashMap<String, Integer> ranks) {
		this.ranks = Collections.unmodifiableMap(ranks);
	}
	
	/**
	 * The positive ranks of the map, copied in order.
	 */
	public static SkillAllocation of(Map<String, Integer> ranks) {
		var copy = new LinkedHashMap<String, Integer>();
		ranks.forEach((node, rank) -> {
			// Null and non-positive ranks are dropped. Past 64 kept entries, later entries are
			// silently dropped.
			if (rank != null && rank > 0 && copy.size() < MAX_ENTRIES)
				copy.put(node, rank);
		});
		return copy.isEmpty() ? EMPTY : new SkillAllocation(copy);
	}
	
	public int rank(String node) {
		return ranks.getOrDefault(node, 0);
	}
	
	public boolean has(String node) {
		return ranks.containsKey(node);
	}
	
	public boolean isEmpty() {
		return ranks.isEmpty();
	}
	
	/**
	 * Unmodifiable, insertion-ordered.
	 */
	public Map<String, Integer> ranks() {
		return ranks;
	}
	
	/**
	 * This allocation with {@code node}'s rank plus one.
	 */
	public SkillAllocation plusRank(String node) {
		var copy = new LinkedHashMap<>(ranks);
		// A new node goes last. A node it already has keeps its place in the order.
		copy.merge(node, 1, Integer::sum);
		return new SkillAllocation(copy);
	}
	
	/**
	 * This allocation without {@code node} at all.
	 */
	public SkillAllocation without(String node) {
		if (!ranks.containsKey(node))
			return this;
		var copy = new LinkedHashMap<>(ranks);
		copy.remove(node);
		return copy.isEmpty() ? EMPTY : new SkillAllocation(copy);
	}
	
	/**
	 * This allocation with {@code node}'s rank replaced; a rank of {@code 0}
	 * or less removes the node.
	 */
	public SkillAllocation withRank(String node, int rank) {
		if (rank <= 0)
			return without(node);
		var copy = new LinkedHashMap<>(ranks);
		copy.put(node, rank);
		// Replacing an existing rank keeps the node's position; a new node goes last.
		return new SkillAllocation(copy);
	}
	
	/**
	 * Whether this allocation has at least the ranks {@code other} holds.
	 */
	public boolean covers(SkillAllocation other) {
		for (var entry : other.ranks.entrySet())
			if (rank(entry.getKey()) < entry.getValue())
				return false;
		return true;
	}
	
	/**
	 * The ranks this allocation holds beyond {@code base}, per node.
	 * Empty when {@code base} covers everything.
	 */
	public SkillAllocation minus(SkillAllocation base) {
		var extra = new LinkedHashMap<String, Integer>();
		ranks.forEach((node, rank) -> {
			// Rank 3 over a base of 1 gives an extra 2. Nodes where the base has as many or more
			// are left out.
			int more = rank - base.rank(node);
			if (more > 0)
				extra.put(node, more);
		});
		return extra.isEmpty() ? EMPTY : new SkillAllocation(extra);
	}
	
	/**
	 * Total point cost of this allocation against the tree. Ranks beyond a
	 * node's max rank and nodes not in the tree count for nothing.
	 */
	public int spent(SkillTree tree) {
		int spent = 0;
		for (var entry : ranks.entrySet())
			spent += tree.node(entry.getKey())
					.map(node -> node.cost() * Math.min(entry.getValue(), node.maxRank()))
					.orElse(0);
		return spent;
	}
	
	/**
	 * The text form: {@code id:rank} pairs joined by {@code ,}, in insertion
	 * order.
	 */
	public String encode() {
		var text = new StringBuilder();
		ranks.forEach((node, rank) -> {
			if (!text.isEmpty())
				text.append(',');
			text.append(node).append(':').append(rank);
		});
		return text.toString();
	}
	
	/**
	 * The inverse of {@link #encode}, tolerant by design: malformed entries
	 * are dropped one by one instead of losing the whole allocation.
	 */
	public static SkillAllocation decode(String text) {
		if (text == null || text.isEmpty())
			return EMPTY;
		var ranks = new LinkedHashMap<String, Integer>();
		for (String part : text.split(",")) {
			// Splitting on the last colon keeps ids that contain ':'. No colon, or an empty id,
			// drops the entry.
			int colon = part.lastIndexOf(':');
			if (colon <= 0 || ranks.size() >= MAX_ENTRIES)
				continue;
			try {
				int rank = Integer.parseInt(part.substring(colon + 1));
				// For a repeated id, the later rank wins but the node keeps its first position.
				if (rank > 0)
					ranks.put(part.substring(0, colon), rank);
			} catch (NumberFormatException ignored) {
				// The malformed entry is dropped.
			}
		}
		return ranks.isEmpty() ? EMPTY : new SkillAllocation(ranks);
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		return other instanceof SkillAllocation that
				&& ranks.equals(that.ranks)
				// The same ranks in another learn order are not equal.
				&& List.copyOf(ranks.keySet()).equals(List.copyOf(that.ranks.keySet()));
	}
	
	@Override
	public int hashCode() {
		// Ignores order, which stays consistent with equals, since equal allocations always have
		// equal maps.
		return ranks.hashCode();
	}
	
	@Override
	public String toString() {
		return "SkillAllocation{" + encode() + "}";
	}
}
