package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;

import java.util.List;
import java.util.Optional;

/** The world around a player, narrowed to what a quest needs to check */
public interface QuestPlace {

	/** True under a biome matching one of these ids or tags */
	boolean inBiome(List<IdRef> biomes);

	/** The dimension they are in */
	Id dimension();

	/** The time of day */
	long dayTime();

	/** It is night */
	boolean night();

	/** The phase of the moon */
	int moonPhase();

	/** Their height */
	double y();

	/** It is raining */
	boolean raining();

	/** A thunderstorm is up */
	boolean thundering();

	/** They are under open sky */
	boolean openSky();

	/** The mount they ride, if any */
	Optional<Id> riding();
}
