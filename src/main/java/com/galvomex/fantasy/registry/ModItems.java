/*
 * Registers the mod's items and its creative tab through Services.PLATFORM, one static field per
 * entry, so loading the class (which bootstrap forces) performs each registration in declaration
 * order. The two static blocks add alias ids once the fields they read are set: a fixed one for
 * the whistle, and one per shipped rename from Migrations, resolved against the path-keyed map
 * built by byName. The phoenix egg exists only when MountCatalog knows a "phoenix" mount.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Foods;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.progression.BondItem;
import com.galvomex.fantasy.item.BondExperienceItem;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.item.PhoenixEggItem;
import com.galvomex.fantasy.item.SaddlebagHarnessItem;
import com.galvomex.fantasy.item.ScentLureItem;
import com.galvomex.fantasy.item.StewItem;
import com.galvomex.fantasy.item.TooltipBlockItem;
import com.galvomex.fantasy.item.TooltipItem;
import com.galvomex.fantasy.lure.LurePotions;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.save.Migrations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;

/** Item registrations and the creative tab. */
public final class ModItems {

    private ModItems() {
    }

    /**
     * Each registerItem call takes the id path, a factory turning the finished properties into the
     * item, and a function that adjusts those properties; get() on the returned entry yields the
     * item.
     */
    public static final RegistryEntry<class_1792, TooltipItem> DIAMOND_CARROT = Services.PLATFORM.registerItem(
        "diamond_carrot",
        TooltipItem::new,
        props -> props.method_7894(class_1814.field_8907)
    );
    /**
     * The vision effect is built inside a supplier, so FantasyConfigs.stewVisionTicks() is read
     * each time StewItem calls it rather than once at registration.
     */
    public static final RegistryEntry<class_1792, StewItem> GOLDEN_CARROT_STEW = Services.PLATFORM.registerItem(
        "golden_carrot_stew",
        props -> new StewItem(props, () -> ModEffects.glowingVision(FantasyConfigs.stewVisionTicks())),
        props -> Foods.stew(props.method_7889(5).method_7894(class_1814.field_8903), 10, 1.0f)
    );
    public static final RegistryEntry<class_1792, MountWhistleItem> MOUNT_WHISTLE = Services.PLATFORM.registerItem(
        "mount_whistle",
        MountWhistleItem::new,
        props -> props.method_7889(1).method_7894(class_1814.field_8903)
    );

    static {
        // Static initialisers run in source order, so this block must stay below MOUNT_WHISTLE;
        // placed above it, the alias would receive null.
        Services.PLATFORM.aliasItem("golden_whistle", MOUNT_WHISTLE);
    }

    /**
     * Empty when the catalog has no mount named "phoenix"; in that case no phoenix_egg item is
     * registered and byName leaves it out.
     */
    public static final Optional<RegistryEntry<class_1792, PhoenixEggItem>> PHOENIX_EGG =
        MountCatalog.byName("phoenix").map(phoenix -> Services.PLATFORM.registerItem(
            "phoenix_egg",
            PhoenixEggItem::new,
            props -> props.method_7889(1).method_7894(class_1814.field_8904).method_24359()
        ));

    public static final RegistryEntry<class_1792, CompanionMemoryItem> COMPANION_MEMORY = Services.PLATFORM.registerItem(
        "companion_memory",
        CompanionMemoryItem::new,
        props -> props.method_7889(1).method_7894(class_1814.field_8903).method_24359()
    );

    public static final RegistryEntry<class_1792, SaddlebagHarnessItem> SADDLEBAG_HARNESS = Services.PLATFORM.registerItem(
        "saddlebag_harness",
        SaddlebagHarnessItem::new,
        props -> props.method_7889(1)
    );

    public static final RegistryEntry<class_1792, SaddlebagHarnessItem> HEAVY_SADDLEBAG_HARNESS = Services.PLATFORM.registerItem(
        "heavy_saddlebag_harness",
        SaddlebagHarnessItem::new,
        props -> props.method_7889(1).method_7894(class_1814.field_8907)
    );

    public static final RegistryEntry<class_1792, TooltipItem> RENEWAL_TONIC = Services.PLATFORM.registerItem(
        "renewal_tonic",
        TooltipItem::new,
        props -> props.method_7889(16).method_7894(class_1814.field_8903)
    );

    public static final RegistryEntry<class_1792, BondExperienceItem> BOND_SHARD = Services.PLATFORM.registerItem(
        "bond_shard",
        props -> new BondExperienceItem(props, BondItem.SHARD),
        props -> props.method_7894(class_1814.field_8907)
    );

    public static final RegistryEntry<class_1792, BondExperienceItem> BOND_CRYSTAL = Services.PLATFORM.registerItem(
        "bond_crystal",
        props -> new BondExperienceItem(props, BondItem.CRYSTAL),
        props -> props.method_7894(class_1814.field_8903)
    );

    public static final RegistryEntry<class_1792, BondExperienceItem> RADIANT_BOND_CRYSTAL = Services.PLATFORM.registerItem(
        "radiant_bond_crystal",
        props -> new BondExperienceItem(props, BondItem.RADIANT),
        props -> props.method_7894(class_1814.field_8904)
    );

