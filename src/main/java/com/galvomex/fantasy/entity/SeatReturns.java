package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Players;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Riders who logged out while seated, and the short time after login in which a mount holding a
 * seat for them is looked for.
 */
public final class SeatReturns {

    private static final long LOOK_TICKS = 20 * 5;
    private static final int LOOK_EVERY = 10;
    private static final double REACH = 16.0;
    /**
     * The search reaches 16 blocks to each side and 24 * 16 = 384 blocks upward.
     */
    private static final double REACH_UP = 24.0 * 16.0;

    /** Players still looking for their seat, with the game time the look ends. */
    private static final Map<UUID, Long> RETURNING = new HashMap<>();

    private SeatReturns() {}

    /**
     * A seated player logs out. An owner on a mount that is its own root vehicle may stay seated;
     * otherwise an owner's seat is reserved, and the player is dismounted and set down.
     */
    public static void onLogout(class_3222 player) {
        if (!(player.method_5854() instanceof FantasyBeast mount)) return;
        // An owner stays seated only when the mount is its own root vehicle and this last check
        // passes. Nothing is reserved then.
        if (mount.isOwner(player) && mount.method_5668() == mount && mount.method_5817()) return;
        if (mount.isOwner(player)) mount.reserveSeat(player);
        player.method_5848();
        SafeLanding.setDown(player);
    }

    /**
     * Puts the player back into a mount holding a seat for them, or keeps looking for
     * {@link #LOOK_TICKS} if none is found yet.
     */
    public static void onLogin(class_3222 player) {
        if (player.method_5765()) return;
        if (!restore(player)) {
            // The deadline is the current game time plus 100 ticks. put replaces any earlier
            // deadline for the same player.
            RETURNING.put(player.method_5667(), player.method_51469().method_75260() + LOOK_TICKS);
        }
    }

    public static void tick(MinecraftServer server) {
        // Checks run only on server ticks divisible by 10, so a returning player gets about ten
        // tries in the 100-tick window.
        if (RETURNING.isEmpty() || server.method_3780() % LOOK_EVERY != 0) return;
        Iterator<Map.Entry<UUID, Long>> it = RETURNING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            class_3222 player =
                    Players.connected(server, entry.getKey()).orElse(null);
            // An entry ends when the player is gone, already riding, past the deadline, or
            // restored. A failed restore keeps it for the next check.
            if (player == null || player.method_5765()
                    || player.method_51469().method_75260() > entry.getValue() || restore(player)) {
                it.remove();
            }
        }
    }

    public static void clear() {
        RETURNING.clear();
    }

    /**
     * Seats the player in the first mount around them, reaching far upward, that holds a seat for
     * them.
     */
    private static boolean restore(class_3222 player) {
        // Mounts are tried in the order the level returns them. The first successful restore wins.
        for (FantasyBeast mount : player.method_51469().method_8390(FantasyBeast.class,
                player.method_5829().method_1009(REACH, 0.0, REACH).method_1012(0.0, REACH_UP, 0.0),
                mount -> mount.reservesSeatFor(player))) {
            if (mount.restoreReservedSeat(player)) return true;
        }
        return false;
    }
}
