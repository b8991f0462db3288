package com.galvomex.fantasy.revival;

import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_4844;

/**
 * The saved ledger of open lives, one record per mount, plus the tombstones
 * of closed lives.
 */
public final class SpiritRecords extends class_18 {
	/** The saved-data id of the ledger. */
	private static final String NAME = "fantasy_spirit_records";
	private static final String RECORDS = "Records";
	private static final String TOMBSTONES = "Tombstones";
	/**
	 * Keys in these sets are written by toTag. Load keeps every other key verbatim. A
	 * conditionally written key such as Spirit or Gone must be listed here. Otherwise a stale copy
	 * rides along in kept after the field is cleared.
	 */
	private static final java.util.Set<String> ROOT_KEYS = java.util.Set.of(RECORDS, TOMBSTONES, "DataVersion");
	private static final java.util.Set<String> ENTRY_KEYS = java.util.Set.of(
			"Mount", "Owner", "State", "Deadline", "DownedAt", "Fell", "Spot", "Placed",
			"Spirit", "BodyLeft", "Delivered", "Life", "Memory", "Save", "Since", "Type", "Name");
	private static final java.util.Set<String> TOMB_KEYS = java.util.Set.of("Mount", "Life", "Time", "Gone");

	/** The conversion steps of the saved format; the only step is the identity. */
	public static final SaveVersion.Steps<class_2487> SAVE_STEPS = new SaveVersion.Steps<class_2487>(1)
			.step(tag -> tag);

	private static final class_10741<SpiritRecords> TYPE = new class_10741<>(
			NAME, SpiritRecords::new,
			class_2487.field_25128.xmap(SpiritRecords::load, SpiritRecords::toTag), null);

	/** The two phases an open life can be in. */
	public enum State {
		DOWNED, SPIRIT
	}

	/** A dimension plus coordinates; an empty dimension means unknown. */
	public record Place(String dimension, double x, double y, double z) {
		public static final Place NOWHERE = new Place("", 0.0, 0.0, 0.0);

		public boolean known() {
			return !dimension.isEmpty();
		}

		public Place withDimension(String other) {
			return new Place(other, x, y, z);
		}
	}

	/** One open life. */
	public static final class Entry {
		final java.util.UUID mount;
		/**
		 * A freshly opened Entry has null owner, state, fell and save. Set owner, fell and save
		 * before of() or a save runs, or they fail on null.
		 */
		java.util.UUID owner;
		State state;
		long deadline;
		long downedAt;
		Place fell;
		Place spot = Place.NOWHERE;
		boolean placed;
		java.util.UUID spirit;
		boolean bodyLeft;
		boolean delivered;
		int life;
		int memory;
		class_2487 save;
		long since;
		String type;
		String name;
		/** Unknown entry fields, carried verbatim across a load and save. */
		class_2487 kept = new class_2487();

		Entry(java.util.UUID mount) {
			this.mount = mount;
		}

		public java.util.UUID mount() {
			return mount;
		}

		public java.util.UUID owner() {
			return owner;
		}

		public State state() {
			return state;
		}

		public long deadline() {
			return deadline;
		}

		public long downedAt() {
			return downedAt;
		}

		public Place fell() {
			return fell;
		}

		public Place spot() {
			return spot;
		}

		public boolean placed() {
			return placed;
		}

		public java.util.Optional<java.util.UUID> spirit() {
			return java.util.Optional.ofNullable(spirit);
		}

		public boolean delivered() {
			return delivered;
		}

		public int life() {
			return life;
		}

		public int memory() {
			return memory;
		}

		public String type() {
			return type;
		}

		public String name() {
			return name;
		}

		public class_2487 save() {
			// A copy, so callers cannot change the stored save.
			return save.method_10553();
		}

		/** The spirit's spot while in spirit form and known, else where it fell. */
		public Place where() {
			return state == State.SPIRIT && spot.known() ? spot : fell;
		}
	}

	/** The record kept after a life is closed, with any unknown fields carried verbatim. */
	public record Tombstone(int life, long time, boolean gone, class_2487 kept) {
	}

	/**
	 * Insertion order keeps the saved order and the order returned by of() stable.
	 */
	private final Map<java.util.UUID, Entry> entries = new LinkedHashMap<>();
	private final Map<java.util.UUID, Tombstone> tombstones = new LinkedHashMap<>();
	/** Unknown top-level keys, carried verbatim to the next write. */
	private class_2487 keptRoot = new class_2487();

	public static SpiritRecords get(net.minecraft.server.MinecraftServer server) {
		return server.method_30002().method_17983().method_17924(TYPE);
	}

	public java.util.Optional<Entry> find(java.util.UUID mount) {
		return java.util.Optional.ofNullable(entries.get(mount));
	}

