/*
 * Registers three items through Registry.ITEMS, each under a string name. Each comes with a
 * supplier that builds the item from its properties, so construction waits until the registry
 * calls the supplier. The returned RegistryObject is the handle used to reach the item afterwards.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.mount.item.DiamondCarrot;
import com.galvomex.fantasy.mount.item.GoldenCarrotStew;
import com.galvomex.fantasy.mount.item.GoldenWhistle;

import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.Rarity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModItems {

    public static final RegistryObject<Item> DIAMOND_CARROT = Registry.ITEMS.register("diamond_carrot",
            () -> new DiamondCarrot((new Item.Properties().func_200916_a(ItemGroup.field_78038_k))));

    /**
     * ModFoods.GOLDEN_CARROT_STEW is read inside the supplier, so the food is looked up only when
     * the registry builds this item.
     */
    public static final RegistryObject<Item> GOLDEN_CARROT_STEW = Registry.ITEMS.register("golden_carrot_stew",
            () -> new GoldenCarrotStew((new Item.Properties()).func_200917_a(5).func_200916_a(ItemGroup.field_78039_h)
                    .func_221540_a(ModFoods.GOLDEN_CARROT_STEW).func_208103_a(Rarity.RARE)));

    public static final RegistryObject<Item> GOLDEN_WHISTLE = Registry.ITEMS.register("golden_whistle",
            () -> new GoldenWhistle((new Item.Properties()).func_200916_a(ItemGroup.field_78026_f)
                    .func_208103_a(Rarity.RARE).func_200917_a(1)));

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
    }

}
