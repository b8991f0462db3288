package com.galvomex.fantasy.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1928;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_5425;
import net.minecraft.class_5483;
import net.minecraft.class_5819;
import net.minecraft.class_6010;
import net.minecraft.class_6880;

/** Read-only access to biome spawn pools, flattened into plain records. */
public final class ChunkSpawnPools {

	private ChunkSpawnPools() {}

	/** One pool entry: the entity type, its weight and its group size. */
	public record Entry(class_1299<?> type, int weight, ToIntFunction<class_5819> groupSize) {
		public int count(class_5819 random) {
			return this.groupSize.applyAsInt(random);
		}
	}

	/** A flattened pool: its entries, spawn probability and total weight. */
	public record Pool(List<Entry> entries, float probability, int totalWeight) {}

	private static int groupSize(class_5483.class_1964 data, class_5819 random) {
		// The draw bound is the span plus one, so both ends are reachable: bounds 2 and 4 draw
		// below 3 and give 2, 3 or 4.
		return data.comp_3489() + random.method_43048((1 + data.comp_3490()) - data.comp_3489());
	}

	/** Whether the level's mob-spawning game rule allows spawning. */
	public static boolean spawnsMobs(class_5425 level) {
		return level.method_8410().method_64395()
				.method_76185(class_1928.field_19390);
	}

	/** The creature pool for a biome, with the biome's creature spawn probability. */
	public static Pool creatures(class_6880<class_1959> biome) {
		class_5483 spawns = biome.comp_349().method_30966();
		List<Entry> entries = new ArrayList<>();

		int weight = 0;
		for (class_6010<class_5483.class_1964> e
				: spawns.method_31004(class_1311.field_6294).method_34994()) {
			class_5483.class_1964 data = e.comp_2542();
			// count() draws a fresh group size on every call.
			entries.add(new Entry(data.comp_3488(), e.comp_2543(),
					r -> groupSize(data, r)));
			weight += e.comp_2543();
		}
		// Copied lists keep the record unmodifiable; totalWeight is the plain sum of the weights,
		// 0 for an empty pool.
		return new Pool(List.copyOf(entries), spawns.method_31002(), weight);
	}

	/** The pool of one spawn category in the biome at {@code pos}, with probability 0. */
	public static Pool mobs(class_5425 level, class_2338 pos, class_1311 category) {
		class_6880<class_1959> biome = level.method_23753(pos);
		// Probability is always 0 here; only creatures() carries the biome's probability.
		return pool(biome.comp_349().method_30966().method_31004(category).method_34994(), 0.0F);
	}

	private static Pool pool(List<class_6010<
			class_5483.class_1964>> wrapped, float probability) {
		List<Entry> out = new ArrayList<>(wrapped.size());

		int totalWeight = 0;
		for (class_6010<class_5483.class_1964> e : wrapped) {
			class_5483.class_1964 data = e.comp_2542();
			out.add(new Entry(data.comp_3488(), e.comp_2543(), r -> groupSize(data, r)));
			totalWeight += e.comp_2543();
		}
		return new Pool(List.copyOf(out), probability, totalWeight);
	}
}
