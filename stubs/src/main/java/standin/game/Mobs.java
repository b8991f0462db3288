// Stand-in for a few of the game's own mob types (villager, pig, cow): plain mobs with the game's default attributes,
// registered under their ids, so /summon and the jobs can make them.
package standin.game;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

final class Mobs {
    private Mobs() {}

    /** One of the game's plain mobs. */
    static final class Mob extends class_1314 {
        Mob(class_1299<? extends class_1314> type, class_1937 level) { super(type, level); }
    }

    static void register() {
        mob("villager", 0.6F, 1.95F);
        mob("pig", 0.9F, 0.9F);
        mob("cow", 0.9F, 1.4F);
    }

    private static void mob(String name, float width, float height) {
        class_2960 id = class_2960.method_60656(name);
        class_5321<class_1299<?>> key = class_5321.method_29179(class_7924.field_41266, id);
        class_1299<Mob> type = class_1299.class_1300.<Mob>method_5903(Mob::new, class_1311.field_6294).method_17687(width, height).method_5905(key);
        class_7923.field_41177.addEntry(key, type);
        class_1309.DEFAULT_ATTRIBUTES.put(type, Mob.method_26828().method_26866());
    }
}
