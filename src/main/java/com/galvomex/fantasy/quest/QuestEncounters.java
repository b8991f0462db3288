package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.QuestMobs;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.quest.ObjectiveType;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.entity.PlayerHarm;
import com.galvomex.fantasy.entity.QuestNpc;
import com.galvomex.fantasy.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_6025;
import net.minecraft.class_7923;
import net.minecraft.class_8046;
import net.minecraft.server.MinecraftServer;

/**
 * Quest encounters that stand in the world: the captive and its guards of a {@code RESCUE}, the
 * recipient of a {@code DELIVER} and the foe of a {@code BOSS}.
 *
 * <p>Everything spawned is bound to the player whose quest placed it: tagged with owner and quest,
 * kept from targeting other players, and removed when it is no longer needed.
 */
public final class QuestEncounters {

    /** Marks an entity as something a quest placed. */
    public static final String TAG = "fantasy_quest";

    /**
     * Prefix of the tag holding the owning player's UUID.
     */
    private static final String OWNER_TAG = "fantasy_quest_owner=";

    /** Which quest it stands for. */
    private static final String QUEST_TAG = "fantasy_quest_id=";

    /** A quest's boss. */
    private static final String BOSS_TAG = "fantasy_quest_boss";

    /** A mob called in by a quest creature, tagged with the player it is kept to. */
    private static final String SUMMON_TAG = "fantasy_quest_summon_of=";

    /** How far from the player a site is placed. */
    static final int SITE_MIN = 20, SITE_MAX = 44;

    /** How close the player must be to a site for a missing foe to be put back. */
    static final double WATCH_RANGE = 48.0;

    /** Lookups that must come up empty before the foe is given up for lost. */
    static final int MISSING_PASSES = 3;

    /** How close a player must be to a boss to see its bar. */
    static final double BAR_RANGE = 48.0;

    /** How close other players may stand to a site, and how far apart the sites of different players stay. */
    static final double OTHERS_RANGE = 20.0, SITES_APART = 32.0;

    /** Translation key for a boss named after its player. */
    static final String FOE_OF = "fantasy.quest.foe_of";

    /** How many foes of a log may be revealed at one time. */
    public static final int MAX_REVEALED = 52;

    /** Boss bars, keyed by the boss's entity id. */
    private static final Map<UUID, Bar> BARS = new HashMap<>();

    /** Consecutive empty lookups of a site's foe, per player and quest. */
    private static final Map<String, Integer> MISSING =
            new HashMap<>();

    /** Brain-driven quest mobs, whose targets are checked on every pass, with the level they stand in. */
    private static final Map<UUID, class_3218> BRAINS = new HashMap<>();
    /** Entity types already warned about as brain-driven. */
    private static final Set<String> BRAIN_WARNED = new HashSet<>();
    /** Passes a bar stays hidden while its boss changes dimension. */
    private static final int TRANSIT_PASSES = 60;

    /** How far below the surface a player counts as underground. */
    static final int UNDERGROUND = 8;

    /**
     * A boss bar with the boss it follows, the level it is shown in, and the player whose quest
     * placed the boss.
     */
    private static final class Bar {

        final class_3213 event;
        final class_1309 foe;
        final class_3218 level;
        final Optional<UUID> owner;
        /// The boss's own name, without its player's.
        final class_2561 name;
        /// Players who have hit it, so they see its bar.
        final java.util.Set<UUID> strikers = new java.util.HashSet<>();
        /// Whether the boss currently carries its player's name.
        boolean named;
        /// Passes spent waiting for the boss to arrive in another dimension.
        int inTransit;

        Bar(class_3213 event, class_1309 foe, class_3218 level, Optional<UUID> owner,
            class_2561 name) {
            this.event = event;
            this.foe = foe;
            this.level = level;
            this.owner = owner;
            this.name = name;
        }

        /** The same bar for the boss after a dimension change, keeping who has hit it. */
        Bar movedTo(class_1309 foe, class_3218 level) {
            // inTransit is not copied, so the moved bar starts waiting from zero.
            Bar moved = new Bar(event, foe, level, owner, name);
            moved.strikers.addAll(strikers);
            moved.named = named;
            return moved;
        }
    }

    private QuestEncounters() {
    }

