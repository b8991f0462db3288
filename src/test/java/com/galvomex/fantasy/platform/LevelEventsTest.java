/*
 * Checks that the NeoForge and Forge event glue each tells a mount when it leaves its level. The
 * test builds a server level and an entity type whose mounts add a line to a shared list whenever
 * onLeftLevel runs. For each loader it registers that loader's glue class by reflection on a fresh
 * mod bus, then posts the loader's leave-level event on its global bus. The list size counts
 * notifications across both loaders, so the order matters: after NeoForge one call is expected,
 * and after Forge a second.
 */
package com.galvomex.fantasy.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.platform.entity.LoaderPart;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** On NeoForge and Forge a mount hears that it left its level (its light and webs come down then), as on Fabric. */
class LevelEventsTest {

    private final class_3218 level = new class_3218(new MinecraftServer(Path.of("unused"), false, null), class_1937.field_25181);
    /**
     * Shared by every mount this type creates, so both loaders' notifications add up in one list.
     */
    private final List<String> left = new ArrayList<>();
    private final class_1299<LoaderMount> type = class_1299.class_1300.<LoaderMount>method_5903((t, l) -> new LoaderMount(t, l) {
        // No loader parts, so the mount needs no part setup before it can be spawned.
        @Override protected LoaderPart<?>[] loaderParts() { return new LoaderPart<?>[0]; }
        @Override protected void onLeftLevel() { left.add("left"); }
    }, class_1311.field_6294).method_5905("leave_test");

    private static void register(String glue, Class<?> busType, Object modBus) throws Exception {
        // The glue's register method is looked up by name and opened up with setAccessible;
        // invoking it with null requires it to be static.
        var register = Class.forName(glue).getDeclaredMethod("register", busType);
        register.setAccessible(true);
        register.invoke(null, modBus);
    }

    @Test
    void aMountThatLeavesItsLevelIsToldOnNeoForgeAndForge() throws Exception {
        register("com.galvomex.fantasy.platform.neoforge.NeoForgeEvents", net.neoforged.bus.api.IEventBus.class,
                net.neoforged.bus.api.BusBuilder.builder().build());
        // method_5883 spawns a fresh mount of the test type in the level, and the leave event for
        // it is posted on NeoForge's global bus.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(type.method_5883(level, null), level));
        assertEquals(1, left.size());
        register("com.galvomex.fantasy.platform.forge.ForgeEvents", net.minecraftforge.eventbus.api.IEventBus.class,
                net.minecraftforge.eventbus.api.IEventBus.create());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(type.method_5883(level, null), level));
        assertEquals(2, left.size());
    }
}
