package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** One thing a player must do within a quest stage */
public record QuestObjective(String id, ObjectiveType type, int count, QuestWhere where,
		QuestWhere.MountRef mount, List<String> habits, List<IdRef> entities, List<IdRef> items,
		Optional<Id> npc, List<Guard> guards, Optional<Boss> boss, boolean hidden, int hintAfter) {

	/** Largest count an objective may ask for */
	public static final int MAX_COUNT = 100_000;
	/** Longest list of habits, entities or items */
	public static final int MAX_LIST = 32;
	/** Most guards one objective may station */
	public static final int MAX_GUARDS = 12;
	/** Longest delay before a hidden objective's hint appears: a day */
	public static final int MAX_HINT_SECONDS = 86_400;
	/** Highest level a LEVEL objective may wait for */
	public static final int MAX_LEVEL = 100;
	/** Equipment slots: the four worn slots and two hands */
	public enum Slot { HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND }

	/** A group of the same creature guarding a rescue */
	public record Guard(Id entity, int count, Map<Slot, Id> equipment) {
		/**
		 * Equipment is copied, so later edits to the caller's map never reach this guard. Each
		 * group alone holds 1 to MAX_GUARDS creatures; the total across groups is checked in
		 * read().
		 */
		public Guard {
			Objects.requireNonNull(entity, "entity");
			equipment = Map.copyOf(equipment);
			if (count < 1 || count > MAX_GUARDS) {
				throw new IllegalArgumentException("a guard group holds 1 to " + MAX_GUARDS);
			}
		}
	}

	/** Colour of a boss's health bar */
	public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

	/** The creature a BOSS objective is met by killing */
	public record Boss(Id entity, Id name, double health, Optional<Double> damage,
			double armor, double speed, Map<Slot, Id> equipment, BarColor color) {
		public Boss {
			Objects.requireNonNull(entity, "entity");
			Objects.requireNonNull(name, "name");
			Objects.requireNonNull(damage, "damage");
			equipment = Map.copyOf(equipment);
			Objects.requireNonNull(color, "color");
		}
	}

	/**
	 * Lists are copied, so callers cannot change them afterwards. count must be at least 1 even
	 * for kinds that never read it, so read() starts it at 1.
	 */
	public QuestObjective {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(where, "where");
		Objects.requireNonNull(mount, "mount");
		habits = List.copyOf(habits);
		entities = List.copyOf(entities);
		items = List.copyOf(items);
		Objects.requireNonNull(npc, "npc");
		guards = List.copyOf(guards);
		Objects.requireNonNull(boss, "boss");
		if (count < 1) throw new IllegalArgumentException("count must be at least 1");
	}

	/** How many it takes; objectives of other kinds are done at once */
	public int goal() { return type.counted() ? count : 1; }

	/** The level a LEVEL objective waits for; 0 for other kinds */
	public int level() { return type == ObjectiveType.LEVEL ? count : 0; }

	/** True when this objective places an encounter in the world */
	public boolean placesEncounter() { return type.placesEncounter(this); }

	/** Total creatures across all guard groups */
	public int guardCount() {
		// Sums the group sizes: groups of 3 and 4 give 7. read() keeps this within MAX_GUARDS.
		int n = 0;
		for (Guard g : guards) n += g.count();
		return n;
	}

	/** Reads one objective; objectives that place an encounter default to the quest biomes */
	static QuestObjective read(JsonObjectReader r) {
		String id = QuestDefinition.readName(r, "id");
		ObjectiveType type = r.enumValue("type", ObjectiveType.class, null);
		if (type == null) throw r.error("type", "is required (" + names(ObjectiveType.values()) + ")");

		// && binds tighter than ||, so DELIVER counts here only when an npc is given. These kinds
		// default to the quest biomes; the rest default to anywhere.
		boolean beyond = type == ObjectiveType.RESCUE || type == ObjectiveType.BOSS
				|| type == ObjectiveType.DELIVER && r.has("npc")
				|| type == ObjectiveType.VISIT;
		QuestWhere where = r.optionalObject("where")
				.map(w -> QuestWhere.read(w, beyond ? QuestWhere.Biomes.QUEST : QuestWhere.Biomes.ANY))
				.orElse(beyond ? QuestWhere.QUEST_BIOMES : QuestWhere.ANYWHERE);

		// Defaults for every kind: each case below overrides only the fields it uses.
		int count = 1;
		QuestWhere.MountRef mount = QuestWhere.MountRef.GIVER;
		List<String> habits = List.of();
		List<IdRef> entities = List.of();
		List<IdRef> items = List.of();
		Optional<Id> npc = Optional.empty();
		List<Guard> guards = List.of();
		Optional<Boss> boss = Optional.empty();

		switch (type) {
			case DISCOVER, TAME -> mount = QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER);
			case WITNESS -> {
				mount = QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER);
				habits = r.stringList("habits");
				// The length is checked before each name is matched, so an over-long list fails on
				// its size first.
				checkList(r, "habits", habits.size());
				for (int i = 0; i < habits.size(); i++) if (!habits.get(i).matches("[a-z0-9_]{1,32}"))
					throw r.error("habits[" + i + "]", "must be a wild behaviour's name (a-z 0-9 _)");
			}
			case RIDE -> {
				mount = QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER);
				count = r.integer("count", 1, 1, MAX_COUNT);
			}
			case LEVEL -> {
				mount = QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER);
				// A LEVEL objective keeps its target level in count; level() reads it back from
				// there.
				count = r.integer("level", 1, 1, MAX_LEVEL);
			}
			case KILL -> {
				entities = readRefs(r, "entities");
				count = r.integer("count", 1, 1, MAX_COUNT);
			}
			case COLLECT -> {
				items = readRefs(r, "items");
				count = r.integer("count", 1, 1, MAX_COUNT);
			}
			case DELIVER -> {
				// without an npc the items are handed in as carried
				items = readRefs(r, "items");
				count = r.integer("count", 1, 1, MAX_COUNT);
				npc = r.optionalId("npc", "fantasy");
			}
			case RESCUE -> {
				npc = Optional.of(r.id("npc", "fantasy"));
				guards = r.objectList("guards", QuestObjective::readGuard);
				// Each group passed readGuard's own 1 to MAX_GUARDS check. Two groups of 7 make 14
				// and fail here.
				int size = 0;
				for (Guard g : guards) size += g.count();
				// all guard groups together must stay within MAX_GUARDS
				if (size > MAX_GUARDS) throw r.error("guards", "place " + size + " creatures; at most " + MAX_GUARDS);
			}
			case BOSS -> boss = Optional.of(readBoss(r.object("boss")));
			// This relies on where being read before the switch.
			case VISIT -> {
				// a visit anywhere would be done the moment it begins
				if (where.anywhere()) throw r.error("where", "must say where to go (a visit anywhere is done at once)");
			}
			default -> { }
		}

		boolean hidden = r.bool("hidden", false);
		// A value above 0 is allowed only on a hidden objective. 0 means no hint.
		int hintAfter = r.integer("hint_after", 0, 0, MAX_HINT_SECONDS);
		if (hintAfter > 0 && !hidden) throw r.error("hint_after", "only a hidden objective (a riddle) has a hint");
		return new QuestObjective(id, type, count, where, mount, habits,
				entities, items, npc, guards, boss, hidden, hintAfter);
	}

	private static List<IdRef> readRefs(JsonObjectReader r, String key) {
		List<String> texts = r.stringList(key);
		// An empty or absent list fails here, before the length check.
		if (texts.isEmpty()) throw r.error(key, "is required: one or more ids or #tags");
		checkList(r, key, texts.size());
		List<IdRef> refs = new ArrayList<>();
		for (int i = 0; i < texts.size(); i++) {
			// A parse failure is reported at its position, e.g. "items[2]".
			try { refs.add(IdRef.parse(texts.get(i))); }
			catch (IllegalArgumentException e) { throw r.error(key + "[" + i + "]", e.getMessage()); }
		}
		return refs;
	}

	private static void checkList(JsonObjectReader r, String key, int size) {
		if (size > MAX_LIST) throw r.error(key, "lists more than " + MAX_LIST);
	}

	private static Guard readGuard(JsonObjectReader r) {
		Id entity = r.id("entity", "minecraft");
		int count = r.integer("count", 1, 1, MAX_GUARDS);
		Map<Slot, Id> equipment = readEquipment(r);
		return new Guard(entity, count, equipment);
	}

	private static Boss readBoss(JsonObjectReader r) {
		Id entity = r.id("entity", "minecraft");
		Id name = r.id("name", "fantasy");
		double health = r.number("health", 40, 1, 1024);
		// damage is only set when the file gives one
		Optional<Double> damage = r.has("damage")
				? Optional.of(r.number("damage", 0, 0, 100)) : Optional.empty();
		r.ignore("damage");
		double armor = r.number("armor", 0, 0, 30);
		double speed = r.number("speed", 1, 0.2, 3);
		Map<Slot, Id> equipment = readEquipment(r);
		BarColor color = r.enumValue("bar", BarColor.class, BarColor.RED);
		r.finish();
		return new Boss(entity, name, health, damage, armor, speed, equipment, color);
	}

	private static Map<Slot, Id> readEquipment(JsonObjectReader r) {
		Map<Slot, Id> equipment = new LinkedHashMap<>();
		r.optionalObject("equipment").ifPresent(e -> {
			// Slot keys are the lowercase enum names, e.g. "mainhand". Locale.ROOT keeps the
			// lowercasing independent of the default locale.
			for (Slot slot : Slot.values()) e.optionalId(slot.name().toLowerCase(Locale.ROOT), "minecraft")
					.ifPresent(item -> equipment.put(slot, item));
			e.finish();
		});
		return equipment;
	}

	/**
	 * Lowercase names joined for the error text, e.g. "kill, collect".
	 */
	private static String names(Enum<?>[] values) {
		List<String> names = new ArrayList<>();
		for (Enum<?> v : values) names.add(v.name().toLowerCase(Locale.ROOT));
		return String.join(", ", names);
	}
}