    /**
     * Places an encounter's site once the player is where the objective wants it, and puts its
     * creatures back when they have gone missing. With encounters off, or a boss on peaceful, the
     * objective (other than a delivery) is met on arriving at the place instead.
     */
    static void tick(class_3222 player, QuestLog log, QuestDefinition quest,
                     QuestProgress progress, QuestStage stage, LevelPlace place) {
        // Only a stage's first encounter objective is handled.
        int index = encounterIndex(stage);
        if (index < 0) {
            return;
        }
        QuestObjective objective = stage.objectives().get(index);
        if (stage.encounterDone(progress.counts())) {
            return;
        }
        /// A boss can't stand on peaceful.
        boolean foeCantStand = objective.type() == ObjectiveType.BOSS
                && player.method_51469().method_8407() == class_1267.field_5801;
        if (QuestService.encountersEnabled() && !foeCantStand) {
            if (!(player.method_51469() instanceof class_3218 level)) {
                return;
            }
            Id dimension = Lookup.id(Levels.keyId(level.method_27983()));
            Optional<QuestSite> anchored = progress.site();
            if (anchored.isEmpty()) {
                if (!objective.where().test(place, quest)) {
                    return;
                }
                Optional<class_2338> found =
                        findSpot(level, player, quest, objective, player.method_59922());
                if (found.isEmpty()) {
                    return;
                }
                // The site is recorded before spawning, and spawn then lists the created creatures
                // on the progress.
                progress.site(new QuestSite(dimension, found.get().method_10263(),
                        found.get().method_10264(), found.get().method_10260()));
                spawn(level, player, quest, progress, objective, found.get(), -1);
                QuestService.store(player).changed();
                QuestService.markDirty(player);
                return;
            }
            QuestSite site = anchored.get();
            class_2338 spot = new class_2338(site.x(), site.y(), site.z());
            /// Only a player near the loaded site can tell whether its foe is missing.
            if (!site.dimension().equals(dimension)
                    || player.method_5649(spot.method_10263() + 0.5, spot.method_10264(),
                    spot.method_10260() + 0.5) > WATCH_RANGE * WATCH_RANGE) {
                return;
            }
            // An entity in an unloaded chunk can't be found, so without this check an unloaded
            // site would be counted as missing.
            if (!level.method_22340(spot)) {
                return;
            }
            // The key is the player's UUID, a slash and the quest id. onLogout removes entries by
            // that same UUID-and-slash prefix.
            String sighting = player.method_5667() + "/" + quest.id();
            net.minecraft.class_1297 foe = progress.spawned().isEmpty() ? null
                    : level.method_66347(progress.spawned().get(0));
            // Any sighting of the first creature alive resets the run of empty lookups.
            if (foe != null && foe.method_5805()) {
                MISSING.remove(sighting);
                return;
            }
            // merge returns the count after this pass is added. With MISSING_PASSES at 3, the
            // first two empty lookups in a row wait and the third puts the creatures back. When
            // the list is empty there is nothing to wait for, so they come back at once.
            int before = MISSING.merge(sighting, 1, Integer::sum);
            if (before < MISSING_PASSES && !progress.spawned().isEmpty()) {
                return;
            }
            // The count is not reset here, so the site is refilled on the first pass after the
            // other players leave.
            if (!clearOfOthers(level, player, spot)) {
                return;
            }
            MISSING.remove(sighting);
            /// A respawn brings back only the guards still listed.
            int guards = progress.spawned().isEmpty() ? -1 : progress.spawned().size() - 1;
            // clearSite is called during the release, so the revealed flag is read first and set
            // again afterwards. A site that was revealed stays revealed once it is put back.
            boolean shown = progress.revealed();
            release(level.method_8503(), progress.clearSite());
            // The site is anchored again at the same spot after clearing, so the creatures return
            // where they stood.
            progress.site(site);
            if (shown) {
                progress.reveal();
            }
            spawn(level, player, quest, progress, objective, spot, guards);
            QuestService.store(player).changed();
            QuestService.markDirty(player);
            return;
        }
        // A delivery is never met by arriving, only by its recipient.
        if (objective.type() == ObjectiveType.DELIVER) {
            return;
        }
        if (objective.where().test(place, quest)) {
            QuestService.set(player, log, quest, index, objective.goal());
        }
    }

    /** Places the current stage's encounter at the given spot, replacing any site it had. */
    public static boolean placeAt(class_3222 player, QuestDefinition quest, class_2338 spot) {
        QuestLog log = QuestService.store(player).log(player.method_5667());
        Optional<QuestProgress> progress = log.progress(quest.id());
        if (progress.isEmpty() || !(player.method_51469() instanceof class_3218 level)) {
            return false;
        }
        // The stage index is clamped to the last stage. With 3 stages and a stored stage of 5,
        // stage 2 is used.
        QuestStage stage = quest.stage(Math.min(progress.get().stage(), quest.stages().size() - 1));
        int index = encounterIndex(stage);
        if (index < 0) {
            return false;
        }
        // The old site's creatures are removed before the new site is anchored and filled.
        release(level.method_8503(), progress.get().clearSite());
        progress.get().site(new QuestSite(Lookup.id(Levels.keyId(level.method_27983())),
                spot.method_10263(), spot.method_10264(), spot.method_10260()));
        spawn(level, player, quest, progress.get(), stage.objectives().get(index), spot, -1);
        QuestService.store(player).changed();
        return true;
    }

    /** Whether this creature has a boss bar. */
    public static boolean hasBossBar(UUID entity) {
        return BARS.containsKey(entity);
    }

    /** The level a creature's bar belongs to, when it has one. */
    public static Optional<class_3218> bossBarLevel(UUID entity) {
        return Optional.ofNullable(BARS.get(entity)).map(bar -> bar.level);
    }

    /** Whether the boss currently carries its player's name. */
    public static boolean namedForItsPlayer(UUID entity) {
        Bar bar = BARS.get(entity);
        return bar != null && bar.named;
    }

