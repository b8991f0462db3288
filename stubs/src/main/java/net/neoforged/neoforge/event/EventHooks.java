// Stand-in for NeoForge's EventHooks (not the real loader): the hooks the mod asks about block placement and natural spawns.
package net.neoforged.neoforge.event;

import net.neoforged.neoforge.common.util.BlockSnapshot;

public final class EventHooks {
    private EventHooks() {}

    /** Whether a placement was cancelled: a claim mod's listener cancels it inside the claim the start sets. */
    public static boolean onBlockPlace(net.minecraft.class_1297 entity, BlockSnapshot snapshot, net.minecraft.class_2350 direction) {
        return standin.game.Claims.holds(snapshot.pos());
    }

    /** The mob's own spawn rules and obstruction check. */
    public static boolean checkSpawnPosition(net.minecraft.class_1308 mob, net.minecraft.class_5425 level, net.minecraft.class_3730 reason) {
        return mob.method_5979(level, reason) && mob.method_5957(level);
    }

    /** Finishes the mob's spawn and returns its group data. */
    public static net.minecraft.class_1315 finalizeMobSpawn(net.minecraft.class_1308 mob, net.minecraft.class_5425 level, net.minecraft.class_1266 difficulty,
                                                           net.minecraft.class_3730 reason, net.minecraft.class_1315 data) {
        return mob.method_5943(level, difficulty, reason, data);
    }
}
