package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** A speaker a quest can name, with its moods, skin and portraits */
public record QuestSpeaker(Id id, boolean narrator, List<String> moods, boolean calls,
		Optional<Id> skin, Optional<Id> portraits) {

	/** The one schema there is */
	public static final int SCHEMA = 1;

	/** The mood that always has a portrait: the fallback for any mood a speaker lacks */
	public static final String NEUTRAL = "neutral";

	/** Most moods a speaker may list */
	public static final int MAX_MOODS = 16;

	public QuestSpeaker {
		Objects.requireNonNull(id, "id");
		moods = List.copyOf(moods);
		Objects.requireNonNull(skin, "skin");
		Objects.requireNonNull(portraits, "portraits");
		// portrait() falls back to neutral, so every speaker must have it. of() adds it when
		// missing.
		if (!moods.contains(NEUTRAL)) throw new IllegalArgumentException("a speaker's moods include " + NEUTRAL);
	}

	/** A speaker with the given moods; neutral is added first when missing */
	public static QuestSpeaker of(Id id, boolean narrator, String... moods) {
		java.util.List<String> all = new java.util.ArrayList<>(java.util.List.of(moods));
		// Neutral is inserted at position 0, ahead of the given moods.
		if (!all.contains(NEUTRAL)) all.add(0, NEUTRAL);
		return new QuestSpeaker(id, narrator, all, false, Optional.empty(), Optional.empty());
	}

	/** True when this speaker has the mood */
	public boolean hasMood(String mood) { return moods.contains(mood); }

	/** The skin texture; defaults to textures/entity/quest_npc/<path>.png */
	public Id skinTexture() {
		// For id fantasy:ranger the default is fantasy:textures/entity/quest_npc/ranger.png.
		return skin.orElseGet(() -> new Id(id.namespace(), "textures/entity/quest_npc/" + id.path() + ".png"));
	}

	/** The portrait for a mood: one png per mood in the portrait folder. A mood this speaker lacks falls back to neutral */
	public Id portrait(String mood) {
		Id folder = portraits.orElseGet(() -> new Id(id.namespace(), "textures/gui/portrait/" + id.path()));
		// A mood the speaker lacks maps to <folder>/neutral.png.
		return new Id(folder.namespace(), folder.path() + "/" + (hasMood(mood) ? mood : NEUTRAL) + ".png");
	}

	/** Reads one speaker file, named by the speaker's id */
	public static QuestSpeaker parse(Id id, JsonElement json) {
		JsonObjectReader r = JsonObjectReader.root(json, id.toString());
		// Any schema from 1 to 1000 is read, so the message below can name the one found. Only
		// SCHEMA is accepted.
		int schema = r.integer("schema", SCHEMA, 1, 1000);
		if (schema != SCHEMA) throw r.error("schema", "this version reads schema " + SCHEMA + ", not " + schema);
		if (id.toString().length() > 128)
			throw r.error(null, "the speaker's id is longer than 128 characters");

		boolean narrator = r.bool("narrator", false);
		// An absent list means only neutral. A present but empty list is rejected below.
		List<String> listed = r.has("moods") ? r.stringList("moods") : List.of(NEUTRAL);
		if (listed.isEmpty() || listed.size() > MAX_MOODS) throw r.error("moods", "lists 1 to " + MAX_MOODS + " moods");
		List<String> moods = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < listed.size(); i++) {
			String mood = listed.get(i);
			if (!mood.matches("[a-z0-9_]{1,24}"))
				throw r.error("moods[" + i + "]", "must be 1 to 24 of a-z 0-9 _");
			// A mood listed twice fails at its second position.
			if (!seen.add(mood)) throw r.error("moods[" + i + "]", "\"" + mood + "\" is listed twice");
			moods.add(mood);
		}
		if (!moods.contains(NEUTRAL)) throw r.error("moods", "must include \"" + NEUTRAL + "\" (the portrait shown for a mood it lacks)");

		boolean calls = r.bool("calls", false);
		Optional<Id> skin = r.optionalId("skin", id.namespace());
		Optional<Id> portraits = r.optionalId("portraits", id.namespace());
		// portrait() adds "/" itself, so a trailing slash would double it.
		portraits.filter(p -> p.path().endsWith("/")).ifPresent(p ->
				{ throw r.error("portraits", "names a folder without a slash at its end"); });
		r.finish();
		return new QuestSpeaker(id, narrator, moods, calls, skin, portraits);
	}
}
