/*
 * Runs /fantasy through a fresh Brigadier dispatcher with FantasyCommands registered, as a player
 * at a chosen permission level, and records every reply the source is sent. The tests check that
 * refused commands and out-of-range arguments fail as syntax errors with no reply, that commands
 * with nothing to act on return 0 with a set reply, and that unknown mount ids come back as typed.
 * The last test sets the launch roster property and puts the old value back afterwards.
 */
package com.galvomex.fantasy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** /fantasy's gates, argument checks and replies when there is nothing to act on; the launch roster's rules. */
class CommandsTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with no
     * replies.
     */
    private final List<String> replies = new ArrayList<>();

    /** A player in an empty world running commands at this permission level. */
    private class_2168 player(int permission) {
        // Each call builds its own server and overworld with one randomly identified player named
        // Rider on the player list.
        MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
        class_3218 level = new class_3218(server, class_1937.field_25181);
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Rider"));
        server.method_3760().add(player);
        // The source's message consumer appends each reply's text to replies.
        return new class_2168(server, level, player, permission, message -> replies.add(message.getString()));
    }

    private static int run(String command, class_2168 source) throws CommandSyntaxException {
        // A new dispatcher on every run, so registrations never pile up across calls; the return
        // value is the command's result.
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        FantasyCommands.register(dispatcher);
        return dispatcher.execute(command, source);
    }

    @Test
    void onlyOperatorsGetPastTheGateAndRangesAreCheckedBeforeAnyHandler() throws Exception {
        // At level 0 the command fails as a syntax error before any handler could reply.
        assertThrows(CommandSyntaxException.class, () -> run("fantasy look none", player(0)));
        assertTrue(replies.isEmpty(), replies::toString);
        // 101 and 0 fall outside the arguments' ranges, so parsing stops before a handler runs,
        // even for an operator.
        assertThrows(CommandSyntaxException.class, () -> run("fantasy progression level 101", player(2)));
        assertThrows(CommandSyntaxException.class, () -> run("fantasy progression xp 0", player(2)));
        assertTrue(replies.isEmpty(), replies::toString);
    }

    @Test
    void aMistypedSeasonIsToldBeforeTheMissingMount() throws Exception {
        class_2168 source = player(2);
        // The unknown season is reported, with the known seasons listed, before any mount is
        // looked for, and the command returns 0.
        assertEquals(0, run("fantasy look springtime", source));
        assertEquals(1, replies.size(), replies::toString);
        assertTrue(replies.get(0).startsWith("No season springtime (known: [") && replies.get(0).contains("halloween"), replies::toString);
        assertEquals(0, run("fantasy shiny false", source));
        assertEquals(0, run("fantasy look none", source));
        String none = "No mount nearby: ride one or stand within 8 blocks of one.";
        // subList(1, 3) skips the season reply; both commands found no mount and gave the same
        // reply.
        assertEquals(List.of(none, none), replies.subList(1, 3));
    }

    @Test
    void anUnknownOrMalformedMountIsNamedAsTyped() {
        class_2168 source = player(2);
        // The id is echoed unchanged, capitals and dot included, as Uni.corn shows.
        assertEquals("Unknown mount: dragon",
                assertThrows(CommandSyntaxException.class, () -> run("fantasy encyclopedia reveal @s dragon", source)).getMessage());
        assertEquals("Unknown mount: Uni.corn",
                assertThrows(CommandSyntaxException.class, () -> run("fantasy encyclopedia forget @s Uni.corn", source)).getMessage());
    }

    @Test
    void theLaunchRosterKeepsOrderAndRepeatsAndFailsOnlyWhenNothingIsKnown() throws Exception {
        // The old value is kept so that the finally block can restore it for other tests.
        String before = System.getProperty(SpawnCommands.LAUNCH_PROPERTY);
        try {
            // Blanks and the unknown zz are dropped, while spaces are trimmed and order and
            // repeats are kept: phoenix, unicorn, phoenix.
            System.setProperty(SpawnCommands.LAUNCH_PROPERTY, " phoenix, ,unicorn,zz,phoenix ");
            assertEquals(List.of("phoenix", "unicorn", "phoenix"),
                    SpawnCommands.launchRoster().stream().map(type -> type.name()).toList());
            System.setProperty(SpawnCommands.LAUNCH_PROPERTY, "zz,yy");
            assertEquals("This build has none of the launch roster's mounts.",
                    assertThrows(CommandSyntaxException.class, SpawnCommands::launchRoster).getMessage());
            // A blank value fails with its own message rather than the none-known one.
            System.setProperty(SpawnCommands.LAUNCH_PROPERTY, "  ");
            assertTrue(assertThrows(CommandSyntaxException.class, SpawnCommands::launchRoster).getMessage()
                    .startsWith("This game doesn't know the launch roster"));
        } finally {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (before == null) System.clearProperty(SpawnCommands.LAUNCH_PROPERTY);
            else System.setProperty(SpawnCommands.LAUNCH_PROPERTY, before);
        }
    }
}
