package com.galvomex.fantasy.lure;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.lure.LureRules;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.data.MountData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * The scent a lure carries, read back out of the stack it lives in.
 *
 * <p>See {@link LureRules} for which food lists make a scent.
 */
public record LureContents(List<Id> foods, boolean catalyst) {
    /** The optional catalyst ingredient of a lure. */
    public static final class_1792 CATALYST = class_1802.field_38746;

    private static final String FOODS_KEY = "LureFoods";
    private static final String CATALYST_KEY = "LureCatalyst";

    public LureContents {
        // Copies the list so the scent cannot change after construction. A null element fails
        // here.
        foods = List.copyOf(foods);
    }

    /** The scent in this stack, or empty if it has none or its stored foods are malformed. */
    public static Optional<LureContents> read(class_1799 stack) {
        Optional<List<Id>> foods;
        try {
            // Blank parts are dropped, so "a,,b" reads as two ids. The list must still pass
            // LureRules.mix, or the stack has no scent.
            foods = ItemData.getString(stack, FOODS_KEY)
                .map(raw -> Arrays.stream(raw.split(","))
                    .filter(part -> !part.isBlank()).map(Id::parse).toList())
                .flatMap(LureRules::mix);
        } catch (IllegalArgumentException malformed) {
            // An IllegalArgumentException while parsing counts as no scent, not as an error.
            return Optional.empty();
        }
        return foods.map(list -> new LureContents(list,
            ItemData.getString(stack, CATALYST_KEY).isPresent()));
    }

    /** Seals this scent into the stack. */
    public void write(class_1799 stack) {
        // The format matches read: ids joined by commas.
        ItemData.putString(stack, FOODS_KEY,
            foods.stream().map(Id::toString).collect(Collectors.joining(",")));
        if (catalyst)
            ItemData.putString(stack, CATALYST_KEY, Lookup.itemId(CATALYST).toString());
    }

    /** The items this scent carries, looked up by id; ids that no longer resolve are skipped. */
    public List<class_1792> items() {
        List<class_1792> items = new ArrayList<>();
        for (Id food : foods)
            Lookup.item(food).ifPresent(items::add);
        return items;
    }

    /** Does some registered mount take this item? */
    public static boolean takenBySomeMount(class_1799 stack, boolean clientSide) {
        // An empty stack is never a food.
        if (stack.method_7960()) return false;
        Id id = Lookup.itemId(stack);
        // Mount data is taken from the side given by clientSide.
        for (MountDefinition definition : MountData.get(clientSide).mounts().values())
            if (definition.taming().takes(id, tag -> Lookup.itemIn(stack, tag))) return true;
        return false;
    }

    /** Does this scent carry every item of this recipe? */
    public boolean takenBy(TamingSpec taming) {
        List<class_1792> items = items();
        // The sizes differ when a stored id no longer resolves, and such a scent fits no recipe.
        if (items.size() != foods.size()) return false; // an entry that no longer resolves
        return LureRules.takesAll(taming, foods,
            (food, tag) -> items.stream().filter(item -> Lookup.itemId(item).equals(food))
                .findFirst()
                .map(item -> Lookup.itemIn(new class_1799(item), tag)).orElse(false));
    }
}
