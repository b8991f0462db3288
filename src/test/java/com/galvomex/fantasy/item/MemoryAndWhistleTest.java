/*
 * Checks the item data behind companion memories and mount whistles. The memory test writes a
 * Remembered record into a stack, reads it back, and checks how the item's title picks the mount's
 * name, its kind or a generic mount, how a number of another type is read and how a broken owner
 * blanks the memory. The whistle test fills a player's inventory with near-miss whistles, on the
 * wrong owner, the wrong mount or another item, and checks that carriedBy turns true only once a
 * matching whistle is added.
 */
package com.galvomex.fantasy.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.compat.ItemData;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** What a companion memory and a registered whistle hold, and when they count as this mount's and this player's. */
class MemoryAndWhistleTest {

    /**
     * Fixed ids, so records written and read back can be compared with equals.
     */
    private static final UUID MOUNT = new UUID(1, 2);
    private static final UUID OWNER = new UUID(3, 4);

    @Test
    void aMemoryNeedsBothIdsAndNamesItsMountOrItsKind() {
        CompanionMemoryItem item = new CompanionMemoryItem(new class_1792.class_1793());
        class_1799 stack = CompanionMemoryItem.write(new class_1799(item, 1),
                new CompanionMemoryItem.Remembered(MOUNT, OWNER, null, "", 3));
        // The data compound is fetched from the stack to check which keys write left out.
        class_2487 data = ItemData.getCompound(stack, CompanionMemoryItem.DATA_KEY).orElseThrow();
        // An empty name is not stored as a Name key.
        assertFalse(data.method_10545("Name"));
        // The null kind reads back as an empty string, so read never gives a null kind.
        assertEquals(Optional.of(new CompanionMemoryItem.Remembered(MOUNT, OWNER, "", "", 3)), CompanionMemoryItem.read(stack));
        // Without a name the title names the kind; with no kind, a generic mount.
        class_2561.Content title = item.method_7864(stack).content();
        // With no name the title uses the of_kind key; with an empty kind its argument is the
        // generic a_mount text.
        assertEquals("item.fantasy.companion_memory.of_kind", title.key());
        assertEquals("fantasy.whistle.tooltip.a_mount", ((class_2561) title.args()[0]).content().key());
        // kindName maps fantasy:wild.griffin to entity.fantasy.wild.griffin: entity. is prefixed
        // and the colon becomes a dot.
        assertEquals("entity.fantasy.wild.griffin", CompanionMemoryItem.kindName("fantasy:wild.griffin").content().key());

        // Writing to the same stack replaces the earlier record.
        CompanionMemoryItem.write(stack, new CompanionMemoryItem.Remembered(MOUNT, OWNER, "fantasy:unicorn", "Ash", 4));
        title = item.method_7864(stack).content();
        assertEquals("item.fantasy.companion_memory.of", title.key());
        // With a name, the of key takes the plain name string as its one argument.
        assertArrayEquals(new Object[] {"Ash"}, title.args());

        // Any number type is read as the number; a broken owner makes the memory blank.
        data = ItemData.getCompound(stack, CompanionMemoryItem.DATA_KEY).orElseThrow();
        data.method_10544("Number", 9L);
        // Each edit is written back to the stack with putCompound before it is read.
        ItemData.putCompound(stack, CompanionMemoryItem.DATA_KEY, data);
        assertEquals(9, CompanionMemoryItem.read(stack).orElseThrow().number());
        // A two-int owner is too short for a UUID, so the whole memory reads as empty and owner
        // alone is empty too.
        data.method_10539("Owner", new int[] {1, 2});
        ItemData.putCompound(stack, CompanionMemoryItem.DATA_KEY, data);
        assertTrue(CompanionMemoryItem.read(stack).isEmpty());
        assertTrue(CompanionMemoryItem.owner(stack).isEmpty());
    }

    private static class_3222 player(UUID id) {
        // A fresh server and level; the player is never added to the level since only its
        // inventory is used.
        MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
        return new class_3222(server, new class_3218(server, class_1937.field_25181), new GameProfile(id, "Rider"));
    }

    /**
     * Writes Target and, when given, Owner onto any item, so the same data can also sit on an item
     * that is not a whistle.
     */
    private static class_1799 registered(class_1792 item, UUID mount, UUID owner) {
        class_1799 stack = new class_1799(item, 1);
        ItemData.putUuid(stack, "Target", mount);
        if (owner != null) ItemData.putUuid(stack, "Owner", owner);
        return stack;
    }

    @Test
    void onlyAWhistleRegisteredToThisMountAndPlayerIsCarried() {
        MountWhistleItem whistle = new MountWhistleItem(new class_1792.class_1793());
        class_1792 other = new class_1792(new class_1792.class_1793());
        class_1799 ownerless = registered(whistle, MOUNT, null);
        // A whistle without an owner still has a registration, with an empty owner and an empty
        // name.
        assertEquals(new MountWhistleItem.Registration(MOUNT, Optional.empty(), ""), MountWhistleItem.registration(ownerless).orElseThrow());
        // A whistle with no Target has no registration.
        assertTrue(MountWhistleItem.registration(new class_1799(whistle, 1)).isEmpty());

        class_3222 player = player(OWNER);
        var inventory = player.method_31548();
        inventory.method_5447(0, ownerless);                              // no owner: nobody's
        inventory.method_5447(1, registered(whistle, MOUNT, new UUID(5, 5)));  // someone else's
        inventory.method_5447(2, registered(whistle, new UUID(6, 6), OWNER));  // another mount
        inventory.method_5447(3, registered(other, MOUNT, OWNER));        // the data on another item
        // None of slots 0 to 3 matches on item, mount and owner at once.
        assertFalse(MountWhistleItem.carriedBy(player, MOUNT));
        inventory.method_5447(35, registered(whistle, MOUNT, OWNER));
        // The match in slot 35 is found, so the search reaches past the hotbar slots.
        assertTrue(MountWhistleItem.carriedBy(player, MOUNT));
    }
}
