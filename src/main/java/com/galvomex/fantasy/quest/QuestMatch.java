package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.IdRef;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Matching entities and items against quest id-or-tag refs, and counting or
// taking matching items from a player's carried inventory.
public final class QuestMatch {

    private QuestMatch() {}

    // An entity type against id or tag refs.
    public static boolean entity(Entity entity, List<IdRef> refs) {
        EntityType<?> type = entity.getType();
        for (IdRef ref : refs) {
            if (ref.tag()) {
                // A tag key is built on every call. Unlike biome tags, these are not cached.
                if (type.builtInRegistryHolder().is(TagKey.create(Registries.ENTITY_TYPE, Lookup.identifier(ref.id())))) return true;
            } else if (Lookup.id(BuiltInRegistries.ENTITY_TYPE.getKey(type)).equals(ref.id())) return true;
        }
        return false;
    }

    // An item stack against id or tag refs; an empty stack never matches.
    public static boolean item(ItemStack stack, List<IdRef> refs) {
        if (stack.isEmpty()) return false;
        for (IdRef ref : refs) {
            // An empty stack never gets here. It was rejected above, so neither lookup sees one.
            if (ref.tag() ? Lookup.itemIn(stack, ref.id()) : Lookup.itemId(stack).equals(ref.id())) return true;
        }
        return false;
    }

    // The player's carried inventory: main grid (0-35) plus the offhand slot (40).
    private static int[] carriedSlots() {
        // Vanilla slots 36-39 are armour and are skipped, so worn items are never counted or
        // taken.
        int[] slots = new int[37];
        for (int i = 0; i < 36; i++) slots[i] = i;
        slots[36] = 40;
        return slots;
    }

    // Total count of matching items carried.
    public static int count(Player player, List<IdRef> refs) {
        Container inv = player.getInventory();
        int n = 0;
        // Counts everything that matches, with no cap on the total.
        for (int slot : carriedSlots()) {
            ItemStack stack = inv.getItem(slot);
            if (item(stack, refs)) n += stack.getCount();
        }
        return n;
    }

    // Consume up to {@code n} matching items from the carried inventory; returns how many were taken.
    public static int take(Player player, List<IdRef> refs, int n) {
        Container inv = player.getInventory();
        int taken = 0;
        // Slots are drained in order, hotbar (0-8) first and offhand last.
        for (int slot : carriedSlots()) {
            // An n of zero or less takes nothing and returns 0.
            if (taken >= n) break;
            ItemStack stack = inv.getItem(slot);
            if (item(stack, refs)) {
                // For example, with n 10 and matching stacks of 4 and 16, it takes 4 then 6 and
                // returns 10.
                int shrinkBy = Math.min(n - taken, stack.getCount());
                stack.shrink(shrinkBy);
                // A stack shrunk to nothing is replaced with ItemStack.EMPTY in its slot.
                if (stack.isEmpty()) inv.setItem(slot, ItemStack.EMPTY);
                taken += shrinkBy;
            }
        }
        // The inventory is only marked changed when something was actually taken.
        if (taken > 0) inv.setChanged();
        return taken;
    }
}
