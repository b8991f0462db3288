package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2802;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Finds ore blocks around a point and gives each one a colour, keeping {@link WorldQuery}'s results
 * in {@link BlockPos3} terms rather than block states.
 *
 * <p>A block counts as ore when it carries any of the ore tags watched here, which takes in a
 * modpack's {@code c:ores} and {@code forge:ores} along with the vanilla ones, or when it is one of
 * the two nether ores matched by block. Only loaded chunks are read, one chunk section at a time, and
 * a section that is all air or holds no ore state is skipped without looking at its blocks.
 */
public final class Ores {
    /**
     * Pairs one ore tag with the colour its blocks show as.
     */
    private record Kind(class_6862<class_2248> tag, int rgb) {}

    /**
     * Order matters: colour(state) returns the first tag that matches, so a block that has both a
     * vanilla ore tag and c:ores or forge:ores gets the vanilla colour. The last two entries share
     * one colour.
     */
    private static final List<Kind> KINDS = List.of(
            kind("minecraft", "diamond_ores", 0x5CF2E8),
            kind("minecraft", "emerald_ores", 0x3AE07A),
            kind("minecraft", "gold_ores", 0xFCD34A),
            kind("minecraft", "redstone_ores", 0xFF3030),
            kind("minecraft", "lapis_ores", 0x3A6AF0),
            kind("minecraft", "iron_ores", 0xE8C0A0),
            kind("minecraft", "copper_ores", 0xE07A4A),
            kind("minecraft", "coal_ores", 0x6A6A6A),
            kind("c", "ores", 0xC8B4FF),
            kind("forge", "ores", 0xC8B4FF));

    /** Colours of the two nether ores, which are matched by block rather than by tag. */
    private static final int QUARTZ_RGB = 0xF2EDE6;
    private static final int DEBRIS_RGB = 0x9A6A50;

    private Ores() {}

    private static Kind kind(String namespace, String path, int rgb) {
        return new Kind(class_6862.method_40092(class_7924.field_41254, Lookup.identifier(Id.of(namespace, path))), rgb);
    }

    /** The colour a state shows as, or {@code -1} when it is not an ore. */
    public static int colour(class_2680 state) {
        // Air answers -1 before any block or tag check is made.
        if (state.method_26215()) {
            return -1;
        }
        // The two nether ores are matched by block and checked before the tags.
        if (state.method_27852(class_2246.field_10213)) {
            return QUARTZ_RGB;
        }
        if (state.method_27852(class_2246.field_22109)) {
            return DEBRIS_RGB;
        }
        for (Kind kind : KINDS) {
            if (state.method_26164(kind.tag())) {
                return kind.rgb();
            }
        }
        return -1;
    }

    /**
     * {@link #colour} behind a cache keyed on the state object itself. A section holds the same few
     * block state instances over and over, so identity is the right and cheap key, and a table that
     * lives no longer than one {@link #find} call costs nothing to drop.
     */
    private static int colour(Map<class_2680, Integer> known, class_2680 state) {
        // A -1 result is cached as well, so a state that is not ore is also worked out only once
        // per call.
        Integer rgb = known.get(state);
        if (rgb == null) {
            rgb = colour(state);
            known.put(state, rgb);
        }
        return rgb;
    }

    /** The colour of the block at a position, or {@code -1} when its chunk is not loaded. */
    static int colourAt(class_1937 level, class_2338 pos) {
        return level.method_8477(pos) ? colour(level.method_8320(pos)) : -1;
    }

