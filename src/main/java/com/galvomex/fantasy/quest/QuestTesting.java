/*
 * Carries out operator test actions for one quest objective by sending vanilla console commands
 * and then checking the world for what they did. `run` rejects actions the objective does not
 * offer and hands each allowed action to its own handler, which returns a Result saying whether
 * anything happened. Summons carry a fresh random tag, so a box search afterwards finds only the
 * entities just created. Teleports are judged by where the player actually ends up. Two helpers
 * find ground to stand on: `around` looks at the player's own height, and `footing` tries several
 * heights in rings around a point.
 */
package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.QuestMobs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.quest.QuestTestKit;
import com.galvomex.fantasy.core.quest.QuestWhere;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Operator test actions for quest objectives.
 * <p>
 * Summoned entities get a fresh tag and are found by that tag afterwards.
 */
public final class QuestTesting {

    /** How far from the player summons appear. */
    private static final int SUMMON_RING = 6;
    /** How far `go` searches for a biome. */
    private static final int SEARCH_RADIUS = 6400;
    /** How far ahead of the player `site` places a new encounter. */
    private static final int SITE_AHEAD = 6;
    /** How far in height a spot around the player may differ from their feet. */
    private static final int SAME_LEVEL = 3;
    /** How far `footing` searches around a point, and how far above and below it tries. */
    private static final int FOOTING_REACH = 24;
    /** Spacing between the columns `footing` tries. */
    private static final int FOOTING_STEP = 8;

    /**
     * Only static helpers; no instances are made.
     */
    private QuestTesting() {
    }

    /** What happened, for the operator. `done` separates a move from a refusal; the message says which. */
    public record Result(boolean done, String message) {
        static Result done(String message) { return new Result(true, message); }
        static Result failed(String message) { return new Result(false, message); }
    }

    /**
     * Entry point: works out which actions the objective allows, refuses any other action, then
     * dispatches. The current stage is used only by SITE, which compares it with the player's
     * recorded progress.
     */
    public static Result run(class_2168 source, class_3222 player, QuestTestKit.Action action, QuestDefinition quest, int stage, QuestObjective objective) {
        // Every action needs a server level, so this check comes first and nothing runs without
        // one.
        if (!(player.method_51469() instanceof class_3218 level)) return Result.failed("not on a server level");
        // Only the actions the objective offers are allowed.
        var allowed = QuestTestKit.actions(quest, objective, MountData.get(false)::taming);
        if (!allowed.contains(action)) return Result.failed(objective.id() + " has nothing to " + action.word());
        // All console commands below go through this wrapper, so they run with the caller's
        // command source rather than the player's.
        Vanilla vanilla = new Vanilla(source);
        return switch (action) {
            case GIVE -> give(player, quest, objective);
            case SUMMON -> summon(vanilla, player, level, objective);
            // orElseThrow throws if the objective yields no wild mount, and the TAMED case does
            // the same for a tamed one.
            case MOUNT -> mount(vanilla, player, level, QuestTestKit.wildMount(quest, objective).orElseThrow(), false);
            case TAMED -> mount(vanilla, player, level, QuestTestKit.tamedMount(quest, objective).orElseThrow(), true);
            case GO -> go(vanilla, player, level, quest, objective);
            case CONDITIONS -> conditions(vanilla, objective);
            case SITE -> site(vanilla, player, level, quest, stage);
        };
    }

    /**
     * Gives each item the objective asks for and lists them as "count × id". If an item is
     * missing, the method stops there, but items already handed out earlier in the loop stay
     * given.
     */
    private static Result give(class_3222 player, QuestDefinition quest, QuestObjective objective) {
        List<String> given = new ArrayList<>();
        for (QuestTestKit.Give give : QuestTestKit.gives(quest, objective, MountData.get(false)::taming)) {
            Optional<class_1792> item = item(give.item());
            // A ref that resolves to nothing fails the whole action with the unresolved id in the
            // message.
            if (item.isEmpty()) return Result.failed("no item " + give.item() + " on this version");
            QuestService.give(player, item.get(), give.count());
            given.add(give.count() + " × " + Lookup.itemId(new class_1799(item.get())));
        }
        return Result.done("Gave " + String.join(", ", given));
    }

    /**
     * A tag ref resolves to the first item found in that tag. A plain id is looked up directly,
     * and the result is empty when the id is unknown.
     */
    private static Optional<class_1792> item(IdRef item) {
        if (item.tag()) return Lookup.itemsIn(item.id()).stream().findFirst();
        return Lookup.item(item.id());
    }

    // --- summons ---

