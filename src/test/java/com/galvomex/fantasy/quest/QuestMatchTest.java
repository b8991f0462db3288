/*
 * Checks how quest item refs match stacks, by item id or by tag, and how matching items are
 * counted and taken from a player. Setup registers a feather and a scale and binds only the scale
 * to the shiny tag. Each inventory test makes a fresh player on a throwaway server, fills numbered
 * slots, and compares count and take results slot by slot. The test expects worn slots to be
 * ignored and the offhand to be used only after the other carried slots.
 */
package com.galvomex.fantasy.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quest item refs: by id or tag, counted and taken from the carried slots only. */
class QuestMatchTest {

    private static final Id FEATHER_ID = Id.of("questmatch", "feather");
    private static final Id SCALE_ID = Id.of("questmatch", "scale");
    private static final Id SHINY_TAG = Id.of("questmatch", "shiny");
    private static class_1792 feather;
    private static class_1792 scale;

    /**
     * Creates a plain item and registers it under the given id, so refs that name that id resolve
     * to it.
     */
    private static class_1792 item(Id id) {
        class_1792 item = new class_1792(new class_1792.class_1793());
        class_2378.method_47984(class_7923.field_41178,
                class_5321.method_29179(class_7924.field_41197, class_2960.method_60655(id.namespace(), id.path())), item);
        return item;
    }

    @BeforeAll
    static void items() {
        feather = item(FEATHER_ID);
        scale = item(SCALE_ID);
        ((class_2370<class_1792>) class_7923.field_41178).bindTag(class_2960.method_60655(SCALE_ID.namespace(), SCALE_ID.path()),
                class_6862.method_40092(class_7924.field_41197, class_2960.method_60655(SHINY_TAG.namespace(), SHINY_TAG.path())));
    }

    private static class_3222 player() {
        // A throwaway server and level per player, so each test starts with an empty inventory.
        MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
        class_3218 level = new class_3218(server, class_1937.field_25181);
        return new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Rider"));
    }

    @Test
    void anItemMatchesByIdOrTagAndAnEmptyStackNever() {
        // Any single matching ref is enough: the feather fails the tag but matches its own id.
        assertTrue(QuestMatch.item(new class_1799(feather, 1), List.of(IdRef.tag(SHINY_TAG), IdRef.entry(FEATHER_ID))));
        assertTrue(QuestMatch.item(new class_1799(scale, 1), List.of(IdRef.tag(SHINY_TAG))));
        assertFalse(QuestMatch.item(new class_1799(feather, 1), List.of(IdRef.tag(SHINY_TAG), IdRef.entry(SCALE_ID))));
        // A ref names the item, not a tag of the same name.
        assertFalse(QuestMatch.item(new class_1799(scale, 1), List.of(IdRef.tag(SCALE_ID))));
        // Both the shared empty stack and a zero-count feather stack are refused, even though the
        // second still names a matching item.
        assertFalse(QuestMatch.item(class_1799.field_8037, List.of(IdRef.entry(FEATHER_ID))));
        assertFalse(QuestMatch.item(new class_1799(feather, 0), List.of(IdRef.entry(FEATHER_ID))));
    }

    @Test
    void armourIsNeitherCountedNorTakenAndTheOffhandGoesLast() {
        class_3222 player = player();
        class_1661 inventory = player.method_31548();
        List<IdRef> feathers = List.of(IdRef.entry(FEATHER_ID));
        inventory.method_5447(40, new class_1799(feather, 16));   // offhand
        inventory.method_5447(3, new class_1799(feather, 4));     // hotbar
        inventory.method_5447(20, new class_1799(scale, 9));      // another item
        inventory.method_5447(37, new class_1799(feather, 50));   // worn
        // 16 in the offhand plus 4 in the hotbar makes 20; the 50 worn feathers and the scales in
        // slot 20 are not counted.
        assertEquals(20, QuestMatch.count(player, feathers));

        // Taking zero takes nothing and returns 0.
        assertEquals(0, QuestMatch.take(player, feathers, 0));
        // Ten are taken: all 4 from the hotbar first, then 6 of the offhand's 16, leaving 10
        // there.
        assertEquals(10, QuestMatch.take(player, feathers, 10));
        // The hotbar stack went first and its slot now holds the empty stack.
        assertSame(class_1799.field_8037, inventory.method_5438(3));
        assertEquals(10, inventory.method_5438(40).method_7947());
        assertEquals(9, inventory.method_5438(20).method_7947());
        assertEquals(50, inventory.method_5438(37).method_7947());

        // Asking for more than is carried takes what there is.
        assertEquals(10, QuestMatch.take(player, feathers, 99));
        // After the offhand's last 10 go, none are carried, while the 50 worn feathers stay
        // untouched.
        assertEquals(0, QuestMatch.count(player, feathers));
        assertEquals(50, inventory.method_5438(37).method_7947());
    }
}
