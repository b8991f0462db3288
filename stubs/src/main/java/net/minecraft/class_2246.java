// Stand-in for Minecraft's blocks (intermediary class_2246): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_2246 {
    private class_2246() { }

    public static final class_2248 field_10124 = block(false, null);
    public static final class_2248 field_10382 = block(false, new class_3610(class_3486.field_15517, true, 8 / 9.0F));
    public static final class_2248 field_10164 = block(false, new class_3610(class_3486.field_15518, true, 8 / 9.0F));
    public static final class_2248 field_10343 = block(false, null);
    public static final class_2248 field_16999 = block(false, null);
    /** The light block, which carries its light level and gives it off. */
    public static final class_2248 field_31037 = new class_6089(class_4970.class_2251.method_9637().method_9631(state -> state.method_11654(class_6089.field_31187))) {
        { solid = false; }
        @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_31187); }
    };
    public static final class_2248 field_10029 = block(true, null);
    public static final class_2248 field_10092 = block(true, null);
    public static final class_2248 field_10102 = block(true, null);
    public static final class_2248 field_10213 = block(true, null);
    public static final class_2248 field_10219 = block(true, null);
    public static final class_2248 field_10302 = block(false, null);
    public static final class_2248 field_10477 = block(true, null);
    public static final class_2248 field_10491 = block(true, null);
    public static final class_2248 field_10534 = block(true, null);
    public static final class_2248 field_10566 = block(true, null);
    public static final class_2248 field_10606 = block(true, null);
    public static final class_2248 field_22109 = block(true, null);
    /** The water cauldron, which carries its water level; lowered from 1 it is the empty cauldron. */
    public static final class_2248 field_27097 = new class_5556(class_4970.class_2251.method_9637());
    static final class_2248 CAULDRON = block(true, null);
    public static final class_2248 field_27879 = block(true, null);
    /** Frosted ice, which carries an age. */
    public static final class_2248 field_10110 = new class_2248(class_4970.class_2251.method_9637()) {
        @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(class_2360.field_11097); }
    };

    // The flat world's grass keeps its id, so what asks the block registry for grass_block finds it.
    // So do air, water, lava, dirt, frosted ice, the cauldrons, the composter and the hopper, which the game's commands name, and the
    // light, the cobweb and the fire the mod places, which a joined player's client reads by their ids.
    static {
        id("grass_block", field_10219); id("air", field_10124); id("water", field_10382); id("lava", field_10164); id("dirt", field_10566); id("composter", new class_3962(class_4970.class_2251.method_9637()));
        id("frosted_ice", field_10110); id("water_cauldron", field_27097); id("cauldron", CAULDRON); id("light", field_31037); id("cobweb", field_10343); id("fire", class_4770.FIRE);
        // The hopper: its block entity's ticker runs on the server.
        id("hopper", new class_2237(class_4970.class_2251.method_9637()) {
            @Override protected MapCodec<? extends class_2237> method_53969() { return null; }
            @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new class_2614(class_2614.TYPE, pos, state); }
            @Override public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
                return level.method_8608() ? null : method_31618(type, class_2614.TYPE, class_2614::tick);
            }
        });
    }

    private static void id(String path, class_2248 block) { class_7923.field_41175.addEntry(class_5321.method_29179(class_7924.field_41254, class_2960.method_60656(path)), block); }

    private static class_2248 block(boolean solid, class_3610 fluid) {
        class_2248 block = new class_2248(class_4970.class_2251.method_9637());
        block.solid = solid;
        if (fluid != null) block.fluid = fluid;
        return block;
    }
}
