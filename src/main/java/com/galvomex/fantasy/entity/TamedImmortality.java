package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.whistle.MountLocations;
import com.galvomex.fantasy.whistle.WhistleRecall;

import java.util.Optional;

import net.minecraft.class_1282;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_8111;

/**
 * How a tamed mount survives the world: which damage it ignores, and how it is brought back after
 * falling out of the world.
 */
final class TamedImmortality {

    private TamedImmortality() {}

    static boolean protects(FantasyBeast mount, class_1282 source) {
        // Only tame mounts, only with the setting on. Damage of type field_44869 is never ignored.
        return mount.isTame()
                && !source.method_49708(class_8111.field_44869)
                && FantasyConfigs.server().get(FantasySettings.Server.TAMED_IMMORTAL);
    }

    /**
     * Whether the damage is absorbed: out-of-world damage is, rescuing the mount when it is below the
     * world, and so is any damage without an attacking entity.
     */
    static boolean absorb(FantasyBeast mount, class_3218 level,
                          class_1282 source) {
        if (!protects(mount, source)) return false;
        // Out-of-world damage is always absorbed once protected. The rescue runs only below the
        // world's minimum Y, so above it the damage is simply ignored.
        if (source.method_49708(class_8111.field_42347)) {
            // Below the bottom of the world: bring it back to safe ground.
            if (mount.method_23318() < Levels.minY(level)) rescue(mount, level);
            return true;
        }
        // Damage with an attacking entity still hurts; any other protected damage is absorbed.
        return source.method_5529() == null;
    }

    /**
     * Takes the mount off whatever it rides, moves it with its riders to safe ground, stops it and
     * records where it now is.
     */
    private static void rescue(FantasyBeast mount, class_3218 level) {
        // Leaving its vehicle first means the move takes only the mount and its riders.
        mount.method_5848();
        class_243 to = safeGround(mount, level);
        // The target chunk is held before the teleport. Block coordinates >> 4 give the chunk: x
        // -17.5 floors to -18, which is chunk -2.
        Levels.holdChunk(level, new class_1923(
                class_3532.method_15357(to.field_1352) >> 4, class_3532.method_15357(to.field_1350) >> 4));
        mount.teleportWithRiders(to);
        // Velocity is zeroed so the speed built up while falling is not carried to the new spot.
        mount.method_18799(class_243.field_1353);
        mount.method_38785();
        mount.method_5942().method_6340();
        // retrack runs only when the mount carries no one.
        if (!mount.method_5782()) WorldActions.retrack(mount);
        MountLocations.record(mount);
    }

    /**
     * Next to the owner when the mount carries no one and the owner is alive and not spectating;
     * otherwise on the ground at the mount's position, or at spawn.
     */
    private static class_243 safeGround(FantasyBeast mount, class_3218 level) {
        double width = mount.method_17681();
        double height = mount.method_17682();
        // The owner is looked up in this level only; an owner elsewhere is not found and the
        // fallback is used.
        Optional<class_243> byOwner = mount.method_5782() ? Optional.empty()
                : mount.ownerUuid().map(level::method_18470)
                        .filter(o -> o.method_5805() && !o.method_7325())
                        .flatMap(o -> WhistleRecall.landingSpot(level, o, width, height));
        if (byOwner.isPresent()) return byOwner.get();
        class_2338 ground = Levels.groundOrSpawn(level, mount.method_24515());
        class_243 top = class_243.method_24955(ground);
        // If no spot near the ground fits the mount's size, the position made from the ground
        // block is used as is.
        return WhistleRecall.landingSpot(level, top, 0, width, height).orElse(top);
    }
}
