package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.catalog.InteractionParts;
import com.galvomex.fantasy.platform.entity.LoaderPart;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

/**
 * One collision part of the mount, sized by an {@link InteractionParts.Part}.
 *
 * It has no data or saved state of its own; interaction and damage are
 * forwarded to the mount.
 */
public final class MountPart extends LoaderPart<FantasyBeast> {

    private final InteractionParts.Part spec;
    private final class_4048 size;

    private float sizedFor = 1f;

    public MountPart(FantasyBeast mount, InteractionParts.Part spec) {
        super(mount);
        this.spec = spec;
        this.size = class_4048.method_18384(spec.width(), spec.height());
        // This applies the spec size as soon as the part is built.
        method_18382();
    }

    public InteractionParts.Part spec() {
        return spec;
    }

    /**
     * Moves the part to the given position, resizing it when the scale
     * changed. The position before the move becomes both previous positions.
     */
    void follow(class_243 position, float visualScale) {
        // Dimensions are refreshed only when the scale has changed.
        if (visualScale != sizedFor) {
            sizedFor = visualScale;
            method_18382();
        }
        // The position before the move becomes both sets of previous coordinates, so rendering
        // interpolates from there to the new position.
        field_6014 = method_23317();
        field_6036 = method_23318();
        field_5969 = method_23321();
        field_6038 = field_6014;
        field_5971 = field_6036;
        field_5989 = field_5969;
        method_5814(position.field_1352, position.field_1351, position.field_1350);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    protected void method_5749(class_11368 input) {
    }

    @Override
    protected void method_5652(class_11372 output) {
    }

    /** Not pickable while the mount is wild-hidden. */
    @Override
    public boolean method_5863() {
        return !(getParent() instanceof FantasyBeast mount && mount.wildHidden());
    }

    @Override
    public class_1799 method_31480() {
        return getParent().method_31480();
    }

    /** Shares the mount's root vehicle. */
    @Override
    public class_1297 method_5668() {
        return getParent().method_5668();
    }

    /** Attacks by the mount's passengers are skipped. */
    @Override
    public boolean method_5698(class_1297 attacker) {
        // Returning true skips the attack, so a passenger hitting its own mount's part does
        // nothing.
        return attacker != null && getParent().method_5626(attacker) || super.method_5698(attacker);
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float damage) {
        // Damage the part is not invulnerable to goes to the mount.
        return !method_64421(source) && getParent().method_64397(level, source, damage);
    }

    /** Forwards to the mount, with the location moved into its frame. */
    @Override
    public class_1269 method_5664(class_1657 player, class_243 location, class_1268 hand) {
        return getParent().method_5664(player, toMountSpace(location), hand);
    }

    /**
     * Forwards to the mount; when the mount does not handle it, the held item
     * is used on the mount instead.
     */
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return orHeldItem(getParent().method_5688(player, hand), player, hand);
    }

    private class_1269 orHeldItem(class_1269 result, class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        // The mount's own result is kept when it consumed the action or the hand is empty.
        if (result.method_23665() || held.method_7960()) {
            return result;
        }
        // Players with infinite materials use a copy, so their stack stays.
        class_1799 used = player.method_31549().field_7477 ? held.method_7972() : held;
        class_1269 offered = used.method_7920(player, getParent(), hand);
        // Clear the hand when the use emptied the stack.
        if (offered.method_23665() && held.method_7960()) {
            player.method_6122(hand, class_1799.field_8037);
        }
        // When the item use did not consume the action, the mount's original result is returned.
        return offered.method_23665() ? offered : result;
    }

    /** Shifts a location on this part by the offset from the mount. */
    private class_243 toMountSpace(class_243 location) {
        // The location is relative to this part. Adding the part's offset from the mount makes it
        // relative to the mount: a hit at x 0.1 on a part 2 blocks ahead becomes x 2.1.
        return location.method_1019(method_73189().method_1020(getParent().method_73189()));
    }

    /** The part counts as itself and as its mount. */
    @Override
    public boolean method_5779(class_1297 other) {
        // This lets checks against the mount also match its parts.
        return this == other || getParent() == other;
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        // The spec size is multiplied by the last visual scale applied.
        return size.method_18383(sizedFor);
    }

    @Override
    public boolean method_31746() {
        return false;
    }
}
