package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.quest.QuestPlace;
import com.galvomex.fantasy.entity.FantasyBeast;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * A {@link QuestPlace} read from a live level: the block a quest is checked at, with its biome, dimension,
 * time and weather. Biome checks go through {@link #biomeIs}, so every caller matches biomes the same way.
 */
public final class LevelPlace implements QuestPlace {

    private final class_1937 level;
    private final class_2338 feet;
    /**
     * From a player, y is the exact height. From at, it is the block's y.
     */
    private final double y;
    private final Optional<Id> riding;

    private LevelPlace(class_1937 level, class_2338 feet, double y, Optional<Id> riding) {
        this.level = level;
        this.feet = feet;
        this.y = y;
        this.riding = riding;
    }

    /** The place {@code player} stands in, with the mount they ride if it is a fantasy beast. */
    public static LevelPlace of(class_1657 player) {
        // Only a FantasyBeast counts as ridden. Any other vehicle leaves riding empty.
        Optional<Id> riding = player.method_5854() instanceof FantasyBeast mount
                ? Optional.of(mount.mountType().id()) : Optional.empty();
        return new LevelPlace(player.method_73183(), player.method_24515(), player.method_23318(), riding);
    }

    /** A place at a block, with nothing ridden. */
    public static LevelPlace at(class_1937 level, class_2338 pos) {
        return new LevelPlace(level, pos, pos.method_10264(), Optional.empty());
    }

    /** The biome id at a position, if the biome has a key. */
    public static Optional<Id> biome(class_1937 level, class_2338 pos) {
        // A biome holder without a key gives no id.
        return level.method_23753(pos).method_40230().map(key -> Lookup.id(Levels.keyId(key)));
    }

    // Biome tag keys, made once per id.
    private static final Map<Id, class_6862<class_1959>> BIOME_TAGS = new ConcurrentHashMap<>();

    /** Whether the biome at a position matches an id or a tag. */
    public static boolean biomeIs(class_1937 level, class_2338 pos, IdRef biome) {
        return biomeIs(level.method_23753(pos), biome);
    }

    /**
     * Whether a biome holder matches a reference: by tag membership for a tag, otherwise by its id.
     */
    public static boolean biomeIs(class_6880<class_1959> holder, IdRef biome) {
        if (biome.tag()) {
            // The cache is a ConcurrentHashMap because QuestLeads.find calls this from its search
            // worker as well as from the server thread.
            return holder.method_40220(BIOME_TAGS.computeIfAbsent(biome.id(),
                    id -> class_6862.method_40092(class_7924.field_41236, Lookup.identifier(id))));
        }
        // A holder without a key never matches an id reference.
        return holder.method_40230().map(key -> Lookup.id(Levels.keyId(key)).equals(biome.id())).orElse(false);
    }

    @Override
    public boolean inBiome(List<IdRef> biomes) {
        // An empty list matches nothing.
        for (IdRef biome : biomes) {
            if (biomeIs(level, feet, biome)) return true;
        }
        return false;
    }

    @Override
    public Id dimension() {
        return Lookup.id(Levels.keyId(level.method_27983()));
    }

    @Override
    public long dayTime() {
        // floorMod keeps the time in 0..23999 even for a negative count. For example, 30000 gives
        // 6000 and -1000 gives 23000.
        return Math.floorMod(Levels.dayTime(level), 24000L);
    }

    @Override
    public boolean night() {
        return Levels.isNight(level);
    }

    @Override
    public int moonPhase() {
        return Levels.moonPhase(level);
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public boolean raining() {
        // raining and openSky both read the same neighbour of feet, so they agree on which block
        // is tested.
        return level.method_8520(feet.method_10084());
    }

    @Override
    public boolean thundering() {
        // Thunder counts only where raining() also holds at this place.
        return level.method_8546() && raining();
    }

    @Override
    public boolean openSky() {
        return level.method_8311(feet.method_10084());
    }

    @Override
    public Optional<Id> riding() {
        return riding;
    }
}
