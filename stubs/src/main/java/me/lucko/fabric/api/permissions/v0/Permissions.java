// Stand-in for fabric-permissions-api's Permissions (not the real mod): with no permission mod, falls back to the operator check.
package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;

public final class Permissions {
    private Permissions() {}

    /** No permission mod decides here, so the fallback applies: the game's gamemaster (level 2) check, the only level asked for. */
    public static Predicate<net.minecraft.class_2168> require(String permission, int defaultRequiredLevel) {
        return net.minecraft.class_2170.method_71774(net.minecraft.class_2170.field_31839);
    }
}
