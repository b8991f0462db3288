/*
 * Builds the spawn subcommand: a single-word argument, with suggestions, that may be followed by a
 * "wild" literal. spawn turns that word into a list of mount types, layOut sets them out in ranks
 * in front of the player, and ground picks a standing height for each spot. Each mount is then
 * summoned, and is tamed and saddled unless wild was given. The sender gets a summary, plus a
 * second message naming any water-dwelling mount that landed dry. The number actually summoned is
 * the command's result.
 */
package com.galvomex.fantasy.command;

import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.registry.ModEntities;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;

/**
 * {@code /fantasy spawn}: puts one mount, the launch roster or every mount in
 * ranks in front of the player, tame and saddled unless {@code wild} is given.
 */
final class SpawnCommands {

    /** System property the development runs pass: the comma-separated launch roster. */
    static final String LAUNCH_PROPERTY = "fantasy.launchMounts";

    /**
     * These are switch labels in spawn as well as suggestions, so a catalog mount literally named
     * launch or all could never be picked by name, because the switch catches it first.
     */
    private static final String LAUNCH = "launch";
    private static final String ALL = "all";

    /** Mounts per rank. */
    private static final int PER_ROW = 6;
    /** Clear floor around every mount, so they read as a line, not a pile. */
    private static final double GAP = 2.0;

    // How far above and below the player's height the floor is searched.
    private static final int FLOOR_ABOVE = 3;
    /**
     * Together with FLOOR_ABOVE, ground scans twelve block levels, from playerY+3 down to
     * playerY-8.
     */
    private static final int FLOOR_BELOW = 8;

    private SpawnCommands() {}

    /**
     * The permission predicate sits on this node, so every branch below it is gated by it. The
     * bare argument spawns tame mounts; adding the wild literal runs the same spawn with wild set
     * to true.
     */
    static LiteralArgumentBuilder<class_2168> build(Predicate<class_2168> permission) {
        return class_2170.method_9247("spawn")
                .requires(permission)
                .then(class_2170.method_9244("mounts", StringArgumentType.word())
                        .suggests(SpawnCommands::suggest)
                        .executes(context -> spawn(context, false))
                        .then(class_2170.method_9247("wild")
                                .executes(context -> spawn(context, true))));
    }