    /** Whether the bar over this boss is shown to this player. */
    public static boolean barShownTo(UUID entity, class_3222 player) {
        Bar bar = BARS.get(entity);
        return bar != null && bar.event.method_14092().contains(player);
    }

    static int encounterIndex(QuestStage stage) {
        java.util.List<Integer> found = stage.encounterIndexes();
        // Only the first encounter of a stage counts. -1 means the stage has none.
        return found.isEmpty() ? -1 : found.get(0);
    }

    /**
     * Tries random spots in a ring around the player for a site: in the objective's biomes, clear of
     * other players, apart from their sites and where the player may build. Surface spots are tried
     * first unless the player is underground.
     */
    static Optional<class_2338> findSpot(class_3218 level, class_3222 player, QuestDefinition quest,
                                         QuestObjective objective, class_5819 rng) {
        List<IdRef> required = objective.where().biomeList(quest);
        List<class_2338> occupied = null;
        int local = (int) Math.floor(player.method_23318());
        /// Without a surface to measure against, the player counts as underground.
        boolean underground = surface(level, player.method_31477(), player.method_31479())
                .map(top -> local < top - UNDERGROUND).orElse(true);
        // There are 16 tries, each at a random angle and a distance from 20 to 44 blocks. The
        // first candidate to pass every check wins.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = rng.method_43058() * Math.PI * 2;
            double distance = SITE_MIN + rng.method_43058() * (SITE_MAX - SITE_MIN);
            int x = (int) Math.floor(player.method_23317() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.method_23321() + Math.sin(angle) * distance);
            // Underground players get the cave spot tried before the surface.
            for (class_2338 spot : footings(level, x, z, local, !underground)) {
                if (!required.isEmpty() && !LevelPlace.at(level, spot).inBiome(required)) {
                    continue;
                }
                if (!clearOfOthers(level, player, spot)) {
                    continue;
                }
                // Other players' sites are gathered lazily and only once. This walks every stored
                // log, so it waits until a spot has passed the cheaper checks.
                if (occupied == null) {
                    occupied = othersSites(level, player);
                }
                if (!apart(spot, occupied)) {
                    continue;
                }
                // Build permission is checked last, so it only runs for spots that passed every
                // other check.
                if (Services.PLATFORM.mayPlaceBlock(player, level, spot)) {
                    return Optional.of(spot);
                }
            }
        }
        return Optional.empty();
    }

    /** Whether no other player stands near the site. */
    static boolean clearOfOthers(class_3218 level, class_3222 owner, class_2338 site) {
        return othersNear(level, owner, site).isEmpty();
    }

    /** Players other than the owner, and not spectating, near the site. */
    public static List<class_3222> othersNear(class_3218 level, class_3222 owner, class_2338 site) {
        List<class_3222> near = new ArrayList<>();
        for (class_3222 other : level.method_18456()) {
            if (other == owner || other.method_7325()) {
                continue;
            }
            if (other.method_5649(site.method_10263() + 0.5, site.method_10264(),
                    site.method_10260() + 0.5) < OTHERS_RANGE * OTHERS_RANGE) {
                near.add(other);
            }
        }
        return near;
    }

    /** The sites of other players' active quests in this level. */
    static List<class_2338> othersSites(class_3218 level, class_3222 owner) {
        Id here = Lookup.id(Levels.keyId(level.method_27983()));
        List<class_2338> occupied = new ArrayList<>();
        QuestStore.get(level.method_8503()).all().forEach((who, log) -> {
            if (who.equals(owner.method_5667())) {
                return;
            }
            for (QuestProgress at : log.active()) {
                at.site()
                        .filter(s -> s.dimension().equals(here))
                        .ifPresent(s -> occupied.add(new class_2338(s.x(), s.y(), s.z())));
            }
        });
        return occupied;
    }

    static boolean apart(class_2338 site, List<class_2338> occupied) {
        for (class_2338 other : occupied) {
            // 1024, which is SITES_APART squared, is compared against a squared block distance.
            if (other.method_10262(site) < SITES_APART * SITES_APART) {
                return false;
            }
        }
        return true;
    }

    /**
     * The spots a creature can stand on in a column near the given height: the surface, if it is
     * within reach of that height, and the highest spot in a band around it, surface first when asked.
     */
    static List<class_2338> footings(class_3218 level, int x, int z, int near, boolean surfaceFirst) {
        // An unloaded column yields no spots.
        if (!level.method_22340(new class_2338(x, near, z))) {
            return List.of();
        }
        Optional<class_2338> surface = surface(level, x, z)
                .filter(top -> Math.abs(top - near) <= UNDERGROUND * 3)
                .map(top -> new class_2338(x, top, z))
                .filter(spot -> fits(level, spot));
        Optional<class_2338> cave = Optional.empty();
        // The band runs from 8 above to 16 below, and the topmost fitting spot wins. With near at
        // 64, heights 72 down to 48 are tried.
        int above = near + UNDERGROUND;
        for (int y = above; y >= near - UNDERGROUND * 2 && cave.isEmpty(); y--) {
            class_2338 feet = new class_2338(x, y, z);
            if (fits(level, feet)) {
                cave = Optional.of(feet);
            }
        }
        List<class_2338> found = new ArrayList<>(2);
        (surfaceFirst ? surface : cave).ifPresent(found::add);
        (surfaceFirst ? cave : surface).filter(spot -> !found.contains(spot)).ifPresent(found::add);
        return found;
    }

    /// The first spot a creature can stand on in a column, surface first.
    static Optional<class_2338> standable(class_3218 level, int x, int z, int near) {
        return footings(level, x, z, near, true).stream().findFirst();
    }

    /** The column's top, where the dimension has skylight and no ceiling. */
    private static Optional<Integer> surface(class_3218 level, int x, int z) {
        if (!level.method_8597().comp_642() || level.method_8597().comp_643()) {
            return Optional.empty();
        }
        return Optional.of(level.method_8624(class_2902.class_2903.field_13203, x, z));
    }

    /** Solid ground under it, no fluid, and room for feet and head: a spot a creature stands on. */
    private static boolean fits(class_3218 level, class_2338 feet) {
        class_2338 footing = feet.method_10074();
        return level.method_8320(footing).method_26206(level, footing, class_2350.field_11036)
                && level.method_8316(footing).method_15769()
                && level.method_8316(feet).method_15769()
                && level.method_8320(feet).method_26220(level, feet).method_1110()
                && level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084()).method_1110();
    }

    private static void spawn(class_3218 level, class_3222 player, QuestDefinition quest,
                              QuestProgress progress, QuestObjective objective, class_2338 spot, int guards) {
        switch (objective.type()) {
            case RESCUE -> {
                QuestNpc captive = QuestNpc.create(level, spot, objective.npc().orElseThrow(),
                        player.method_5667(), quest.id(), true);
                // If the captive can't be created, no guards are placed either, and the list stays
                // empty.
                if (captive == null) {
                    return;
                }
                // The captive is added before its guards so that it stays at index 0. The respawn
                // count, revealed() and guardsLeft all read guards from index 1.
                progress.addSpawned(captive.method_5667());
                level.method_8649(captive);
                class_5819 rng = player.method_59922();
                /// A negative count places every guard the objective lists.
                int available = guards < 0 ? Integer.MAX_VALUE : guards;
                for (QuestObjective.Guard guard : objective.guards()) {
                    for (int i = 0; i < guard.count() && available > 0; i++, available--) {
                        class_2338 rally = nearby(level, spot, rng);
                        class_1308 grunt =
                                QuestMobs.create(level, guard.entity(), rally, guard.equipment());
                        if (grunt == null) {
                            Fantasy.LOGGER.error(
                                    "Quest {} places {}, which this game can't create", quest.id(),
                                    guard.entity());
                            continue;
                        }
                        mark(grunt, player.method_5667(), quest.id());
                        // Guards are kept within 10 blocks of the site, and the boss within 16.
                        QuestMobs.keepNear(grunt, spot, 10);
                        progress.addSpawned(grunt.method_5667());
                        level.method_8649(grunt);
                    }
                }
            }
            case DELIVER -> {
                QuestNpc recipient = QuestNpc.create(level, spot, objective.npc().orElseThrow(),
                        player.method_5667(), quest.id(), false);
                if (recipient != null) {
                    progress.addSpawned(recipient.method_5667());
                    level.method_8649(recipient);
                }
            }
            case BOSS -> {
                QuestObjective.Boss boss = objective.boss().orElseThrow();
                class_1308 foe = QuestMobs.create(level, boss.entity(), spot, boss.equipment());
                if (foe == null) {
                    Fantasy.LOGGER.error("Quest {} places {}, which this game can't create",
                            quest.id(), boss.entity());
                    return;
                }
                mark(foe, player.method_5667(), quest.id());
                foe.method_5780(BOSS_TAG);
                class_2561 name = class_2561.method_43471(QuestKeys.boss(boss.name()));
                foe.method_5665(name);
                foe.method_5880(true);
                /// Health and damage are scaled by the balance settings; a negative damage is left alone.
                double health = boss.health() * FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_BOSS_HEALTH);
                double flailing = boss.damage().orElse(-1d);
                if (flailing >= 0) {
                    flailing *= FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_BOSS_DAMAGE);
                }
                QuestMobs.strengthen(foe, health, flailing, boss.armor(), boss.speed());
                QuestMobs.keepNear(foe, spot, 16);
                progress.addSpawned(foe.method_5667());
                level.method_8649(foe);
                if (!BARS.containsKey(foe.method_5667())) {
                    bar(level, foe, boss.color(), Optional.of(player.method_5667()), name);
                }
            }
            default -> {
            }
        }
    }

    /** A spot a few blocks from the site at about its height, or the site itself. */
    private static class_2338 nearby(class_3218 level, class_2338 site, class_5819 rng) {
        for (int attempt = 0; attempt < 8; attempt++) {
            // Each axis is offset by 2 to 5 blocks in either direction, so a guard never stands
            // within one block of the site on either axis. Spots more than 3 blocks above or below
            // the site are passed over, and after 8 failed tries the site itself is used.
            int x = site.method_10263() + (rng.method_43056() ? 1 : -1) * (2 + rng.method_43048(4));
            int z = site.method_10260() + (rng.method_43056() ? 1 : -1) * (2 + rng.method_43048(4));
            for (class_2338 spot : footings(level, x, z, site.method_10264(), true)) {
                if (Math.abs(spot.method_10264() - site.method_10264()) <= 3) {
                    return spot;
                }
            }
        }
        return site;
    }

    // ---------------------------------------------------------------------------------------------
    // What they are.
    // ---------------------------------------------------------------------------------------------

    /** Bind a quest placed entity to the player who got it and the quest that put it there. */
    public static void mark(class_1297 entity, UUID owner, Id quest) {
        entity.method_5780(TAG);
        entity.method_5780(OWNER_TAG + owner);
        entity.method_5780(QUEST_TAG + quest);
    }

    private static Optional<UUID> owner(class_1297 entity) {
        return uuidTag(entity, OWNER_TAG);
    }

    /** Whether an entity is a quest NPC or belongs to a player's quest, placed or summoned. */
    public static boolean belongsToAQuest(class_1297 entity) {
        return entity instanceof QuestNpc || questPlayer(entity).isPresent();
    }

    /**
     * The player whose quest this entity is part of: its owner, if a quest placed it, or the player
     * it was summoned for.
     */
    static Optional<UUID> questPlayer(class_1297 entity) {
        Set<String> tags = QuestMobs.tags(entity);
        if (tags.isEmpty()) {
            return Optional.empty();
        }
        // An entity with TAG but no readable owner tag gives empty. It does not fall back to the
        // summon tag.
        return tags.contains(TAG) ? owner(entity) : uuidTag(entity, SUMMON_TAG);
    }

    private static Optional<UUID> uuidTag(class_1297 entity, String prefix) {
        for (String tag : QuestMobs.tags(entity)) {
            if (tag.startsWith(prefix)) {
                // Only the first tag with the prefix is read. A malformed one gives empty without
                // looking at later tags.
                try {
                    return Optional.of(UUID.fromString(tag.substring(prefix.length())));
                } catch (IllegalArgumentException ignored) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<Id> quest(class_1297 entity) {
        for (String tag : QuestMobs.tags(entity)) {
            if (tag.startsWith(QUEST_TAG)) {
                try {
                    return Optional.of(
                            Id.parse(tag.substring(QUEST_TAG.length()), "fantasy"));
                } catch (IllegalArgumentException ignored) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    // ---------------------------------------------------------------------------------------------
    // Who they may fight.
    // ---------------------------------------------------------------------------------------------

    /**
     * Whether a quest mob must not go for {@code target}: a player whose quest it is not part of,
     * unless that player hurt the mob or its summoner.
     */
    public static boolean refusesTarget(class_1308 mob, class_1309 target) {
        if (!(target instanceof class_1657 player) || mob.method_73183().method_8608()) {
            return false;
        }
        Optional<UUID> mine = questPlayer(mob);
        if (mine.isEmpty() || mine.get().equals(player.method_5667()) || mob.method_6065() == player) {
            return false;
        }
        return !(summoner(mob) instanceof class_1309 callingTheirSummons
                && callingTheirSummons.method_6065() == target);
    }

    /**
     * Keeps a quest mob's targeting to its player. Brain-driven mobs are also checked on every pass,
     * and their type is warned about once.
     */
    static void keepToTheirPlayer(class_1308 mob) {
        QuestMobs.keepToTheirPlayers(mob, target -> !refusesTarget(mob, target));
        if (QuestMobs.brainDriven(mob) && mob.method_73183() instanceof class_3218 level) {
            BRAINS.put(mob.method_5667(), level);
            String type = String.valueOf(class_7923.field_41177.method_10221(mob.method_5864()));
            // Set.add is false for a type already seen, so each type is warned about once per
            // process.
            if (BRAIN_WARNED.add(type)) {
                Fantasy.LOGGER.warn("A quest placed {}, whose brain picks its targets: it is held off other players only every few ticks, so it may lunge at one. Goal-driven creatures (zombies, illagers, spiders) keep to their player throughout", type);
            }
        }
    }

    /** What summoned or owns this mob, if anything. */
    private static class_1297 summoner(class_1308 mob) {
        // A conjurer is checked first, and an owner is used only when there is none.
        class_1297 summoned = mob instanceof class_8046 conjured ? conjured.method_24921() : null;
        if (summoned == null && mob instanceof class_6025 tamed) {
            summoned = tamed.method_35057();
        }
        return summoned;
    }

    /**
     * Tags a mob called in by a quest creature with that creature's player and keeps it to them.
     * Whether the mob belongs to a quest.
     */
    private static boolean takeSummons(class_1308 minion) {
        Optional<UUID> recorded = uuidTag(minion, SUMMON_TAG);
        if (recorded.isEmpty()) {
            class_1297 parent = summoner(minion);
            // The summoner must carry TAG itself. A mob summoned by a summon carries only
            // SUMMON_TAG, so it is not taken, and chains stop after one step.
            if (parent == null || parent == minion
                    || !QuestMobs.tags(parent).contains(TAG)) {
                return false;
            }
            recorded = owner(parent);
            if (recorded.isEmpty()) {
                return false;
            }
            // The tag is written once. Later loads read it back even after the summoner is gone.
            minion.method_5780(SUMMON_TAG + recorded.get());
        }
        keepToTheirPlayer(minion);
        return true;
    }

    /** Drops the targets brain-driven quest mobs must not have, and forgets those gone or dead. */
    private static void tickBrains() {
        var live = BRAINS.entrySet().iterator();
        while (live.hasNext()) {
            var entry = live.next();
            // An entry is also forgotten when the mob is unloaded or has left its recorded level.
            // keepToTheirPlayer adds it again when it loads.
            if (entry.getValue().method_66347(entry.getKey()) instanceof class_1308 mob
                    && mob.method_5805()) {
                QuestMobs.dropAttackTarget(mob, target -> refusesTarget(mob, target));
            } else {
                live.remove();
            }
        }
    }

    /** Removes these entities wherever they stand, and closes their bars. */
    static void release(net.minecraft.server.MinecraftServer server, List<UUID> entities) {
        if (entities.isEmpty()) {
            return;
        }
        for (UUID entity : entities) {
            Bar bar = BARS.remove(entity);
            if (bar != null) {
                bar.event.method_14094();
            }
            // The entity is searched for in every level, stopping at the first that holds it.
            for (class_3218 level : server.method_3738()) {
                net.minecraft.class_1297 found = level.method_66347(entity);
                if (found != null) {
                    vanish(level, found);
                    break;
                }
            }
        }
    }

    /** A quest NPC departs; anything else is discarded with a burst of particles. */
    private static void vanish(class_3218 level, class_1297 entity) {
        if (entity instanceof QuestNpc npc) {
            npc.depart();
            return;
        }
        level.method_65096(net.minecraft.class_2398.field_11203, entity.method_23317(),
                entity.method_23318() + entity.method_17682() / 2, entity.method_23321(),
                12, 0.3, 0.4, 0.3, 0.02);
        entity.method_31472();
    }

    // ---------------------------------------------------------------------------------------------
    // Entity lifecycle.
    // ---------------------------------------------------------------------------------------------

    /**
     * Whether a loading entity may stay: a quest entity only while its quest still lists it and its
     * player is online. Quest mobs get their targeting and boss bars back; other mobs may be taken
     * as summons.
     */
    public static boolean onEntityLoad(class_1297 entity) {
        if (!(entity.method_73183() instanceof class_3218 level)) {
            return true;
        }
        // Entities that are not from a quest always stay. A mob among them may be adopted as a
        // summons.
        if (!QuestMobs.tags(entity).contains(TAG) && !(entity instanceof QuestNpc)) {
            if (entity instanceof class_1308 brained) {
                takeSummons(brained);
            }
            return true;
        }
        MinecraftServer server = level.method_8503();
        Optional<UUID> owner = entity instanceof QuestNpc npc ? npc.owner() : owner(entity);
        Optional<Id> quest = entity instanceof QuestNpc npc ? npc.quest() : quest(entity);
        // needed() is true only when an owner is present, so the orElseThrow on the next check
        // can't throw. A quest entity whose owner is offline is not kept.
        if (!needed(server, entity.method_5667(), owner, quest)) {
            return false;
        }
        if (Players.connected(server, owner.orElseThrow()).isEmpty()) {
            return false;
        }
        if (entity instanceof class_1308 mob) {
            keepToTheirPlayer(mob);
            /// A boss arriving from another dimension keeps its bar.
            Bar carried = BARS.get(entity.method_5667());
            if (carried != null && carried.foe != mob) {
                BARS.put(entity.method_5667(), carried.movedTo(mob, level));
            }
            // BARS lives only in memory, so a boss loaded with no bar gets a new one. The name
            // comes from the quest's boss if one is still found, otherwise from its custom or
            // default name. The colour falls back to red.
            if (QuestMobs.tags(entity).contains(BOSS_TAG) && !BARS.containsKey(entity.method_5667())) {
                Optional<QuestObjective.Boss> boss = bossOf(server, owner, quest);
                class_2561 name = boss
                        .map(b -> (net.minecraft.class_2561) class_2561.method_43471(QuestKeys.boss(b.name())))
                        .orElseGet(() -> mob.method_16914() ? mob.method_5797() : mob.method_5476());
                // Naming from scratch drops any "foe of" name, matching the new bar's unset named
                // flag.
                mob.method_5665(name);
                bar(level, mob, boss.map(QuestObjective.Boss::color).orElse(QuestObjective.BarColor.RED),
                        owner, name);
            }
        }
        return true;
    }

    /** Whether the owner's quest still lists this entity and is not set aside. */
    public static boolean needed(MinecraftServer server, UUID entity, Optional<UUID> owner,
                                 Optional<Id> quest) {
        if (owner.isEmpty() || quest.isEmpty()) {
            return false;
        }
        // A quest set aside keeps none of its entities.
        return QuestStore.get(server).find(owner.get())
                .flatMap(log -> log.progress(quest.get()))
                .map(progress -> !progress.setAside() && progress.spawned().contains(entity))
                .orElse(false);
    }

    /** The boss of the owner's current encounter, if it has one. */
    private static Optional<QuestObjective.Boss> bossOf(net.minecraft.server.MinecraftServer server,
                                                        Optional<UUID> owner, Optional<Id> quest) {
        Optional<QuestDefinition> definition = quest.flatMap(id -> QuestService.book().get(id));
        Optional<QuestProgress> progress = owner
                .flatMap(id -> QuestStore.get(server).find(id))
                .flatMap(log -> quest.flatMap(log::progress));
        if (definition.isEmpty() || progress.isEmpty()) {
            return Optional.empty();
        }
        QuestStage stage = definition.get().stage(Math.min(progress.get().stage(),
                definition.get().stages().size() - 1));
        int index = encounterIndex(stage);
        if (index < 0) {
            return Optional.empty();
        }
        return stage.objectives().get(index).boss();
    }

    /** Forgets a quest creature that died; a boss's death meets its objective. */
    static void onDeath(class_1309 fallen, class_3222 killer) {
        if (!QuestMobs.tags(fallen).contains(TAG) || !(fallen.method_73183() instanceof class_3218 level)) {
            return;
        }
        Bar ended = BARS.remove(fallen.method_5667());
        if (ended != null) {
            ended.event.method_14094();
        }
        BRAINS.remove(fallen.method_5667());
        Optional<UUID> owner = owner(fallen);
        Optional<Id> questId = quest(fallen);
        if (owner.isEmpty() || questId.isEmpty()) {
            return;
        }
        MinecraftServer server = level.method_8503();
        QuestStore store = QuestStore.get(server);
        Optional<QuestLog> log = store.find(owner.get());
        Optional<QuestProgress> progress = log.flatMap(l -> l.progress(questId.get()));
        Optional<QuestDefinition> definition = QuestService.book().get(questId.get());
        if (log.isEmpty() || progress.isEmpty() || definition.isEmpty()) {
            return;
        }
        // removeSpawned returning false means the entity was no longer listed. Such a death is not
        // counted again and meets no objective.
        if (!progress.get().removeSpawned(fallen.method_5667())) {
            return;
        }
        store.changed();
        /// The owner, whether or not they struck the last blow.
        class_3222 watcher = killer != null && killer.method_5667().equals(owner.get()) ? killer
                : Players.connected(server, owner.get()).orElse(null);
        if (watcher != null) {
            QuestService.markDirty(watcher);
        }
        if (!QuestMobs.tags(fallen).contains(BOSS_TAG)) {
            return;
        }
        QuestStage stage = definition.get().stage(
                Math.min(progress.get().stage(), definition.get().stages().size() - 1));
        int index = encounterIndex(stage);
        // Only a boss death during a stage whose encounter is still BOSS meets the objective.
        if (index < 0 || stage.objectives().get(index).type() != ObjectiveType.BOSS) {
            return;
        }
        // With the owner offline the entity is still unlisted, but the goal is not set.
        if (watcher != null) {
            QuestService.set(watcher, log.get(), definition.get(), index,
                    stage.objectives().get(index).goal());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bosses.
    // ---------------------------------------------------------------------------------------------

    /** Records the player answerable for a blow on a boss, so they see its bar. */
    public static void onStruck(class_1309 foe, class_1282 hit) {
        Bar bar = BARS.get(foe.method_5667());
        if (bar != null) {
            PlayerHarm.answerable(hit.method_5529())
                    .ifPresent(struck -> bar.strikers.add(struck.method_5667()));
        }
    }

    /**
     * The guards of the log's revealed quests that are not set aside, in quest order, up to
     * {@link #MAX_REVEALED}.
     */
    public static List<UUID> revealed(QuestLog log) {
        List<UUID> shown = new ArrayList<>();
        for (QuestProgress quest : log.active()) {
            List<UUID> spawned = quest.spawned();
            if (!quest.revealed() || quest.setAside()) {
                continue;
            }
            // Index 0 is skipped because it is not a guard. The cap of MAX_REVEALED counts across
            // all quests of the log.
            for (int i = 1; i < spawned.size() && shown.size() < MAX_REVEALED; i++) {
                shown.add(spawned.get(i));
            }
        }
        return shown;
    }

    /** Guards still alive among those found in a loaded level. */
    static int guardsLeft(MinecraftServer server, QuestProgress progress) {
        int left = 0;
        List<UUID> spawned = progress.spawned();
        // Each guard is counted at most once. The search stops at the first level holding it,
        // alive or not.
        for (int i = 1; i < spawned.size(); i++) {
            for (class_3218 level : server.method_3738()) {
                class_1297 entity = level.method_66347(spawned.get(i));
                if (entity == null) {
                    continue;
                }
                if (entity.method_5805()) {
                    left++;
                }
                break;
            }
        }
        return left;
    }


    private static void bar(class_3218 level, class_1308 foe, QuestObjective.BarColor color,
                            Optional<UUID> owner, class_2561 name) {
        // The bar has a random id of its own, separate from the boss's entity id, which keys BARS.
        net.minecraft.class_3213 event =
                QuestMobs.bossBar(UUID.randomUUID(), name,
                        class_1259.class_1260.valueOf(color.name()));
        BARS.put(foe.method_5667(), new Bar(event, foe, level, owner, name));
    }

    /**
     * Keeps the bars in step with their boss's health and with who is near it, and names the boss
     * after its player while strangers are near. Bars are closed when quests are off or the boss is
     * gone.
     */
    static void tickBossBars(net.minecraft.server.MinecraftServer server, boolean companions) {
        tickBrains();
        var bars = BARS.entrySet().iterator();
        while (bars.hasNext()) {
            var entry = bars.next();
            Bar bar = entry.getValue();
            /// A boss changing dimension is given some passes to arrive before its bar is dropped.
            if (companions && bar.foe.method_35049() == class_1297.class_5529.field_27002
                    && bar.inTransit++ < TRANSIT_PASSES) {
                bar.event.method_14094();
                continue;
            }
            class_1309 foe = bar.foe;
            // Closing the bar also removes it from BARS, so a boss that comes back later needs
            // onEntityLoad to build a new bar.
            if (!companions || foe.method_31481() || !foe.method_5805()) {
                bar.event.method_14094();
                bars.remove();
                continue;
            }
            // The fraction is clamped to 0 to 1 in case health reads above its maximum or below
            // zero.
            bar.event.method_5408(Math.max(0f, Math.min(1f, foe.method_6032() / foe.method_6063())));
            class_3222 owned = bar.owner.map(server.method_3760()::method_14602).orElse(null);
            // A copy is taken because watchers are removed from the bar's own player collection
            // while looping.
            for (class_3222 watcher : java.util.List.copyOf(bar.event.method_14092())) {
                // A viewer is dropped when they are in another level, more than 48 blocks away,
                // dead, or no longer entitled to the bar.
                if (watcher.method_51469() != bar.level
                        || watcher.method_5858(foe) > BAR_RANGE * BAR_RANGE
                        || !watcher.method_5805() || !barFor(bar, owned, watcher)) {
                    bar.event.method_14089(watcher);
                }
            }
            boolean strangers = false;
            for (class_3222 watcher : bar.level.method_18456()) {
                if (watcher.method_5858(foe) > BAR_RANGE * BAR_RANGE) {
                    continue;
                }
                boolean owns = barFor(bar, owned, watcher);
                // Spectators never count as strangers, but a spectator who is entitled to the bar
                // still sees it.
                strangers |= !owns && !watcher.method_7325();
                if (owns && watcher.method_5805() && !bar.event.method_14092().contains(watcher)) {
                    bar.event.method_14088(watcher);
                }
            }
            // The name changes only when the owner is online, because the translation needs the
            // owner's display name.
            boolean named = strangers && owned != null;
            // The name is written only when the state flips, not on every pass, and only on a
            // class_1308 foe.
            if (named != bar.named && foe instanceof class_1308 mob) {
                bar.named = named;
                class_2561 taken =
                        named ? class_2561.method_43469(FOE_OF, bar.name, owned.method_5476())
                                : bar.name;
                mob.method_5665(taken);
                bar.event.method_5413(taken);
            }
        }
    }

    /** Whether a player sees this bar: its owner, one who hit the boss, or an ally of the owner. */
    private static boolean barFor(Bar bar, class_3222 owned, class_3222 watcher) {
        // The owner is matched by UUID, so this works while they are offline. The ally check needs
        // the owner online and leaves out the owner's own object.
        return bar.owner.map(watcher.method_5667()::equals).orElse(false)
                || bar.strikers.contains(watcher.method_5667())
                || (owned != null && owned != watcher && watcher.method_5722(owned));
    }

    /** Hides the bars from a leaving player and puts away the creatures of their active quests. */
    static void onLogout(class_3222 player) {
        for (Bar bar : BARS.values()) {
            bar.event.method_14089(player);
        }
        // The prefix matches the sighting key built in tick.
        MISSING.keySet().removeIf(key -> key.startsWith(player.method_5667() + "/"));
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        QuestStore.get(server).find(player.method_5667()).ifPresent(log -> {
            for (QuestProgress quest : log.active()) {
                // Entities that are not loaded can't be found here. When their chunk loads later,
                // onEntityLoad refuses them while the owner is offline.
                for (UUID entity : quest.spawned()) {
                    putAway(server, entity);
                }
            }
        });
    }

    /** Put an entity away, and clear the bar that was showing over it if it had one. */
    private static void putAway(MinecraftServer server, UUID entity) {
        // Unlike release, this also drops the mob from the brain-driven checks.
        Bar bar = BARS.remove(entity);
        if (bar != null) {
            bar.event.method_14094();
        }
        BRAINS.remove(entity);
        for (class_3218 level : server.method_3738()) {
            class_1297 found = level.method_66347(entity);
            if (found != null) {
                vanish(level, found);
                return;
            }
        }
    }

    /**
     * These maps are static, so they would outlive a stopped server in the same process. They are
     * emptied here.
     */
    public static void onServerStopped() {
        for (Bar bar : BARS.values()) {
            bar.event.method_14094();
        }
        BARS.clear();
        MISSING.clear();
        BRAINS.clear();
    }
}
