package com.galvomex.fantasy.command;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountGifts;
import com.galvomex.fantasy.entity.MountTraining;
import com.galvomex.fantasy.platform.Services;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** /fantasy — the administrative surface, from mount look to the debug readout.
 *
 *      A subcommand acts on the mount the player is riding, or else on the
 *  nearest mount within reach (8 blocks). */
public final class FantasyCommands {

    /** The reach, in blocks, within which a subcommand finds a mount to act upon. */
    private static final double SEARCH_RADIUS = 8.0;

    /** Sources at the operator permission level. */
    public static final Predicate<class_2168> OPERATORS = class_2170.method_71774(class_2170.field_31839);

    /** Every /fantasy subcommand — the notches `/fantasy` itself requires. */
    private static final List<String> SUBCOMMANDS = List.of(
            "debug", "progression", "encyclopedia", "shiny", "look", "quest", "spawn", "revival");

    /** One notch: the platform's permission check for `fantasy.command.<id>`. */
    private static Predicate<class_2168> permission(String id) {
        // The node is "fantasy.command." plus the id, so "look" is checked as
        // fantasy.command.look; renaming an id renames its node.
        return Services.PLATFORM.commandPermission("fantasy.command." + id);
    }

    /** May the source use _any_ subcommand — the gate under `/fantasy` itself. */
    private static boolean mayUseAny(List<Predicate<class_2168>> notches, class_2168 source) {
        // An empty notch list leaves `/fantasy` closed to every source.
        for (Predicate<class_2168> notch : notches) {
            if (notch.test(source)) {
                return true;
            }
        }
        return false;
    }

    private FantasyCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // `/fantasy` itself opens to anyone holding any of the notches below, and
        // each subcommand carries its own — grant a single notch and the player can
        // see its command, no more.
        List<Predicate<class_2168>> notches =
                SUBCOMMANDS.stream().map(FantasyCommands::permission).toList();

