package com.galvomex.fantasy.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Who counts as a real, connected player, and who hosts the world. */
class PlayersTest {

    /**
     * The path is never read by these tests. The flag chooses a dedicated server, and host is the
     * owner profile, which may be null.
     */
    private static MinecraftServer server(boolean dedicated, GameProfile host) {
        return new MinecraftServer(Path.of("unused"), dedicated, host);
    }

    private static class_3222 player(MinecraftServer server, UUID id) {
        // Every player is named "Rider", so only the id tells them apart.
        return new class_3222(server, new class_3218(server, class_1937.field_25181), new GameProfile(id, "Rider"));
    }

    @Test
    void theListedPlayerIsRealAndAStandInIsFoundOnlyWhenNoOneIsOnlineUnderItsId() {
        MinecraftServer server = server(false, null);
        UUID id = new UUID(3, 1);
        class_3222 listed = player(server, id);
        class_3222 twin = player(server, id);
        // Adding to method_3760 puts the player in the server's player list.
        server.method_3760().add(listed);
        assertTrue(Players.isRealPlayer(listed));
        // Membership is by object identity: a second player with the same id is not real.
        assertFalse(Players.isRealPlayer(twin), "same id, another object");

        UUID standInId = new UUID(3, 2);
        class_3222 standIn = player(server, standInId);
        assertFalse(Players.isRealPlayer(standIn));
        assertTrue(Players.connected(server, standInId).isEmpty());
        Players.standIn(standIn);
        assertTrue(Players.isRealPlayer(standIn));
        assertSame(standIn, Players.connected(server, standInId).orElseThrow());

        class_3222 online = player(server, standInId);
        server.method_3760().add(online);
        assertSame(online, Players.connected(server, standInId).orElseThrow());
    }

    @Test
    void theHostIsTheOwnerOfAnIntegratedServerByIdAndADedicatedOneHasNone() {
        UUID id = new UUID(4, 1);
        GameProfile owner = new GameProfile(id, "Someone else's name");
        // The owner's name differs from "Rider", so the match is by id only.
        assertTrue(Players.isHost(player(server(false, owner), id)));
        assertFalse(Players.isHost(player(server(false, owner), new UUID(4, 2))));
        // A dedicated server has no host even when an owner profile is given.
        assertFalse(Players.isHost(player(server(true, owner), id)));
        assertFalse(Players.isHost(player(server(false, null), id)));
    }
}
