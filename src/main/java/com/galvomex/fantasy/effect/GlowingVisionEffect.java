package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.registry.ModEffects;

import net.minecraft.class_1291;
import net.minecraft.class_1309;
import net.minecraft.class_4081;

/**
 * Glowing vision — lets the holder see the outline of certain mounts.
 *
 * <p>Holding the effect alone reveals nothing. It reveals only a mount that
 * carries the {@code glow} ability, within the radius set by
 * {@link FantasySettings.Server#GLOWING_VISION_RANGE}.
 */
public class GlowingVisionEffect extends class_1291 {
    public GlowingVisionEffect() {
        super(class_4081.field_18271, 0x7F8392);
    }

    /** Should this viewer see this mount's outline? */
    public static boolean reveals(class_1309 viewer, FantasyBeast mount) {
        if (!ModEffects.hasGlowingVision(viewer) || !mount.hasAbility(BuiltinAbilities.GLOW)) {
            return false;
        }
        int range = FantasyConfigs.server().get(FantasySettings.Server.GLOWING_VISION_RANGE);
        // A range of zero or less turns the reveal off; otherwise the mount shows when its box
        // overlaps the viewer's box grown by range blocks on every side.
        return range > 0 && viewer.method_5829().method_1014(range).method_994(mount.method_5829());
    }
}
