package com.galvomex.fantasy.platform.fabric;

/**
 * Asks the protection mods whether a mount may place a block: Common Protection API always, and Open Parties and
 * Claims as well when that mod is loaded.
 */
final class FabricProtection {

    /**
     * Read once when the class loads; a mod that is not loaded at that point is never asked.
     */
    private static final boolean OPEN_PARTIES_AND_CLAIMS =
            net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("openpartiesandclaims");

    private FabricProtection() {}

    /**
     * Common Protection API's verdict, then Open Parties and Claims' if that mod is loaded. Only server levels are
     * checked; elsewhere placing is allowed.
     */
    static boolean mayPlaceBlock(net.minecraft.class_1297 placer, net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
        if (level instanceof net.minecraft.class_3218 server) {
            // The player is the placer itself, otherwise its rider when that is a player. With
            // neither, Common Protection API gets the UNKNOWN profile and a null player.
            net.minecraft.class_1657 player = placer instanceof net.minecraft.class_1657 direct ? direct
                    : placer.method_5642() instanceof net.minecraft.class_1657 rider ? rider : null;
            com.mojang.authlib.GameProfile identity = player != null ? player.method_7334() : eu.pb4.common.protection.api.CommonProtection.UNKNOWN;
            // A refusal here returns before Open Parties and Claims is asked.
            if (!eu.pb4.common.protection.api.CommonProtection.canPlaceBlock(level, pos, identity, player)) return false;
            // Open Parties and Claims gets the placing entity itself, not the player found above.
            return !OPEN_PARTIES_AND_CLAIMS || OpenPartiesAndClaims.mayPlaceBlock(placer, server, pos);
        }
        return true;
    }

    /** Clears the Open Parties and Claims state so the next world asks afresh. */
    static void onServerStopped() {
        // Clears broken, so the next world tries Open Parties and Claims again.
        if (OPEN_PARTIES_AND_CLAIMS) OpenPartiesAndClaims.reset();
    }

    /**
     * Open Parties and Claims' check: {@code onEntityPlaceBlock} returning {@code true} means the placement is
     * cancelled, so it is read back here as {@code false}.
     */
    private static final class OpenPartiesAndClaims {

        /** At most one warning a minute, so a repeated failure doesn't flood the log. */
        private static final long WARN_EVERY_NANOS = 60_000_000_000L;
        /**
         * Set only on a LinkageError and kept until reset.
         */
        private static volatile boolean broken;
        /**
         * Zero means no warning has been logged yet. This and unsaid are only touched under the
         * class lock.
         */
        private static long lastWarned;
        private static int unsaid;

        static boolean mayPlaceBlock(net.minecraft.class_1297 placer, net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
            if (broken) return true;
            try {
                // The result is negated because true from onEntityPlaceBlock means cancel.
                return !xaero.pac.common.server.api.OpenPACServerAPI.get(level.method_8503())
                        .getChunkProtection().onEntityPlaceBlock(placer, level, pos);
            } catch (LinkageError e) {
                // The API doesn't match this build: stop asking and allow; Common Protection API has already answered.
                broken = true;
                com.galvomex.fantasy.Fantasy.LOGGER.warn("Open Parties and Claims' protection check doesn't match this build; it won't be asked again in this world, and its claims don't stop mounts placing blocks (Common Protection API's still do)", e);
                return true;
            } catch (RuntimeException e) {
                // A failed check refuses the placement.
                warn(e);
                return false;
            }
        }

        private static synchronized void warn(RuntimeException e) {
            long now = System.nanoTime();
            // With failures at 0s, 10s, 30s and 70s, the first is logged, the next two are
            // counted, and the one at 70s is logged with "and 2 more times".
            if (lastWarned != 0 && now - lastWarned < WARN_EVERY_NANOS) { unsaid++; return; }
            com.galvomex.fantasy.Fantasy.LOGGER.warn("Open Parties and Claims' protection check failed, so a mount's ability didn't place a block there{}", unsaid > 0 ? " (and " + unsaid + " more times since the last warning)" : "", e);
            lastWarned = now; unsaid = 0;
        }

        static synchronized void reset() { broken = false; lastWarned = 0; unsaid = 0; }
    }
}
