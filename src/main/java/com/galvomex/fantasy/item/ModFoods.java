/*
 * Builds the food properties that the golden carrot stew item in ModItems uses. The effect is
 * passed as a supplier, so ModPotions.GLOWING_VISION_UNICORN.get() is not called while this class
 * initialises.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.potion.ModPotions;

import net.minecraft.item.Food;
import net.minecraft.potion.EffectInstance;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModFoods {

    /**
     * 12000 is the effect duration in ticks and 1 is the probability that the effect applies.
     */
    public static final Food GOLDEN_CARROT_STEW = (new Food.Builder()).func_221455_b().func_221456_a(10).func_221454_a(1.0F)
            .effect(() -> new EffectInstance(ModPotions.GLOWING_VISION_UNICORN.get(), 12000), 1)
            .func_221453_d();

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
    }

}
