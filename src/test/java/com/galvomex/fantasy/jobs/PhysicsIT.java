package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rider's controls and the world's physics: jumps, fluids, falls, seats by the mouse, the inventory key, the void. */
class PhysicsIT {
    /** Whether a [player] line shows the player riding a mount of that name at a height matching the pattern. */
    private static boolean riding(String out, String mount, String height) {
        return out.matches("(?s).*\\[player\\] at \\S+ " + height + " \\S+ riding [A-Za-z ]*" + mount + "\\R.*");
    }

    @Test
    void j01ChargedJump() throws Exception {
        // Jump held for a full charge, then released: the unicorn leaps (the rider sits at 65.1 on the ground) and lands.
        String out = Play.fabric("/fantasy spawn unicorn", "use-on", "tick 2", "key jump down", "tick 10", "key jump up", "tick 4", "tick 40");
        assertTrue(riding(out, "Unicorn", "6[7-9]\\.\\d"), out);
        assertTrue(out.substring(out.lastIndexOf("> tick 40")).matches("(?s).*\\[player\\] at \\S+ 65\\.1 \\S+ riding [A-Za-z ]*Unicorn\\R.*"), out);
    }

    @Test
    void j12InventoryKeyWhileRiding() throws Exception {
        String out = Play.fabric("/fantasy spawn polar_bear", "give stick", "use-on", "tick 2", "key inventory", "tick 1");
        assertTrue(out.matches("(?s).*> key inventory\\R.*\\[screen\\] [A-Za-z ]*Polar Bear \\(MountScreen\\).*"), out);
    }

    @Test
    void j23ImmortalMountRescuedFromTheVoid() throws Exception {
        // Dropped below the world's floor, the tamed immortal unicorn is brought back to its owner's side, unhurt.
        String out = Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-server.toml", "[taming]\nimmortal = true\n"),
                "/fantasy spawn unicorn", "/tp @n[type=fantasy:unicorn] ~ -100 ~", "tick 40", "look");
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn at -?[0-3]\\.\\d 64\\.0 -?[0-3]\\.\\d, health 30\\.0/30\\.0.*"), out);
        assertFalse(out.contains("Spirit"), out);
    }
}