    /**
     * The ore blocks inside {@code radius} blocks of {@code centre}, nearest first, at most
     * {@code limit}, and only from the chunks actually loaded.
     */
    static List<WorldQuery.OreSighting> find(class_1937 level, class_2338 centre, int radius, int limit) {
        // The cache lives only for this call. Because it is keyed by identity, two distinct but
        // equal state objects are each worked out separately.
        Map<class_2680, Integer> known = new IdentityHashMap<>();
        // The section-wide test below uses this predicate, so it fills the same cache that the
        // block loop reads.
        Predicate<class_2680> ore = state -> colour(known, state) >= 0;
        // The box is a cube 2*radius+1 blocks wide. For example, radius 8 at x=100 gives x from 92
        // to 108. A negative radius leaves min above max, so nothing is scanned.
        int minX = centre.method_10263() - radius;
        int maxX = centre.method_10263() + radius;
        int minY = centre.method_10264() - radius;
        int maxY = centre.method_10264() + radius;
        int minZ = centre.method_10260() - radius;
        int maxZ = centre.method_10260() + radius;
        List<WorldQuery.OreSighting> found = new ArrayList<>();
        class_2802 chunks = level.method_8398();
        // Shifting right by 4 rounds toward negative infinity, so x=-1 falls in chunk -1, not
        // chunk 0. The same holds for sections below.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                class_2818 chunk = chunks.method_21730(chunkX, chunkZ);
                if (chunk == null) {
                    continue; // an unloaded chunk is not looked at and never loaded
                }
                class_2826[] sections = chunk.method_12006();
                // This clips the box to the chunk's 16 columns. Chunk 6 covers x 96 to 111, so
                // with minX 92 and maxX 108 the scan runs from 96 to 108.
                int x0 = Math.max(minX, chunkX << 4);
                int x1 = Math.min(maxX, (chunkX << 4) + 15);
                int z0 = Math.max(minZ, chunkZ << 4);
                int z1 = Math.min(maxZ, (chunkZ << 4) + 15);
                for (int sectionY = minY >> 4; sectionY <= maxY >> 4; sectionY++) {
                    int bottom = sectionY << 4;
                    if (level.method_31601(bottom)) {
                        continue;
                    }
                    int index = chunk.method_31602(bottom);
                    // The index is also bounds-checked, so a height with no slot in the section
                    // array is skipped instead of throwing.
                    class_2826 section = index >= 0 && index < sections.length ? sections[index] : null;
                    // The ore predicate is tried against the section as a whole first, so a
                    // section with no ore state costs no per-block reads.
                    if (section == null || section.method_38292() || !section.method_19523(ore)) {
                        continue; // a section without any ore state has nothing to look at
                    }
                    int y1 = Math.min(maxY, bottom + 15);
                    for (int y = Math.max(minY, bottom); y <= y1; y++) {
                        for (int x = x0; x <= x1; x++) {
                            for (int z = z0; z <= z1; z++) {
                                // Masking with 15 gives the coordinate inside the section, even
                                // for negative positions: -1 & 15 = 15.
                                int rgb = colour(known, section.method_12254(x & 15, y & 15, z & 15));
                                if (rgb >= 0) {
                                    found.add(new WorldQuery.OreSighting(new BlockPos3(x, y, z), rgb));
                                }
                            }
                        }
                    }
                }
            }
        }
        BlockPos3 from = new BlockPos3(centre.method_10263(), centre.method_10264(), centre.method_10260());
        // Equal distances are broken by y, then x, then z, so the order is fixed and the cut at
        // limit always keeps the same blocks.
        found.sort(
                Comparator.comparingLong((WorldQuery.OreSighting o) -> distanceSquared(from, o.pos()))
                        .thenComparingInt(o -> o.pos().y())
                        .thenComparingInt(o -> o.pos().x())
                        .thenComparingInt(o -> o.pos().z()));
        // The result is an unmodifiable copy, so it does not share storage with the working list.
        return List.copyOf(found.size() > limit ? found.subList(0, limit) : found);
    }

    /**
     * Long arithmetic keeps the squares from overflowing: a difference of 50000 squares to 2.5
     * billion, which is past the int range.
     */
    private static long distanceSquared(BlockPos3 a, BlockPos3 b) {
        long dx = a.x() - b.x();
        long dy = a.y() - b.y();
        long dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }
}
