package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RidingIT {
    /** Board a mount with an empty-handed right-click (a stick: no food, no gear). */
    private static final String[] BOARD = {"give stick", "use-on", "tick 2"};
    /** Double-tap jump, then hold it: a flier takes off and climbs. */
    private static final String[] TAKE_OFF = {"tick 30", "key jump down", "tick 1", "key jump up", "tick 1",
            "key jump down", "tick 1", "key jump up", "tick 1", "key jump down", "tick 25"};

    private static String[] join(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    /** Riding this mount at 70 blocks or higher (the ground is at 64). */
    private static boolean flewHigh(String out, String mount) {
        return out.matches("(?s).*\\[player\\] at \\S+ (7\\d|[89]\\d|1\\d\\d)\\.\\d \\S+ riding [A-Za-z ]*" + mount + "\\R.*");
    }

    @Test
    void j02Fly() throws Exception {
        String out = Play.fabric(join(new String[] {"/fantasy spawn phoenix"}, BOARD, TAKE_OFF));
        assertTrue(flewHigh(out, "Phoenix"), out);
        assertFalse(out.contains("[error]"), out);
    }

    @Test
    void j04SwitchSeats() throws Exception {
        String out = Play.fabric(join(new String[] {"/fantasy spawn unicorn"}, BOARD,
                new String[] {"key switch_seat", "tick 2", "/fantasy debug seats"}));
        assertTrue(out.contains("[actionbar] Moved to the Back seat"), out);
        assertTrue(out.contains("back [passenger] Player"), out);
    }

    @Test
    void j05FireMountAbility() throws Exception {
        // The unicorn's charge (R) strikes the bear ahead; pressed again at once, it is still cooling down.
        String out = Play.fabric(join(new String[] {"/fantasy spawn unicorn"}, BOARD,
                new String[] {"/fantasy spawn polar_bear wild", "key ability_1", "tick 20", "look", "key ability_1", "tick 2"}));
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Polar Bear at .*, health [0-3]?\\d\\.\\d/40\\.0\\R.*"), out);
        assertTrue(out.contains("[actionbar] That ability isn't ready yet"), out);
    }

    @Test
    void j05ShadowMeldHidesInTheDark() throws Exception {
        // A data pack's unicorn melds into the dark (light at most 7, by night) once Bob, who joined facing it, looks at
        // it: not in the noon sun; at midnight in the open its rider's HUD shows its invisibility.
        String pack = "world/datapacks/meld/";
        String out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"meld\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, \"abilities\": [{\"id\": \"shadow_meld\"}]}"),
                join(new String[] {"/time set noon", "/fantasy spawn unicorn"}, BOARD, new String[] {"join Bob", "tick 40", "/time set midnight", "tick 40"}));
        int midnight = out.indexOf("> /time set midnight");
        assertFalse(out.substring(0, midnight).contains("mob_effect/field_5905"), out);
        assertTrue(out.substring(midnight).contains("mob_effect/field_5905"), out);
    }

    @Test
    void j06MountedMelee() throws Exception {
        // Holding the mount-attack key (unbound: Sprint's) hands the attack to the mount.
        String out = Play.fabric(join(new String[] {"/fantasy spawn unicorn"}, BOARD,
                new String[] {"/fantasy spawn polar_bear wild", "key sprint down", "attack", "tick 8", "key sprint up", "look"}));
        assertTrue(out.contains("[attack] taken by the mod"), out);
        assertTrue(out.matches("(?s).*\\[look\\] [A-Za-z ]*Polar Bear at .*, health 3\\d\\.\\d/40\\.0\\R.*"), out);
    }

    @Test
    void j08GetOffOntoTheFloor() throws Exception {
        String out = Play.fabric(join(new String[] {"/fantasy spawn unicorn"}, BOARD,
                new String[] {"key sneak down", "tick 1", "key sneak up"}));
        assertTrue(out.matches("(?s).*riding [A-Za-z ]*Unicorn\\R.*\\[player\\] at \\S+ 64\\.0 \\S+\\R.*"), out);
    }

    @Test
    void j11BreedMounts() throws Exception {
        // Two tame unicorns fed golden carrots fall in love and have a foal: a new, untamed unicorn. Grown up (after
        // growUpSeconds), it refuses Bob's feed, as only its breeders may tame it; its parents, moved apart from it and
        // fed again once their rest (breedingCooldownSeconds) is over, have a second foal.
        String out = Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-balance.toml", "[taming]\ngrowUpSeconds = 4\nbreedingCooldownSeconds = 8\n"),
                "/fantasy spawn unicorn", "give golden_carrot 4", "use-on", "/fantasy spawn unicorn", "use-on", "tick 80", "look",
                "join Bob", "as Bob use-on", "tick 100", "as Bob give golden_carrot", "as Bob use-on",
                "/tp @n[type=fantasy:unicorn] 6 64 3", "/tp @n[type=fantasy:unicorn] 7 64 3", "/tp @s 6 64 0.5", "tick 100", "use-on",
                "/tp @s 7 64 0.5", "use-on", "tick 80", "/kill @e[type=fantasy:unicorn]");
        String look = out.substring(out.indexOf("> look"));
        assertTrue(look.matches("(?s).*\\[look\\] [A-Za-z ]*Unicorn .*\\[Jade\\] Wild\\R.*"), out);
        String young = out.substring(out.indexOf("> as Bob use-on"), out.indexOf("> tick 100")), grown = out.substring(out.lastIndexOf("> as Bob use-on"));
        assertTrue(!young.contains("born to someone else") && grown.contains("[Bob] [actionbar] This foal was born to someone else"), out);
        assertTrue(out.contains("[chat] Killed 4 entities"), out);
    }

    @Test
    void j12EquipSaddleChestAndOpenInventory() throws Exception {
        // A phoenix tamed by its challenge has no saddle and can't fly; fitted with one, it takes off.
        String out = Play.fabric(join(new String[] {"/fantasy spawn phoenix wild", "give blaze_powder 5",
                "use-on", "use-on", "use-on", "use-on", "use-on", "give saddle", "use-on"}, BOARD, TAKE_OFF));
        assertTrue(flewHigh(out, "Phoenix"), out);
        // A chest fits the polar bear; a sneaking right-click opens its inventory.
        out = Play.fabric("/fantasy spawn polar_bear", "give chest", "use-on", "key sneak down", "use-on");
        assertTrue(out.matches("(?s).*\\[screen\\] [A-Za-z ]*Polar Bear \\(MountScreen\\).*"), out);
    }
}
