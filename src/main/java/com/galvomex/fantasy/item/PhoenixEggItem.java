/*
 * Turns an egg stack into a phoenix. The tooltip shows a name stored in the stack's "Phoenix"
 * compound. Using the egg on a block creates the catalog mount named MOUNT and places it on the
 * neighbouring block. It then restores its state from that same compound, starts its rebirth
 * ability and adds it to the level. Only after that is one egg consumed.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/**
 * Hatches a phoenix from the egg's stored data where it is used, starting it in its rebirth ability.
 */
public class PhoenixEggItem extends TooltipItem {
    /**
     * Looked up in MountCatalog on every use; if no mount has this name, the use fails and no egg
     * is consumed.
     */
    public static final String MOUNT = "phoenix";

    public PhoenixEggItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    protected void describe(class_1799 stack, Consumer<class_2561> lines) {
        // Only a string tag under "Name" adds a line; a missing compound or a tag of another type
        // adds nothing.
        ItemData.getCompound(stack, "Phoenix").ifPresent(data -> {
            class_2520 name = data.method_10580("Name");
            if (name instanceof class_2519 label)
                lines.accept(class_2561.method_43470(Nbt.stringValue(label))
                    .method_27692(class_124.field_1065));
        });
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        // Hatching only happens when the level is a class_3218; any other level returns early and
        // leaves the stack untouched.
        if (!(context.method_8045() instanceof class_3218 level))
            return class_1269.field_5812;
        class_1799 stack = context.method_8041();
        // An egg with no stored data still hatches, from an empty compound.
        class_2487 data = ItemData.getCompound(stack, "Phoenix").orElseGet(class_2487::new);

        FantasyBeast phoenix = MountCatalog.byName(MOUNT)
            .map(type -> ModEntities.create(type, level)).orElse(null);
        if (phoenix == null) return class_1269.field_5814;

        // The block next to the clicked one on the context's side, with 0.5 added to X and Z to
        // centre the entity; block (10, 64, -3) gives (10.5, 64, -2.5).
        class_2338 at = context.method_8037().method_10093(context.method_8038());
        phoenix.moveToPosition(at.method_10263() + 0.5, at.method_10264(),
            at.method_10260() + 0.5, context.method_8044());
        // The egg's state comes first, then the rebirth ability and its publishing, and only then
        // does the entity join the level.
        phoenix.hatchFrom(data, level);
        phoenix.abilities().begin(BuiltinAbilities.REBIRTH);
        phoenix.publishAbilities();
        level.method_8649(phoenix);

        stack.method_7934(1);
        return class_1269.field_21466;
    }
}