    private static Result summon(Vanilla vanilla, class_3222 player, class_3218 level, QuestObjective objective) {
        // Spreads the kinds evenly on a circle: with three kinds, i = 0, 1, 2 gives angles 0, 2π/3
        // and 4π/3, each SUMMON_RING blocks out or closer, as `around` allows.
        List<Id> kinds = QuestTestKit.summons(objective);
        String tag = freshTag();
        for (int i = 0; i < kinds.size(); i++) {
            double a = Math.PI * 2 * i / kinds.size();
            vanilla.summon(level, kinds.get(i), around(level, player, a, SUMMON_RING), tag);
        }
        // The search box around the player's block is 18 wide, three times the ring, so it also
        // catches spawns that `around` pulled closer and mobs that drifted after spawning.
        List<class_1297> summoned = tagged(level, player.method_24515(), SUMMON_RING * 3, tag);
        // Duplicate kinds are listed once, in their first-seen order.
        Set<String> names = new LinkedHashSet<>(kinds.stream().map(Id::toString).toList());
        if (summoned.isEmpty()) return Result.failed("none of " + String.join(", ", names) + " could be summoned here");
        // Checked only after at least one entity was found: the world is on the difficulty the
        // message names and a hostile one exists, which explains why the summons would not last.
        if (level.method_8407() == class_1267.field_5801 && summoned.stream().anyMatch(e -> e instanceof class_1569))
            return Result.failed("the world is on Peaceful: hostile creatures vanish as they appear");
        // Shows "3" when all three appeared, or "2 of 3" when one is missing.
        String count = summoned.size() == kinds.size() ? String.valueOf(kinds.size()) : summoned.size() + " of " + kinds.size();
        return Result.done("Summoned " + count + " around you: " + String.join(", ", names));
    }

    // --- mounts (riding, taming) ---

    private static Result mount(Vanilla vanilla, class_3222 player, class_3218 level, Id mount, boolean tamed) {
        // Aims the spawn 4 blocks from the player, at the rotation plus 90 degrees, turned to
        // radians for cos and sin in `around`.
        class_2338 at = around(level, player, Math.toRadians(player.method_36454() + 90), 4);
        String tag = freshTag();
        vanilla.summon(level, mount, at, tag);
        // Look for the tagged mount in a small box around the spawn point.
        Optional<class_1297> summoned = tagged(level, at, 9, tag).stream().findFirst();
        if (summoned.isEmpty()) return Result.failed("no " + mount + " could be summoned (is it switched off on this server?)");
        if (tamed) {
            // Only a FantasyBeast can be given an owner, so a tamed request for any other kind
            // fails after the entity has already been summoned.
            if (!(summoned.get() instanceof FantasyBeast beast)) return Result.failed(mount + " is not a mount");
            beast.giveTo(player);
        }
        return Result.done((tamed ? "A " + mount + " of your own" : "A wild " + mount) + " beside you");
    }

    /** A fresh tag per summon, so only the entities summoned now are found. */
    private static String freshTag() {
        // A UUID without hyphens is 32 hex characters, and the first 12 are kept, so each call
        // gives a new suffix like "fantasy_quest_test_" followed by 12 hex digits.
        return "fantasy_quest_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static List<class_1297> tagged(class_3218 level, class_2338 at, int size, String tag) {
        // The box is centred on the middle of `at`, sized `size` on both horizontal axes and 16
        // vertically, and is filtered to entities whose tags contain `tag`.
        return level.method_8333(null, class_238.method_30048(class_243.method_24953(at), size, 16, size),
                entity -> QuestMobs.tags(entity).contains(tag));
    }

    // --- biomes (`go`) ---

