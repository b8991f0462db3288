// Stand-in for Minecraft's sound event constants (intermediary class_3417): only what the mod uses.
package net.minecraft;

/**
 * Holds sound event constants for the mod's code, each built with its own field name as its id,
 * unlike the game, whose constants carry their sounds' real paths.
 */
public final class class_3417 {
    private class_3417() {}

    public static final class_3414 field_14561 = sound("field_14561");
    public static final class_3414 field_14580 = sound("field_14580");
    public static final class_3414 field_14598 = sound("field_14598");
    public static final class_3414 field_14627 = sound("field_14627");
    public static final class_3414 field_14663 = sound("field_14663");
    public static final class_6880.class_6883<class_3414> field_14704 = holder("field_14704");
    public static final class_3414 field_14706 = sound("field_14706");
    public static final class_3414 field_14732 = sound("field_14732");
    public static final class_3414 field_14823 = sound("field_14823");
    public static final class_3414 field_14831 = sound("field_14831");
    public static final class_3414 field_14840 = sound("field_14840");
    public static final class_3414 field_14940 = sound("field_14940");
    public static final class_3414 field_14982 = sound("field_14982");
    public static final class_3414 field_14987 = sound("field_14987");
    public static final class_3414 field_15015 = sound("field_15015");
    public static final class_3414 field_15099 = sound("field_15099");
    public static final class_3414 field_15195 = sound("field_15195");
    public static final class_3414 field_15197 = sound("field_15197");
    public static final class_3414 field_17481 = sound("field_17481");
    public static final class_3414 field_17482 = sound("field_17482");
    public static final class_3414 field_17603 = sound("field_17603");
    public static final class_3414 field_17604 = sound("field_17604");
    public static final class_3414 field_17617 = sound("field_17617");
    public static final class_6880.class_6883<class_3414> field_20614 = holder("field_20614");
    public static final class_3414 field_26980 = sound("field_26980");

    // The game's own sound events that the mod's code names by id (its abilities' and wild behaviours' defaults), registered
    // under those ids, so that a lookup by id finds them.
    static {
        String ids = "block.amethyst_block.break block.amethyst_block.chime block.amethyst_block.resonate "
            + "block.amethyst_cluster.break block.amethyst_cluster.place block.beacon.power_select "
            + "block.bubble_column.upwards_inside block.bubble_column.whirlpool_inside block.conduit.activate "
            + "block.fire.ambient block.fire.extinguish block.glass.place block.lava.pop block.note_block.chime "
            + "block.respawn_anchor.charge block.rooted_dirt.break enchant.thorns.hit entity.arrow.shoot "
            + "entity.blaze.shoot entity.dolphin.swim entity.ender_dragon.flap entity.enderman.teleport "
            + "entity.evoker.prepare_attack entity.evoker_fangs.attack entity.experience_orb.pickup "
            + "entity.firework_rocket.large_blast entity.firework_rocket.twinkle entity.frog.tongue "
            + "entity.generic.burn entity.generic.drink entity.generic.eat entity.generic.explode "
            + "entity.generic.splash entity.ghast.scream entity.goat.long_jump entity.goat.prepare_ram "
            + "entity.goat.ram_impact entity.horse.ambient entity.horse.eat entity.illusioner.mirror_move "
            + "entity.llama.spit entity.parrot.fly entity.phantom.bite entity.phantom.swoop "
            + "entity.player.attack.knockback entity.player.attack.sweep entity.puffer_fish.blow_out "
            + "entity.ravager.attack entity.ravager.roar entity.ravager.stunned entity.shulker.close "
            + "entity.shulker.open entity.shulker.shoot entity.slime.squish entity.slime.squish_small "
            + "entity.sniffer.sniffing entity.snow_golem.shoot entity.spider.step entity.squid.squirt "
            + "entity.warden.sonic_charge entity.wolf.howl entity.wolf.shake item.firecharge.use item.totem.use "
            + "particle.soul_escape weather.rain";
        // Registers a new event under each listed path. None of the constants above is added here,
        // whereas the game registers every one of its sound event constants.
        for (String path : ids.split(" ")) class_7923.field_41172.addEntry(class_5321.method_29179(class_7924.field_41225, class_2960.method_60656(path)), sound(path));
    }

    private static class_3414 sound(String path) { return class_3414.method_47908(class_2960.method_60656(path)); }
    private static class_6880.class_6883<class_3414> holder(String path) {
        return new class_6880.class_6883<>(class_5321.method_29179(class_7924.field_41225, class_2960.method_60656(path)), sound(path));
    }
}
