/*
 * Registers the revival admin commands over the spirit records of fallen mounts. list reads the
 * named player's entries from the server's SpiritRecords and prints one line each with the entry's
 * state and, if known, its position. Each line ends with a remove link built by Chat.suggest that
 * carries the remove command for that entry's mount UUID. remove hands the UUID to Revival.remove
 * and reports failure when it returns false.
 */
package com.galvomex.fantasy.command;

import com.galvomex.fantasy.compat.Chat;
import com.galvomex.fantasy.revival.Revival;
import com.galvomex.fantasy.revival.SpiritRecords;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5242;
import net.minecraft.class_5250;

/**
 * {@code /fantasy revival} - the spirit records: {@code list} shows a player's fallen
 * mounts and where they are, {@code remove} removes a mount for good through
 * {@link Revival}.
 */
final class RevivalCommands {

    private RevivalCommands() {
    }

    static LiteralArgumentBuilder<class_2168> build(Predicate<class_2168> permission) {
        // The permission predicate guards the revival node, so both list and remove require it.
        return class_2170.method_9247("revival")
                .requires(permission)
                .then(class_2170.method_9247("list")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(RevivalCommands::list)))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("mount", class_5242.method_27643())
                                .executes(RevivalCommands::remove)));
    }

    private static int list(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = class_2186.method_9315(ctx, "player");
        List<SpiritRecords.Entry> fallen = SpiritRecords.get(ctx.getSource().method_9211())
                .of(player.method_5667());
        // With no entries it prints a notice and returns 0, so the command's result is always the
        // number of fallen mounts shown.
        if (fallen.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                    player.method_5477().getString() + " has no fallen mounts"), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                player.method_5477().getString() + "'s fallen mounts:"), false);
        for (SpiritRecords.Entry entry : fallen) {
            SpiritRecords.Place where = entry.where();
            // Unnamed mounts show only their type, while named ones show the name followed by the
            // type in parentheses.
            String label = entry.name().isEmpty() ? entry.type() : entry.name() + " (" + entry.type() + ")";
            // The state name is lowercased, and a SPIRIT that is not placed yet gets an extra
            // note, giving for example "spirit, still to be placed".
            String state = entry.state().name().toLowerCase(Locale.ROOT)
                    + (entry.state() == SpiritRecords.State.SPIRIT && !entry.placed() ? ", still to be placed" : "");
            // Coordinates are rounded to whole numbers through %.0f; the position part is left out
            // entirely when the place is not known.
            class_5250 line = class_2561.method_43470("- " + label + ": " + state
                    + (where.known() ? String.format(Locale.ROOT, " at %.0f %.0f %.0f in %s",
                    where.x(), where.y(), where.z(), where.dimension()) : "") + " ");
            // The link text is "remove" and it carries the full remove command for this entry's
            // mount UUID, so using it targets exactly this record.
            line.method_10852(Chat.suggest(class_2561.method_43470("remove"), class_124.field_1061,
                    "/fantasy revival remove " + entry.mount(),
                    class_2561.method_43470("Remove this mount for good")));
            ctx.getSource().method_9226(() -> line, false);
        }
        return fallen.size();
    }

    private static int remove(CommandContext<class_2168> ctx) {
        UUID mount = class_5242.method_27645(ctx, "mount");
        // Revival.remove returns false when it cannot act on the UUID, and the error names the
        // states a mount must be in: loaded, down or a spirit.
        if (!Revival.remove(ctx.getSource().method_9211(), mount)) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "No mount " + mount + " is loaded, down or a spirit"));
            return 0;
        }
        // Passes true for success feedback, unlike list, which passes false for its read-only
        // output.
        ctx.getSource().method_9226(() -> class_2561.method_43470("Removed " + mount + " for good"), true);
        return 1;
    }
}