        // Every id passed to permission() below must also be in SUBCOMMANDS, or a player holding
        // only that node cannot get past the root gate. "debug" is the node for `debug seats`.
        // `encyclopedia shiny` and the top-level `shiny` are separate branches at different
        // depths, gated by "encyclopedia" and "shiny" respectively. Argument ranges (level 1–100,
        // xp 1–10,000,000) are enforced by Brigadier before any handler runs.
        dispatcher.register(class_2170.method_9247("fantasy")
                .requires(source -> FantasyCommands.mayUseAny(notches, source))
                .then(class_2170.method_9247("debug")
                        .requires(permission("debug"))
                .then(class_2170.method_9247("seats")
                        .executes(FantasyCommands::seats)))
                // /fantasy progression — the experience ledger.
                .then(class_2170.method_9247("progression")
                        .requires(permission("progression"))
                        .then(class_2170.method_9247("info")
                                .executes(FantasyCommands::progressionInfo))
                        .then(class_2170.method_9247("level")
                                .then(class_2170.method_9244("level", IntegerArgumentType.integer(1, 100))
                                        .executes(FantasyCommands::setLevel)))
                        .then(class_2170.method_9247("xp")
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 10_000_000))
                                        .executes(FantasyCommands::addXp)))
                        .then(class_2170.method_9247("reset")
                                .executes(FantasyCommands::resetSkills)))
                // /fantasy encyclopedia — the shared discovery journal.
                .then(class_2170.method_9247("encyclopedia")
                        .requires(permission("encyclopedia"))
                        .then(class_2170.method_9247("reveal")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> journal(context, true, Optional.empty()))
                                        .then(class_2170.method_9244("mount", StringArgumentType.word())
                                                .suggests(FantasyCommands::suggestMounts)
                                                .executes(context -> journal(context, true,
                                                        FantasyCommands.mountArgument(context))))))
                        .then(class_2170.method_9247("forget")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> journal(context, false, Optional.empty()))
                                        .then(class_2170.method_9244("mount", StringArgumentType.word())
                                                .suggests(FantasyCommands::suggestMounts)
                                                .executes(context -> journal(context, false,
                                                        FantasyCommands.mountArgument(context))))))
                        // Shiny sightings, written only for mounts with a shiny form.
                        .then(class_2170.method_9247("shiny")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> shinySighting(context, Optional.empty()))
                                        .then(class_2170.method_9244("mount", StringArgumentType.word())
                                                .suggests(FantasyCommands::suggestMounts)
                                                .executes(context -> shinySighting(context,
                                                        FantasyCommands.mountArgument(context)))))))
                // /fantasy quest — the quest journal.
                .then(QuestCommands.build(permission("quest")))
                // /fantasy spawn — the spawn boards.
                .then(SpawnCommands.build(permission("spawn")))
                // /fantasy revival — the revival commands.
                .then(RevivalCommands.build(permission("revival")))
                // /fantasy shiny [true|false] — toggles the targeted mount's shiny
                // form. Bare, it is `true`.
                .then(class_2170.method_9247("shiny")
                        .requires(permission("shiny"))
                        .executes(context -> FantasyCommands.shiny(context, true))
                        .then(class_2170.method_9244("shiny", BoolArgumentType.bool())
                                .executes(context -> FantasyCommands.shiny(context,
                                        BoolArgumentType.getBool(context, "shiny")))))
                // /fantasy look <season|none> — re-flavors the targeted mount with the
                // named seasonal look, or clears it.
                .then(class_2170.method_9247("look")
                        .requires(permission("look"))
                        .then(class_2170.method_9247("none")
                                .executes(context -> FantasyCommands.look(context, Optional.empty())))
                        .then(class_2170.method_9244("season", StringArgumentType.word())
                                .suggests((context, builder) ->
                                        class_2172.method_9264(
                                                Arrays.stream(Season.values()).map(Season::id), builder))
                                .executes(context -> FantasyCommands.look(context,
                                        Optional.of(StringArgumentType.getString(context, "season")))))));

        // Registered on the same dispatcher after `/fantasy` is built.
        MountGifts.register(dispatcher);
    }

    /** Set the targeted mount's seasonal look. A mount whose variant set has no
     *  such look stays the same — the command says so instead of pretending. */
    private static int look(CommandContext<class_2168> context, Optional<String> id)
            throws CommandSyntaxException {
        // The season is checked before a mount is looked up, so a mistyped season gets only the
        // "No season" reply and never the "No mount nearby" one.
        Optional<Season> season = id.flatMap(Season::byId);
        if (id.isPresent() && season.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("No season " + id.get()
                    + " (known: " + Arrays.stream(Season.values()).map(Season::id).toList() + ")"));
            return 0;
        }
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        FantasyBeast mount = target.get();
        mount.setSeason(season);
        // Checked after setSeason so seasonalLook reflects the new season; the season is stored
        // even when the variant set has no matching look.
        String note = season.isPresent() && mount.seasonalLook().isEmpty()
                ? " (its variant set has no " + season.get().id() + " look, so it looks the same)"
                : "";
        context.getSource().method_9226(() -> class_2561.method_43470(mount.method_5477().getString()
                + " is now in " + season.map(s -> "its " + s.id() + " look").orElse("its plain coat") + note)
                .method_27692(class_124.field_1065), true);
        return 1;
    }

    /** Set the targeted mount's shiny flag. A mount whose variant set has no
     *  shinyForm looks the same either way — the command says so instead of
     *  pretending the art changed. */
    private static int shiny(CommandContext<class_2168> context, boolean on)
            throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        FantasyBeast mount = target.get();
        mount.setShiny(on);
        // Checked after setShiny, as in look(). Turning shiny off never adds the note.
        String note = on && mount.shinyForm().isEmpty()
                ? " (its variant set has no shiny form, so it looks the same)"
                : "";
        context.getSource().method_9226(() -> class_2561.method_43470(mount.method_5477().getString()
                + " is now " + (on ? "shiny" : "plain") + note)
                .method_27692(class_124.field_1065), true);
        return 1;
    }

    /** The `mount` word, resolved against the MountCatalog — or a syntax error
     *  naming what was typed. */
    private static Optional<MountType> mountArgument(CommandContext<class_2168> context)
            throws CommandSyntaxException {
        String raw = StringArgumentType.getString(context, "mount");
        Optional<MountType> mount = Optional.empty();
        // A malformed id and a well-formed but unknown one both end in the same "Unknown mount"
        // error, which names the raw word as typed.
        try {
            mount = MountCatalog.byId(Id.parse(raw, "fantasy"));
        } catch (IllegalArgumentException malformed) {
            // Not an id — the error below names it all the same.
        }
        if (mount.isEmpty()) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("Unknown mount: " + raw)).create();
        }
        return mount;
    }

    /** Tab-completion for the mount argument: the catalog, filtered by prefix. */
    private static CompletableFuture<Suggestions> suggestMounts(CommandContext<class_2168> context,
            SuggestionsBuilder builder) {
        // Lowercased with Locale.ROOT so the prefix match does not depend on the server's default
        // locale.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (MountType mount : MountCatalog.all()) {
            if (mount.name().startsWith(typed)) {
                builder.suggest(mount.name());
            }
        }
        return builder.buildFuture();
    }

    /** Reveal or forget one mount — or every mount — for each target player; the
     *  return is the total of journal entries actually changed. */
    private static int journal(CommandContext<class_2168> context, boolean reveal, Optional<MountType> mount)
            throws CommandSyntaxException {
        int changed = 0;
        Collection<class_3222> targets = class_2186.method_9312(context, "targets");
        for (class_3222 player : targets) {
            // The result adds up the entries changed for every player. For example, two players
            // with three entries changed each gives 6; players already in the requested state add
            // 0.
            changed += reveal ? Discovery.reveal(player, mount) : Discovery.forget(player, mount);
        }
        // A final copy is needed because the feedback lambda cannot capture the reassigned
        // counter.
        final int total = changed;
        String subject = mount.map(type -> type.name().replace('_', ' ')).orElse("every mount");
        context.getSource().method_9226(() -> class_2561.method_43470((reveal ? "Revealed " : "Forgot ") + subject
                + " for " + targets.size() + " player(s): " + total + " entr" + (total == 1 ? "y" : "ies") + " changed"),
                true);
        return changed;
    }

    /** Record one or every mount's shiny sighting for each target player, fenced
     *  to mounts that have a shiny form. */
    private static int shinySighting(CommandContext<class_2168> context, Optional<MountType> mount)
            throws CommandSyntaxException {
        // The fence runs before the loop, so a mount without a shiny form writes nothing for any
        // player. When no mount is named, this check is skipped and revealShiny receives an empty
        // Optional.
        if (mount.isPresent() && !Discovery.hasShinyForm(mount.get())) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("The "
                    + mount.get().name().replace('_', ' ') + " has no shiny form")).create();
        }
        int changed = 0;
        Collection<class_3222> targets = class_2186.method_9312(context, "targets");
        for (class_3222 player : targets) {
            changed += Discovery.revealShiny(player, mount);
        }
        final int total = changed;
        String subject = mount.map(type -> "a shiny " + type.name().replace('_', ' ') + " sighting")
                .orElse("shiny sightings of every mount");
        context.getSource().method_9226(() -> class_2561.method_43470("Recorded " + subject + " for "
                + targets.size() + " player(s): " + total + " entr" + (total == 1 ? "y" : "ies") + " changed"), true);
        return changed;
    }

    /** The mount a subcommand acts on: the one carrying the player, else the
     *  nearest within 8 blocks. Empty after a "no mount nearby" reply. */
    private static Optional<FantasyBeast> target(CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        // A ridden FantasyBeast always wins, even if another mount stands closer. Otherwise the
        // mount found around the player nearest by method_5858 is used.
        Optional<FantasyBeast> target = (player.method_5854() instanceof FantasyBeast riding)
                ? Optional.of(riding)
                : player.method_51469().method_18467(FantasyBeast.class,
                        player.method_5829().method_1014(SEARCH_RADIUS)).stream()
                        .min(Comparator.comparingDouble(player::method_5858));
        // The error reply is sent here, so every caller just returns 0 on empty without a message
        // of its own.
        if (target.isEmpty()) {
            context.getSource().method_9213(
                    class_2561.method_43470("No mount nearby: ride one or stand within 8 blocks of one."));
        }
        return target;
    }

    /** /fantasy progression info — what the carried (or nearest) mount has learned:
     *  its level, experience, and encoded skills. */
    private static int progressionInfo(CommandContext<class_2168> context)
            throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        FantasyBeast mount = target.get();
        MountTraining training = mount.training();
        String info = mount.method_5477().getString()
                + ": level " + training.level() + "/" + training.maxLevel()
                + ", " + training.xp() + " XP (" + training.xpIntoLevel() + "/"
                + training.xpForNextLevel() + " to the next), " + training.pointsAvailable()
                + " skill points free, skills [" + training.skills().encode() + "]"
                + (training.resetReady() ? ", reset readied" : "")
                + (training.respecWait() > 0 ? ", respec in " + MountTraining.clock(training.respecWait()) : "")
                + (mount.isTame() ? "" : " (wild: earns no experience)");
        context.getSource().method_9226(
                () -> class_2561.method_43470(info).method_27692(class_124.field_1065), false);
        // The command result is the level itself rather than 1, so the number carries the reading.
        return training.level();
    }

    /** /fantasy progression level <n> — force the mount's level. */
    private static int setLevel(CommandContext<class_2168> context) throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        int level = IntegerArgumentType.getInteger(context, "level");
        target.get().training().setLevel(level);
        // The level is read back instead of echoing the argument, so the reply shows what setLevel
        // kept.
        int now = target.get().training().level();
        context.getSource().method_9226(
                () -> class_2561.method_43470(target.get().method_5477().getString()
                        + " is now level " + now), true);
        return now;
    }

    /** /fantasy progression xp <n> — give the mount experience by hand. */
    private static int addXp(CommandContext<class_2168> context) throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        int amount = IntegerArgumentType.getInteger(context, "amount");
        target.get().training().addXp(amount);
        // The reply and result give the level after the gain, not the experience total.
        int now = target.get().training().level();
        context.getSource().method_9226(
                () -> class_2561.method_43470("Gave " + target.get().method_5477().getString()
                        + " " + amount + " XP: level " + now), true);
        return now;
    }

    /** /fantasy progression reset — forget every skill outright. */
    private static int resetSkills(CommandContext<class_2168> context) throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        target.get().training().clearSkills();
        context.getSource().method_9226(
                () -> class_2561.method_43470(target.get().method_5477().getString()
                        + " forgot its skills"), true);
        return 1;
    }

    /** /fantasy debug seats — every seat in the mount's layout, named by role,
     *  with who holds it. */
    private static int seats(CommandContext<class_2168> context) throws CommandSyntaxException {
        Optional<FantasyBeast> target = target(context);
        if (target.isEmpty()) {
            return 0;
        }
        FantasyBeast mount = target.get();
        Optional<SeatController> seats = mount.seats();
        if (seats.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470(
                    mount.method_5477().getString() + " has no seat layout loaded."));
            return 0;
        }
        SeatController map = seats.get();
        // The "taken" count comes from the passenger list, not from occupant(), so it can differ
        // from the rows below; a row then shows a holder marked "(not aboard)".
        context.getSource().method_9226(() -> class_2561.method_43470(mount.method_5477().getString()
                        + " (" + mount.mountType().id() + "): " + mount.method_5685().size()
                        + " of " + map.layout().size() + " seats taken"
                        + (mount.isParked() ? ", parked" : ""))
                .method_27692(class_124.field_1065), false);
        // occupant() is indexed by the same position as layout().seat(), so the loop walks both
        // together.
        for (int line = 0; line < map.layout().size(); line++) {
            Seat seat = map.layout().seat(line);
            String held = map.occupant(line)
                    .map(who -> nameOf(mount, who))
                    .orElse("free");
            String row = "  " + seat.id() + " [" + seat.role().name().toLowerCase(Locale.ROOT) + "] " + held;
            context.getSource().method_9226(() -> class_2561.method_43470(row), false);
        }
        // The result is the number of seats in the layout, taken or free.
        return map.layout().size();
    }

    /**
     * Matches by method_5667 against current passengers only. An occupant recorded by the
     * controller but no longer riding is shown by its UUID with "(not aboard)".
     */
    private static String nameOf(FantasyBeast mount, UUID who) {
        for (class_1297 passenger : mount.method_5685()) {
            if (passenger.method_5667().equals(who)) {
                return passenger.method_5477().getString();
            }
        }
        return who + " (not aboard)";
    }
}
