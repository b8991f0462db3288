package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.IdRef;

import java.util.List;

import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_6862;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

// Matching entities and items against quest id-or-tag refs, and counting or
// taking matching items from a player's carried inventory.
public final class QuestMatch {

    private QuestMatch() {}

    // An entity type against id or tag refs.
    public static boolean entity(class_1297 entity, List<IdRef> refs) {
        class_1299<?> type = entity.method_5864();
        for (IdRef ref : refs) {
            if (ref.tag()) {
                // A tag key is built on every call. Unlike biome tags, these are not cached.
                if (type.method_40124().method_40220(class_6862.method_40092(class_7924.field_41266, Lookup.identifier(ref.id())))) return true;
            } else if (Lookup.id(class_7923.field_41177.method_10221(type)).equals(ref.id())) return true;
        }
        return false;
    }

    // An item stack against id or tag refs; an empty stack never matches.
    public static boolean item(class_1799 stack, List<IdRef> refs) {
        if (stack.method_7960()) return false;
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
    public static int count(class_1657 player, List<IdRef> refs) {
        class_1263 inv = player.method_31548();
        int n = 0;
        // Counts everything that matches, with no cap on the total.
        for (int slot : carriedSlots()) {
            class_1799 stack = inv.method_5438(slot);
            if (item(stack, refs)) n += stack.method_7947();
        }
        return n;
    }

    // Consume up to {@code n} matching items from the carried inventory; returns how many were taken.
    public static int take(class_1657 player, List<IdRef> refs, int n) {
        class_1263 inv = player.method_31548();
        int taken = 0;
        // Slots are drained in order, hotbar (0-8) first and offhand last.
        for (int slot : carriedSlots()) {
            // An n of zero or less takes nothing and returns 0.
            if (taken >= n) break;
            class_1799 stack = inv.method_5438(slot);
            if (item(stack, refs)) {
                // For example, with n 10 and matching stacks of 4 and 16, it takes 4 then 6 and
                // returns 10.
                int shrinkBy = Math.min(n - taken, stack.method_7947());
                stack.method_7934(shrinkBy);
                // A stack shrunk to nothing is replaced with ItemStack.EMPTY in its slot.
                if (stack.method_7960()) inv.method_5447(slot, class_1799.field_8037);
                taken += shrinkBy;
            }
        }
        // The inventory is only marked changed when something was actually taken.
        if (taken > 0) inv.method_5431();
        return taken;
    }
}