    private static CompletableFuture<Suggestions> suggest(CommandContext<class_2168> context,
            SuggestionsBuilder builder) {
        // The typed prefix is lowercased, so "La" still offers launch. Options come in a fixed
        // order: launch, all, then catalog order.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>(List.of(LAUNCH, ALL));
        MountCatalog.all().forEach(type -> options.add(type.name()));
        options.stream().filter(option -> option.startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static int spawn(CommandContext<class_2168> context, boolean wild)
            throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        // Lowercasing here means the switch labels and MountCatalog.byName both receive the
        // lowercase word.
        String asked = StringArgumentType.getString(context, "mounts").toLowerCase(Locale.ROOT);

        // An unknown name throws before anything is summoned, so a failed command leaves the world
        // unchanged.
        List<MountType> mounts = switch (asked) {
            case LAUNCH -> launchRoster();
            case ALL -> MountCatalog.all();
            default -> List.of(MountCatalog.byName(asked).orElseThrow(() -> failure(
                    "Unknown mount: " + asked + " (this build has " + MountCatalog.all().size()
                            + "; try launch, all or a name from the suggestions)")));
        };

        class_3218 level = context.getSource().method_9225();
        List<String> spawned = new ArrayList<>();
        List<String> needWater = new ArrayList<>();

        // Spots come back in the same order as mounts, so the roster's order decides which rank
        // and slot each mount gets.
        for (Placed spot : layOut(player, mounts)) {
            class_243 at = ground(level, spot.x(), spot.z(), player.method_31478());

            // A null return skips that mount: it is not counted and not named in any message.
            FantasyBeast mount = WorldActions.summon(level, ModEntities.type(spot.type()), at, spot.yaw());
            if (mount == null) {
                continue;
            }
            if (!wild) {
                mount.tameBy(player);
                mount.inventory().setSaddle(new class_1799(class_1802.field_8175));
            }

            // The display name is read after summoning, and both messages use it.
            String name = mount.method_5477().getString();
            spawned.add(name);

            // A mount is flagged only when its type must be placed in water and neither its own
            // block nor the block beneath holds water.
            if (spot.type().placement() == MountType.SpawnPlacement.IN_WATER
                    && !level.method_8316(mount.method_24515()).method_15767(class_3486.field_15517)
                    && !level.method_8316(mount.method_24515().method_10074()).method_15767(class_3486.field_15517)) {
                needWater.add(name);
            }
        }

        // count can fall below mounts.size() when some summons return null.
        int count = spawned.size();
        // For a single name the summoned mount's display name is shown; if its summon failed, the
        // typed word is shown instead.
        String what = switch (asked) {
            case LAUNCH -> "the launch roster";
            case ALL -> "every mount in this build";
            default -> spawned.isEmpty() ? asked : spawned.get(0);
        };

        // Example result: "Spawned 2 mounts (the launch roster), tame to you and saddled: A, B".
        // This summary passes true as its second argument, while the water hint passes false.
        context.getSource().method_9226(() -> class_2561.method_43470("Spawned " + count
                + (count == 1 ? " mount" : " mounts") + " (" + what + ")"
                + (wild ? ", wild" : ", tame to you and saddled") + ": " + String.join(", ", spawned))
                .method_27692(class_124.field_1065), true);

        if (!needWater.isEmpty()) {
            context.getSource().method_9226(() -> class_2561.method_43470(String.join(", ", needWater)
                    + (needWater.size() == 1 ? " lives" : " live") + " in water: lead " + (needWater.size() == 1 ? "it" : "them")
                    + " into water, or spawn " + (needWater.size() == 1 ? "it" : "them")
                    + " standing in it, to ride.").method_27692(class_124.field_1054), false);
        }
        // The command result is zero when every summon failed.
        return count;
    }

    // --------------------------------------------------------------------
    //  Which mounts
    // --------------------------------------------------------------------

    /**
     * The ordered launch roster from {@link #LAUNCH_PROPERTY}; names this build
     * does not know are skipped.
     */
    static List<MountType> launchRoster() throws CommandSyntaxException {
        // The property is read on every call, and a blank value is treated the same as an absent
        // one.
        String listed = System.getProperty(LAUNCH_PROPERTY, "").trim();
        if (listed.isEmpty()) {
            throw failure("This game doesn't know the launch roster: it comes with the development runs "
                    + "(gradlew runClient). Use /fantasy spawn all for every mount this build has.");
        }
        // Entries are trimmed and blanks dropped, and unknown names vanish through
        // Optional.stream. Order and duplicates survive: " a, ,b,a" becomes a, b, a when both
        // names are known.
        List<MountType> roster = Arrays.stream(listed.split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .flatMap(id -> MountCatalog.byName(id).stream())
                .toList();
        if (roster.isEmpty()) {
            throw failure("This build has none of the launch roster's mounts.");
        }
        return roster;
    }

    // --------------------------------------------------------------------
    //  Where
    // --------------------------------------------------------------------

    private record Placed(MountType type, double x, double z, float yaw) {}

    /** Ranks of {@link #PER_ROW}, facing the player, centred on them, stepping {@link #GAP}. */
    private static List<Placed> layOut(class_3222 player, List<MountType> mounts) {
        // Yaw is in degrees, and the trigonometry below needs radians.
        float yaw = player.method_36454();
        double radians = Math.toRadians(yaw);

        // Minecraft yaw 0 faces south (+Z), so ahead is (0, 1) there.
        class_243 ahead = new class_243(-Math.sin(radians), 0.0D, Math.cos(radians));
        // right is ahead turned a quarter turn, (-z, 0, x). At yaw 0, ahead is (0,0,1) and right
        // is (-1,0,0).
        class_243 right = new class_243(-ahead.field_1350, 0.0D, ahead.field_1352);
        // Adding 180 turns the mounts back toward the player. Wrapping brings the angle back into
        // range, so yaw 90 gives -90.
        float facing = class_3532.method_15393(yaw + 180.0F);

        List<Placed> placed = new ArrayList<>(mounts.size());
        double forward = GAP;
        for (int start = 0; start < mounts.size(); start += PER_ROW) {
            // The last rank may hold fewer than PER_ROW mounts. Because start < size, a row is
            // never empty, so the orElse fallback below is never used.
            List<MountType> row = mounts.subList(start, Math.min(mounts.size(), start + PER_ROW));

            double depth = row.stream().mapToDouble(MountType::width).max().orElse(1.0D);
            // The total width is every mount's width plus the gaps between them. With widths 1, 2
            // and 3 that is 6+3*2-2 = 10, so the row starts at offset -5, centred on the player.
            double across = row.stream().mapToDouble(type -> type.width() + GAP).sum() - GAP;
            double offset = -across / 2.0D;

            for (MountType type : row) {
                // Continuing that example, the centres fall at -4.5, -1 and 3.5, and the last
                // mount ends at 5.
                double middle = offset + type.width() / 2.0D;
                // Each rank is pushed ahead by half its depth, so its widest mount just clears the
                // previous rank.
                class_243 at = player.method_73189()
                        .method_1019(ahead.method_1021(forward + depth / 2.0D))
                        .method_1019(right.method_1021(middle));
                placed.add(new Placed(type, at.field_1352, at.field_1350, facing));
                offset += type.width() + GAP;
            }
            // First rank: forward 2 and depth 3 put its centres 3.5 ahead, and the next rank
            // starts at 2+3+2 = 7.
            forward += depth + GAP;
        }
        return placed;
    }

    /** The first standing spot under (x, z), searched near the player's own height, or their height. */
    static class_243 ground(class_3218 level, double x, double z, int playerY) {
        // One mutable position is reused, with only its y changed each step.
        class_2338.class_2339 look = new class_2338.class_2339(
                class_3532.method_15357(x), playerY + FLOOR_ABOVE, class_3532.method_15357(z));
        // The scan runs top down and the first match wins, so the highest floor within range is
        // chosen.
        for (int y = playerY + FLOOR_ABOVE; y >= playerY - FLOOR_BELOW; y--) {
            look.method_33098(y);
            class_2338 below = look.method_10074();

            // A floor to stand on, with clear space above it, scanned top down.
            boolean open = level.method_8320(look).method_26220(level, look).method_1110()
                    && level.method_8316(look).method_15769();
            // A spot qualifies when it has no collision shape and no fluid, and the block below is
            // solid or holds fluid. That means a fluid surface also counts as floor.
            boolean floor = !level.method_8320(below).method_26220(level, below).method_1110()
                    || !level.method_8316(below).method_15769();

            if (open && floor) {
                // The exact x and z are kept, while y is the open block's own level, so the mount
                // stands on the floor's top face.
                return new class_243(x, y, z);
            }
        }
        // Without a match the mount is placed at the player's height, whatever occupies that spot.
        return new class_243(x, playerY, z);
    }

    /**
     * Wrapping the message as a CommandSyntaxException lets Brigadier report it to the sender, and
     * it aborts the command.
     */
    private static CommandSyntaxException failure(String message) {
        return new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
    }
}
