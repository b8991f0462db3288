// Stand-in for the game's brewing stand and crafting grid as a player works them: `brew ITEM` brews the held bottle
// with an ingredient by the server's brewing set; `craft ITEM…` lays one of each named item from the inventory in the
// grid and crafts it by the data packs' recipes, each built by its serializer (the stand-in's crafting book has no
// categories), or by the game's own armour-dye recipe.
package standin.game;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1769;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_1852;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9282;
import net.minecraft.class_9334;
import net.minecraft.class_9694;
import net.minecraft.server.MinecraftServer;

final class Crafting {
    private Crafting() {}

    /** The held bottle becomes the potion the brewing set mixes from its potion and the ingredient. */
    static void brew(MinecraftServer server, class_1657 player, String ingredientId) {
        class_1799 held = player.method_6047();
        class_1844 contents = held.method_58694(class_9334.field_49651);
        class_1799 ingredient = Hands.stack(ingredientId, 1, null);
        if (contents == null || contents.comp_2378().isEmpty() || ingredient == null) { System.out.println("[brew] hold a potion and name an ingredient"); return; }
        for (var mix : server.potionBrewing().mixes()) {
            if (mix.from() != contents.comp_2378().get().comp_349() || mix.ingredient() != ingredient.method_7909()) continue;
            var potion = class_7923.field_41179.method_10223(class_7923.field_41179.method_10221(mix.to())).orElseThrow();
            class_1799 brewed = class_1844.method_57400(held.method_7909(), potion);
            player.method_6122(class_1268.field_5808, brewed);
            System.out.println("[brew] " + brewed.method_7964().getString() + " of " + potion.method_40237().method_29177());
            return;
        }
        System.out.println("[brew] nothing brews from " + held.method_7964().getString() + " and " + ingredient.method_7964().getString());
    }

    /** One of each named item is taken from the inventory into the grid; the first recipe that matches makes the result. */
    static void craft(class_1937 level, class_1657 player, List<String> itemIds) {
        List<class_1799> grid = new ArrayList<>();
        List<class_1799> taken = new ArrayList<>();
        for (String id : itemIds) {
            class_1799 wanted = Hands.stack(id, 1, null);
            class_1799 found = wanted == null ? null : find(player, wanted.method_7909());
            if (found == null) { System.out.println("[craft] no " + id + " in the inventory"); return; }
            grid.add(found.method_46651(1));
            taken.add(found);
        }
        class_9694 input = new class_9694(grid);
        List<class_1852> recipes = new ArrayList<>();
        Resources.data.method_14488("recipe", file -> file.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String type;
            try (Reader in = resource.method_43039()) { type = JsonParser.parseReader(in).getAsJsonObject().get("type").getAsString(); }
            catch (IOException e) { throw new RuntimeException(e); }
            if (class_7923.field_41189.method_63535(class_2960.method_12829(type)) instanceof class_1852.class_1866<?> serializer) recipes.add(serializer.create(null));
        });
        recipes.add(ARMOR_DYE);
        for (class_1852 recipe : recipes) {
            if (!recipe.method_8115(input, level)) continue;
            class_1799 result = recipe.method_8116(input, null);
            taken.forEach(stack -> stack.method_7934(1));
            if (!player.method_6047().method_7960()) player.method_31548().method_7394(player.method_6047());
            player.method_6122(class_1268.field_5808, result);
            System.out.println("[craft] " + result.method_7947() + " x " + result.method_7964().getString() + " (in hand)");
            Hands.tooltip(result);
            return;
        }
        System.out.println("[craft] no recipe makes anything of " + String.join(", ", itemIds));
    }

    /** The game's own armour-dye recipe: one item of #minecraft:dyeable and one or more dyes make the item dyed with their
     *  colours (and its own, if dyed) mixed: the RGB of all averaged, then scaled so that its brightest channel is the
     *  average of each colour's brightest channel. */
    private static final class_1852 ARMOR_DYE = new class_1852(null) {
        @Override public boolean method_8115(class_9694 input, class_1937 level) { return dyed(input) != null; }
        @Override public class_1799 method_8116(class_9694 input, class_7225.class_7874 lookup) { return dyed(input); }
        @Override public class_1865<? extends class_1852> method_8119() { return null; }

        private static class_1799 dyed(class_9694 input) {
            class_1799 item = null;
            List<Integer> colours = new ArrayList<>();
            for (class_1799 stack : input.items()) {
                if (stack.method_7909() instanceof class_1769 dye) colours.add(dye.colour().colour);
                else if (item == null && stack.method_31573(DYEABLE)) item = stack;
                else return null;
            }
            if (item == null || colours.isEmpty()) return null;
            class_9282 own = item.method_58694(class_9334.field_49644);
            if (own != null) colours.add(own.comp_2384());
            int r = 0, g = 0, b = 0, brightest = 0;
            for (int c : colours) {
                r += c >> 16 & 0xFF; g += c >> 8 & 0xFF; b += c & 0xFF;
                brightest += Math.max(c >> 16 & 0xFF, Math.max(c >> 8 & 0xFF, c & 0xFF));
            }
            int n = colours.size();
            float scale = (float) (brightest / n) / Math.max(r / n, Math.max(g / n, b / n));
            class_1799 result = item.method_46651(1);
            result.method_57379(class_9334.field_49644, new class_9282((int) (r / n * scale) << 16 | (int) (g / n * scale) << 8 | (int) (b / n * scale)));
            return result;
        }
    };
    private static final class_6862<class_1792> DYEABLE = class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("dyeable"));

    /** The first stack of the item in the inventory (a potion bottle: the first one, whatever it holds). */
    private static class_1799 find(class_1657 player, class_1792 item) {
        var inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) if (inventory.method_5438(slot).method_31574(item)) return inventory.method_5438(slot);
        return null;
    }
}
