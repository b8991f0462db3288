package com.galvomex.fantasy.compat;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_12099;
import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1657;
import net.minecraft.class_174;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2692;
import net.minecraft.class_2833;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4208;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

/**
 * Server-player helpers: profile access, packet calls, and tracking of stand-in players
 * that are not in the server's player list.
 */
public final class Players {

    private Players() {
    }

    // Every stand-in registered in this process, held weakly so discarded ones drop out.
    private static final Set<class_3222> STAND_INS
            = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * True for a registered stand-in, or for a player that is the one the server's player
     * list holds under its id.
     */
    public static boolean isRealPlayer(class_3222 player) {
        if (STAND_INS.contains(player)) {
            return true;
        }
        MinecraftServer server = player.method_51469().method_8503();
        // With no server there is no player list to compare against, so the player does not count
        // as real.
        if (server == null) {
            return false;
        }
        class_3222 connected = server.method_3760().method_14602(player.method_5667());
        // This compares references, not ids. Another object carrying the same id is not the listed
        // player.
        return connected == player;
    }

    /**
     * The player connected under this id right now, or a registered stand-in with that id.
     */
    public static Optional<class_3222> connected(MinecraftServer server, UUID id) {
        class_3222 online = server.method_3760().method_14602(id);
        if (online != null) {
            return Optional.of(online);
        }
        for (class_3222 standIn : STAND_INS) {
            if (standIn.method_5667().equals(id)) {
                return Optional.of(standIn);
            }
        }
        return Optional.empty();
    }

    /**
     * Where this player's saved respawn point is, when they have one. It is read from the
     * player's {@link class_3222.class_10766}.
     */
    public static Optional<class_4208> respawnPoint(class_3222 player) {
        class_3222.class_10766 spawn = player.method_67564();
        return spawn == null ? Optional.empty() : Optional.of(spawn.comp_4913().comp_4915());
    }

    /** Whether the player's respawn point is marked as forced; false when there is none. */
    public static boolean respawnForced(class_3222 player) {
        class_3222.class_10766 spawn = player.method_67564();
        return spawn != null && spawn.comp_3686();
    }

    /** Remember a stand-in so {@link #isRealPlayer} and {@link #connected} recognise it. */
    public static void standIn(class_3222 player) {
        STAND_INS.add(player);
    }

    /**
     * Whether this player is the owner of the world being hosted. Dedicated servers always
     * answer false.
     */
    public static boolean isHost(class_3222 player) {
        MinecraftServer server = player.method_51469().method_8503();
        // Dedicated servers answer false before the owner profile is consulted.
        if (server == null || server.method_3816()) {
            return false;
        }
        GameProfile owner = server.method_43824();
        // Ownership is matched by id, and a null owner profile means there is no host.
        return owner != null && player.method_5667().equals(id(owner));
    }

    /** The player's profile name. */
    public static String name(class_1657 player) {
        return name(player.method_7334());
    }

    /** The profile's name. */
    public static String name(GameProfile profile) {
        return profile.name();
    }

    /** The profile's id. */
    public static UUID id(GameProfile profile) {
        return profile.id();
    }

    /** Writes to the player's action bar (the overlay flag of the message call). */
    public static void actionBar(class_1657 player, class_2561 message) {
        player.method_7353(message, true);
    }

    /**
     * Has this player's client loaded the given chunk yet? The chunk must be in the player's
     * tracked view and must not still be waiting to be sent on the connection.
     */
    public static boolean hasChunk(class_3222 player, int chunkX, int chunkZ) {
        // Both checks are needed, because a chunk already in the tracked view can still be queued
        // on the connection.
        return player.method_52372().method_52356(chunkX, chunkZ)
                && !player.field_13987.field_45026.method_52384(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Fire the tame trigger so pet advancements work. */
    public static void triggerTame(class_3222 player, class_1429 animal) {
        class_174.field_1201.method_9132(player, animal);
    }

    /**
     * Grant a vanilla advancement criterion to the player. Unknown advancement = quiet no-op
     * returning false.
     */
    public static boolean award(class_3222 player, class_2960 id, String criterion) {
        class_8779 advancement = advancement(player, id);
        return advancement != null
                && player.method_14236().method_12878(advancement, criterion);
    }

    /** Whether a vanilla advancement is already earned (false for unknown ids). */
    public static boolean hasAdvancement(class_3222 player, class_2960 id) {
        class_8779 advancement = advancement(player, id);
        return advancement != null
                && player.method_14236().method_12882(advancement).method_740();
    }

    /**
     * The server lookup here has no null check, unlike isRealPlayer, so a null server throws. An
     * unknown id yields null, which both callers turn into false.
     */
    private static class_8779 advancement(class_3222 player, class_2960 id) {
        return player.method_51469().method_8503().method_3851().method_12896(id);
    }

    /** The connection's measured latency. */
    public static int latencyMillis(class_3222 player) {
        return player.field_13987.method_52405();
    }

    /** Mark the entity's motion as changed so it is sent to clients. */
    public static void syncVelocity(class_1297 entity) {
        // Both flags are always set together.
        entity.field_64356 = true;
        entity.field_6037 = true;
    }

    /** The position a driver's vehicle move packet carries. */
    public static class_243 vehicleMoveTarget(class_2833 packet) {
        return packet.comp_3350();
    }

    /** A vehicle move packet built from the vehicle's current state. */
    public static class_2833 vehicleMovePacket(class_1297 vehicle) {
        return class_2833.method_65307(vehicle);
    }

    /** Send the vehicle's current position to the player that rides it. */
    public static void correctVehicle(class_3222 driver, class_1297 vehicle) {
        // The cast widens to the packet type the connection's send call takes.
        driver.field_13987.method_14364((class_2596) class_2692.method_65305(vehicle));
    }

    /** Whether the player holds the operator permission checked here. */
    public static boolean operator(class_1657 player) {
        return player.method_75004().hasPermission(class_12099.field_63210);
    }
}
