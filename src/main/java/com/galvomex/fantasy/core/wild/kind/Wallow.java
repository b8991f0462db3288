package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Rolls in a patch of water, mud, snow, or dust. Approaches the patch, finds
 * somewhere to stand on or in it, and throws the medium about with particles
 * and sounds that say which medium it is rolling in.
 *
 * {@code medium} decides what the creature is looking for: shallow
 * {@code water} over a floor, {@code mud} or {@code dust} on the ground, or
 * {@code snow}.
 *
 * Phases: approach, wallow.
 */
public final class Wallow extends SpotKind {

    enum Medium { WATER, MUD, SNOW, DUST }

    private final Medium medium;

    Wallow(JsonObjectReader r) {
        super(r, 10, new IntRange(80, 140));
        this.medium = r.enumValue("medium", Medium.class, Medium.WATER);
    }

    @Override public List<String> phases() {
        return List.of("approach", "wallow");
    }

    @Override public boolean tameSafe() {
        return true;
    }

    @Override Set<Terrain> targets() {
        return switch (medium) {
            case WATER -> Set.of(Terrain.WATER);
            case MUD -> Set.of(Terrain.SOIL);
            case SNOW -> Set.of(Terrain.SNOW);
            case DUST -> Set.copyOf(EnumSet.of(Terrain.SAND, Terrain.SOIL));
        };
    }

    @Override
    boolean accepts(WildContext ctx, BlockPos3 block) {
        if (medium == Medium.WATER) {
            // water over a solid or sand floor, open above
            BlockKind under = ctx.world().blockAt(block.below());
            return (under == BlockKind.SOLID || under == BlockKind.SAND)
                    && ctx.world().blockAt(block.offset(0, 1, 0)) == BlockKind.AIR;
        }
        return true;
    }

    @Override Optional<Vec3> standFor(WildContext ctx, BlockPos3 block) {
        Vec3 feet = medium == Medium.WATER
                ? new Vec3(block.x() + 0.5, block.y(), block.z() + 0.5)
                : new Vec3(block.x() + 0.5, block.y() + 1, block.z() + 0.5);
        if (ctx.actor().canStandAt(feet) || medium == Medium.WATER) {
            return Optional.of(feet);
        }
        return super.standFor(ctx, block);
    }

    @Override void clientAct(WildView view) {
        if (view.phase() != 1) return;
        MountHost mount = view.mount();
        Vec3 feet = mount.position().add(0, 0.2, 0);
        if (view.every(3)) {
            if (medium == Medium.WATER) {
                view.effects().particles(Id.of("minecraft", "splash"),
                        feet.add(0, 0.3, 0), 6, mount.width() * 0.6, 0.0);
            } else {
                view.wild().blockParticles(WildKit.below(mount), feet, 4,
                        mount.width() * 0.5);
            }
        }
        if (view.phaseTicks() % 20 == 5) {
            if (medium == Medium.WATER) {
                view.wild().localSound(Id.of("minecraft", "entity.generic.splash"),
                        feet, 0.5f, 1.0f);
            } else {
                view.wild().blockSound(WildKit.below(mount), feet, false, 0.7f);
            }
        }
    }
}
