/*
 * Block item for scent lures that reads the scent stored in its stack to build the tooltip and
 * glint. It also refuses placement in two cases, with a red action-bar message instead of placing
 * the block. The first is a stack with no readable scent. The second is a position within the
 * configured spacing of another lure block entity. lureWithin scans every chunk touched by the
 * square of half-width spacing around the position.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.block.ScentLureBlockEntity;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.lure.LureContents;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2818;

/**
 * The scent lure's block item. Its tooltip names the foods the lure carries.
 */
public class ScentLureItem extends TooltipBlockItem {
    public ScentLureItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    protected void describe(class_1799 stack, Consumer<class_2561> lines) {
        // read is empty both for stacks with no foods and for food lists that are malformed or
        // that LureRules rejects, so all of these show the unscented line.
        Optional<LureContents> contents = LureContents.read(stack);
        if (contents.isEmpty()) {
            lines.accept(class_2561.method_43471("item.fantasy.scent_lure.unscented")
                .method_27692(class_124.field_1063));
            return;
        }
        lines.accept(class_2561.method_43471("item.fantasy.scent_lure.foods")
            .method_27692(class_124.field_1080));
        // items() drops ids that no longer resolve, so such foods get no line here.
        for (class_1792 food : contents.get().items())
            lines.accept(class_2561.method_43470("  ")
                .method_10852(class_2561.method_43471(food.method_7876()))
                .method_27692(class_124.field_1065));
        if (contents.get().catalyst()) {
            // The boost shown comes from the server config at the moment the tooltip is built.
            int boost = FantasyConfigs.server().get(FantasySettings.Server.LURE_SHINY_BOOST);
            lines.accept(class_2561.method_43469("item.fantasy.scent_lure.catalyst", boost)
                .method_27692(class_124.field_1062));
        }
    }

    /** A lure carrying the catalyst shows the enchantment glint. */
    @Override
    public boolean method_7886(class_1799 stack) {
        // An unreadable scent counts as having no catalyst, so only the superclass can make it
        // glint.
        return super.method_7886(stack)
            || LureContents.read(stack).map(LureContents::catalyst).orElse(false);
    }

    /**
     * Refuses to place a lure with no scent, or one within the configured spacing of another lure.
     */
    @Override
    public class_1269 method_7712(class_1750 context) {
        class_1937 level = context.method_8045();
        // The scent check runs before spacing, so an unscented lure gets the no-scent message even
        // where it is also too close.
        if (LureContents.read(context.method_8041()).isEmpty()) {
            refuse(context, class_2561.method_43471("item.fantasy.scent_lure.no_scent"));
            return class_1269.field_5814;
        }
        int spacing = FantasyConfigs.server().get(FantasySettings.Server.LURE_SPACING);
        // A spacing of zero or less disables the distance check.
        if (spacing > 0 && lureWithin(level, context.method_8037(), spacing)) {
            refuse(context, class_2561.method_43469("item.fantasy.scent_lure.too_close", spacing));
            return class_1269.field_5814;
        }
        return super.method_7712(context);
    }

    /** Tells the player on the action bar why the placement was refused. */
    private static void refuse(class_1750 context, class_2561 message) {
        // The message is sent only on the server and only when a player is present; the refused
        // result is returned either way.
        if (context.method_8045().method_8608() || context.method_8036() == null)
            return;
        Players.actionBar(context.method_8036(),
            message.method_27661().method_27692(class_124.field_1061));
    }

    /** Is another placed lure within {@code spacing} blocks of {@code pos}? Only loaded chunks are checked. */
    public static boolean lureWithin(class_1937 level, class_2338 pos, int spacing) {
        // Squared distance avoids a square root, and the cast before multiplying keeps large
        // spacings from overflowing int; spacing 8 gives reach 64, so a lure exactly 8 blocks away
        // on one axis still counts.
        double reach = (double) spacing * spacing;
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives;
        // x = 5 with spacing 8 spans blocks -3 to 13, so chunks -1 to 0.
        int minX = (pos.method_10263() - spacing) >> 4;
        int maxX = (pos.method_10263() + spacing) >> 4;
        int minZ = (pos.method_10260() - spacing) >> 4;
        int maxZ = (pos.method_10260() + spacing) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                class_2818 chunk = level.method_8398().method_21730(cx, cz);
                // Chunks for which this returns null are skipped.
                if (chunk == null) continue;
                // An entry counts only if it is a ScentLureBlockEntity, method_11015 is false, and
                // it lies within reach; a lure exactly at pos is at distance 0 and counts.
                for (class_2586 entity : chunk.method_12214().values())
                    if (entity instanceof ScentLureBlockEntity && !entity.method_11015()
                            && entity.method_11016().method_10262(pos) <= reach)
                        return true;
            }
        }
        return false;
    }
}