    private static Result go(Vanilla vanilla, class_3222 player, class_3218 here, QuestDefinition quest, QuestObjective objective) {
        // Builds the list of levels to search: just the named dimension, or the current level
        // first and then every other one.
        MinecraftServer server = here.method_8503();
        List<class_3218> levels = new ArrayList<>();
        Optional<Id> dimension = objective.where().dimension();
        if (dimension.isPresent()) {
            class_3218 there = server.method_3847(
                    class_5321.method_29179(class_7924.field_41223, Lookup.identifier(dimension.get())));
            // An unknown or unloaded dimension fails at once, before any search.
            if (there == null) return Result.failed("no dimension " + dimension.get());
            levels.add(there);
        } else {
            // No dimension named: try the current one first, then the rest.
            levels.add(here);
            server.method_3738().forEach(level -> { if (level != here) levels.add(level); });
        }
        List<IdRef> biomes = objective.where().biomeList(quest);
        for (class_3218 level : levels) {
            // Map the player's position by the dimensions' coordinate scales.
            class_2338 scaled = scaled(player, here, level);
            class_2338 target;
            // With no biomes listed, any spot in the level will do, so the scaled player position
            // is used as it is.
            if (biomes.isEmpty()) {
                target = scaled;
            } else {
                var found = level.method_42108(biome -> biomes.stream().anyMatch(ref -> LevelPlace.biomeIs(biome, ref)),
                        scaled, SEARCH_RADIUS, 32, 64);
                // If the biome is not found in this level, the next level is tried. The method
                // only reaches its last line if no level had a match.
                if (found == null) continue;
                // The search returns a pair whose first element is the matched position.
                target = found.getFirst();
            }
            // Look for footing around the found point, not only on it.
            Optional<class_2338> feet = footing(level, target);
            // A failure to find footing ends the whole action here. The remaining levels are not
            // tried.
            if (feet.isEmpty())
                return Result.failed("nowhere to stand within " + FOOTING_REACH + " blocks of " + target.method_10263() + " " + target.method_10264() + " " + target.method_10260() + " in " + Levels.dimensionId(level));
            if (!vanilla.teleport(player, level, feet.get()))
                return Result.failed("the teleport to " + Levels.dimensionId(level) + " didn't happen");
            // The report names the biome at the actual landing block, which can differ from the
            // matched one, since `footing` may move the spot up to 24 blocks.
            String what = biomes.isEmpty() ? Levels.dimensionId(level)
                    : LevelPlace.biome(level, feet.get()).map(Id::toString).orElse("?") + " in " + Levels.dimensionId(level);
            return Result.done("Took you to " + what + " at " + feet.get().method_10263() + " " + feet.get().method_10264() + " " + feet.get().method_10260() + heightNote(objective, feet.get()));
        }
        // Only reachable when biomes were listed, because with an empty list the first level
        // always returns above.
        return Result.failed("none of " + biomes + " within " + SEARCH_RADIUS + " blocks");
    }

    /** Names the objective's height range when the found spot lies outside it. */
    private static String heightNote(QuestObjective objective, class_2338 feet) {
        QuestWhere where = objective.where();
        // With minY 0 and feet at Y -10, the note reads "; it counts from Y 0 up". Inside the
        // range, the note is empty.
        return where.minY() > feet.method_10264() ? "; it counts from Y " + where.minY() + " up"
                : where.maxY() < feet.method_10264() ? "; it counts from Y " + where.maxY() + " down" : "";
    }

    /** The player's position in `here` mapped into `level` by the ratio of their coordinate scales. */
    private static class_2338 scaled(class_3222 player, class_3218 here, class_3218 level) {
        // Only x and z are scaled; y stays the same. Going from a level with scale 1 to one with
        // scale 8 gives a ratio of 0.125, so x 800 becomes 100.
        double ratio = here.method_8597().comp_646() / level.method_8597().comp_646();
        return class_2338.method_49637(player.method_23317() * ratio, player.method_23318(), player.method_23321() * ratio);
    }

    /**
     * Footing near `pos`.
     * <p>
     * Tries the point's own height, sea level, and heights above and below it, clamped to the level, in square
     * rings outward from the point.
     */
    private static Optional<class_2338> footing(class_3218 level, class_2338 pos) {
        // Keeps one block of margin at the bottom and two at the top of the level's height.
        int floor = Levels.minY(level) + 1;
        int ceiling = Levels.minY(level) + level.method_31605() - 2;
        List<Integer> heights = new ArrayList<>();
        // At Y 100, in a level whose range holds all four, this tries 100, 64, 124 and 76 in that
        // order. Heights that clamp to the same value are tried once.
        for (int y : new int[] { pos.method_10264(), 64, pos.method_10264() + FOOTING_REACH, pos.method_10264() - FOOTING_REACH }) {
            int clamped = Math.max(floor, Math.min(ceiling, y));
            if (!heights.contains(clamped)) heights.add(clamped);
        }
        // Rings at reach 0, 8, 16 and 24 hold 1, 8, 16 and 24 columns, so 49 columns at most. The
        // search stops at the first standable one.
        for (int reach = 0; reach <= FOOTING_REACH; reach += FOOTING_STEP)
            for (int dx = -reach; dx <= reach; dx += FOOTING_STEP)
                for (int dz = -reach; dz <= reach; dz += FOOTING_STEP) {
                    // Skips inner points already tried in a smaller ring, so each column is
                    // visited once.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != reach) continue;
                    int x = pos.method_10263() + dx;
                    int z = pos.method_10260() + dz;
                    // Load the column's chunk before probing it.
                    level.method_8497(x >> 4, z >> 4);
                    for (int y : heights) {
                        Optional<class_2338> stand = QuestEncounters.standable(level, x, z, y);
                        if (stand.isPresent()) return stand;
                    }
                }
        return Optional.empty();
    }

