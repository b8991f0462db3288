/*
 * Registers the glowing vision effect in the mod's potion registry, targeted at UnicornEntity. The
 * supplier chains a call that takes an attribute, a fixed UUID string, 0.2 and MULTIPLY_TOTAL. The
 * common-setup handler is empty.
 */
package com.galvomex.fantasy.potion;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.mount.unicorn.entity.UnicornEntity;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.potion.Effect;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModPotions
{

    /**
     * With MULTIPLY_TOTAL, an amount of 0.2 scales the final attribute value by 1.2, so 0.3
     * becomes 0.36. The fixed UUID string is the same on every run.
     */
    public static final RegistryObject<Effect> GLOWING_VISION_UNICORN = Registry.POTIONS.register("glowing_vision",
            () -> new GlowingVisionEffect(UnicornEntity.class).func_220304_a(Attributes.field_233821_d_, "91AEAA56-376B-4498-935B-2F7F68070635",
                    0.2F,
                    AttributeModifier.Operation.MULTIPLY_TOTAL)
    );

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {

    }
}
