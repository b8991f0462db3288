// Stand-in for Common Protection API's CommonProtection (not the real mod): a placement is refused inside the
// claim the start sets (standin.game.Claims), and allowed elsewhere.
package eu.pb4.common.protection.api;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public final class CommonProtection {
    /** The profile asked about when no player is behind an action. */
    public static final GameProfile UNKNOWN = new GameProfile(new UUID(0L, 0L), "[Unknown]");

    private CommonProtection() {}

    public static boolean canPlaceBlock(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, GameProfile profile, net.minecraft.class_1657 player) {
        return !standin.game.Claims.holds(pos);
    }
}
