/*
 * Registers the quest admin command tree and runs its subcommands against the players a selector
 * names. build wires each verb's arguments through the shared targets() and quest() builders. Most
 * verbs go through each(), which calls requireEnabled, resolves the quest with questArgument and
 * counts how many players a Change reports true for. Stage numbers are typed from 1 and turned
 * into zero-based indexes before they reach QuestService or QuestTesting. Two of the suggestion
 * providers swallow lookup failures so a half-typed command simply gets no suggestions. Each
 * executor returns a count, which becomes the command's result.
 */
package com.galvomex.fantasy.command;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestTestKit;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.QuestService;
import com.galvomex.fantasy.quest.QuestTesting;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * {@code /fantasy quest ...} - admin commands for quests. Most subcommands call one
 * {@link QuestService.Admin} method and print a summary; {@code test} prints a line
 * per target.
 */
final class QuestCommands {

    /**
     * Shared exception type for requireEnabled; each throw calls create() to get a fresh exception
     * carrying the same message.
     */
    private static final SimpleCommandExceptionType OFF = new SimpleCommandExceptionType(class_2561
            .method_43470("Quests are turned off on this server (quests.enabled in fantasy-server.toml)"));

    private QuestCommands() {
    }

    /**
     * The permission predicate guards the whole quest node, so every verb below needs it too; list
     * with no targets falls back to the command source's own player from method_9207.
     */
    static LiteralArgumentBuilder<class_2168> build(Predicate<class_2168> permission) {
        // Stage arguments accept 1 to 32 and are reduced by one before use, so typing stage 1
        // reaches QuestService.Admin.stage as index 0. The Change lambdas read later arguments
        // such as stage and conversation from the same ctx that each() receives. reset has two
        // forms: targets alone forgets everything, targets plus quest only that quest. list, reset
        // and catalog never call requireEnabled, so they still run when quests are turned off.
        return class_2170.method_9247("quest")
                .requires(permission)
                .then(class_2170.method_9247("list")
                        .executes(ctx -> list(ctx, List.of(ctx.getSource().method_9207())))
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(ctx -> list(ctx, class_2186.method_9312(ctx, "targets")))))
                .then(class_2170.method_9247("start")
                        .then(targets().then(quest().executes(
                                ctx -> each(ctx, "Started", (p, q) -> QuestService.Admin.start(p, q))))))
                .then(class_2170.method_9247("stage")
                        .then(targets().then(quest().then(class_2170.method_9244("stage", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> each(ctx, "Moved", (p, q) -> QuestService.Admin.stage(p, q,
                                        IntegerArgumentType.getInteger(ctx, "stage") - 1)))))))
                .then(class_2170.method_9247("finish")
                        .then(targets().then(quest().executes(
                                ctx -> each(ctx, "Finished the stage of", QuestService.Admin::finishStage)))))
                .then(class_2170.method_9247("complete")
                        .then(targets().then(quest().executes(
                                ctx -> each(ctx, "Completed", QuestService.Admin::complete)))))
                .then(class_2170.method_9247("reset")
                        .then(targets().executes(ctx -> reset(ctx, Optional.empty()))
                                .then(quest().executes(ctx -> reset(ctx, Optional.of(questArgument(ctx)))))))
                .then(class_2170.method_9247("letter")
                        .then(targets().then(quest().then(class_2170.method_9244("conversation", StringArgumentType.word())
                                .suggests(QuestCommands::suggestConversations)
                                .executes(ctx -> each(ctx, "Sent a letter of", (p, q) -> QuestService.Admin
                                        .letter(p, q, StringArgumentType.getString(ctx, "conversation"))))))))
                .then(class_2170.method_9247("intro")
                        .then(targets().executes(QuestCommands::intro)))
                .then(class_2170.method_9247("test")
                        .then(class_2170.method_9244("action", StringArgumentType.word())
                                .suggests(QuestCommands::suggestActions)
                                .then(targets().then(quest().then(class_2170.method_9244("stage", IntegerArgumentType.integer(1, 32))
                                        .then(class_2170.method_9244("objective", StringArgumentType.word())
                                                .suggests(QuestCommands::suggestObjectives)
                                                .executes(QuestCommands::test)))))))
                .then(class_2170.method_9247("catalog")
                        .executes(QuestCommands::catalog));
    }

    // <target> <quest> - the arguments most quest verbs share. <quest> takes a quest
    // id (suggested below); <targets> a player selector.

    private static RequiredArgumentBuilder<class_2168, ?> targets() {
        // Returns a new builder on each call so every verb gets its own node; all executors read
        // it back under the name targets.
        return class_2170.method_9244("targets", class_2186.method_9308());
    }

    private static RequiredArgumentBuilder<class_2168, ?> quest() {
        // The quest argument is read back by questArgument under the name quest, and its
        // completions come from suggestQuests.
        return class_2170.method_9244("quest", class_2232.method_9441()).suggests(QuestCommands::suggestQuests);
    }

    private static QuestDefinition questArgument(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Turns the parsed argument into an Id and looks it up in the loaded quest book. An id
        // that parses but is not loaded fails as a command error naming the id; executors let it
        // propagate, while the suggestion providers catch it.
        Id id = Lookup.id(class_2232.method_9443(ctx, "quest"));
        return QuestService.book().get(id)
                .orElseThrow(() -> new SimpleCommandExceptionType(class_2561.method_43470("No quest " + id + " is loaded"))
                        .create());
    }

    /** Quest ids whose full id or bare path starts with what was typed. */
    private static CompletableFuture<Suggestions> suggestQuests(CommandContext<class_2168> ctx,
                                                                SuggestionsBuilder builder) {
        // Only the typed text is lowercased; the ids are compared as they are.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (QuestDefinition quest : QuestService.book().all()) {
            String id = quest.id().toString();
            // Matching on the bare path as well lets a user type a quest without its namespace,
            // but the full id is what gets suggested, so accepting the completion yields a
            // complete id.
            if (id.startsWith(typed) || quest.id().path().startsWith(typed)) {
                builder.suggest(id);
            }
        }
        return builder.buildFuture();
    }

    /** The conversation names of the quest named so far (quest letters are addressed by them). */
    private static CompletableFuture<Suggestions> suggestConversations(CommandContext<class_2168> ctx,
                                                                       SuggestionsBuilder builder) {
        try {
            // questArgument throws when the quest argument is absent from ctx or names an unloaded
            // quest; both cases land in the catch below. Unlike suggestQuests, the prefix match
            // here is case-sensitive.
            for (String conversation : questArgument(ctx).dialogue().keySet()) {
                if (conversation.startsWith(builder.getRemaining())) {
                    builder.suggest(conversation);
                }
            }
        } catch (CommandSyntaxException | IllegalArgumentException ignored) {
            // The quest is not loaded yet (or not in place). Suggest nothing.
        }
        return builder.buildFuture();
    }

    /** The {@code test} action words. */
    private static CompletableFuture<Suggestions> suggestActions(CommandContext<class_2168> ctx,
                                                                 SuggestionsBuilder builder) {
        // Offers every action whose word starts with the typed text, compared case-sensitively.
        for (QuestTestKit.Action action : QuestTestKit.Action.values()) {
            if (action.word().startsWith(builder.getRemaining())) {
                builder.suggest(action.word());
            }
        }
        return builder.buildFuture();
    }

    /** The objective ids of the stage {@code stage N} points at. */
    private static CompletableFuture<Suggestions> suggestObjectives(CommandContext<class_2168> ctx,
                                                                    SuggestionsBuilder builder) {
        try {
            QuestDefinition quest = questArgument(ctx);
            // The argument's range of 1 to 32 keeps this index non-negative, and the check below
            // drops stages past the quest's last: stage 4 on a three-stage quest gives index 3,
            // which is not below 3, so nothing is suggested.
            int stage = IntegerArgumentType.getInteger(ctx, "stage") - 1;
            if (stage < quest.stages().size()) {
                for (QuestObjective objective : quest.stage(stage).objectives()) {
                    if (objective.id().startsWith(builder.getRemaining())) {
                        builder.suggest(objective.id());
                    }
                }
            }
        } catch (CommandSyntaxException | IllegalArgumentException ignored) {
            // The quest is not loaded yet (or not in place). Suggest nothing.
        }
        return builder.buildFuture();
    }

    /**
     * {@code test <action> <targets> <quest> <stage> <objective>} - runs a
     * {@link QuestTesting} action against one objective for each target.
     * Prints each target's result, gold when it was done, red otherwise.
     */
    private static int test(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Checked before any argument is read, so on a server with quests off the command fails
        // with the OFF message even if its arguments are bad.
        requireEnabled();
        String word = StringArgumentType.getString(ctx, "action");
        // Unknown words fail with an error that lists the valid action words inside its message
        // text.
        QuestTestKit.Action action = QuestTestKit.Action.of(word)
                .orElseThrow(() -> new SimpleCommandExceptionType(class_2561.method_43470("No test action " + word
                        + " (one of give, summon, mount, tamed, go, conditions, site)")).create());
        QuestDefinition quest = questArgument(ctx);
        int stage = IntegerArgumentType.getInteger(ctx, "stage") - 1;
        // The same bound as in suggestObjectives, but raised as an error: for a two-stage quest,
        // stage 3 becomes index 2 and the message says the quest has 2 stages.
        if (stage >= quest.stages().size()) {
            throw new SimpleCommandExceptionType(class_2561.method_43470(
                    quest.id() + " has " + quest.stages().size() + " stages")).create();
        }
        String id = StringArgumentType.getString(ctx, "objective");
        // Takes the first objective of that stage whose id equals the typed one exactly,
        // case-sensitively.
        QuestObjective objective = quest.stage(stage).objectives().stream()
                .filter(o -> o.id().equals(id)).findFirst()
                .orElseThrow(() -> new SimpleCommandExceptionType(class_2561.method_43470(
                        "Stage " + (stage + 1) + " of " + quest.id() + " has no objective " + id)).create());
        // Counts only targets whose result reports done; that count is the command's result, so it
        // is 0 when no target succeeded.
        int done = 0;
        for (class_3222 player : class_2186.method_9312(ctx, "targets")) {
            QuestTesting.Result result = QuestTesting.run(ctx.getSource(), player, action, quest, stage, objective);
            if (result.done()) {
                done++;
            }
            String message = player.method_5477().getString() + ": " + result.message();
            // Passes result.done() as the flag that list sets to false for its read-only output,
            // so only successful results are broadcast.
            ctx.getSource().method_9226(() -> class_2561.method_43470(message)
                    .method_27692(result.done() ? class_124.field_1065 : class_124.field_1061), result.done());
        }
        return done;
    }

    /** Applies {@code change} to every target, prints a summary, returns how many did. */
    private static int each(CommandContext<class_2168> ctx, String verb,
                            Change change) throws CommandSyntaxException {
        // Runs before questArgument, so a disabled server reports OFF even when the quest is not
        // loaded.
        requireEnabled();
        QuestDefinition quest = questArgument(ctx);
        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
        int changed = 0;
        for (class_3222 player : players) {
            if (change.apply(player, quest)) {
                changed++;
            }
        }
        // Copied into an effectively final local because the message lambda cannot capture
        // changed, which the loop modifies. With three targets and one change returning false, the
        // summary reads "Started <id> for 2 of 3 player(s)", and the style switches when done is
        // 0.
        int done = changed;
        ctx.getSource().method_9226(() -> class_2561.method_43470(verb + " " + quest.id() + " for "
                + done + " of " + players.size() + " player(s)")
                .method_27692(done > 0 ? class_124.field_1065 : class_124.field_1080), true);
        return changed;
    }

    /** Forgets every quest of every target, or only the named one. */
    private static int reset(CommandContext<class_2168> ctx,
                             Optional<QuestDefinition> quest) throws CommandSyntaxException {
        // Needs no requireEnabled, so players can be cleared even while quests are turned off.
        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
        int total = 0;
        for (class_3222 player : players) {
            // Sums the per-player counts that Admin.reset returns; that sum is both what the
            // message reports and the command's result.
            total += QuestService.Admin.reset(player, quest);
        }
        int gone = total;
        // With no quest named, the message describes everything, including the introduction.
        String what = quest.map(q -> q.id().toString()).orElse("every quest (and the introduction)");
        ctx.getSource().method_9226(() -> class_2561.method_43470("Forgot " + what + " for " + players.size()
                + " player(s): " + gone + " quest(s) removed").method_27692(class_124.field_1065), true);
        return gone;
    }

    /**
     * Replays the introduction for every target and returns the target count, since no per-player
     * success is reported.
     */
    private static int intro(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        requireEnabled();
        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
        for (class_3222 player : players) {
            QuestService.Admin.introduce(player);
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("The narrator's introduction again for "
                + players.size() + " player(s)").method_27692(class_124.field_1065), true);
        return players.size();
    }

    private static int catalog(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Uses the command source's own player, so this only works when a player runs it; it
        // returns 1 and skips requireEnabled.
        class_3222 player = ctx.getSource().method_9207();
        // Sends the quest catalog to the sender's client.
        Services.PLATFORM.sendToPlayer(player, MountNetwork.QUEST_CATALOG,
                new MountNetwork.QuestCatalogPayload(true));
        return 1;
    }

    /** Prints each target's log. Read-only, no feedback broadcast. */
    private static int list(CommandContext<class_2168> ctx,
                            Collection<class_3222> players) {
        for (class_3222 player : players) {
            QuestLog log = QuestService.Admin.log(player);
            // Builds one multi-line message per player. It starts with a header holding the active
            // and completed counts, with ", not introduced" appended only when the log says so.
            // Then comes a line for each active quest and one for each completed id.
            StringBuilder text = new StringBuilder(player.method_5477().getString())
                    .append(": ").append(log.active().size()).append(" under way, ")
                    .append(log.completed().size()).append(" finished")
                    .append(log.introduced() ? "" : ", not introduced");
            for (QuestProgress progress : log.active()) {
                // Stages are stored zero-based, so adding 1 shows them as the commands take them.
                // The counts array prints through Arrays.toString, for example [2, 0].
                text.append("\n  ").append(progress.quest())
                        .append(" stage ").append(progress.stage() + 1)
                        .append(" ").append(Arrays.toString(progress.counts()))
                        .append(progress.setAside() ? " (set aside)" : "")
                        .append(log.tracked().filter(progress.quest()::equals).isPresent()
                                ? " (tracked)" : "");
            }
            for (Id done : log.completed().keySet()) {
                text.append("\n  ").append(done).append(" done");
            }
            String message = text.toString();
            ctx.getSource().method_9226(() -> class_2561.method_43470(message), false);
        }
        // Returns the number of players listed, whether or not they have any quests.
        return players.size();
    }

    private static void requireEnabled() throws CommandSyntaxException {
        // Guards the verbs that change quest state or run tests; QuestService.enabled() is read on
        // every call, so the check reflects the current setting.
        if (!QuestService.enabled()) {
            throw OFF.create();
        }
    }

    /** One player-quest change: apply a verb's definition of it to one player. */
    @FunctionalInterface
    private interface Change {
        /**
         * Returns true when the change took effect for that player; each() counts these to build
         * its summary and its result.
         */
        boolean apply(class_3222 player, QuestDefinition quest);
    }
}
