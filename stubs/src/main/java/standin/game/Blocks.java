// Stand-in for what the player sees of and does to the game's blocks from the console: the block at a position.
package standin.game;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_7923;

final class Blocks {
    private Blocks() { }

    static class_2338 pos(String[] w, int from) {
        return new class_2338(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** The block at a position, with its block entity if it has one. */
    static void print(class_1937 level, class_2338 pos) {
        class_2586 entity = level.method_8321(pos);
        System.out.println("[block] " + pos.method_23854() + ": " + GameCommands.describe(level.method_8320(pos))
                + (entity == null ? "" : " with block entity " + class_7923.field_41181.method_10221(entity.method_11017())));
    }
}