    /**
     * A standable spot in that direction at about the player's height, trying the full distance first and then
     * closer, or the player's own block.
     */
    private static class_2338 around(class_3218 level, class_3222 player, double angle, int radius) {
        // Only spots within SAME_LEVEL blocks of this height are accepted, which keeps summons off
        // cliffs and out of caves far above or below.
        int y = (int) Math.floor(player.method_23318());
        // The distance halves while above 2 and then drops by 1, so radius 6 tries 6, 3, 1 and
        // radius 4 tries 4, 2, 1.
        for (int r = radius; r >= 1; r = r > 2 ? r / 2 : r - 1) {
            int x = (int) Math.floor(player.method_23317() + Math.cos(angle) * r);
            int z = (int) Math.floor(player.method_23321() + Math.sin(angle) * r);
            Optional<class_2338> spot = QuestEncounters.standable(level, x, z, y);
            if (spot.isPresent() && Math.abs(spot.get().method_10264() - y) <= SAME_LEVEL) return spot.get();
        }
        // If no distance works, the spot is the player's own block.
        return player.method_24515();
    }

    // --- world conditions ---

    private static Result conditions(Vanilla vanilla, QuestObjective objective) {
        // Runs a command only for each setting the objective has. If it has neither, the result is
        // done with an empty list.
        List<String> set = new ArrayList<>();
        QuestTestKit.dayTime(objective.where()).ifPresent(value -> { vanilla.run("time set " + value); set.add("time " + value); });
        QuestTestKit.weather(objective.where()).ifPresent(value -> { vanilla.run("weather " + value); set.add("weather " + value); });
        return Result.done("Set " + String.join(", ", set));
    }

    // --- the current stage's site ---

    private static Result site(Vanilla vanilla, class_3222 player, class_3218 level, QuestDefinition quest, int stage) {
        // The site belongs to the player's live progress, so the quest must already be at this
        // stage. Stages are counted from 0 here and shown from 1.
        Optional<QuestProgress> progress = QuestService.Admin.log(player).progress(quest.id());
        if (progress.isEmpty() || progress.get().stage() != stage)
            return Result.failed("the quest isn't at stage " + (stage + 1) + ": start it or move it there first");
        // Placed already: go there.
        Optional<QuestSite> site = progress.get().site();
        if (site.isPresent()) {
            MinecraftServer server = level.method_8503();
            class_3218 there = server.method_3847(
                    class_5321.method_29179(class_7924.field_41223, Lookup.identifier(site.get().dimension())));
            if (there == null) return Result.failed("the site's dimension " + site.get().dimension() + " isn't loaded");
            // Two blocks off the site: beside the encounter.
            Optional<class_2338> feet = footing(there, new class_2338(site.get().x() + 2, site.get().y(), site.get().z()));
            if (feet.isEmpty())
                return Result.failed("nowhere to stand near the encounter at " + site.get().x() + " " + site.get().y() + " " + site.get().z());
            if (!vanilla.teleport(player, there, feet.get()))
                return Result.failed("the teleport to the encounter didn't happen");
            return Result.done("Took you to the encounter at " + site.get().x() + " " + site.get().y() + " " + site.get().z());
        }
        // No site yet: a new encounter is placed SITE_AHEAD blocks in front of the player, or
        // closer if `around` cannot find ground at that distance.
        class_2338 ahead = around(level, player, Math.toRadians(player.method_36454() + 90), SITE_AHEAD);
        if (!QuestEncounters.placeAt(player, quest, ahead)) return Result.failed("the stage has no encounter to place");
        return Result.done("Placed the encounter in front of you");
    }

    // --- the console ---

    private record Vanilla(class_2168 source) {
        /**
         * Sends the command through the server's command manager with the stored source, so it has
         * that source's permissions and position.
         */
        void run(String command) { source.method_9211().method_3734().method_44252(source.method_9217(), command); }

        void summon(class_3218 level, Id mob, class_2338 pos, String tag) {
            // Runs the summon in the target level's dimension and sets the entity's Tags list to
            // the fresh tag, which `tagged` later matches.
            run("execute in " + Levels.dimensionId(level) + " run summon " + mob + " " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " {Tags:[\"" + tag + "\"]}");
        }

        /** Checks the player's level and position afterwards rather than the command's feedback. */
        boolean teleport(class_3222 player, class_3218 level, class_2338 feet) {
            // Aims at the centre of the block, half a block in on x and z.
            class_243 dest = new class_243(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
            run("execute in " + Levels.dimensionId(level) + " run tp " + player.method_5845() + " " + dest.method_10216() + " " + dest.method_10214() + " " + dest.method_10215());
            // Succeeds only if the player is now in the target level and within the distance
            // threshold of the destination, whatever the command reported.
            return player.method_51469() == level && player.method_73189().method_1025(dest) < 4;
        }
    }
}
