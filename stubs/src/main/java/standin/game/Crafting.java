// Stand-in for the game's brewing stand and crafting grid as a player works them: `brew ITEM` brews the held bottle
// with an ingredient by the server's brewing set; `craft ITEM…` lays one of each named item from the inventory in the
// grid and crafts it by the data packs' recipes, each built by its serializer (the stand-in's crafting book has no
// categories).
package standin.game;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_1852;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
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
        boolean[] made = {false};
        Resources.data.method_14488("recipe", file -> file.method_12832().endsWith(".json")).forEach((file, resource) -> {
            if (made[0]) return;
            String type;
            try (Reader in = resource.method_43039()) { type = JsonParser.parseReader(in).getAsJsonObject().get("type").getAsString(); }
            catch (IOException e) { throw new RuntimeException(e); }
            if (!(class_7923.field_41189.method_63535(class_2960.method_12829(type)) instanceof class_1852.class_1866<?> serializer)) return;
            class_1852 recipe = serializer.create(null);
            if (!recipe.method_8115(input, level)) return;
            class_1799 result = recipe.method_8116(input, null);
            taken.forEach(stack -> stack.method_7934(1));
            if (!player.method_6047().method_7960()) player.method_31548().method_7394(player.method_6047());
            player.method_6122(class_1268.field_5808, result);
            System.out.println("[craft] " + result.method_7947() + " x " + result.method_7964().getString() + " (in hand)");
            Hands.tooltip(result);
            made[0] = true;
        });
        if (!made[0]) System.out.println("[craft] no recipe makes anything of " + String.join(", ", itemIds));
    }

    /** The first stack of the item in the inventory (a potion bottle: the first one, whatever it holds). */
    private static class_1799 find(class_1657 player, class_1792 item) {
        var inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) if (inventory.method_5438(slot).method_31574(item)) return inventory.method_5438(slot);
        return null;
    }
}