	/** Every open life, as a read-only view. */
	public java.util.Collection<Entry> all() {
		// A live view: it reflects later opens and closes.
		return java.util.Collections.unmodifiableCollection(entries.values());
	}

	public List<Entry> of(java.util.UUID owner) {
		List<Entry> out = new ArrayList<>();
		for (Entry entry : entries.values()) {
			if (entry.owner.equals(owner)) {
				out.add(entry);
			}
		}
		return out;
	}

	/** Opens a record for the mount, or returns the one already open. */
	Entry open(java.util.UUID mount) {
		// An existing record is returned unchanged, not reset. The ledger is marked dirty even
		// then.
		Entry entry = entries.computeIfAbsent(mount, Entry::new);
		method_80();
		return entry;
	}

	/** Marks the ledger dirty after changes to an entry. */
	void changed() {
		method_80();
	}

	/**
	 * Ends the mount's open life, optionally leaving a tombstone.
	 *
	 * @param tombLife the life recorded on the tombstone.
	 */
	void close(java.util.UUID mount, int tombLife, long now, boolean tomb, boolean gone) {
		entries.remove(mount);
		if (tomb) {
			// Replaces any earlier tombstone for the mount, dropping that tombstone's unknown
			// fields.
			tombstones.put(mount, new Tombstone(tombLife, now, gone, new class_2487()));
		}
		method_80();
	}

	/** The mount's tombstone, if one is kept. */
	public java.util.Optional<Tombstone> tombstone(java.util.UUID mount) {
		return java.util.Optional.ofNullable(tombstones.get(mount));
	}

	/** Removes the mount's tombstone. */
	void bury(java.util.UUID mount) {
		if (tombstones.remove(mount) != null) {
			method_80();
		}
	}

	/** Drops the tombstones of lives that ended before {@code time}. */
	void forgetTombstonesBefore(long time) {
		// Strictly before: a tombstone whose time equals the given time is kept.
		if (tombstones.values().removeIf(stone -> stone.time() < time)) {
			method_80();
		}
	}

	/** Moves a tombstone's time back by the given ticks, for tests. */
	void ageTombstoneForTests(java.util.UUID mount, long ticks) {
		// Does not mark the ledger dirty.
		tombstones.computeIfPresent(mount, (id, tomb) -> new Tombstone(
				tomb.life(), tomb.time() - ticks, tomb.gone(), tomb.kept()));
	}

	/** Writes the ledger to a tag and reads it back, for tests. */
	public static SpiritRecords roundTripForTests(SpiritRecords records) {
		return load(records.toTag());
	}

	/** The ledger as a tag, for tests. */
	public class_2487 tagForTests() {
		return toTag();
	}

	/** Loads a ledger from a tag, for tests. */
	public static SpiritRecords loadForTests(class_2487 tag) {
		return load(tag);
	}

	/**
	 * Reads the ledger, skipping damaged entries (bad uuid, missing save)
	 * without losing their siblings.
	 */
	private static SpiritRecords load(class_2487 saved) {
		// The tag is brought up to date before any key is read.
		class_2487 tag = SaveSteps.upToDate(saved, SAVE_STEPS, "spirit records");
		SpiritRecords data = new SpiritRecords();
		data.keptRoot = Preserved.unknown(tag, ROOT_KEYS);
		if (tag.method_10580(RECORDS) instanceof net.minecraft.class_2499 list) {
			for (net.minecraft.class_2520 element : list) {
				if (element instanceof class_2487 entry) {
					// If two records name the same mount, the later one wins.
					readEntry(entry).ifPresent(e -> data.entries.put(e.mount, e));
				}
			}
		}
		if (tag.method_10580(TOMBSTONES) instanceof net.minecraft.class_2499 tombList) {
			for (net.minecraft.class_2520 element : tombList) {
				if (element instanceof class_2487 stone) {
					// A tombstone without a valid Mount is dropped. A missing Life or Time reads
					// as 0.
					uuid(stone, "Mount").ifPresent(mount -> data.tombstones.put(mount, new Tombstone(
							(int) number(stone, "Life"), (long) number(stone, "Time"),
							number(stone, "Gone") != 0.0, Preserved.unknown(stone, TOMB_KEYS))));
				}
			}
		}
		return data;
	}

