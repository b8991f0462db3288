/*
 * Shapeless special recipe whose match and result both come from mix, which scans every grid slot.
 * mix counts pheromone potions and catalysts and collects the ids of items some mount takes. It
 * rejects duplicate foods and any other item. matches reads mount data for the level's side, while
 * assemble always passes clientSide false. method_8115 and method_8116 just forward to these two.
 */
package com.galvomex.fantasy.lure;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.lure.LureRules;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.registry.ModPotions;
import com.galvomex.fantasy.registry.ModRecipes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1852;
import net.minecraft.class_1865;
import net.minecraft.class_1935;
import net.minecraft.class_1937;
import net.minecraft.class_7225;
import net.minecraft.class_7710;
import net.minecraft.class_9694;

/**
 * Crafts a scent lure from one pheromone potion, taming foods and at most one catalyst.
 *
 * <p>The recipe is shapeless; which food lists make a scent is decided in {@link LureRules}.
 */
public class ScentLureRecipe extends class_1852 {
    public ScentLureRecipe(class_7710 category) {
        super(category);
    }

    public static class_1865<ScentLureRecipe> serializer() {
        return new class_1852.class_1866<>(ScentLureRecipe::new);
    }

    public boolean matches(class_9694 input, class_1937 level) {
        // Mount data is read from the side this check runs on.
        return mix(stacks(input), level.method_8608()).isPresent();
    }

    public class_1799 assemble(class_9694 input, class_7225.class_7874 lookup) {
        // The result is a new scent-lure stack with the contents written in, or the empty stack
        // when mix fails.
        return result(stacks(input), false);
    }

    @Override
    public class_1865<ScentLureRecipe> method_8119() {
        return ModRecipes.SCENT_LURE.get();
    }

    /**
     * Every slot is copied in index order, empty ones included; mix skips the empties.
     */
    private static List<class_1799> stacks(class_9694 input) {
        List<class_1799> stacks = new ArrayList<>(input.method_59983());
        for (int i = 0; i < input.method_59983(); i++)
            stacks.add(input.method_59984(i));
        return stacks;
    }

    private static class_1799 result(List<class_1799> stacks, boolean clientSide) {
        return mix(stacks, clientSide).map(contents -> {
            class_1799 lure = new class_1799((class_1935) ModItems.SCENT_LURE.get());
            contents.write(lure);
            return lure;
        }).orElse(class_1799.field_8037);
    }

    /** What this grid mixes into, or empty if it makes no lure. */
    public static Optional<LureContents> mix(List<class_1799> stacks, boolean clientSide) {
        int pheromones = 0;
        int catalysts = 0;
        List<Id> foods = new ArrayList<>();
        Set<Id> seen = new HashSet<>();
        for (class_1799 stack : stacks) {
            if (stack.method_7960()) continue;
            // Pheromones and the catalyst are classified first, so neither is ever tested as a
            // food.
            if (LurePotions.is(stack, ModPotions.PHEROMONE)) pheromones++;
            else if (stack.method_31574(LureContents.CATALYST)) catalysts++;
            else if (LureContents.takenBySomeMount(stack, clientSide)) {
                Id id = Lookup.itemId(stack);
                // The same food in two slots rejects the whole grid rather than counting once.
                if (!seen.add(id)) return Optional.empty();
                foods.add(id);
            } else return Optional.empty(); // an item no mount takes
        }
        // Exactly one pheromone and at most one catalyst are allowed; no pheromone, or two
        // catalysts, fails even with valid foods.
        if (pheromones != 1 || catalysts > 1) return Optional.empty();
        // A final copy of catalysts, which changes in the loop, so the lambda below can capture
        // it.
        int count = catalysts;
        return LureRules.mix(foods).map(list -> new LureContents(list, count == 1));
    }

    @Override
    public class_1799 method_8116(class_9694 input, class_7225.class_7874 lookup) {
        return assemble(input, lookup);
    }

    @Override
    public boolean method_8115(class_9694 input, class_1937 level) {
        return matches(input, level);
    }
}
