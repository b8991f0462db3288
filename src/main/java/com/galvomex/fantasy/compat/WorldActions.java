/*
 * Static helpers for the world calls the mod needs: game rules, damage, ownership, particles,
 * projectiles, bonemeal growth, mob summoning, lightning, teleporting and re-tracking. Each method
 * acts on the level or entity passed in. Apart from the tag name, the only state is two block tag
 * keys built once when the class loads. Arrows and fireballs shot here carry MOUNT_PROJECTILE_TAG,
 * which isMountProjectile checks later. Both public bonemeal helpers share one private growth
 * step, and visualLightning uses reactsToLightning to choose the bolt's height.
 */
package com.galvomex.fantasy.compat;

import com.galvomex.fantasy.core.Id;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_10583;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1538;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1677;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5454;
import net.minecraft.class_5554;
import net.minecraft.class_5953;
import net.minecraft.class_5955;
import net.minecraft.class_6025;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class WorldActions {

    /** Tag on projectiles shot by a mount. */
    public static final String MOUNT_PROJECTILE_TAG = "fantasy.mount_arrow";

    /**
     * Private, so the class is never instantiated and every member is used statically.
     */
    private WorldActions() {
    }

    /** Whether the mob griefing game rule is on. */
    public static boolean mobGriefing(class_3218 level) {
        return level.method_64395().method_76185(class_1928.field_19388);
    }

    /** Whether the level's weather cycle game rule is on. */
    public static boolean weatherCycle(class_3218 level) {
        return level.method_64395().method_76185(class_1928.field_19406);
    }

    public static void setWeatherCycle(class_3218 level, boolean on) {
        // Writes the same rule that weatherCycle reads, so a later weatherCycle call returns the
        // value set here.
        level.method_64395().method_76186(class_1928.field_19406, on, level.method_8503());
    }

    /** Melee hit; returns whether the target took the damage. */
    public static boolean hurt(class_1297 target, class_3218 level, class_1282 source, float amount) {
        return target.method_64397(level, source, amount);
    }

    /**
     * A null owner reference gives an empty Optional; otherwise the UUID taken from the reference
     * is wrapped.
     */
    public static Optional<UUID> ownerOf(class_6025 ownable) {
        class_10583<?> owner = ownable.method_66287();
        return owner == null ? Optional.empty() : Optional.of(owner.method_66263());
    }

    public static void setInvulnerable(class_1297 entity) {
        entity.method_5684(true);
    }

    public static void ignite(class_1297 target, float seconds) {
        target.method_5639(seconds);
    }

    /** Dust particle in the given colour. */
    public static class_2394 dust(int color) {
        return new class_2390(color, 0.7f);
    }

    /**
     * True for any entity that carries the tag, whether or not shootArrow or shootFireball spawned
     * it.
     */
    public static boolean isMountProjectile(class_1297 entity) {
        return hasTag(entity, MOUNT_PROJECTILE_TAG);
    }

    public static boolean hasTag(class_1297 entity, String tag) {
        return entity.method_5752().contains(tag);
    }

    /** Shoots a mount arrow, tagged as a mount projectile. */
    public static void shootArrow(class_3218 level, class_1309 shooter, class_243 from, class_243 aim, float damage) {
        class_1667 arrow = new class_1667(level, shooter, new class_1799(class_1802.field_8107), null);
        arrow.method_5814(from.field_1352, from.field_1351, from.field_1350);
        arrow.method_18799(aim);
        // Base damage is the requested damage divided by the aim vector's length, with the length
        // floored at 0.1 and the result floored at 0.5. Damage 6 with length 3 gives 2.0. Damage 1
        // with length 4 gives 0.25, which is raised to 0.5. An aim of length 0.05 divides by 0.1,
        // so damage 6 gives 60.
        arrow.method_7438(Math.max(0.5, damage / Math.max(0.1, aim.method_1033())));
        arrow.field_7572 = class_1665.class_1666.field_7592;
        // The tag is added before spawning, so it is already present when the arrow joins the
        // level.
        arrow.method_5780(MOUNT_PROJECTILE_TAG);
        level.method_8649(arrow);
    }

    /** Shoots a small fireball, tagged like the arrow. */
    public static void shootFireball(class_3218 level, class_1309 shooter, class_243 from, class_243 velocity) {
        // Velocity goes to the constructor; the position is set afterwards and overrides wherever
        // the constructor placed it.
        class_1677 fireball = new class_1677(level, shooter, velocity);
        fireball.method_5814(from.field_1352, from.field_1351, from.field_1350);
        fireball.method_5780(MOUNT_PROJECTILE_TAG);
        level.method_8649(fireball);
    }

    /** Applies one bonemeal to a grass block. */
    public static boolean bonemealGrass(class_3218 level, class_2338 ground) {
        // The && short-circuits, so the growth step runs only when the block at ground matches;
        // any other block returns false and is left untouched.
        return level.method_8320(ground).method_27852(class_2246.field_10219) && bonemeal(level, ground);
    }

    /**
     * Tag keys in the minecraft namespace, built once when the class loads and tested against by
     * isPlant.
     */
    private static final class_6862<class_2248> CROPS = blockTag("crops");
    private static final class_6862<class_2248> SAPLINGS = blockTag("saplings");

    private static class_6862<class_2248> blockTag(String path) {
        return class_6862.method_40092(class_7924.field_41254, Lookup.identifier(Id.of("minecraft", path)));
    }

    /** Crops, saplings and a couple of other plants that take bonemeal. */
    public static boolean isPlant(class_2680 state) {
        // Passes when the state is in either tag or is one of two further specific blocks.
        return state.method_26164(CROPS) || state.method_26164(SAPLINGS)
            || state.method_27852(class_2246.field_16999) || state.method_27852(class_2246.field_10302);
    }

    /** Gives a plant one free bonemeal grow, with the green sparkle. */
    public static boolean bonemealPlant(class_3218 level, class_2338 plant) {
        // Short-circuits, so a non-plant is never grown, and a failed grow returns false before
        // any effect plays.
        if (!isPlant(level.method_8320(plant)) || !bonemeal(level, plant)) {
            return false;
        }
        // Played only after a successful grow, at the plant's own position.
        level.method_20290(1505, plant, 15);
        return true;
    }

    /** One bonemeal application through the block's own logic, consuming nothing. */
    private static boolean bonemeal(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // A block that does not implement the growable type returns false with no change.
        if (!(state.method_26204() instanceof class_2256 grows)) {
            return false;
        }
        // The eligibility check comes first; if it fails, the grow call is never made and the
        // block keeps its state.
        if (!grows.method_9651(level, pos, state)) {
            return false;
        }
        // Uses the level's own random source, so the growth result can vary between calls.
        grows.method_9652(level, level.method_8409(), pos, state);
        return true;
    }

    public static <T extends class_1308> T summon(
        class_3218 level,
        class_1299<T> type,
        class_243 position,
        float yaw
    ) {
        // The factory can return null, and that null is passed on to the caller, who must check
        // for it.
        T mob = type.method_5883(level, class_3730.field_16462);
        if (mob == null) {
            return null;
        }
        // The position is set before initialisation, so the difficulty lookup below reads the
        // mob's new block position.
        mob.method_5814(position.field_1352, position.field_1351, position.field_1350);
        // The same yaw goes through three setters, so every facing value starts out equal.
        mob.method_36456(yaw);
        mob.method_5847(yaw);
        mob.method_5636(yaw);
        mob.method_5943(level, level.method_8404(mob.method_24515()), class_3730.field_16462, null);
        // The mob is added to the level only after it is placed and initialised.
        level.method_30771(mob);
        return mob;
    }

    /**
     * Spawns a visual-only lightning bolt. The bolt is lifted above up to
     * {@link #MAX_BOLT_LIFT} blocks that react to lightning.
     */
    public static void visualLightning(class_3218 level, class_243 position) {
        // Starts half a block above the given point, as a block position: y 64.2 becomes 64.7,
        // which is block 64.
        class_2338 at = class_2338.method_49637(
            position.field_1352, position.field_1351 + 0.5, position.field_1350);
        // Steps up one block while the current block reacts to lightning, for at most
        // MAX_BOLT_LIFT steps. If blocks 64 and 65 react and 66 does not, the loop stops at 66. A
        // column of ten reacting blocks stops at 64 + 8 = 72.
        for (int i = 0; i < MAX_BOLT_LIFT
            && reactsToLightning(level.method_8320(at)); i++, at = at.method_10084()) {
        }
        // Only y changes: the bolt sits half a block above the block chosen by the loop, for
        // example 66.5.
        position = new class_243(position.field_1352, at.method_10264() + 0.5, position.field_1350);
        class_1538 bolt = class_1299.field_6112.method_5883(level, class_3730.field_16461);
        // If the factory gives no bolt, the method returns without doing anything else.
        if (bolt == null) {
            return;
        }
        // The flag is set before the bolt is added to the level.
        bolt.method_29498(true);
        bolt.method_5814(position.field_1352, position.field_1351, position.field_1350);
        level.method_8649(bolt);
    }

    /** Most blocks a bolt is lifted past. */
    private static final int MAX_BOLT_LIFT = 8;

    /** Lightning rods, weathering copper and waxable blocks. */
    private static boolean reactsToLightning(class_2680 state) {
        // Matches either of two block types or any block that is a key in the supplied map.
        class_2248 block = state.method_26204();
        return block instanceof class_5554
            || block instanceof class_5955
            || class_5953.field_29561.get().containsKey(block);
    }

    /** Teleports the entity to the given level and position, with no velocity. */
    public static Optional<class_1297> moveTo(class_1297 entity, class_3218 level, class_243 destination, float yaw) {
        // Passes the zero vector as velocity and 0 as pitch; a null result from the transfer
        // becomes an empty Optional.
        return Optional.ofNullable(entity.method_5731(new class_5454(level, destination, class_243.field_1353, yaw, 0f, class_5454.field_52245)));
    }

    /** Re-registers a live entity with its level's chunk tracker. */
    public static void retrack(class_1297 entity) {
        // Acts only when the entity is in a server level, has not been removed, and its id still
        // maps to this exact instance, so a stale copy is never re-registered.
        if (entity.method_73183() instanceof class_3218 level
            && !entity.method_31481() && level.method_8469(entity.method_5628()) == entity) {
            level.method_14178().method_18753(entity);
            level.method_14178().method_18755(entity);
        }
    }
}
