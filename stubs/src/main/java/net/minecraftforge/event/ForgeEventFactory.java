// Stand-in for Forge's ForgeEventFactory (not the real loader): the hooks the mod asks about block placement and spawn positions.
package net.minecraftforge.event;

import net.minecraftforge.common.util.BlockSnapshot;

public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /** Whether a placement was cancelled: a claim mod's listener cancels it inside the claim the start sets. */
    public static boolean onBlockPlace(net.minecraft.class_1297 entity, BlockSnapshot snapshot, net.minecraft.class_2350 direction) {
        return standin.game.Claims.holds(snapshot.pos());
    }

    /** The mob's own spawn rules and obstruction check. */
    public static boolean checkSpawnPosition(net.minecraft.class_1308 mob, net.minecraft.class_5425 level, net.minecraft.class_3730 spawnType) {
        return mob.method_5979(level, spawnType) && mob.method_5957(level);
    }
}
