package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.entity.FantasyBeast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Client-side mount hover text.
 */
public final class MountTooltip {

    /** Id of the mount info lines. */
    public static final class_2960 ID = Fantasy.id("mount_info");

    private MountTooltip() {}

    /** The tooltip lines for a mount. */
    public static List<class_2561> lines(final FantasyBeast mount) {
        // Room for four lines; a mount with a level and a jump shows five, and the list grows.
        final List<class_2561> lines = new ArrayList<>(4);

        // Owner, or wild when it has none.
        lines.add(mount.ownerUuid()
                .map(MountTooltip::ownerLine)
                .orElse(class_2561.method_43471("fantasy.mount_info.wild")
                        .method_27692(class_124.field_1080)));

        // Level: only for tame mounts with training enabled and a progression.
        if (mount.isTame() && mount.training().rules().enabled()
                && mount.training().progression().isPresent()) {
            lines.add(class_2561.method_43469("fantasy.mount_info.level", mount.training().level())
                    .method_27692(class_124.field_1065));
        }

        // Riders: how many are aboard, out of how many the mount has.
        mount.seats().ifPresent(seats -> lines.add(
                class_2561.method_43469(
                        "fantasy.mount_info.riders",
                        mount.method_5685().size(),
                        seats.layout().size())));

        // Movement speed in blocks a second.
        lines.add(class_2561.method_43469(
                "fantasy.mount_info.speed",
                format(Attr.movementSpeed(mount) * SPEED_TO_BLOCKS_PER_SECOND)));

        // Jump height, only when the mount has a jump strength.
        final double jump = Attr.jumpStrength(mount);
        // A jump strength of zero or less gives no jump line.
        if (jump > 0) {
            lines.add(class_2561.method_43469(
                    "fantasy.mount_info.jump", format(jumpHeight(jump))));
        }
        return lines;
    }

    /** Who owns the mount; an owner missing from the player list shows as away. */
    private static class_2561 ownerLine(final UUID owner) {
        final class_310 minecraft = class_310.method_1551();
        // The local player is shown as "you" without a player-list lookup.
        if (minecraft.field_1724 != null && minecraft.field_1724.method_5667().equals(owner)) {
            return class_2561.method_43469(
                    "fantasy.mount_info.owner",
                    class_2561.method_43471("fantasy.mount_info.you"));
        }
        final class_634 connection = minecraft.method_1562();
        // With no connection, or an owner missing from the list, the line reads as away.
        final class_640 info = connection != null ? connection.method_2871(owner) : null;
        return info != null
                ? class_2561.method_43469("fantasy.mount_info.owner",
                        Players.name(info.method_2966()))
                : class_2561.method_43471("fantasy.mount_info.owner_away");
    }

    // Jump height in blocks for a jump strength, as a cubic fit, never below zero.
    static double jumpHeight(final double strength) {
        // For example, strength 0.5 gives about 1.62, shown as "1.6". Strength 0.1 comes out at
        // about -0.094 and is clamped to 0.
        return Math.max(0, -0.1817584952 * strength * strength * strength
                + 3.689713992 * strength * strength
                + 2.128599134 * strength
                - 0.343930367);
    }

    private static String format(final double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale. The value is
        // rounded to one place, half up.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Converts the movement speed attribute to blocks per second. */
    private static final double SPEED_TO_BLOCKS_PER_SECOND = 42.16;
}