    /**
     * The block is fetched inside the factory, so ModBlocks.BLOSSOM_BERRY_BUSH must be registered
     * before the platform builds this item; the same holds for SCENT_LURE below.
     */
    public static final RegistryEntry<class_1792, TooltipBlockItem> BLOSSOM_BERRIES = Services.PLATFORM.registerItem(
        "blossom_berries",
        props -> new TooltipBlockItem(ModBlocks.BLOSSOM_BERRY_BUSH.get(), props),
        props -> Foods.compostable(Foods.food(props, 2, 0.1f))
    );

    public static final RegistryEntry<class_1792, ScentLureItem> SCENT_LURE = Services.PLATFORM.registerItem(
        "scent_lure",
        props -> new ScentLureItem(ModBlocks.SCENT_LURE.get(), props),
        props -> props.method_7889(16).method_7894(class_1814.field_8907)
    );

    public static final RegistryEntry<class_1761, class_1761> TAB = Services.PLATFORM.registerCreativeTab(
        "main", () -> new class_1799(MOUNT_WHISTLE.get()), ModItems::tabContents
    );

    static {
        // Old item ids from shipped renames load as the items they were renamed to.
        Map<String, RegistryEntry<class_1792, ? extends class_1792>> items = byName();
        // Runs after every field above is set, because byName calls id() on each entry it lists
        // and would fail on one still null.
        Migrations.shipped().itemRenames().forEach((from, to) -> {
            var target = items.get(to.path());

            // A rename from fantasy:old_carrot to fantasy:diamond_carrot adds old_carrot as an
            // alias. A rename is only logged when its old path is still a current item, its target
            // path isn't in byName, or either id is outside "fantasy".
            if (from.namespace().equals("fantasy")
                    && to.namespace().equals("fantasy")
                    && target != null
                    && !items.containsKey(from.path())) {
                Services.PLATFORM.aliasItem(from.path(), target);
            } else {
                Fantasy.LOGGER.warn("Can't load the renamed item {} as {}: the new item isn't this build's, or the old id is still in use",
                    from, to);
            }
        });
    }

    /**
     * Calling it forces class initialisation, which runs every registration above.
     */
    public static void bootstrap() {
        // Loading the class registers the items.
    }

    /**
     * Builds a fresh map on each call: the fixed list, then the phoenix egg, then spawn eggs, with
     * a later entry replacing an earlier one of the same path. BLOSSOM_BERRIES and SCENT_LURE
     * aren't included, so a rename targeting them is only logged.
     */
    public static Map<String, RegistryEntry<class_1792, ? extends class_1792>> byName() {
        Map<String, RegistryEntry<class_1792, ? extends class_1792>> items = new LinkedHashMap<>();

        for (var entry : List.of(DIAMOND_CARROT, GOLDEN_CARROT_STEW, MOUNT_WHISTLE, SADDLEBAG_HARNESS,
                HEAVY_SADDLEBAG_HARNESS, RENEWAL_TONIC, BOND_SHARD, BOND_CRYSTAL, RADIANT_BOND_CRYSTAL, COMPANION_MEMORY)) {
            items.put(entry.id().method_12832(), entry);
        }

        PHOENIX_EGG.ifPresent(entry -> items.put(entry.id().method_12832(), entry));
        ModEntities.spawnEggs().values().forEach(entry -> items.put(entry.id().method_12832(), entry));
        return items;
    }

    /**
     * The switch expression covers each BondItem constant with no default, so adding a constant
     * fails to compile until it is mapped here.
     */
    public static class_1792 bondItem(BondItem size) {
        return switch (size) {
            case SHARD -> BOND_SHARD.get();
            case CRYSTAL -> BOND_CRYSTAL.get();
            case RADIANT -> RADIANT_BOND_CRYSTAL.get();
        };
    }

    /**
     * List order is the tab's order: fixed items, the pheromone bottle, bond items in BondItem
     * declaration order, then spawn eggs in the order ModEntities.spawnEggs() iterates.
     */
    private static List<class_1799> tabContents() {
        List<class_1799> items = new ArrayList<>();
        items.add(new class_1799(MOUNT_WHISTLE.get()));
        items.add(new class_1799(DIAMOND_CARROT.get()));
        items.add(new class_1799(GOLDEN_CARROT_STEW.get()));
        items.add(new class_1799(BLOSSOM_BERRIES.get()));
        items.add(new class_1799(SADDLEBAG_HARNESS.get()));
        items.add(new class_1799(HEAVY_SADDLEBAG_HARNESS.get()));
        items.add(new class_1799(RENEWAL_TONIC.get()));
        items.add(LurePotions.bottle(ModPotions.PHEROMONE));

        for (BondItem size : BondItem.values()) {
            items.add(new class_1799(bondItem(size)));
        }

        ModEntities.spawnEggs().values().forEach(egg -> items.add(new class_1799(egg.get())));
        return items;
    }
}