	private static java.util.Optional<Entry> readEntry(class_2487 tag) {
		java.util.Optional<java.util.UUID> mount = uuid(tag, "Mount");
		java.util.Optional<java.util.UUID> owner = uuid(tag, "Owner");
		// Mount, Owner and a compound Save are required. Anything else that is missing falls back
		// to a default.
		if (mount.isEmpty() || owner.isEmpty() || !(tag.method_10580("Save") instanceof class_2487 save)) {
			return java.util.Optional.empty();
		}
		Entry entry = new Entry(mount.get());
		entry.owner = owner.get();
		// Any value other than "spirit", including a missing one, reads as DOWNED.
		entry.state = "spirit".equals(string(tag, "State")) ? State.SPIRIT : State.DOWNED;
		// Longs pass through a double here, so values above 2^53 lose precision: 9007199254740993
		// reads back as 9007199254740992.
		entry.deadline = (long) number(tag, "Deadline");
		entry.downedAt = (long) number(tag, "DownedAt");
		entry.fell = place(tag, "Fell");
		entry.spot = place(tag, "Spot");
		entry.placed = number(tag, "Placed") != 0.0;
		entry.spirit = uuid(tag, "Spirit").orElse(null);
		entry.bodyLeft = number(tag, "BodyLeft") != 0.0;
		entry.delivered = number(tag, "Delivered") != 0.0;
		entry.life = (int) number(tag, "Life");
		entry.memory = (int) number(tag, "Memory");
		entry.save = save.method_10553();
		entry.since = (long) number(tag, "Since");
		entry.type = string(tag, "Type");
		entry.name = string(tag, "Name");
		entry.kept = Preserved.unknown(tag, ENTRY_KEYS);
		return java.util.Optional.of(entry);
	}

	private class_2487 toTag() {
		net.minecraft.class_2499 list = new net.minecraft.class_2499();
		for (Entry e : entries.values()) {
			// Starts from the kept fields so unknown keys survive; the known keys then overwrite
			// their values.
			class_2487 tag = e.kept.method_10553();
			tag.method_10539("Mount", class_4844.method_26275(e.mount));
			tag.method_10539("Owner", class_4844.method_26275(e.owner));
			tag.method_10582("State", e.state == State.SPIRIT ? "spirit" : "downed");
			tag.method_10544("Deadline", e.deadline);
			tag.method_10544("DownedAt", e.downedAt);
			putPlace(tag, "Fell", e.fell);
			putPlace(tag, "Spot", e.spot);
			tag.method_10556("Placed", e.placed);
			// Omitted when null; load reads a missing Spirit back as null.
			if (e.spirit != null) {
				tag.method_10539("Spirit", class_4844.method_26275(e.spirit));
			}
			tag.method_10556("BodyLeft", e.bodyLeft);
			tag.method_10556("Delivered", e.delivered);
			tag.method_10569("Life", e.life);
			tag.method_10569("Memory", e.memory);
			tag.method_10566("Save", e.save.method_10553());
			tag.method_10544("Since", e.since);
			// A null type or name is written as an empty string, so it loads back as "" rather
			// than null.
			tag.method_10582("Type", e.type == null ? "" : e.type);
			tag.method_10582("Name", e.name == null ? "" : e.name);
			list.add(tag);
		}
		net.minecraft.class_2499 stones = new net.minecraft.class_2499();
		tombstones.forEach((mount, tomb) -> {
			class_2487 stone = tomb.kept().method_10553();
			stone.method_10539("Mount", class_4844.method_26275(mount));
			stone.method_10569("Life", tomb.life());
			stone.method_10544("Time", tomb.time());
			// Written only when true; load reads a missing Gone as false.
			if (tomb.gone()) {
				stone.method_10556("Gone", true);
			}
			stones.add(stone);
		});
		class_2487 root = keptRoot.method_10553();
		root.method_10566(RECORDS, list);
		root.method_10566(TOMBSTONES, stones);
		root.method_10569("DataVersion", 2);
		return root;
	}

	private static void putPlace(class_2487 tag, String key, Place place) {
		class_2487 p = new class_2487();
		p.method_10582("Dimension", place.dimension());
		p.method_10549("X", place.x());
		p.method_10549("Y", place.y());
		p.method_10549("Z", place.z());
		tag.method_10566(key, p);
	}

	private static Place place(class_2487 tag, String key) {
		// A missing or non-compound place reads as NOWHERE; missing fields inside one read as ""
		// and 0.
		if (tag.method_10580(key) instanceof class_2487 p) {
			return new Place(string(p, "Dimension"), number(p, "X"), number(p, "Y"), number(p, "Z"));
		}
		return Place.NOWHERE;
	}

	private static java.util.Optional<java.util.UUID> uuid(class_2487 tag, String key) {
		// Only an int array of exactly four ints counts as a uuid.
		return tag.method_10580(key) instanceof class_2495 ints && ints.method_10588().length == 4
				? java.util.Optional.of(class_4844.method_26276(ints.method_10588()))
				: java.util.Optional.empty();
	}

	private static String string(class_2487 tag, String key) {
		return tag.method_10580(key) instanceof net.minecraft.class_2519 value ? Nbt.stringValue(value) : "";
	}

	private static double number(class_2487 tag, String key) {
		// Accepts any numeric tag type; a missing or non-numeric key reads as 0.
		return tag.method_10580(key) instanceof net.minecraft.class_2514 value ? Nbt.doubleValue(value) : 0.0;
	}
}
