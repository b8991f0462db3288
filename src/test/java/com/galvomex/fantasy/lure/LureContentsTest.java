/*
 * Checks how LureContents reads a sealed scent back from an item stack and whether that scent fits
 * a taming recipe. A one-time setup registers two items and gives only the berry the sweet tag. It
 * also makes an unregistered bottle item that only carries stored strings. The read helper writes
 * raw LureFoods and LureCatalyst strings onto a fresh bottle stack and parses them, so each
 * assertion shows how a raw comma list is normalized or refused. The recipe test builds taming
 * specs from inline JSON and matches scents against both plain ids and tags.
 */
package com.galvomex.fantasy.lure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scent sealed in a lure: how it reads back from a stack, and which taming recipes it fits. */
class LureContentsTest {

    private static final Id APPLE = Id.of("lurecontents", "apple");
    private static final Id BERRY = Id.of("lurecontents", "berry");
    /**
     * GONE is never registered, so it stands for a food id that no longer names an item.
     */
    private static final Id GONE = Id.of("lurecontents", "gone");
    private static class_1792 bottle;

    @BeforeAll
    static void items() {
        for (Id id : List.of(APPLE, BERRY)) {
            class_2960 key = class_2960.method_60655(id.namespace(), id.path());
            class_2378.method_47984(class_7923.field_41178, class_5321.method_29179(class_7924.field_41197, key),
                    new class_1792(new class_1792.class_1793()));
            // Only the berry is bound to the sweet tag, so a recipe listing #lurecontents:sweet
            // takes the berry but not the apple.
            if (id.equals(BERRY)) ((class_2370<class_1792>) class_7923.field_41178).bindTag(key,
                    class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("lurecontents", "sweet")));
        }
        // The bottle is never registered; the lure's data lives entirely in the stack's strings,
        // not in the item it is made of.
        bottle = new class_1792(new class_1792.class_1793());
    }

    private static Optional<LureContents> read(String foods, boolean catalyst) {
        class_1799 stack = new class_1799(bottle, 1);
        // A null foods string leaves LureFoods absent, which is expected to read as empty even
        // when a catalyst is present.
        if (foods != null) ItemData.putString(stack, "LureFoods", foods);
        // The catalyst value is arbitrary; this stack is expected to read back with the catalyst
        // flag true.
        if (catalyst) ItemData.putString(stack, "LureCatalyst", "anything");
        return LureContents.read(stack);
    }

    @Test
    void aStoredScentReadsBackSortedWithoutBlanksOrRepeats() {
        assertEquals(Optional.of(new LureContents(List.of(APPLE, BERRY), false)), read("lurecontents:berry,,lurecontents:apple,", false));
        assertEquals(Optional.of(new LureContents(List.of(APPLE), true)), read("lurecontents:apple,lurecontents:apple", true));
        // A single unreadable id rejects the whole scent rather than being skipped like a blank.
        assertEquals(Optional.empty(), read("lurecontents:apple,Not An Id!", false));
        // Four distinct foods are refused, while the two-food lists above are accepted.
        assertEquals(Optional.empty(), read("a:a,b:b,c:c,d:d", false));
        assertEquals(Optional.empty(), read(null, true));

        class_1799 stack = new class_1799(bottle, 1);
        // Written in BERRY, APPLE order, the scent reads back as APPLE, BERRY, and a false
        // catalyst writes no LureCatalyst key at all.
        new LureContents(List.of(BERRY, APPLE), false).write(stack);
        assertEquals(Optional.of(new LureContents(List.of(APPLE, BERRY), false)), LureContents.read(stack));
        assertFalse(ItemData.getString(stack, "LureCatalyst").isPresent());
    }

    private static TamingSpec spec(String foods) {
        // Wraps the given entries in a foods object, so each test names recipe foods as JSON keys;
        // t.json is only the source name handed to the reader.
        return TamingSpec.read(JsonObjectReader.root(JsonParser.parseString("{\"foods\":{" + foods + "}}"), "t.json"));
    }

    @Test
    void aScentFitsARecipeOnlyWhenEveryFoodStillExistsAndIsTaken() {
        TamingSpec byTag = spec("\"lurecontents:apple\":{},\"#lurecontents:sweet\":{}");
        assertTrue(new LureContents(List.of(APPLE, BERRY), false).takenBy(byTag));
        // A recipe naming only the apple refuses the apple-berry scent: every food in the scent
        // must be taken, not just one.
        assertFalse(new LureContents(List.of(APPLE, BERRY), false).takenBy(spec("\"lurecontents:apple\":{}")));
        // An id that no longer names an item fits nothing, even a recipe that lists it.
        assertFalse(new LureContents(List.of(APPLE, GONE), false).takenBy(spec("\"lurecontents:apple\":{},\"lurecontents:gone\":{}")));
        // items() keeps only ids that resolve to registered items, so GONE drops out and one item
        // remains.
        assertEquals(1, new LureContents(List.of(APPLE, GONE), false).items().size());
    }
}
